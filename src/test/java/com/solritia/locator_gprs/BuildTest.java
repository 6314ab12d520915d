/*
 * Looks up a string by a fixed numeric resource id rather than through R and checks it yields the
 * app name.
 */
package com.solritia.locator_gprs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class BuildTest {

    @Test
    public void aaptResourcesResolveUnderTheGivenIds() {
        assertEquals("GPRS Locator", RuntimeEnvironment.getApplication().getString(0x7f060001));
    }
}
