/*
 * Drives the alarm flow end to end under Robolectric. setUp starts a LocatorServer, registers the
 * phone, launches the app and arms one paired locator. Each test then sends device alarm replies
 * through the server, lets Host.poll bring them into the app's database, and inspects the alarm
 * map the app opens. The helpers share the armed locator's id and read state back through DBMgr,
 * the map's overlays, the notification manager and the latest shadow dialogs. alarmMap() expects
 * the alarm map to be the next started screen, so tests call it after alarm(), and tearDown stops
 * each test's server.
 */
package com.solritia.locator_gprs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.solritia.locator_gprs.db.DBMgr;
import com.solritia.locator_gprs.main.DBAlarmMap;
import com.solritia.locator_gprs.main.EfficientDBAlarmMap;
import com.solritia.locator_gprs.main.LocatorMultipleInfo;
import com.solritia.locator_gprs.main.LocatorSingleInfo;
import com.solritia.locator_gprs.main.MultiAlarmMap;
import com.solritia.locator_gprs.main.RealTimeMap;
import com.solritia.locator_gprs.utils.DummyActivity;
import com.solritia.locator_gprs.utils.LineOverlay;
import com.solritia.locator_gprs.utils.MyItemizedOverlay;
import com.solritia.locator_gprs.utils.models.TrackerModel;
import com.solritia.locator_gprs.utils.receivers.LocatorTimeOutReceiver;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.LocatorServer;

/** A locator's alarm opens the alarm map, and what the user does there. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlarmTest {
    /**
     * Number the armed locator is paired with and the number alarm() sends replies from, so
     * locators armed with other numbers never add rows to this locator's batch.
     */
    static final String PHONE = "+886987654321";
    /**
     * Three "latitude,longitude" positions in degrees, in the order the tests expect the map's
     * items and track points; at() turns the first into 25033100, 121565500 microdegrees.
     */
    static final String[] TRAIL = {"25.033100,121.565500", "25.034000,121.566000", "25.035000,121.567000"};
    /**
     * Started per test in setUp and stopped in tearDown.
     */
    private LocatorServer server;
    /**
     * Id of the locator armed in setUp, read by batchRows and by the Host.locator checks.
     */
    private long id;

    @Before
    public void setUp() throws Exception {
        // The server comes first, because the phone is registered with it before the app launches.
        server = Host.server();
        Host.phone();
        Host.registerPhone(server);
        Host.launch();
        // Waits until the launch has asked for its first screen; peek leaves that request queued
        // for Host.home.
        Host.await(() -> shadowOf(Host.app()).peekNextStartedActivity() != null);
        id = armedLocator(PHONE);
        // With the one armed locator, the home screen is expected to be the single-locator info
        // screen.
        assertEquals(LocatorSingleInfo.class, Host.home().getClass());
    }

    /** A locator added and paired from the app, then armed by the device's ack through the server. */
    private static long armedLocator(String phone) throws Exception {
        // The name takes the number's last three digits, so PHONE gives "Locator-321".
        long id = Host.pairedLocator("Locator-" + phone.substring(phone.length() - 3), phone, Host.GPS);
        // Queues the device's reply at the server; only the poll after it brings the reply into
        // the app, which must then show status 1.
        Host.device(phone, "*#LRL,0,1,85,1,0," + Host.GPS);
        Host.poll();
        assertEquals(1, Host.locator(id).getStatusInt());
        return id;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The alarm rows of the locator's open batch, in time order. */
    private int batchRows() {
        // A fresh DBMgr per call, closed in finally even when the query throws; the count covers
        // only the batch getLocatorAlarmBatchId names, so after a reset it is expected to be 0.
        DBMgr db = new DBMgr(Host.app());
        try {
            return db.getBatchSMSLogModels(id, db.getLocatorAlarmBatchId(id), Host.app()).size();
        } finally {
            db.close();
        }
    }

    /** The device's alarm replies through the server and the poll, until the app has them all. */
    private void alarm(String... positions) throws Exception {
        // The expected count is taken before sending: with 2 rows and one new position it is 3.
        // All replies are queued first and one poll must bring every one of them, or the assertion
        // fails.
        int rows = batchRows() + positions.length;
        for (String p : positions) {
            Host.device(PHONE, "*#LRL,11,80,1,0,G," + p);
        }
        Host.poll();
        assertEquals(rows, batchRows());
    }

    /** The screen the app asked for last, which must be the alarm map. */
    private static Activity alarmMap() throws Exception {
        // Fails unless the screen started next is EfficientDBAlarmMap.
        Activity map = Host.startNext();
        assertEquals(EfficientDBAlarmMap.class, map.getClass());
        return map;
    }

    /**
     * Returns the first overlay on the map view that is of the given type, or null when none is;
     * callers dereference the result, so a missing overlay ends the test with a
     * NullPointerException.
     */
    static <T> T overlay(Activity screen, Class<T> type) {
        for (Overlay o : ((MapView) screen.findViewById(R.id.map)).getOverlays()) {
            if (type.isInstance(o)) {
                return type.cast(o);
            }
        }
        return null;
    }

    static GeoPoint at(String position) {
        String[] p = position.split(",");
        // Degrees times 1E6, truncated by the int cast: "25.034000,121.566000" gives 25034000,
        // 121566000. assertAt compares the app's point against this same conversion.
        return new GeoPoint((int) (Double.parseDouble(p[0]) * 1E6), (int) (Double.parseDouble(p[1]) * 1E6));
    }

    static void assertAt(String position, GeoPoint point) {
        assertEquals(at(position).getLatitudeE6(), point.getLatitudeE6());
        assertEquals(at(position).getLongitudeE6(), point.getLongitudeE6());
    }

    /** The points of the track line as it draws on the map. */
    static List<Point> track(Activity screen) {
        List<Point> out = new ArrayList<>();
        // A canvas that records only drawPath calls. approximate(0.5f) returns triples of
        // (fraction, x, y), so the loop steps by 3 and rounds x and y. A point equal to the last
        // one kept is skipped, so the shared end of two joined segments appears once and three
        // positions yield three points.
        Canvas canvas = new Canvas() {
            @Override
            public void drawPath(Path path, Paint paint) {
                float[] p = path.approximate(0.5f);
                for (int i = 0; i < p.length; i += 3) {
                    Point one = new Point(Math.round(p[i + 1]), Math.round(p[i + 2]));
                    if (out.isEmpty() || !out.get(out.size() - 1).equals(one)) {
                        out.add(one);
                    }
                }
            }
        };
        // Draws the line overlay once, with shadow false, into the recording canvas.
        overlay(screen, LineOverlay.class).draw(canvas, (MapView) screen.findViewById(R.id.map), false);
        return out;
    }

    static List<String> notices() {
        List<String> out = new ArrayList<>();
        // Titles of every notification the app has posted, so a test can check whether the alarm
        // notice is present.
        for (Notification n : shadowOf(Host.app().getSystemService(NotificationManager.class)).getAllNotifications()) {
            out.add(shadowOf(n).getContentTitle().toString());
        }
        return out;
    }

    static void click(Activity screen, int id) {
        // A hidden view fails the test here instead of taking a click a user could not make; idle
        // then runs the work the click queued.
        assertTrue(screen.findViewById(id).isShown());
        screen.findViewById(id).performClick();
        Host.idle();
    }

    /** A row of the "more" dialog. */
    static void more(Activity map, int row) {
        // The row is looked up in the latest dialog, which is the one the more button just opened.
        click(map, R.id.alarm_relatime_tracking_moreBtn);
        ShadowDialog.getLatestDialog().findViewById(row).performClick();
        Host.idle();
    }

    static void confirm() {
        // Presses the positive button of the latest AlertDialog, then lets the app handle it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    @Test
    public void anAlarmOpensTheAlarmMapWithItsPositionsAndTrackAndItFollowsFurtherAlarms() throws Exception {
        // Both positions arrive before the map opens, and must show as items 0 and 1 in the order
        // sent, with an animated title icon, status 1, alarm status "1" and the alarm notice.
        alarm(TRAIL[0], TRAIL[1]);
        Activity map = alarmMap();
        MyItemizedOverlay positions = overlay(map, MyItemizedOverlay.class);
        assertEquals(2, positions.size());
        assertAt(TRAIL[0], positions.getItem(0).getPoint());
        assertAt(TRAIL[1], positions.getItem(1).getPoint());
        assertTrue(map.findViewById(R.id.alarm_realtime_trackingAlarmTitleIV).getBackground() instanceof AnimationDrawable);
        assertEquals(1, Host.locator(id).getStatusInt());
        assertEquals("1", Host.locator(id).getAlarm_status());
        assertTrue(notices().contains(Host.app().getString(R.string.add_single_locator_location_alarm_report_title)));

        // While it shows, a further alarm joins the same batch on the same screen.
        alarm(TRAIL[2]);
        // Lets the open screen pick up the new row before its overlay is read again.
        Host.idle();
        positions = overlay(map, MyItemizedOverlay.class);
        assertEquals(3, positions.size());
        assertAt(TRAIL[2], positions.getItem(2).getPoint());
        MapView mapView = map.findViewById(R.id.map);
        // The zoom is set before both the expected pixels and the drawn line are computed, so both
        // come from the same projection and the test needs no fixed pixel values.
        mapView.getController().setZoom(17);
        List<Point> line = new ArrayList<>();
        for (String p : TRAIL) {
            line.add(mapView.getProjection().toPixels(at(p), null));
        }
        assertEquals(line, track(map));
    }

    @Test
    public void prevAndNextStepThroughThePositions() throws Exception {
        alarm(TRAIL);
        Activity map = alarmMap();
        MyItemizedOverlay positions = overlay(map, MyItemizedOverlay.class);
        MapView mapView = map.findViewById(R.id.map);
        // The map opens on the last position, index 2 of 3, so next starts disabled.
        assertEquals(2, positions.getCurrentPosition());
        assertFalse(map.findViewById(R.id.alarm_locator_mapmode_mapmode_nextBTN).isEnabled());

        click(map, R.id.alarm_locator_mapmode_mapmode_prevBTN);
        assertEquals(1, positions.getCurrentPosition());
        // Stepping back centres the map on that position: its pixel equals the view's centre.
        assertEquals(new Point(mapView.getWidth() / 2, mapView.getHeight() / 2), mapView.getProjection().toPixels(at(TRAIL[1]), null));
        click(map, R.id.alarm_locator_mapmode_mapmode_prevBTN);
        assertEquals(0, positions.getCurrentPosition());
        assertFalse(map.findViewById(R.id.alarm_locator_mapmode_mapmode_prevBTN).isEnabled());
        assertTrue(map.findViewById(R.id.alarm_locator_mapmode_mapmode_nextBTN).isEnabled());

        click(map, R.id.alarm_locator_mapmode_mapmode_nextBTN);
        click(map, R.id.alarm_locator_mapmode_mapmode_nextBTN);
        assertEquals(2, positions.getCurrentPosition());
        assertFalse(map.findViewById(R.id.alarm_locator_mapmode_mapmode_nextBTN).isEnabled());
    }

    @Test
    public void resetSendsTheResetCommandAndStartsANewBatch() throws Exception {
        alarm(TRAIL[0]);
        Activity map = alarmMap();
        more(map, R.id.alarm_more_layout_resetLayout);
        confirm();
        // The exact text expected for the reset, sent to PHONE. Afterwards the alarm status is
        // "0", the batch is empty, the notice is gone and the map finishes back to the
        // single-locator screen.
        assertEquals("*#LRL,1A,0,0,1,1,1,3,0", Host.lastSms().getText());
        assertEquals(PHONE, Host.lastSms().getDestinationAddress());
        assertEquals("0", Host.locator(id).getAlarm_status());
        assertEquals(1, Host.locator(id).getStatusInt());
        assertEquals(0, batchRows());
        assertFalse(notices().contains(Host.app().getString(R.string.add_single_locator_location_alarm_report_title)));
        assertTrue(map.isFinishing());
        assertEquals(LocatorSingleInfo.class, Host.startNext().getClass());
    }

    @Test
    public void stopSecuritySendsModeZeroAndTheTimeoutRevertsIt() throws Exception {
        alarm(TRAIL[0]);
        Activity map = alarmMap();
        click(map, R.id.alarm_relatime_tracking_Btn);
        confirm();
        // Only the prefix is fixed; while the command waits the locator shows status 2.
        assertTrue(Host.lastSms().getText().startsWith("*#LRL,5A,0,"));
        assertEquals(2, Host.locator(id).getStatusInt());
        assertEquals(LocatorSingleInfo.class, Host.startNext().getClass());

        // The device never answers: the command's timeout puts the locator back as it was.
        Host.smsResult(Activity.RESULT_OK);
        assertEquals(1, Host.fireAlarms(LocatorTimeOutReceiver.class));
        assertEquals(1, Host.locator(id).getStatusInt());
        Activity dummy = Host.startNext();
        assertEquals(DummyActivity.class, dummy.getClass());
        assertEquals(Host.app().getString(R.string.common_data_no_response_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void refreshAndAlarmIntervalSendTheirCommands() throws Exception {
        alarm(TRAIL[0]);
        Activity map = alarmMap();
        click(map, R.id.alarm_relatime_tracking_RefreshBtn);
        // The refresh marks a waiting request "1" and disables the button until the timeout sets
        // it back to "0".
        assertTrue(Host.lastSms().getText().startsWith("*#LRL,0A,"));
        assertEquals("1", Host.locator(id).getRefreshRequest());
        assertFalse(map.findViewById(R.id.alarm_relatime_tracking_RefreshBtn).isEnabled());
        // Unanswered, its timeout takes the waiting request back.
        Host.smsResult(Activity.RESULT_OK);
        assertEquals(1, Host.fireAlarms(LocatorTimeOutReceiver.class));
        assertEquals("0", Host.locator(id).getRefreshRequest());

        more(map, R.id.alarm_more_layout_AlarmIntervalLayout);
        AlertDialog interval = ShadowAlertDialog.getLatestAlertDialog();
        // The label is read before the click. Item 2 is stored as interval "1", and its label
        // starts with "5 ".
        String picked = interval.getListView().getAdapter().getItem(2).toString();
        shadowOf(interval).clickOnItem(2);
        assertEquals("1", Host.locator(id).getInterval());
        // the entry picked is the interval the screen then shows (stored "1" is 5 minutes)
        assertTrue(picked.startsWith("5 "));
        assertTrue(((TextView) map.findViewById(R.id.alarm_realtime_trackingIntervalTV)).getText().toString().contains("5"));
        assertTrue(Host.lastSms().getText().startsWith("*#LRL,5A,1,"));
    }

    @Test
    public void aTrackerForwardsTheAlarmAndCanStopAcceptingAlarms() throws Exception {
        // This phone is one of the locator's plain trackers (alarm notice on), not its manager.
        DBMgr db = new DBMgr(Host.app());
        // Control type "1" makes this phone a plain tracker, and for it the more button is
        // expected to be hidden.
        TrackerModel me = db.getTrackerModelByLocatorId(id);
        me.setC_Tracker_control_type("1");
        db.updateTrackerDetails(me);
        db.close();
        alarm(TRAIL[0]);
        Activity map = alarmMap();
        assertFalse(map.findViewById(R.id.alarm_relatime_tracking_moreBtn).isShown());

        click(map, R.id.alarm_relatime_tracking_forwardBtn);
        Dialog forward = ShadowDialog.getLatestDialog();
        forward.findViewById(R.id.forward_layout_SMSTV).performClick();
        // getNextStartedActivity consumes the intent, so the later read gets the email intent. The
        // SMS intent carries no number, only a body naming the locator.
        Intent sms = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains(Host.locator(id).getName()));
        click(map, R.id.alarm_relatime_tracking_forwardBtn);
        ShadowDialog.getLatestDialog().findViewById(R.id.forward_layout_EMAILTV).performClick();
        Intent mail = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());

        click(map, R.id.alarm_realtime_stop_tracking_Btn);
        confirm();
        // Stopping sets accept-alarm to "0" and returns to the single-locator screen.
        assertEquals("0", Host.locator(id).getAcceptAlarm());
        assertEquals(LocatorSingleInfo.class, Host.startNext().getClass());
        // Its next alarm is kept but opens nothing.
        alarm(TRAIL[1]);
        Host.idle();
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
    }

    @Test
    public void theAppStartsOnTheAlarmAndItsBackButtonLeadsToTheList() throws Exception {
        // A second armed locator; with two locators the back button is expected to lead to the
        // multiple-locator list.
        armedLocator("+886911222333");
        alarm(TRAIL[0]);
        alarmMap();
        Host.launch();
        Host.await(() -> shadowOf(Host.app()).peekNextStartedActivity() != null);
        // Built from the intent the launch asked for, so the test can drive its lifecycle by hand
        // down to destroy.
        ActivityController<EfficientDBAlarmMap> map = Robolectric.buildActivity(EfficientDBAlarmMap.class, shadowOf(Host.app()).getNextStartedActivity()).setup();
        Host.idle();
        click(map.get(), R.id.alarm_back_button);
        // Its destroy, which follows, does not ask for the list a second time.
        map.pause().stop().destroy();
        // Exactly one request for the list: the first read must name it and the second must find
        // nothing.
        assertEquals(LocatorMultipleInfo.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
    }

    @Test
    public void theOlderAlarmScreensOpenForALocatorWithAnAlarm() throws Exception {
        alarm(TRAIL[0], TRAIL[1]);
        Host.startNext();
        // The locator id goes in as a string under a key taken from a string resource, and each
        // screen gets its own copy of the intent.
        Intent intent = new Intent().putExtra(Host.app().getString(R.string.report_location_locator_id), String.valueOf(id));

        // DBAlarmMap shows both stored positions; RealTimeMap's first item is the later position,
        // TRAIL[1].
        Activity old = Host.start(new Intent(intent).setClass(Host.app(), DBAlarmMap.class));
        assertEquals(2, overlay(old, MyItemizedOverlay.class).size());
        assertTrue(old.findViewById(R.id.alarm_realtime_trackingAlarmTitleIV).getBackground() instanceof AnimationDrawable);

        Activity realTime = Host.start(new Intent(intent).setClass(Host.app(), RealTimeMap.class));
        assertAt(TRAIL[1], overlay(realTime, MyItemizedOverlay.class).getItem(0).getPoint());

        Activity multi = Host.start(new Intent(intent).setClass(Host.app(), MultiAlarmMap.class));
        ViewPager pager = multi.findViewById(R.id.viewpager);
        // One page for the single locator in alarm.
        assertEquals(1, pager.getAdapter().getCount());
        assertTrue(multi.findViewById(R.id.alarm_realtime_trackingMapLayout).isShown());

        // With four locators in alarm the pages can be swiped to the last.
        for (String phone : new String[] {"+886911000001", "+886911000002", "+886911000003"}) {
            armedLocator(phone);
            Host.device(phone, "*#LRL,11,80,1,0,G," + TRAIL[0]);
        }
        Host.poll();
        multi = Host.start(new Intent(intent).setClass(Host.app(), MultiAlarmMap.class));
        pager = multi.findViewById(R.id.viewpager);
        assertEquals(4, pager.getAdapter().getCount());
        // Swiped one page at a time, as a user would, ending on page 3.
        for (int page = 1; page < 4; page++) {
            pager.setCurrentItem(page);
        }
        assertEquals(3, pager.getCurrentItem());
        // The reset command is logged under the locator it went to.
        more(multi, R.id.alarm_more_layout_resetLayout);
        confirm();
        Host.smsResult(Activity.RESULT_OK);
        // The last LOGS row's locator_id must belong to the locator whose phone the reset was sent
        // to.
        List<String> logged = DeviceReplyTest.values("LOGS", "locator_id", null);
        assertEquals(Host.lastSms().getDestinationAddress(), Host.locator(Long.parseLong(logged.get(logged.size() - 1))).getPhone());
    }
}
