/*
 * Tests the settings screen reached from the home screen's menu: the default-view choice that
 * decides where the launcher goes, the SMS counter that counts commands sent within a billing
 * cycle, and the reset that empties the app's data. setUp starts a server and registers the phone
 * for each test. Tests open screens through Host.home and Host.startNext and change preferences by
 * tapping their rows in the list.
 */
package com.solritia.locator_gprs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.solritia.locator_gprs.db.DBMgr;
import com.solritia.locator_gprs.main.LocatorAppSetting;
import com.solritia.locator_gprs.main.LocatorMain;
import com.solritia.locator_gprs.main.LocatorMultipleInfo;
import com.solritia.locator_gprs.main.MultipleMap;
import com.solritia.locator_gprs.main.SMSLogActivity;
import com.solritia.locator_gprs.main.SMSLogsDetailActivity;
import com.solritia.locator_gprs.main.SMSLogsSubDetailActivity;
import com.solritia.locator_gprs.utils.LocatorUtils;
import com.solritia.locator_gprs.utils.NumberPicker;
import com.solritia.locator_gprs.utils.models.CommandModel;
import com.solritia.locator_gprs.utils.models.LocatorModel;
import com.solritia.locator_gprs.utils.receivers.SendCommandUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import server.LocatorServer;

/** The app settings and the SMS counter, from the app's start and its menus. */
@RunWith(AppTestRunner.class)
public class AppSettingTest {
    /**
     * Null if setUp failed before assigning it, which is why tearDown checks it.
     */
    private LocatorServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.server();
        Host.phone();
        Host.registerPhone(server);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private static LocatorAppSetting settings(Activity screen) throws Exception {
        // Opens the setting item of the given screen's menu; the cast fails unless the next
        // started screen is LocatorAppSetting.
        shadowOf(screen).clickMenuItem(R.id.locator_main_menu_item_id_setting_only);
        return (LocatorAppSetting) Host.startNext();
    }

    /** Taps a row of a preference screen, as the user does in its list. */
    private static Preference click(PreferenceActivity screen, Preference p) {
        // Idles first so the list's adapter holds the preferences. The row is matched by identity
        // and clicked at its position, with that position as the id; a preference with no row
        // throws an AssertionError naming its title.
        Host.idle();
        ListView list = screen.getListView();
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == p) {
                list.performItemClick(null, i, i);
                Host.idle();
                return p;
            }
        }
        throw new AssertionError("no row " + p.getTitle());
    }

    private static Preference click(PreferenceActivity screen, int key) {
        // Looks the preference up by the string behind the key resource.
        return click(screen, screen.findPreference(screen.getString(key)));
    }

    /** A refresh of one locator, sent as the list screen sends it, and reported sent by the radio. */
    private static void refresh(long locatorId) throws Exception {
        // Copies the locator's stored settings into a type 0 command, with the locator's own phone
        // as receiver, and sends the text getCommandDetails builds. Reporting the send as
        // successful makes it count among the sent commands.
        DBMgr db = new DBMgr(Host.app());
        LocatorModel lm = db.getLocatorModel(locatorId);
        db.close();
        CommandModel cm = new CommandModel();
        cm.setPhoneNumber(lm.getPhone());
        cm.setType(0);
        cm.setReceiverNumber(lm.getPhone());
        cm.setgSensor(lm.getLocatorGSensor());
        cm.setTrackInterval(lm.getInterval());
        cm.setAlarmDelayTime(lm.getReactionTime());
        cm.setQuickLocation(lm.getQuickLocation());
        cm.setShakeFlag(lm.getShakeFlag());
        cm.setLocatorId(lm.get_id());
        new SendCommandUtils(Host.app()).sendOneCommand(new LocatorUtils(Host.app()).getCommandDetails(cm));
        Host.smsResult(Activity.RESULT_OK);
    }

    @Test
    public void theDefaultViewDecidesWhereTheLauncherGoes() throws Exception {
        // Settings are opened before the two locators are paired, and with two locators home
        // becomes the multiple-locator list. After list item 1 is picked, the summary shows the
        // map entry and home becomes MultipleMap.
        PreferenceActivity settings = settings(Host.home());
        Host.pairedLocator("Car", "+886911111111", Host.GPS);
        Host.pairedLocator("Bike", "+886922222222", Host.GPS);
        assertEquals(LocatorMultipleInfo.class, Host.home().getClass());

        Preference view = click(settings, R.string.prefs_key_browser_type);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Host.idle();
        assertEquals(settings.getString(R.string.pref_setting_browser_title_item_data_map), view.getSummary());
        assertEquals(MultipleMap.class, Host.home().getClass());
    }

    @Test
    public void theCounterCountsTheCommandsSentInTheBillingCycle() throws Exception {
        Host.home();
        long car = Host.pairedLocator("Car", "+886911111111", Host.GPS);
        // The pairing SMS and two refreshes.
        refresh(car);
        refresh(car);
        PreferenceActivity settings = settings(Host.home());
        PreferenceCategory counts = (PreferenceCategory) settings.findPreference(settings.getString(R.string.pref_setting_dummyPreferencesSMSLists));
        // One entry is expected, for the one locator.
        assertEquals(1, counts.getPreferenceCount());
        click(settings, counts.getPreference(0));
        PreferenceActivity counter = (PreferenceActivity) Host.startNext();
        assertEquals(SMSLogActivity.class, counter.getClass());

        // The billing cycle ends today: it starts on tomorrow's day of the month.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        int startDay = tomorrow.get(Calendar.DAY_OF_MONTH);
        click(counter, R.string.pref_sms_display_date_key);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) picker.findViewById(R.id.date_picker_number_picker)).setCurrent(startDay);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(String.format(counter.getString(R.string.common_sms_datechange_content), startDay, startDay - 1),
                counter.findPreference(counter.getString(R.string.pref_sms_display_date_key)).getSummary());

        click(counter, R.string.pref_sms_display_records_key);
        Activity cycles = Host.startNext();
        assertEquals(SMSLogsDetailActivity.class, cycles.getClass());
        ListView list = cycles.findViewById(R.id.sms_count_index_dataListView);
        assertEquals(1, list.getAdapter().getCount());
        // The cycle row has to end with today's date in yyyy/MM/dd form.
        String today = new SimpleDateFormat("yyyy/MM/dd").format(Calendar.getInstance().getTime());
        assertTrue(Host.texts(list).toString(), Host.texts(list).get(0).startsWith("3 SMS sent since ")
                && Host.texts(list).get(0).endsWith("~" + today));

        // Opening the cycle lists its count per locator.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Activity cycle = Host.startNext();
        assertEquals(SMSLogsSubDetailActivity.class, cycle.getClass());
        assertEquals("[3 SMS sent to Car]", Host.texts(cycle.findViewById(R.id.sms_count_index_dataListView)).toString());
    }

    @Test
    public void resetEmptiesTheDatabaseAndStartsOver() throws Exception {
        Host.home();
        long car = Host.pairedLocator("Car", "+886911111111", Host.GPS);
        refresh(car);
        PreferenceActivity settings = settings(Host.home());
        // Confirming the reset must empty all six tables, clear the default shared preferences and
        // start over at LocatorMain.
        click(settings, R.string.pref_registration_info_reset_key);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();

        DBMgr db = new DBMgr(Host.app());
        for (String table : new String[] {"Locator", "Tracker", "SMSLogs", "LOGS", "SecurityLogs", "T_LocalPerson"}) {
            assertEquals(table, 0, db.select(table).getCount());
        }
        db.close();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(Host.app()).getAll().isEmpty());
        Activity main = Host.startNext();
        assertEquals(LocatorMain.class, main.getClass());
    }
}
