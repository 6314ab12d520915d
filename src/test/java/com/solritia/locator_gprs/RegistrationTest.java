/*
 * Tests the app's start screen under Robolectric: registering the phone with the local
 * LocatorServer, checking the code, the case with no server, and the password gate set through
 * PasswordSetting. Each test launches the start activity through Host and fills its fields with
 * type. It uses awaitDialog for the dialogs that follow a server answer, since they do not appear
 * at once. LocatorSettingTest uses type and awaitDialog too.
 */
package com.solritia.locator_gprs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.solritia.locator_gprs.main.EnterPassword;
import com.solritia.locator_gprs.main.LocatorEmpty;
import com.solritia.locator_gprs.main.PasswordSetting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import server.LocatorServer;

/** Register this phone with the server from the app's start, and the password gate. */
@RunWith(AppTestRunner.class)
public class RegistrationTest {
    /**
     * The no-server test stops this and sets it to null, and tearDown checks for that.
     */
    private LocatorServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.server();
        Host.phone();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * setText goes through the field's filters and watchers, so the tests see any trimming the
     * screen does to typed text.
     */
    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /**
     * The null check covers the time before any dialog exists, and the title check passes over an
     * older dialog still held as the latest.
     */
    static AlertDialog awaitDialog(String title) throws InterruptedException {
        Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void registersWithTheCodeTheServerMadeAndGoesOnToTheEmptyScreen() throws Exception {
        Activity main = Host.launch();
        View register = main.findViewById(R.id.registerBT);
        assertTrue(main.findViewById(R.id.registration_layout).isShown());
        // Register stays disabled until a phone number is entered.
        assertFalse(register.isEnabled());

        type(main, R.id.login_phoneET, "0912345678");
        // The field drops the leading 0 of the national number.
        assertEquals("912345678", ((TextView) main.findViewById(R.id.login_phoneET)).getText().toString());
        register.performClick();
        // The confirmation dialog is titled with the number in international form, +886 before the
        // nine digits.
        awaitDialog("+886912345678").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.await(() -> main.findViewById(R.id.verification_layout).isShown());

        // The server's own code for the number, so the test needs no SMS.
        type(main, R.id.verification_codeET, server.authCodeFor("+886912345678"));
        main.findViewById(R.id.verificationBT).performClick();
        // The success dialog goes on through its negative button, and LocatorEmpty comes next.
        awaitDialog(main.getString(R.string.authentication_success)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Activity next = Host.startNext();
        assertEquals(LocatorEmpty.class, next.getClass());

        // The next start finds the account on the server and goes straight on.
        Host.launch();
        // The start checks the account on the server before moving on, so the next activity is
        // awaited; peek leaves it in place for the check below.
        Host.await(() -> shadowOf(Host.app()).peekNextStartedActivity() != null);
        assertEquals(LocatorEmpty.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWrongCodeIsRefused() throws Exception {
        Activity main = Host.launch();
        type(main, R.id.login_phoneET, "912345678");
        main.findViewById(R.id.registerBT).performClick();
        awaitDialog("+886912345678").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.await(() -> main.findViewById(R.id.verification_layout).isShown());
        // Picks a code certain to differ from the server's: "111111" only when the server's is
        // "000000".
        String wrong = server.authCodeFor("+886912345678").equals("000000") ? "111111" : "000000";
        type(main, R.id.verification_codeET, wrong);
        main.findViewById(R.id.verificationBT).performClick();
        awaitDialog(main.getString(R.string.authentication_failed));
        // The code screen stays up for another try.
        assertTrue(main.findViewById(R.id.verification_layout).isShown());
    }

    @Test
    public void noServerGivesTheRegistrationErrorDialog() throws Exception {
        server.stop();
        // Nulled so tearDown does not stop it a second time.
        server = null;
        Activity main = Host.launch();
        type(main, R.id.login_phoneET, "912345678");
        main.findViewById(R.id.registerBT).performClick();
        awaitDialog("+886912345678").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With no server, the register request ends in this dialog and the registration form
        // stays.
        awaitDialog(main.getString(R.string.register_failed));
        assertTrue(main.findViewById(R.id.registration_layout).isShown());
    }

    @Test
    public void aSetPasswordGuardsTheNextStart() throws Exception {
        Host.registerPhone(server);
        // PasswordSetting is started directly, after the phone has been registered.
        Activity setting = Host.start(new Intent(Host.app(), PasswordSetting.class));
        type(setting, R.id.password_layout_firstPasswordET, "4321");
        type(setting, R.id.password_layout_ConfirmPasswordET, "4321");
        setting.findViewById(R.id.password_layout_modifyBTN).performClick();
        // Matching entries save the password and close the screen.
        assertTrue(setting.isFinishing());
        // The lock's switch is LocatorAppSetting's check box.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                .putBoolean(Host.app().getString(R.string.pref_locator_password_status), true).commit();

        Activity main = Host.launch();
        // The gate's button is awaited because the start only shows the gate after its checks.
        Host.await(() -> main.findViewById(R.id.enter_password_layout_modifyBTN) != null);
        type(main, R.id.enter_password_layout_PasswordET, "1234");
        main.findViewById(R.id.enter_password_layout_modifyBTN).performClick();
        awaitDialog(main.getString(R.string.common_data_password_error_password_title));
        // A wrong password starts no activity.
        assertEquals(null, shadowOf(Host.app()).peekNextStartedActivity());

        type(main, R.id.enter_password_layout_PasswordET, "4321");
        main.findViewById(R.id.enter_password_layout_modifyBTN).performClick();
        // The right one goes on to LocatorEmpty.
        assertEquals(LocatorEmpty.class, Host.startNext().getClass());

        Activity gate = Host.start(new Intent(Host.app(), EnterPassword.class));
        // Starting the gate activity directly shows the password form as well.
        assertTrue(gate.findViewById(R.id.enter_password_layout_modifyBTN).isShown());
    }
}
