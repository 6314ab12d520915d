/*
 * Registers a locator named Car for the device number, sends it a type 9 command through
 * SendCommandUtils, reports the SMS as sent with RESULT_OK, then fires the pending
 * LocatorTimeOutReceiver alarm. The test expects that alarm to start DummyActivity with the
 * reset-dialog flag and the locator's name as extras.
 */
package com.solritia.locator_gprs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.solritia.locator_gprs.utils.DummyActivity;
import com.solritia.locator_gprs.utils.models.CommandModel;
import com.solritia.locator_gprs.utils.receivers.LocatorTimeOutReceiver;
import com.solritia.locator_gprs.utils.receivers.SendCommandUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** A removal command the radio reports sent arms the no-response dialog. */
@RunWith(AppTestRunner.class)
public class SmsSendStatusTest {
    private long locatorId;

    @Before
    public void setUp() throws Exception {
        locatorId = Host.addedLocator("Car", DeviceReplyTest.DEVICE);
        // Activities started while adding the locator are cleared so they are not mistaken later
        // for the dialog.
        shadowOf(Host.app()).clearNextStartedActivities();
    }

    /** Sends a command to the locator as its screens build it. */
    private void send(int type) {
        CommandModel cm = new CommandModel();
        cm.setType(type);
        cm.setPhoneNumber(DeviceReplyTest.DEVICE);
        cm.setReceiverNumber(DeviceReplyTest.DEVICE);
        cm.setLocatorId(locatorId);
        new SendCommandUtils(Host.app()).sendOneCommand(cm);
    }

    /** Fires the receiver's alarm and returns the screen it asked for. */
    private static Intent fire(Class<?> receiver) {
        shadowOf(Host.app()).clearNextStartedActivities();
        // Exactly one alarm for this receiver must be pending; none or several fail the test
        // before any intent is read.
        assertEquals(1, Host.fireAlarms(receiver));
        return shadowOf(Host.app()).getNextStartedActivity();
    }

    @Test
    public void aSentRemovalArmsTheNoResponseDialog() throws Exception {
        send(9);
        // The alarm fired next is expected to have been armed by this successful send result, not
        // by the send itself.
        Host.smsResult(Activity.RESULT_OK);

        Intent dialog = fire(LocatorTimeOutReceiver.class);
        assertEquals(DummyActivity.class.getName(), dialog.getComponent().getClassName());
        assertTrue(dialog.getBooleanExtra("callResetDialog", false));
        assertEquals("Car", dialog.getStringExtra("callResetDialogLocatorName"));
    }
}
