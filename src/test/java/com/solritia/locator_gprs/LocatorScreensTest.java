/*
 * Drives the app's locator screens end to end under Robolectric against a local LocatorServer.
 * Each test opens a screen through Host and clicks its views, answers the cost or checklist
 * dialog, and checks the SMS command the app sent. The device then replies through the server, and
 * the test waits for the screen to show the answer. setUp registers the phone and pairs one GPS
 * locator, Car, before each test. Tests that pair Bike as well turn the home screen from the
 * single view into a list or, with the browser preference, a map.
 */
package com.solritia.locator_gprs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.solritia.locator_gprs.main.LocatorMultipleInfo;
import com.solritia.locator_gprs.main.LocatorSingleInfo;
import com.solritia.locator_gprs.main.MultipleMap;
import com.solritia.locator_gprs.main.SingleBigMap;
import com.solritia.locator_gprs.utils.MyItemizedOverlay;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

import server.LocatorServer;

/** One locator, all locators as a list or a map, locate now, arm and disarm. */
@RunWith(AppTestRunner.class)
public class LocatorScreensTest {
    /**
     * Phone numbers in international form: each command is checked against one as its SMS
     * destination, and each device reply is sent from one.
     */
    private static final String CAR = "+886911111111", BIKE = "+886922222222";
    /**
     * Database id of Car as returned by pairedLocator, used with Host.locator to read its saved
     * settings back after an action.
     */
    private long car;
    /** Where the server's cells put them: Taipei 101 (GPS), Banqiao Station (cell, 600 m). */
    private static final GeoPoint TAIPEI_101 = new GeoPoint(25033000, 121565400), BANQIAO = new GeoPoint(25014300, 121463700);
    private LocatorServer server;

    @Before
    public void setUp() throws Exception {
        // The server comes first because registerPhone registers with it; pairing only Car leaves
        // one locator, so Host.home() gives the single screen in the tests that add none.
        server = Host.server();
        Host.phone();
        Host.registerPhone(server);
        Host.home();
        car = Host.pairedLocator("Car", CAR, Host.GPS);
    }

    @After
    public void tearDown() {
        // server stays null if Host.server() threw in setUp, and the guard keeps that failure from
        // turning into a second one here.
        if (server != null) {
            server.stop();
        }
    }

    /** Lays the screen out as a 480x800 phone shows it. */
    static void layout(View root) {
        // EXACTLY specs force the root to 480x800 whatever its layout params ask, so lists create
        // their child rows and a MapView gets the size that centredOn measures against.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    static String text(View v, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView, and
        // NullPointerException if no view has that id.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static AlertDialog dialog() {
        // The most recent alert dialog built, whether or not it is still showing, so callers
        // depend on each action opening a new one.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The cost question before a locate: ticks "don't ask again" when told, and confirms. */
    static void confirmCost(boolean dontAskAgain) {
        AlertDialog d = dialog();
        // Checking the title first makes sure the latest dialog really is the cost question and
        // not one left from an earlier step.
        assertEquals(Host.app().getString(R.string.common_locator_dialog_title), shadowOf(d).getTitle().toString());
        ((CheckBox) d.findViewById(R.id.locator_confirmCheck)).setChecked(dontAskAgain);
        // Host.idle() lets the work posted by the click run before the caller looks at its result.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    /** Picks an entry of a list dialog by its text. */
    static void choose(AlertDialog menu, int item) {
        // The items are copied to strings so indexOf can match the resource text; indexOf gives -1
        // when no item matches.
        List<String> items = new ArrayList<>();
        for (CharSequence one : shadowOf(menu).getItems()) {
            items.add(one.toString());
        }
        shadowOf(menu).clickOnItem(items.indexOf(Host.app().getString(item)));
        Host.idle();
    }

    /** The command went out to the locator as an SMS of this type ("0A" locate, "5A" security). */
    static String[] sent(String to, String type) {
        // Only the last recorded SMS is read, so this checks the newest command and says nothing
        // about earlier ones.
        ShadowSmsManager.TextSmsParams sms = Host.lastSms();
        assertEquals(to, sms.getDestinationAddress());
        // For a 5A command the array starts with "*#LRL" and "5A"; the whole array is returned so
        // callers can check later positions such as [2] or [7].
        String[] fields = sms.getText().split(",");
        // The full text is the assertion message, so a failure shows the whole command.
        assertEquals(sms.getText(), "*#LRL", fields[0]);
        assertEquals(sms.getText(), type, fields[1]);
        return fields;
    }

    /** The SMS is sent, the device answers through the server, and the app polls. */
    static void reply(String from, String text) throws Exception {
        // Marks the send as delivered, has the device's text reach the server, then runs the app's
        // poll that fetches it, in that order.
        Host.smsResult(Activity.RESULT_OK);
        Host.device(from, text);
        Host.poll();
    }

    static boolean centredOn(MapView map, GeoPoint p) {
        // Projects the point to pixels on the laid-out map; one pixel of slack either way around
        // half the width and height keeps projection rounding from failing the check.
        Point c = map.getProjection().toPixels(p, null);
        return Math.abs(c.x - map.getWidth() / 2) <= 1 && Math.abs(c.y - map.getHeight() / 2) <= 1;
    }

    static int backgroundOf(Activity a, int id) {
        // The resource id the background drawable was created from, read through its shadow, so a
        // status icon can be compared against R.drawable ids.
        return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void oneLocatorLocatesNowAndShowsTheReplyOnItsMaps() throws Exception {
        // With only Car paired, home is the single-locator screen.
        Activity single = Host.home();
        assertEquals(LocatorSingleInfo.class, single.getClass());
        assertEquals("Car", text(single, R.id.singleLocatorNameTV));
        assertEquals(CAR, text(single, R.id.singleLocatorPhoneTV));

        // The network goes off and comes back: the banner follows the system's broadcast.
        ConnectivityManager net = Host.app().getSystemService(ConnectivityManager.class);
        // Kept so the host's mobile network can be put back after the outage.
        NetworkInfo mobile = net.getActiveNetworkInfo();
        // With no active network, the app finds itself offline once the broadcast below makes it
        // look again.
        shadowOf(net).setActiveNetworkInfo(null);
        Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle();
        assertEquals(View.VISIBLE, single.findViewById(R.id.no_network_layout).getVisibility());
        assertEquals(single.getString(R.string.common_data_no_network), text(single, R.id.no_network_layout_text));
        shadowOf(net).setActiveNetworkInfo(mobile);
        Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle();
        // The host's mobile network is 2G (GPRS or EDGE), which the banner calls slow.
        assertEquals(View.VISIBLE, single.findViewById(R.id.no_network_layout).getVisibility());
        assertEquals(single.getString(R.string.common_display_low_speed_network), text(single, R.id.no_network_layout_text));

        // The first locate asks about the cost; ticking "don't ask again" here is what lets the
        // second locate below go out without a question.
        single.findViewById(R.id.getLocationBTN).performClick();
        confirmCost(true);
        sent(CAR, "0A");
        // The progress block stays up while the command waits for the device's answer.
        assertTrue(single.findViewById(R.id.progress_block_layout).isShown());

        // The reply's cell fix (C) is the one the server places at Banqiao Station, and its 70 is
        // what batteryTV must show.
        reply(CAR, "*#LRL,Q,70,1,0,C,466,92,10030,23001");
        // The answer only arrives after the server poll, so the address is awaited rather than
        // checked at once.
        Host.await(() -> text(single, R.id.mapAddressTV).contains("Banqiao Station"));
        assertTrue(text(single, R.id.batteryTV), text(single, R.id.batteryTV).contains("70"));
        assertFalse(single.findViewById(R.id.progress_block_layout).isShown());

        // "Don't ask again": the next locate goes out at once.
        ShadowSmsManager.TextSmsParams before = Host.lastSms();
        single.findViewById(R.id.alarmRefreshLocationBtn).performClick();
        // dialog() still returns the earlier cost question, now dismissed, so "not showing" means
        // no new question was raised.
        assertFalse(dialog().isShowing());
        // A different last-SMS object proves a new command went out, not the earlier one read
        // again.
        assertNotSame(before, Host.lastSms());
        sent(CAR, "0A");

        // A tap on the small map opens the big one, on the fix and zoomed to its 600 m.
        single.findViewById(9999).performClick();
        Activity big = Host.startNext();
        assertEquals(SingleBigMap.class, big.getClass());
        MapView map = big.findViewById(R.id.map);
        // The map has no width or height until laid out, and centredOn needs both.
        layout(big.getWindow().getDecorView());
        assertTrue(centredOn(map, BANQIAO));
        assertEquals(16, map.getZoomLevel());

        // "Me": this phone's position, as LocationService keeps it (a network fix while GPS has
        // none newer than the start's), fits in with the locator's.
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(25.0421);
        here.setLongitude(121.5078);
        shadowOf(Host.app().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(Host.app().getSystemService(LocationManager.class)).simulateLocation(here);
        Host.idle();
        big.findViewById(R.id.myGlobalCompassIB).performClick();
        // GeoPoint works in microdegrees: 25.0421, 121.5078 is 25042100, 121507800, so the
        // midpoint with Banqiao is 25028200, 121485750, which the view fitting both points centres
        // on.
        assertTrue(centredOn(map, new GeoPoint((25042100 + 25014300) / 2, (121507800 + 121463700) / 2)));
    }

    @Test
    public void allLocatorsAsAListLocateFromTheirMenu() throws Exception {
        // Bike is paired with a cell fix, so with two locators home becomes the list, and Bike's
        // row already shows the cell's address.
        Host.pairedLocator("Bike", BIKE, "C,466,92,10030,23001");
        Activity list = Host.home();
        assertEquals(LocatorMultipleInfo.class, list.getClass());
        ListView rows = list.findViewById(R.id.multiple_locator_main_listView);
        // Without a layout the ListView has no child rows, so getChildCount is 0 and getChildAt
        // returns null.
        layout(list.getWindow().getDecorView());
        assertEquals(2, rows.getChildCount());
        assertEquals("Car", text(rows.getChildAt(0), R.id.multiple_locator_row_LocatorNameTV));
        assertEquals("Bike", text(rows.getChildAt(1), R.id.multiple_locator_row_LocatorNameTV));
        assertTrue(text(rows.getChildAt(1), R.id.multiple_locator_row_LocatorAddressTV).contains("Banqiao Station"));

        // Calls the listener directly instead of simulating a long press; true means the row menu
        // handled it.
        assertTrue(rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(1), 1, 1));
        assertEquals("Bike", shadowOf(dialog()).getTitle().toString());
        // Renew is the locate item of the row's menu.
        choose(dialog(), R.string.item_array_renew);
        // Leaving "don't ask again" unticked keeps the cost question on for later locates.
        confirmCost(false);
        sent(BIKE, "0A");

        // A GPS fix (G) at 25.033000, 121.565400, the TAIPEI_101 constant in degrees.
        reply(BIKE, "*#LRL,Q,60,1,0,G,25.033000,121.565400");
        Host.await(() -> {
            // Laying out again on each try makes the list rebind its rows after the data changes,
            // so the new address text is read and not the old row's.
            layout(list.getWindow().getDecorView());
            return text(rows.getChildAt(1), R.id.multiple_locator_row_LocatorAddressTV).contains("Taipei 101");
        });
        assertTrue(text(rows.getChildAt(1), R.id.multiple_locator_row_batteryTV).contains("60"));

        // The checklist saves sensitivity high; opened again, one step down saves medium.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
        // Row 0 is Car, paired in setUp; the security item of its menu opens the checklist.
        choose(dialog(), R.string.common_data_start_security_title);
        ((TableLayout) dialog().findViewById(R.id.security_check_list_details_table)).getChildAt(2)
                .findViewById(R.id.security_check_row_RightArrow).performClick();
        assertEquals("2", Host.locator(car).getLocatorGSensor());
        // Cancel closes the checklist without arming, so no command is sent.
        dialog().cancel();

        // Arm Car from its menu with "10 minutes" chosen in the checklist: the command carries it.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
        choose(dialog(), R.string.common_data_start_security_title);
        ((TableLayout) dialog().findViewById(R.id.security_check_list_details_table)).getChildAt(2)
                .findViewById(R.id.security_check_row_leftArrow).performClick();
        // From the saved high ("2"), one step left saves "1", medium.
        assertEquals("1", Host.locator(car).getLocatorGSensor());
        // Row index 4 is the interval; two steps right from its starting value give "10 minutes".
        View interval = ((TableLayout) dialog().findViewById(R.id.security_check_list_details_table)).getChildAt(4);
        interval.findViewById(R.id.security_check_row_RightArrow).performClick();
        interval.findViewById(R.id.security_check_row_RightArrow).performClick();
        assertEquals("10 minutes", text(interval, R.id.security_check_rowValue));
        // Confirming the checklist arms Car with the values chosen in it.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // Field 7 of the 5A command and Car's saved interval both carry "2" for the 10 minutes
        // picked.
        assertEquals("2", sent(CAR, "5A")[7]);
        assertEquals("2", Host.locator(car).getInterval());
    }

    @Test
    public void allLocatorsOnTheMapLocateFromTheirBalloon() throws Exception {
        // Bike gets the cell fix, so Car has the GPS fix and Bike the 600 m one that the zoom
        // below follows.
        Host.pairedLocator("Bike", BIKE, "C,466,92,10030,23001");
        // The app setting "show the locators on a map"
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                .putString(Host.app().getString(R.string.prefs_key_browser_type), "2").commit();
        // Browser type "2" makes home the map, MultipleMap.
        Activity multi = Host.home();
        assertEquals(MultipleMap.class, multi.getClass());
        MapView map = multi.findViewById(R.id.map);
        layout(multi.getWindow().getDecorView());
        // Item 0 of each overlay is one locator; the cast fails on any overlay that is not a
        // MyItemizedOverlay, so the titles cover every overlay on the map.
        List<String> titles = new ArrayList<>();
        for (Overlay o : map.getOverlays()) {
            titles.add(((MyItemizedOverlay) o).getItem(0).getTitle());
        }
        // Order follows pairing: Car from setUp, then Bike.
        assertEquals(List.of("Car", "Bike"), titles);
        assertEquals("2", text(multi, R.id.locator_mapmode_mapmode_locator_cnt_TV));
        // zoomed to the least accurate fix (Bike's 600 m), on the last locator
        assertEquals(16, map.getZoomLevel());
        assertTrue(centredOn(map, BANQIAO));

        // Tap Bike's marker, hold its balloon for its menu, and locate it.
        Point p = map.getProjection().toPixels(BANQIAO, null);
        // Both events share one down time and event time, so they form a tap rather than a long
        // press.
        long t = SystemClock.uptimeMillis();
        // The touch lands 5 pixels above Bike's projected point, where the test expects its marker
        // to take it.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 5, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, p.x, p.y - 5, 0));
        // Laid out again so the balloon view added by the tap gets a size and counts as shown.
        layout(multi.getWindow().getDecorView());
        View balloon = shownBalloon(map);
        assertEquals("Bike", text(balloon, R.id.balloon_item_title));
        // A long click on the balloon's inner layout opens the same menu as a list row, titled
        // with the locator's name.
        assertTrue(balloon.findViewById(R.id.balloon_inner_layout).performLongClick());
        assertEquals("Bike", shadowOf(dialog()).getTitle().toString());
        choose(dialog(), R.string.item_array_renew);
        confirmCost(false);
        sent(BIKE, "0A");

        reply(BIKE, "*#LRL,Q,60,1,0,G,25.033000,121.565400");
        // The GPS reply recentres the map on Taipei 101 and zooms to 17, one level closer than the
        // 600 m cell fix gave.
        Host.await(() -> centredOn(map, TAIPEI_101) && map.getZoomLevel() == 17);

        // The pop-up list picks the locators the map shows.
        multi.findViewById(R.id.locator_mapmode_mapmode_switch).performClick();
        // The switch opens the locator picker as a pop-up window, found through the application's
        // shadow.
        PopupWindow popup = shadowOf(Host.app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The pop-up's content is not part of the activity's window, so it is laid out on its own
        // to give its list rows.
        layout(popup.getContentView());
        ListView pick = popup.getContentView().findViewById(R.id.multi_map_viewerListView);
        assertEquals("Car", text(pick.getChildAt(0), R.id.multi_map_viewer_row_LocatorNameTV));
        // Unticking Car removes its overlay at once, leaving only Bike's.
        pick.getChildAt(0).findViewById(R.id.multi_map_viewer_row_checkBox).performClick();
        assertEquals(1, map.getOverlays().size());
        assertEquals("Bike", ((MyItemizedOverlay) map.getOverlays().get(0)).getItem(0).getTitle());
    }

    static View shownBalloon(ViewGroup map) {
        // Only the map's direct children are searched; a child counts if it is shown and holds the
        // balloon's inner layout.
        for (int i = 0; i < map.getChildCount(); i++) {
            if (map.getChildAt(i).isShown() && map.getChildAt(i).findViewById(R.id.balloon_inner_layout) != null) {
                return map.getChildAt(i);
            }
        }
        // Fails the test with a message rather than returning null.
        throw new AssertionError("no balloon shown");
    }

    @Test
    public void armWithTheChecklistThenDisarm() throws Exception {
        Activity single = Host.home();
        // While Car is disarmed, the alarm icon opens the security checklist.
        single.findViewById(R.id.alarmControlModeIV).performClick();
        AlertDialog check = dialog();
        assertEquals(single.getString(R.string.common_data_security_check_title), shadowOf(check).getTitle().toString());
        // The checklist's third row is the sensitivity: one step to the left is "low".
        TableLayout table = check.findViewById(R.id.security_check_list_details_table);
        table.getChildAt(2).findViewById(R.id.security_check_row_leftArrow).performClick();
        // Confirming sends the arm command with the sensitivity just lowered.
        check.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        String[] arm = sent(CAR, "5A");
        // Field 2 is "1" when arming and "0" in the disarm below; the test pins field 5 to "0"
        // with the sensitivity one step left.
        assertEquals("1", arm[2]);
        assertEquals("0", arm[5]);
        assertTrue(single.findViewById(R.id.progress_block_layout).isShown());

        // This answer differs from the disarm one below only in its third field, 1 against 0, and
        // Car's saved status follows it.
        reply(CAR, "*#LRL,0,1,85,1,0,G,25.033000,121.565400");
        // The icon's drawable shows the armed state, so the wait is on its background resource.
        Host.await(() -> backgroundOf(single, R.id.alarmControlModeIV) == R.drawable.alarm_on_status);
        assertEquals(1, Host.locator(car).getStatusInt());
        assertFalse(single.findViewById(R.id.progress_block_layout).isShown());

        single.findViewById(R.id.alarmControlModeIV).performClick();
        // Disarming is confirmed with the latest dialog's positive button; no checklist rows are
        // touched.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("0", sent(CAR, "5A")[2]);
        reply(CAR, "*#LRL,0,0,85,1,0,G,25.033000,121.565400");
        Host.await(() -> backgroundOf(single, R.id.alarmControlModeIV) == R.drawable.alarm_off_status);
        assertEquals(0, Host.locator(car).getStatusInt());
    }
}
