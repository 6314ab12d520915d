/*
 * Drives the history screen through its own widgets and checks what it lists and maps for one
 * locator. setUp pairs the locator with a GPS reply at Taipei 101, then posts five more replies
 * and polls after each: a position at Taipei Main Station, an arming reply, two reports while
 * armed and a disarming reply. That leaves four rows on the location page and one alarm with two
 * reports on the alarm page. The helpers open the screen, turn the pager, read a list's addresses,
 * pick menu items and date ranges, and find overlays on a map.
 */
package com.solritia.locator_gprs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.internal.view.menu.MenuBuilder;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.solritia.locator_gprs.main.LocatorGroupActivity;
import com.solritia.locator_gprs.main.LocatorHistory;
import com.solritia.locator_gprs.main.LocatorMain;
import com.solritia.locator_gprs.main.LocatorSingleInfo;
import com.solritia.locator_gprs.utils.EfficientItemizedOverlay;
import com.solritia.locator_gprs.utils.LineOverlay;
import com.solritia.locator_gprs.utils.MyItemizedOverlay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import server.LocatorServer;

/**
 * A locator's history by date. The locator is added on LocatorAdd and its device replies
 * (two positions, armed, two alarm reports, disarmed) come in through the server's poll.
 */
@RunWith(AppTestRunner.class)
public class HistoryTest {
    private static final String CAR = "+886912000111";
    /**
     * The text a row shows for the pairing position: an address, then the coordinates rounded to
     * five decimals in parentheses.
     */
    private static final String TAIPEI_101 = "Taipei 101, Xinyi District, Taipei (25.03300, 121.56540)";
    /**
     * The same for 25.0478, 121.517, where three of the stored replies lie.
     */
    private static final String MAIN_STATION = "Taipei Main Station, Zhongzheng District, Taipei (25.04780, 121.51700)";
    private LocatorServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.server();
        Host.phone();
        Host.firstStart(server);
        Host.pairedLocator("Car", CAR, Host.GPS);
        // Polling after each reply stores them one at a time, in this order.
        reply("*#LRL,Q,84,1,0,G,25.047800,121.517000");
        reply("*#LRL,0,1,83,1,0,G,25.047800,121.517000");
        reply("*#LRL,11,82,1,0,G,25.033100,121.565500");
        reply("*#LRL,11,81,1,0,G,25.040000,121.560000");
        reply("*#LRL,0,0,80,1,0,G,25.047800,121.517000");
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Unlike DeviceReplyTest's reply, this goes through the server and the poll alarm.
     */
    private static void reply(String text) throws Exception {
        Host.device(CAR, text);
        Host.poll();
    }

    /** The app's start, its single screen and that screen's history button. */
    private static LocatorHistory openHistory() throws Exception {
        // Draining leftovers first means the await inside home only succeeds on what this launch
        // requests; deleteEmptiesTheCurrentPage opens the history twice.
        while (shadowOf(Host.app()).getNextStartedActivity() != null) {
            // drop what the app asked for before this start
        }
        Activity single = Host.home();
        assertEquals(LocatorSingleInfo.class, single.getClass());
        // The history button only records a start request; startNext turns it into the activity.
        single.findViewById(R.id.alarmHistoryBtn).performClick();
        return (LocatorHistory) Host.startNext();
    }

    /** Turns the pager to a page and returns its view (the pages are added at their positions). */
    private static View page(Activity history, int position) {
        ViewPager pager = (ViewPager) history.findViewById(R.id.viewpager);
        pager.setCurrentItem(position);
        Host.idle();
        return pager.getChildAt(position);
    }

    /** The addresses a page's list shows (each row shows a time, then an address), or its empty text. */
    private static List<String> rows(View page) {
        // Lets queued main-looper work finish before the list is read.
        Host.idle();
        ListView list = (ListView) page.findViewById(R.id.historyListMainView);
        // A hidden list means the page shows its empty view, whose texts are returned instead,
        // e.g. the common_data_empty string.
        if (!list.isShown()) {
            return Host.texts(page.findViewById(R.id.historyListEmptyView));
        }
        List<String> texts = Host.texts(list);
        List<String> addresses = new ArrayList<>();
        // Odd indexes skip the times: texts [t0, a0, t1, a1] give [a0, a1]; this relies on every
        // row showing both non-empty texts.
        for (int i = 1; i < texts.size(); i += 2) {
            addresses.add(texts.get(i));
        }
        return addresses;
    }

    /** Opens the options menu as the system does and picks an item it shows. */
    private static void menu(Activity history, int item) {
        // The menu is built and then prepared as the system would, so visibility set in prepare is
        // what the assertion sees.
        Menu menu = new MenuBuilder(history);
        history.onCreateOptionsMenu(menu);
        history.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(item).isVisible());
        history.onOptionsItemSelected(menu.findItem(item));
        Host.idle();
    }

    private static Calendar day(int fromToday) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, fromToday);
        return c;
    }

    private static void pickDate(AlertDialog range, int field, Calendar day) {
        // An ACTION_UP touch on the start or end field opens its DatePickerDialog, the latest
        // dialog afterwards.
        range.findViewById(field).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void pickRange(Activity history, Calendar from, Calendar to) {
        menu(history, R.id.locator_history_menu_item_id_calendarView_Item);
        AlertDialog range = (AlertDialog) ShadowDialog.getLatestDialog();
        pickDate(range, R.id.pick_date_layout_StartET, from);
        pickDate(range, R.id.pick_date_layout_EndET, to);
        range.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    private static String shortDay(Calendar c) {
        // Zero-padded year/month/day, compared with the range header a page shows after picking a
        // day.
        return new java.text.SimpleDateFormat("yyyy/MM/dd").format(c.getTime());
    }

    private static <T extends Overlay> T last(MapView map, Class<T> type) {
        // The last matching overlay in list order is kept, so one added later wins; null when none
        // matches.
        T found = null;
        for (Overlay o : map.getOverlays()) {
            if (type.isInstance(o)) {
                found = type.cast(o);
            }
        }
        return found;
    }

    private static List<String> latitudes(List<OverlayItem> items) {
        List<String> out = new ArrayList<>();
        for (OverlayItem item : items) {
            // getLatitudeE6 gives microdegrees, e.g. 25.0478 becomes 25047800; all have eight
            // digits, so the string sort is numeric and the list is independent of item order.
            out.add(String.valueOf(item.getPoint().getLatitudeE6()));
        }
        return sorted(out);
    }

    private static List<String> sorted(List<String> texts) {
        List<String> out = new ArrayList<>(texts);
        java.util.Collections.sort(out);
        return out;
    }

    @Test
    public void locationAndAlarmPagesListTheStoredRowsOfTheChosenRange() throws Exception {
        LocatorHistory history = openHistory();
        // Without the security pref the pager holds only the location and alarm pages.
        assertEquals(2, ((ViewPager) history.findViewById(R.id.viewpager)).getAdapter().getCount());
        View locations = page(history, LocatorHistory.PAGE_LOCATION);
        // Both positions and the two security replies (sorted: replies of one second come in any order).
        assertEquals(Arrays.asList(TAIPEI_101, MAIN_STATION, MAIN_STATION, MAIN_STATION), sorted(rows(locations)));
        // One row per alarm, showing one of its reports.
        View alarms = page(history, LocatorHistory.PAGE_ALARM);
        // The two reports of the one armed period make a single alarm row.
        assertEquals(1, rows(alarms).size());
        assertTrue(Arrays.asList("Taipei 101, Xinyi District, Taipei (25.03310, 121.56550)",
                "Taipei 101, Xinyi District, Taipei (25.04000, 121.56000)").contains(rows(alarms).get(0)));

        String empty = history.getString(R.string.common_data_empty);
        // Yesterday's range has no rows; the page's first text is the range header showing the
        // picked date.
        pickRange(history, day(-1), day(-1));
        assertEquals(Arrays.asList(empty), rows(alarms));
        assertTrue(Host.texts(alarms).get(0).contains(shortDay(day(-1))));
        // Today's range brings the alarm back.
        pickRange(history, day(0), day(0));
        assertEquals(1, rows(alarms).size());

        page(history, LocatorHistory.PAGE_LOCATION);
        // After turning to the location page, the menu range applies to that page.
        pickRange(history, day(-1), day(-1));
        assertEquals(Arrays.asList(empty), rows(locations));
        // Closing the range bar restores every stored row and hides the bar.
        locations.findViewById(R.id.pick_date_range_CloseIB).performClick();
        assertEquals(4, rows(locations).size());
        assertFalse(locations.findViewById(R.id.locator_history_list_range_layout).isShown());

        // A start after the end is refused with the date error dialog.
        pickRange(history, day(0), day(-1));
        assertEquals(history.getString(R.string.common_data_date_error_title),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void mapModeShowsTheStoredPositionsAndTheAlarmsTrail() throws Exception {
        LocatorHistory history = openHistory();
        View locations = page(history, LocatorHistory.PAGE_LOCATION);
        // The map menu item swaps the location page's list for a map of the stored positions.
        menu(history, R.id.locator_history_menu_item_id_mapView_Item);
        MapView map = (MapView) locations.findViewById(R.id.map);
        assertTrue(map.isShown());
        assertFalse(locations.findViewById(R.id.no_data_record_layout).isShown());
        MyItemizedOverlay route = last(map, MyItemizedOverlay.class);
        // Four items: the pairing fix at Taipei 101 and the three replies at Taipei Main Station.
        assertEquals(Arrays.asList("25033000", "25047800", "25047800", "25047800"), latitudes(route.getAllOverlays()));
        // The route starts at item 0 and prev moves it to 1, the reverse of the alarm map below.
        assertEquals(0, route.getCurrentPosition());
        locations.findViewById(R.id.locator_mapmode_mapmode_prevBTN).performClick();
        assertEquals(1, route.getCurrentPosition());
        menu(history, R.id.locator_history_menu_id_listView_Item);
        assertEquals(4, rows(locations).size());

        // An alarm's row opens the map of its reports, joined by the trail; Back returns to the list.
        View alarms = page(history, LocatorHistory.PAGE_ALARM);
        ListView list = (ListView) alarms.findViewById(R.id.historyListMainView);
        // Clicking the first alarm row opens a map of that alarm's two reports joined by a
        // LineOverlay.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Host.idle();
        MapView alarmMap = (MapView) alarms.findViewById(R.id.map);
        assertTrue(alarmMap.isShown());
        assertTrue(last(alarmMap, LineOverlay.class) != null);
        EfficientItemizedOverlay reports = last(alarmMap, EfficientItemizedOverlay.class);
        assertEquals(Arrays.asList("25033100", "25040000"), latitudes(reports.getAllOverlays()));
        // The reports' map starts on the last item, 1, and prev moves to 0.
        assertEquals(1, reports.getCurrentPosition());
        alarms.findViewById(R.id.locator_mapmode_mapmode_prevBTN).performClick();
        assertEquals(0, reports.getCurrentPosition());
        // Back closes the alarm map and returns to its list without finishing the activity.
        history.onBackPressed();
        Host.idle();
        assertFalse(history.isFinishing());
        assertEquals(1, rows(alarms).size());
    }

    @Test
    public void deleteEmptiesTheCurrentPage() throws Exception {
        LocatorHistory history = openHistory();
        String empty = history.getString(R.string.common_data_empty);
        View alarms = page(history, LocatorHistory.PAGE_ALARM);
        // Delete all, once confirmed, empties only the current page: the alarm page is emptied
        // while locations keep four rows.
        menu(history, R.id.locator_history_menu_item_id_deleteAllView_Item);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(Arrays.asList(empty), rows(alarms));
        View locations = page(history, LocatorHistory.PAGE_LOCATION);
        assertEquals(4, rows(locations).size());
        menu(history, R.id.locator_history_menu_item_id_deleteAllView_Item);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(Arrays.asList(empty), rows(locations));

        // Opening the history anew shows both pages empty, so the deletions were stored.
        LocatorHistory again = openHistory();
        assertEquals(Arrays.asList(empty), rows(page(again, LocatorHistory.PAGE_LOCATION)));
        assertEquals(Arrays.asList(empty), rows(page(again, LocatorHistory.PAGE_ALARM)));
    }

    @Test
    public void theSecurityCalendarShowsTheArmedPeriodsWhenTheLocatorsSecurityPrefIsOn() throws Exception {
        // Nothing in the app writes this pref; the pager reads it to add the third page.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                .putBoolean("1" + Host.app().getString(R.string.pref_mySecruityStatus), true).commit();
        LocatorHistory history = openHistory();
        ViewPager pager = (ViewPager) history.findViewById(R.id.viewpager);
        // With the pref set the pager gains the security calendar as a third page.
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(LocatorHistory.PAGE_SECURITY);
        Host.idle();
        // Day cells are tagged with their day of month as text, so this finds today's cell.
        View today = pager.findViewWithTag(String.valueOf(Calendar.getInstance().get(Calendar.DATE)));
        today.findViewById(R.id.calendar_date_ImageButton).performClick();
        ViewGroup bars = (ViewGroup) pager.findViewById(R.id.memo_calendar_viewSecurityHightlightsLayout);
        // One highlight bar: setUp's arm and disarm replies make one armed period today.
        assertEquals(1, bars.getChildCount());
        Calendar c = day(0);
        // The time title uses year/month/day without zero padding, unlike shortDay, and a space
        // after.
        String title = c.get(Calendar.YEAR) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DATE) + " ";
        assertTrue(Host.texts(pager.findViewById(R.id.memo_calendar_viewTimeTV)).get(0).startsWith(title));
    }

    /** Robolectric's package manager can't answer the SDK-sandbox check ActivityThread makes for an embedded activity. */
    @Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
    public static class NoSdkSandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            // Reporting no sandbox intent lets the embedded LocatorHistory start as an ordinary
            // activity.
            return false;
        }
    }

    /**
     * The shadow is enabled for this test only, through its Config annotation.
     */
    @Test
    @Config(shadows = NoSdkSandbox.class)
    public void theGroupActivityHostsTheHistory() throws Exception {
        LocatorGroupActivity group = (LocatorGroupActivity) Host.start(new Intent(Host.app(), LocatorGroupActivity.class));
        // The group activity runs LocatorHistory through its LocalActivityManager and shows its
        // view as content.
        assertTrue(group.getLocalActivityManager().getCurrentActivity() instanceof LocatorHistory);
        View child = ((ViewGroup) group.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(LocatorGroupActivity.LISTID, child.getId());
        assertTrue(child.findViewById(R.id.viewpager).isShown());
        // It starts the history without a locator, which sends the user back to the start.
        assertEquals(LocatorMain.class.getName(), shadowOf(Host.app()).peekNextStartedActivity().getComponent().getClassName());
    }
}
