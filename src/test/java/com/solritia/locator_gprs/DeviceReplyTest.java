/*
 * Feeds tracker-device reply texts into the app and checks what they leave in the SMSLogs, Tracker
 * and locator tables, in notifications and in started activities. Every test starts with the
 * server running, the phone registered and started once, and one unpaired locator for DEVICE. Most
 * replies go straight to the parser through reply, and report waits for the save. The
 * malformed-reply test goes through the server and the poll alarm instead.
 */
package com.solritia.locator_gprs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.solritia.locator_gprs.db.DBMgr;
import com.solritia.locator_gprs.main.EfficientDBAlarmMap;
import com.solritia.locator_gprs.utils.LocatorMessageProcessing;
import com.solritia.locator_gprs.utils.models.LocatorModel;
import com.solritia.locator_gprs.utils.models.SMSLogsModel;
import com.solritia.locator_gprs.utils.models.SMSReceiverModel;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import server.LocatorServer;

/** What a tracker device's reply does to the database the screens read. */
@RunWith(AppTestRunner.class)
public class DeviceReplyTest {
    /**
     * Sender of every reply handed in, and the number setUp adds the locator with.
     */
    static final String DEVICE = "+886987654321";
    private LocatorServer server;
    private long locatorId;

    /**
     * The server must run before registration posts to it; firstStart sets the poll alarm that the
     * malformed-reply test fires.
     */
    @Before
    public void setUp() throws Exception {
        server = Host.server();
        Host.phone();
        Host.firstStart(server);
        locatorId = Host.addedLocator("Car", DEVICE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Reads one column as strings in _id order; a null where returns every row.
     */
    static List<String> values(String table, String column, String where, String... args) {
        DBMgr db = new DBMgr(Host.app());
        try {
            // Ordering by _id makes the last element the newest row, as report needs.
            Cursor c = db.getReadableDatabase().query(table, new String[] {column}, where, args, null, null, "_id");
            List<String> out = new ArrayList<>();
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                out.add(c.getString(0));
            }
            c.close();
            return out;
        } finally {
            db.close();
        }
    }

    /** The server's list of messages this phone has not acknowledged. */
    private static String pending() throws Exception {
        String uid = PreferenceManager.getDefaultSharedPreferences(Host.app()).getString(Host.app().getString(R.string.Solritia_LACS_UID), "");
        return Host.post("getNoAckMessage", "uid", uid);
    }

    /** A reply handed on as ServerAckReceiver hands it, for the parser's own branches. */
    private static void reply(String text) {
        SMSReceiverModel srm = new SMSReceiverModel();
        srm.setSmsMessageId("7");
        srm.setSmsTimestamp(System.currentTimeMillis());
        srm.setFromAddress(DEVICE);
        srm.setMessage(text);
        // Calling the parser directly skips the server and the poll alarm.
        new LocatorMessageProcessing().properSMSContent(Host.app(), srm);
    }

    /** Waits for LocationRelatedTask to save the reply (the locator then points at the newest log row) and returns that row. */
    private SMSLogsModel report() throws Exception {
        // Both must hold: a row exists and the locator points at the newest one; await fails after
        // 10 s otherwise.
        Host.await(() -> {
            List<String> ids = values("SMSLogs", "_id", null);
            return !ids.isEmpty() && Host.locator(locatorId).getLastSmslogId() == Long.parseLong(ids.get(ids.size() - 1));
        });
        DBMgr db = new DBMgr(Host.app());
        try {
            return db.getlocatorLastSMSLogModelBySMSLogId(Host.locator(locatorId).getLastSmslogId(), Host.app());
        } finally {
            db.close();
        }
    }

    private void pair() throws Exception {
        // Waiting for this reply's row keeps it from overlapping the test's next reply.
        reply("*#LRL,Q,85,1,0,G,25.033000,121.565400");
        report();
    }

    @Test
    public void aLowBatteryReportByCellsIsPlacedByTheLocationServer() throws Exception {
        pair();
        // In the C form, 466 and 92 are mcc and mnc; of the two lac/cellid pairs that follow, the
        // first, 10010/21001, is the one stored.
        reply("*#LRL,12,15,1,0,C,466,92,10010,21001,10010,21002");

        SMSLogsModel log = report();
        assertEquals("21001", log.getCellid());
        assertEquals("10010", log.getLac());
        assertEquals("15", log.getBattery());
        assertEquals(1, log.getParsed());
        assertEquals("1", Host.locator(locatorId).getAuth_status());
        List<String> titles = new ArrayList<>();
        for (Notification n : shadowOf(Host.app().getSystemService(NotificationManager.class)).getAllNotifications()) {
            titles.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        }
        assertTrue(titles.toString(), titles.contains(Host.app().getString(R.string.common_data_low_battery_title)));
    }

    @Test
    public void anAlarmOpensTheAlarmScreenInAnArmedPeriodThatTheDisarmAckCloses() throws Exception {
        pair();
        reply("*#LRL,0,1,85,1,0,G,25.033000,121.565400");
        report();
        assertEquals(1, Host.locator(locatorId).getStatusInt());

        // A report while armed gets report_type 1 and the locator's current alarm batch id, and
        // alarm status turns to 1.
        reply("*#LRL,11,80,1,0,G,25.033100,121.565500");
        SMSLogsModel alarm = report();
        assertEquals("1", alarm.getReport_type());
        DBMgr db = new DBMgr(Host.app());
        long batch = db.getLocatorAlarmBatchId(locatorId);
        db.close();
        assertEquals(String.valueOf(batch), alarm.getBatch());
        assertEquals("1", Host.locator(locatorId).getAlarm_status());
        // The alarm screen can be requested after the save returns, so the test polls for it.
        Host.await(() -> shadowOf(Host.app()).peekNextStartedActivity() != null);
        Intent map = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(EfficientDBAlarmMap.class.getName(), map.getComponent().getClassName());
        assertEquals(String.valueOf(locatorId), map.getStringExtra(Host.app().getString(R.string.report_location_locator_id)));

        // The disarm reply resets status and alarm status to 0 and the batch id to -1.
        reply("*#LRL,0,0,80,1,0,G,25.033100,121.565500");
        report();
        LocatorModel lm = Host.locator(locatorId);
        assertEquals(0, lm.getStatusInt());
        assertEquals("0", lm.getAlarm_status());
        db = new DBMgr(Host.app());
        assertEquals(-1, db.getLocatorAlarmBatchId(locatorId));
        db.close();
    }

    @Test
    public void powerOffAndOnAreShownOnTheLocator() throws Exception {
        pair();
        reply("*#LRL,15,90,1,0,G,25.033000,121.565400");
        report();
        assertEquals("0", Host.locator(locatorId).getLocatorOOO());
        assertEquals(0, Host.locator(locatorId).getStatusInt());

        reply("*#LRL,14,90,1,0,G,25.033000,121.565400");
        report();
        assertEquals("1", Host.locator(locatorId).getLocatorOOO());
        // LocatorAdd's quick location "3" arms the device at power-on.
        assertEquals(1, Host.locator(locatorId).getStatusInt());
    }

    @Test
    public void aTrackingRequestWaitsForTheOwnerAndARemovalMarksTheTracker() throws Exception {
        pair();
        reply("*#LRL,4,+886912000111,I");
        String where = "locator_id = ? AND phone = ?", id = String.valueOf(locatorId), phone = "+886912000111";
        assertEquals("[2]", values("Tracker", "status", where, id, phone).toString());
        assertEquals("[I]", values("Tracker", "C_Tracker_device_type", where, id, phone).toString());
        assertEquals("[0]", values("Tracker", "admin", where, id, phone).toString());

        // An 8 reply marks the same row status 3 instead of deleting it.
        reply("*#LRL,8,+886912000111");
        assertEquals("[3]", values("Tracker", "status", where, id, phone).toString());
        // Only the pairing reply is logged; tracker replies add no SMSLogs row.
        assertEquals(1, values("SMSLogs", "_id", null).size());
    }

    @Test
    public void malformedRepliesAndUnknownSendersChangeNothingAndAreAcked() throws Exception {
        // Each text differs from the accepted forms the other tests use: an unknown sender, no
        // leading star, code 77, a G position without longitude, a C position cut short, 5 where
        // the arming reply has 0 or 1, and the tracker replies sent before pairing.
        Host.device("+886900000000", "*#LRL,Q,85,1,0,G,25.033000,121.565400");
        Host.device(DEVICE, "#LRL,Q,85,1,0,G,25.033000,121.565400");
        Host.device(DEVICE, "*#LRL,77,85,1,0,G,25.033000,121.565400");
        Host.device(DEVICE, "*#LRL,Q,85,1,0,G,25.033000");
        Host.device(DEVICE, "*#LRL,Q,85,1,0,C,466,92,10010");
        Host.device(DEVICE, "*#LRL,0,5,85,1,0,G,25.033000,121.565400");
        Host.device(DEVICE, "*#LRL,4,+886912000111");
        Host.device(DEVICE, "*#LRL,8,+886912000111");
        Host.poll();

        assertEquals(0, values("SMSLogs", "_id", null).size());
        assertEquals("[2]", values("Tracker", "status", null).toString());
        LocatorModel lm = Host.locator(locatorId);
        assertEquals("0", lm.getAuth_status());
        assertEquals("1", lm.getRefreshRequest());
        // An empty pending list means the server got an acknowledgement for every one of the
        // eight.
        assertEquals("{\"count\":0,\"result\":[]}", pending());
    }

}
