package com.solritia.locator_gprs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;

import com.solritia.locator_gprs.db.DBMgr;
import com.solritia.locator_gprs.utils.DummyActivity;
import com.solritia.locator_gprs.utils.DummyActivityForSmsError;
import com.solritia.locator_gprs.utils.DummyAddingLocatorActivity;
import com.solritia.locator_gprs.utils.models.CommandModel;
import com.solritia.locator_gprs.utils.models.LocatorModel;
import com.solritia.locator_gprs.utils.receivers.LocatorAddingTimeoutReceiver;
import com.solritia.locator_gprs.utils.receivers.LocatorTimeOutReceiver;
import com.solritia.locator_gprs.utils.receivers.SendCommandUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 14's send status: a command SMS the radio reports sent is counted and timed, a failed one offers a resend. */
@RunWith(AppTestRunner.class)
public class SmsSendStatusTest {
    private long locatorId;

    @Before
    public void setUp() throws Exception {
        locatorId = Host.addedLocator("Car", DeviceReplyTest.DEVICE);
        shadowOf(Host.app()).clearNextStartedActivities();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Host.app());
    }

    private LocatorModel locator() {
        DBMgr db = new DBMgr(Host.app());
        try {
            return db.getLocatorModel(locatorId);
        } finally {
            db.close();
        }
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
        assertEquals(1, Host.fireAlarms(receiver));
        return shadowOf(Host.app()).getNextStartedActivity();
    }

    @Test
    public void aSentAddingRequestIsCountedAndItsTimeoutAsksAboutTheSilentLocator() throws Exception {
        Host.smsResult(Activity.RESULT_OK);
        assertEquals("[" + DeviceReplyTest.DEVICE + "]", DeviceReplyTest.values("LOGS", "receiver_phone", "locator_id = " + locatorId).toString());

        Intent dialog = fire(LocatorAddingTimeoutReceiver.class);
        assertEquals(DummyAddingLocatorActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals(DeviceReplyTest.DEVICE, dialog.getStringExtra("alertLocatorPhone"));
    }

    @Test
    public void aSentRefreshArmsTheTimeoutThatUndoesTheWaitingRequest() throws Exception {
        assertEquals("1", locator().getRefreshRequest());
        send(0);
        Host.smsResult(Activity.RESULT_OK);
        assertEquals(1, DeviceReplyTest.values("LOGS", "_id", null).size());

        Intent dialog = fire(LocatorTimeOutReceiver.class);
        assertEquals(DummyActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals("0", locator().getRefreshRequest());
    }

    @Test
    public void aSentRemovalArmsTheNoResponseDialog() throws Exception {
        send(9);
        Host.smsResult(Activity.RESULT_OK);

        Intent dialog = fire(LocatorTimeOutReceiver.class);
        assertEquals(DummyActivity.class.getName(), dialog.getComponent().getClassName());
        assertTrue(dialog.getBooleanExtra("callResetDialog", false));
        assertEquals("Car", dialog.getStringExtra("callResetDialogLocatorName"));
    }

    @Test
    public void aFailedSendOpensTheErrorScreenWithTheBroadcastsExtras() throws Exception {
        String text = Host.lastSms().getText();
        Host.smsResult(SmsManager.RESULT_ERROR_GENERIC_FAILURE);

        assertEquals(0, DeviceReplyTest.values("LOGS", "_id", null).size());
        assertTrue(prefs().getBoolean("DummyOn", false));
        Intent error = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(DummyActivityForSmsError.class.getName(), error.getComponent().getClassName());
        assertEquals(1, error.getIntExtra("TimeoutType", 0));
        assertEquals(locatorId, error.getLongExtra("oneLocatorId", -1));
        assertEquals(text, error.getStringExtra("SendMessage"));
        assertFalse(Host.start(error).isFinishing());
    }
}
