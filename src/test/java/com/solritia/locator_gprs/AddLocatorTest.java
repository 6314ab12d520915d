/*
 * Drives the add-a-locator flow end to end through AppTestRunner, with a server, a phone and a
 * registered account set up before each test and the server stopped after it. addLocator walks the
 * screens from the empty start through explain and add to the single-locator screen, which leaves
 * the pairing SMS sent. The tests then report that send's result, post device replies to the
 * server, and fire alarms or a push to carry those replies back into the app. The checks cover the
 * screens, the local tables LOGS, Locator, Tracker and T_TMP_SMSLogs, notifications and started
 * activities.
 */
package com.solritia.locator_gprs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.solritia.locator_gprs.db.DBMgr;
import com.solritia.locator_gprs.main.LocatorAdd;
import com.solritia.locator_gprs.main.LocatorEmpty;
import com.solritia.locator_gprs.main.LocatorExplain;
import com.solritia.locator_gprs.main.LocatorMain;
import com.solritia.locator_gprs.main.LocatorSingleInfo;
import com.solritia.locator_gprs.utils.DummyActivityForSmsError;
import com.solritia.locator_gprs.utils.DummyAddingLocatorActivity;
import com.solritia.locator_gprs.utils.LocationRelatedTask;
import com.solritia.locator_gprs.utils.SingleMapOverlay;
import com.solritia.locator_gprs.utils.receivers.LocatorAddingTimeoutReceiver;
import com.solritia.locator_gprs.utils.receivers.LocatorTimerReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

import server.LocatorServer;

/** Add a locator by SMS pairing; the device's reply comes back through the server. */
@RunWith(AppTestRunner.class)
public class AddLocatorTest {
    /**
     * The add screen shows a +886 prefix and the typed digits follow it. The first test types them
     * with a leading zero and the others without, and every test expects this same address.
     */
    private static final String LOCATOR = "+886987654321";
    private LocatorServer server;

    @Before
    public void setUp() throws Exception {
        // registerPhone takes the server returned here, so the server has to exist before the
        // phone is registered with it.
        server = Host.server();
        Host.phone();
        Host.registerPhone(server);
    }

    @After
    public void tearDown() {
        // JUnit runs @After whether the test passed or failed, so the server is stopped either
        // way.
        server.stop();
    }

    /**
     * The cast throws ClassCastException if the id names a view that is not a TextView.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Each call opens its own DBMgr. The try-with-resources closes the cursor before the finally
     * block closes the database.
     */
    static int count(String table) {
        DBMgr db = new DBMgr(Host.app());
        try (Cursor c = db.select(table)) {
            return c.getCount();
        } finally {
            db.close();
        }
    }

    static AlertDialog dialog() {
        // The idle comes first, so that a dialog opened by the preceding click is showing before
        // the newest one is fetched; the result is null if no dialog was ever shown.
        Host.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(int button) {
        // button is one of the DialogInterface.BUTTON_ constants. Idling afterwards lets whatever
        // the click starts or finishes settle before the next assertion.
        dialog().getButton(button).performClick();
        Host.idle();
    }

    static String title(AlertDialog d) {
        // The title is read through the Robolectric shadow of the dialog.
        return shadowOf(d).getTitle().toString();
    }

    /** From the app's start to LocatorSingleInfo waiting for the locator, the pairing SMS sent. */
    static Activity addLocator(String name, String digits) throws Exception {
        // With no locator stored yet, the start lands on LocatorEmpty. Each startNext then takes
        // the activity that the previous click started.
        Activity empty = Host.home();
        assertEquals(LocatorEmpty.class, empty.getClass());
        empty.findViewById(R.id.LocatorMain_add_button).performClick();
        Activity explain = Host.startNext();
        assertEquals(LocatorExplain.class, explain.getClass());
        explain.findViewById(R.id.LocatorExplain_next_button).performClick();
        Activity add = Host.startNext();
        assertEquals(LocatorAdd.class, add.getClass());
        assertEquals("+886", text(add, R.id.locatorPhonePrefixET));
        RegistrationTest.type(add, R.id.locatorNameET, name);
        RegistrationTest.type(add, R.id.locatorPhoneET, digits);
        // The first item of the security-mode dialog is labelled Car, the same word as the name.
        // The first test reads that choice back from the database as security mode 0.
        add.findViewById(R.id.spinnerLayout_TextBtn).performClick();
        assertEquals(add.getString(R.string.menu_spinner_security_modes), title(dialog()));
        shadowOf(dialog()).clickOnItem(0);
        assertEquals("Car", text(add, R.id.spinnerLayout_TextBtn));
        add.findViewById(R.id.locatorAdd_add_button).performClick();
        Activity single = Host.startNext();
        assertEquals(LocatorSingleInfo.class, single.getClass());
        return single;
    }

    @Test
    public void pairsALocatorByItsReplyThroughThePollAndThePush() throws Exception {
        Activity single = addLocator("Car", "0987654321");
        String sms = Host.lastSms().getText();
        assertEquals(LOCATOR, Host.lastSms().getDestinationAddress());
        // Only the shape of the pairing text is checked: a fixed head, eight fields of any
        // content, the locator's number and a twelve-digit tail.
        assertTrue(sms, sms.matches("\\*#LRL,0A,1,1,1,3,0,-1,(,[^,]*){8},\\+886987654321,\\d{12}"));
        assertEquals("Car", text(single, R.id.singleLocatorNameTV));
        DBMgr db = new DBMgr(Host.app());
        assertEquals("0", db.getLocatorModel(1).getSecurityMode());
        db.close();
        // Until a reply arrives, the screen shows the cancel buttons and the waiting status.
        assertTrue(single.findViewById(R.id.cancelButtonLayout).isShown());
        assertTrue(single.findViewById(R.id.progress_block_TV).isShown());
        assertEquals(single.getString(R.string.add_single_loading_waiting_status), text(single, R.id.progress_block_TV));

        // Sent: counted in LOGS.
        Host.smsResult(Activity.RESULT_OK);
        // RESULT_OK leads SMSStatusReceiver to insert the pending message log, which gives exactly
        // one LOGS row; a failed result inserts none.
        assertEquals(1, count("LOGS"));

        // The device's reply reaches the server; the poll alarm fetches, stores and acks it.
        Host.post("device", "from", LOCATOR, "text", "*#LRL,Q,85,1,0,G,25.033000,121.565400");
        // Exactly one poll alarm is pending. Firing it and then running the services fetches the
        // reply, and the 85 in the reply text later shows up as the battery line.
        assertEquals(1, Host.fireAlarms(LocatorTimerReceiver.class));
        Host.runServices();
        // await waits for a condition rather than for a fixed time. The assertions after it assume
        // the whole pairing update has landed by then.
        Host.await(() -> single.findViewById(R.id.pairingLayout).isShown());
        assertFalse(single.findViewById(R.id.cancelButtonLayout).isShown());
        assertTrue(single.findViewById(R.id.getLocationBTN).isShown());
        assertEquals("Battery 85 %", text(single, R.id.batteryTV));
        assertTrue(text(single, R.id.mapAddressTV), text(single, R.id.mapAddressTV).startsWith("Address: Taipei 101"));
        assertTrue(((MapView) single.findViewById(R.id.map)).getOverlays().get(0) instanceof SingleMapOverlay);
        // A count of 0 means the server no longer holds an unacknowledged message for uid 1001, so
        // the fetched reply was acknowledged.
        assertTrue(Host.post("getNoAckMessage", "uid", "1001").startsWith("{\"count\":0"));
        assertEquals("0", Host.locator(1).getRefreshRequest());
        // LocatorAdd's placeholder is now this phone's granted owner row, which the single screen looks for.
        assertEquals("[1]", DeviceReplyTest.values("Tracker", "status", "locator_id = ?", "1").toString());
        // values returns a list, so each result is compared through its toString form.
        assertEquals("[7]", DeviceReplyTest.values("Tracker", "admin", "locator_id = ?", "1").toString());
        // get(0) throws IndexOutOfBoundsException if no notification was posted, so this line also
        // proves that one exists.
        Notification paired = shadowOf(Host.app().getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals(single.getString(R.string.add_single_locator_added_title), paired.extras.getString(Notification.EXTRA_TITLE));
        // The add timeout armed when the SMS went out finds it paired and stays silent.
        assertEquals(1, Host.fireAlarms(LocatorAddingTimeoutReceiver.class));
        // Nothing is started here, unlike in the no-reply test, where the same alarm opens a
        // notice activity.
        assertEquals(null, shadowOf(Host.app()).peekNextStartedActivity());

        // A later report by cells comes as a GCM push: the locator is in normal use, on the map.
        Host.post("device", "from", LOCATOR, "text", "*#LRL,Q,60,1,0,C,466,92,10010,21001");
        // A push receive intent, limited to this package and carrying the sender id the app
        // expects, makes the app fetch the cell report posted just above without another poll
        // alarm being fired.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.setPackage(Host.app().getPackageName());
        push.addCategory(Host.app().getPackageName());
        push.putExtra("from", Host.app().getString(R.string.SENDER_ID));
        Host.app().startService(push);
        Host.runServices();
        // Only the address view is awaited; the battery and pairing checks after it rely on the
        // same update.
        Host.await(() -> single.findViewById(R.id.mapAddressTV).isShown());
        assertTrue(text(single, R.id.mapAddressTV), text(single, R.id.mapAddressTV).startsWith("Address: Taipei Main Station"));
        assertEquals("Battery 60 %", text(single, R.id.batteryTV));
        assertFalse(single.findViewById(R.id.pairingLayout).isShown());
    }

    @Test
    public void aReplyQueuedBehindAnotherIsPairedAtTheNextStart() throws Exception {
        addLocator("Car", "987654321");
        Host.smsResult(Activity.RESULT_OK);
        // Another reply's address lookup is running: this one waits in T_TMP_SMSLogs.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("SMS_PROCESSING_STATUS", true).commit();
        // With SMS_PROCESSING_STATUS set, the fetched reply is parked as one T_TMP_SMSLogs row
        // instead of pairing the locator now.
        Host.post("device", "from", LOCATOR, "text", "*#LRL,Q,85,1,0,G,25.033000,121.565400");
        Host.fireAlarms(LocatorTimerReceiver.class);
        Host.runServices();
        assertEquals(1, count("T_TMP_SMSLogs"));

        // The app starts again in a new process, where no LocationRelatedTask has run yet.
        Field pref = LocationRelatedTask.class.getDeclaredField("sharePref");
        // setAccessible lets the test write a field it could not reach otherwise. set(null, null)
        // works only because sharePref is static, and it clears it as a fresh process would have
        // it.
        pref.setAccessible(true);
        pref.set(null, null);
        Host.launch();
        // The launch drains the queued row, after which locator 1 reaches auth status 3.
        Host.await(() -> count("T_TMP_SMSLogs") == 0);
        DBMgr db = new DBMgr(Host.app());
        assertEquals(3, db.getLocatorModel(1).getAuth_statusInt());
        db.close();
    }

    @Test
    public void aNumberAlreadyAddedAndASixthLocatorAreRefused() throws Exception {
        addLocator("Car", "987654321");
        // A second add with the same digits shows the already-exists dialog and adds no row.
        Activity again = Host.start(new Intent(Host.app(), LocatorAdd.class));
        RegistrationTest.type(again, R.id.locatorPhoneET, "987654321");
        again.findViewById(R.id.locatorAdd_add_button).performClick();
        assertEquals(again.getString(R.string.common_data_locator_exist_title), title(dialog()));
        assertEquals(1, count("Locator"));

        // Four more numbers, ending in 2 to 5, bring the table to five locators; the loop makes no
        // assertion on each step.
        for (int i = 2; i <= 5; i++) {
            Activity add = Host.start(new Intent(Host.app(), LocatorAdd.class));
            RegistrationTest.type(add, R.id.locatorPhoneET, "98765432" + i);
            add.findViewById(R.id.locatorAdd_add_button).performClick();
        }
        assertEquals(5, count("Locator"));
        // With five locators stored, the add screen refuses as soon as it starts: it shows the
        // limit dialog and finishes, so five is the cap this test proves.
        Activity sixth = Host.start(new Intent(Host.app(), LocatorAdd.class));
        assertEquals(sixth.getString(R.string.common_max_locator_reached_title), title(dialog()));
        assertTrue(sixth.isFinishing());
    }

    @Test
    public void noReplyInTimeOffersResendAndGivingUp() throws Exception {
        Activity single = addLocator("Car", "987654321");
        String sms = Host.lastSms().getText();
        Host.smsResult(Activity.RESULT_OK);

        // The first firing gives the one-minute notice, and the resend button stays disabled until
        // the second firing.
        assertEquals(1, Host.fireAlarms(LocatorAddingTimeoutReceiver.class));
        Activity notice = Host.startNext();
        assertEquals(DummyAddingLocatorActivity.class, notice.getClass());
        assertEquals(notice.getString(R.string.common_adding_locator_minute_wait_content, "Car", LOCATOR),
                shadowOf(dialog()).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(notice.isFinishing());
        assertFalse(single.findViewById(R.id.cancelRefreshLocationBtn).isEnabled());

        // A minute later: the longer notice, and the waiting screen offers to send again.
        assertEquals(1, Host.fireAlarms(LocatorAddingTimeoutReceiver.class));
        Activity longer = Host.startNext();
        assertEquals(DummyAddingLocatorActivity.class, longer.getClass());
        assertEquals(longer.getString(R.string.common_adding_locator_minutes_wait_content, "Car", LOCATOR),
                shadowOf(dialog()).getMessage().toString());
        assertTrue(single.findViewById(R.id.cancelRefreshLocationBtn).isEnabled());
        // Clearing the recorded send first means lastSms can only return the resend.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        single.findViewById(R.id.cancelRefreshLocationBtn).performClick();
        assertEquals(LOCATOR, Host.lastSms().getDestinationAddress());
        // The resent text must match the first one up to its last comma; only the part after that
        // comma may differ.
        assertEquals(sms.substring(0, sms.lastIndexOf(',')), Host.lastSms().getText().substring(0, sms.lastIndexOf(',')));
        assertFalse(single.findViewById(R.id.cancelRefreshLocationBtn).isEnabled());

        // Giving up removes the locator and goes back to the start.
        single.findViewById(R.id.cancelAddingLocatorBTN).performClick();
        // Cancelling deletes both the Locator row and the Tracker row.
        assertEquals(0, count("Locator"));
        assertEquals(0, count("Tracker"));
        Intent start = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(LocatorMain.class.getName(), start.getComponent().getClassName());
        // The start goes on to the empty screen once, and does not register again.
        Host.start(start);
        // Fifty rounds of a 20 ms sleep followed by an idle, about one second in all, give the
        // start screen's background work time to finish before the started activities are read.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            Host.idle();
        }
        assertEquals(LocatorEmpty.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
        // The null shows that exactly one activity followed the start.
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
    }

    @Test
    public void aFailedSendCanBeResentOrCancelled() throws Exception {
        Activity single = addLocator("Car", "987654321");
        String sms = Host.lastSms().getText();
        Host.smsResult(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        // A non-OK result makes SMSStatusReceiver open DummyActivityForSmsError and return before
        // inserting any log, hence zero LOGS rows.
        Activity error = Host.startNext();
        assertEquals(DummyActivityForSmsError.class, error.getClass());
        assertEquals(error.getString(R.string.sms_error), title(dialog()));
        assertEquals(0, count("LOGS"));

        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        // The positive button resends the identical text to the same number.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(LOCATOR, Host.lastSms().getDestinationAddress());
        assertEquals(sms, Host.lastSms().getText());

        // A second failure, with a different error code, opens the same error screen again. The
        // negative button then cancels, which deletes the locator and restarts LocatorMain.
        Host.smsResult(SmsManager.RESULT_ERROR_NO_SERVICE);
        Host.startNext();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, count("Locator"));
        assertEquals(LocatorMain.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
    }
}
