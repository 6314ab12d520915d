/*
 * Drives the locator-settings permission screens end to end under Robolectric. A fake contacts
 * provider supplies the address book, a LocatorServer from Host stands in for the backend, and
 * locator replies injected with Host.device and then Host.poll add pending tracking requests.
 * openAdmins and openAdd walk from the settings pager to the tracker list and the contact picker,
 * and tracker and known read the outcome back through DBMgr, opening and closing a database on
 * each call. Each test checks both the SMS the app sends (destination and text) and the stored
 * tracker rows. setUp registers the provider before the first start and pairs the locator last,
 * and tearDown stops the server.
 */
package com.solritia.locator_gprs;

import static com.solritia.locator_gprs.AlarmTest.confirm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.solritia.locator_gprs.db.DBMgr;
import com.solritia.locator_gprs.main.LocatorAdminAddPage;
import com.solritia.locator_gprs.main.LocatorAdminPage;
import com.solritia.locator_gprs.main.TrackerManualAdd;
import com.solritia.locator_gprs.utils.models.TrackerModel;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import server.LocatorServer;

/** The trackers allowed to follow a locator, from its settings' permission page. */
@RunWith(AppTestRunner.class)
public class TrackerTest {
    /**
     * The locator's own number, which every command SMS in these tests is addressed to.
     */
    static final String PHONE = LocatorSettingTest.PHONE;
    private LocatorServer server;
    private long id;

    /** The phone's address book (id, name, number) as the contacts provider serves it. */
    public static class Contacts extends ContentProvider {
        /**
         * Bob's +1 number never shows in the picker; aContactWithATaiwaneseNumberIsInvited expects
         * only Mom and Tom to be listed.
         */
        static final String[][] PEOPLE = {{"1", "Mom", "0912000111"}, {"2", "Tom", "+886912000222"}, {"3", "Bob", "+15551234567"}};

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Chooses rows by the URI path. A one-segment path gives the contact list (id, no photo,
         * name); a path that starts with contacts gives that contact's number row in the caller's
         * projection; any other path gives every number with its name. For example, contacts/2
         * yields one row for Tom with +886912000222.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            List<String> path = uri.getPathSegments();
            MatrixCursor rows;
            if (path.size() == 1) {
                rows = new MatrixCursor(new String[] {"_id", "photo_id", "display_name"});
                for (String[] p : PEOPLE) {
                    rows.addRow(new Object[] {p[0], null, p[1]});
                }
            } else if (path.get(0).equals("contacts")) {
                rows = new MatrixCursor(projection);
                for (String[] p : PEOPLE) {
                    if (p[0].equals(path.get(1))) {
                        // The six values are positional, so the caller's projection must have
                        // exactly six columns in this order; MatrixCursor rejects a row of any
                        // other length.
                        rows.addRow(new Object[] {p[0], p[2], 1, null, 2, null});
                    }
                }
            } else {
                rows = new MatrixCursor(new String[] {"data1", "display_name"});
                for (String[] p : PEOPLE) {
                    rows.addRow(new Object[] {p[2], p[1]});
                }
            }
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = Host.server();
        Host.phone();
        // Registers the fake address book under the contacts authority, so the app's contact
        // queries reach Contacts.query.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        Host.firstStart(server);
        // The returned id scopes every later lookup in tracker and known.
        id = Host.pairedLocator("Car", PHONE, Host.GPS);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The permission page of the locator's settings opens its tracker list. */
    static Activity openAdmins() throws Exception {
        Activity setting = LocatorSettingTest.openSetting();
        ((ViewPager) setting.findViewById(R.id.viewpager)).setCurrentItem(2);
        // The pager is idled after switching to page 2, so the switch has taken effect before the
        // manage button is clicked.
        Host.idle();
        setting.findViewById(R.id.edit_locator_admin_manageIB).performClick();
        // Host.startNext hands back the activity the click asked for; the assertion fails if it is
        // not the tracker list.
        Activity admins = Host.startNext();
        assertEquals(LocatorAdminPage.class, admins.getClass());
        return admins;
    }

    /** The tracker list's add button opens the contact picker, filled by its loading thread. */
    static Activity openAdd(Activity admins) throws Exception {
        admins.findViewById(R.id.title_top_setting_button).performClick();
        Activity add = Host.startNext();
        assertEquals(LocatorAdminAddPage.class, add.getClass());
        ListView contacts = add.findViewById(R.id.locator_admins_pages_add_contactLV);
        // The adapter is set from another thread, so the test polls until it exists rather than
        // reading the list at once.
        Host.await(() -> contacts.getAdapter() != null);
        return add;
    }

    /**
     * Returns the stored row for this locator and phone. The database is closed in finally even
     * when the lookup throws.
     */
    TrackerModel tracker(String phone) {
        DBMgr db = new DBMgr(Host.app());
        try {
            return db.getLocatorTrackerModelByPhone(id, phone);
        } finally {
            db.close();
        }
    }

    /**
     * True when this locator already has a tracker row for the phone; the test uses it both to
     * wait for device replies and to confirm deletions.
     */
    boolean known(String phone) {
        DBMgr db = new DBMgr(Host.app());
        try {
            return db.checkTrackerExistance(id, phone);
        } finally {
            db.close();
        }
    }

    /** The button of the list's row for a tracker phone. */
    static View rowButton(Activity admins, String phone, int button) {
        ListView list = admins.findViewById(R.id.locator_admins_pages_trackerListView);
        // Only the list's current child views are searched, and the first row whose texts contain
        // the phone wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Host.texts(list.getChildAt(i)).toString().contains(phone)) {
                return list.getChildAt(i).findViewById(button);
            }
        }
        // The failure message carries every text in the list, so a missing or renamed row can be
        // seen at once.
        throw new AssertionError(phone + " not listed in " + Host.texts(list));
    }

    @Test
    public void aNumberTypedInIsInvitedAndListed() throws Exception {
        Activity add = openAdd(openAdmins());
        add.findViewById(R.id.locator_admins_pages_add_manualBTN).performClick();
        Activity manual = Host.startNext();
        assertEquals(TrackerManualAdd.class, manual.getClass());
        // Nothing typed: nothing is sent or stored.
        Object pairing = Host.lastSms();
        // The last SMS before this click is the pairing message; the assertSame below shows that
        // the empty entry sent nothing after it.
        manual.findViewById(R.id.locator_admin_manual_add_addBTN).performClick();
        confirm();
        assertSame(pairing, Host.lastSms());
        // The test treats the bare +886 prefix as what an empty entry would be stored as, so its
        // absence shows nothing was saved.
        assertFalse(known("+886"));
        // Typed 0912000111 must go out to +886912000111: the leading 0 gives way to the +886
        // country code.
        RegistrationTest.type(manual, R.id.locator_admin_manual_add_nameET, "0912000111");
        manual.findViewById(R.id.locator_admin_manual_add_addBTN).performClick();
        confirm();

        assertEquals("+886912000111", Host.lastSms().getDestinationAddress());
        assertEquals(manual.getString(R.string.common_invitation_content, PHONE), Host.lastSms().getText());
        // The tracker is stored under the name Mom, the contact whose number matches, even though
        // only a number was typed.
        assertEquals("Mom", tracker("+886912000111").getC_Tracker_name());
        // After the invitation, the tracker list is opened again and must now show the new
        // tracker.
        Activity admins = Host.startNext();
        assertTrue(Host.texts(admins.findViewById(R.id.locator_admins_pages_trackerListView)).contains("Mom"));
    }

    @Test
    public void aContactWithATaiwaneseNumberIsInvited() throws Exception {
        Activity add = openAdd(openAdmins());
        ListView contacts = add.findViewById(R.id.locator_admins_pages_add_contactLV);
        // Each row contributes its name and then its number; Bob is absent.
        assertEquals(Arrays.asList("Mom", "0912000111", "Tom", "+886912000222"), Host.texts(contacts));
        // Item 1 is Tom's row. His number is already international and is sent unchanged.
        shadowOf(contacts).performItemClick(1);
        confirm();

        assertEquals("+886912000222", Host.lastSms().getDestinationAddress());
        assertEquals(add.getString(R.string.common_invitation_content, PHONE), Host.lastSms().getText());
        assertEquals("Tom", tracker("+886912000222").getC_Tracker_name());
        // After inviting from the picker, the app returns to the tracker list.
        assertEquals(LocatorAdminPage.class, Host.startNext().getClass());

        // Tom again: the page stays on its warning, and nothing is sent.
        Object sent = Host.lastSms();
        // Picking Tom a second time finds his stored tracker, so the page shows the
        // already-existed warning instead of inviting him.
        shadowOf(contacts).performItemClick(1);
        confirm();
        RegistrationTest.awaitDialog(add.getString(R.string.common_data_tracker_phone_existed_title));
        assertSame(sent, Host.lastSms());
        // Null means no new screen was started.
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
    }

    @Test
    public void trackingRequestsAreAllowedOrDeniedAndATrackerRemoved() throws Exception {
        Activity admins = openAdmins();
        // Each reply names a number asking to track the locator; the test waits for 444, the later
        // of the two, to appear in the list.
        Host.device(PHONE, "*#LRL,4,+886912000333,A");
        Host.device(PHONE, "*#LRL,4,+886912000444,A");
        Host.poll();
        ListView list = admins.findViewById(R.id.locator_admins_pages_trackerListView);
        Host.await(() -> Host.texts(list).toString().contains("+886912000444"));

        rowButton(admins, "+886912000333", R.id.tracker_row_locator_display_allowedBTN).performClick();
        Host.idle();
        assertEquals(PHONE, Host.lastSms().getDestinationAddress());
        // Allowing sends 4A with 1 before the number and 0 after it, and the stored status becomes
        // 1.
        assertEquals("*#LRL,4A,1,+886912000333,0", Host.lastSms().getText());
        assertEquals("1", tracker("+886912000333").getC_Tracker_status());

        rowButton(admins, "+886912000444", R.id.tracker_row_locator_display_deniedBTN).performClick();
        Host.idle();
        // Denying sends 0 before the number and 1 after it, and the tracker row is deleted rather
        // than kept with another status.
        assertEquals("*#LRL,4A,0,+886912000444,1", Host.lastSms().getText());
        assertFalse(known("+886912000444"));

        // Cancel asks for confirmation first; once confirmed, 8A with the number is sent, the row
        // is removed and the list is reopened.
        rowButton(admins, "+886912000333", R.id.tracker_row_locator_display_CancelBTN).performClick();
        confirm();
        assertEquals(PHONE, Host.lastSms().getDestinationAddress());
        assertEquals("*#LRL,8A,+886912000333", Host.lastSms().getText());
        assertFalse(known("+886912000333"));
        assertEquals(LocatorAdminPage.class, Host.startNext().getClass());
    }

    @Test
    public void aKnownNumberIsRefusedAndTheListStopsAtFour() throws Exception {
        Host.device(PHONE, "*#LRL,4,+886912000333,A");
        Host.device(PHONE, "*#LRL,4,+886912000444,A");
        Host.poll();
        // The test waits on the database rather than the list because the tracker page is not open
        // yet.
        Host.await(() -> known("+886912000444"));
        Activity admins = openAdmins();
        openAdd(admins).findViewById(R.id.locator_admins_pages_add_manualBTN).performClick();
        Activity manual = Host.startNext();
        // 912000333, typed without a leading 0, must still match the stored +886912000333 for the
        // existed warning to appear.
        RegistrationTest.type(manual, R.id.locator_admin_manual_add_nameET, "912000333");
        manual.findViewById(R.id.locator_admin_manual_add_addBTN).performClick();
        Object sent = Host.lastSms();
        confirm();
        RegistrationTest.awaitDialog(manual.getString(R.string.common_data_tracker_phone_existed_title));
        assertSame(sent, Host.lastSms());

        // The locator's own row and three others make four.
        Host.device(PHONE, "*#LRL,4,+886912000555,A");
        // This third request brings the list to its maximum, so the add button shows the maxed
        // dialog and opens no picker.
        Host.poll();
        Host.await(() -> known("+886912000555"));
        admins.findViewById(R.id.title_top_setting_button).performClick();
        RegistrationTest.awaitDialog(admins.getString(R.string.common_data_tracker_maxed_title));
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
    }

    @Test
    public void anAlarmSubscriberAndAnAgentAreSentToTheDevice() throws Exception {
        Host.device(PHONE, "*#LRL,4,+886912000333,A");
        Host.poll();
        Host.await(() -> known("+886912000333"));
        Activity admins = openAdmins();
        // The tracker is allowed first, so it can then be chosen as an alarm subscriber and as an
        // agent.
        rowButton(admins, "+886912000333", R.id.tracker_row_locator_display_allowedBTN).performClick();
        Host.idle();
        admins.findViewById(R.id.title_top_back_button).performClick();
        Activity setting = Host.startNext();
        ((ViewPager) setting.findViewById(R.id.viewpager)).setCurrentItem(2);
        Host.idle();

        // Choosing item 1 in the alarm dialog and pressing OK sends 7A with the number and 1, and
        // stores 1 as the alarm setting. Only the start of the text is checked.
        setting.findViewById(R.id.edit_locator_admin_alarmIB).performClick();
        AlertDialog alarms = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(alarms).clickOnItem(1);
        alarms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(PHONE, Host.lastSms().getDestinationAddress());
        assertTrue(Host.lastSms().getText(), Host.lastSms().getText().startsWith("*#LRL,7A,+886912000333,1,"));
        assertEquals("1", tracker("+886912000333").getC_Tracker_alarm_notify());

        // The controls dialog acts on the item click alone, with no OK button; item 1 yields type
        // 3 in both the SMS and the stored row.
        setting.findViewById(R.id.edit_locator_admin_controlsIB).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(Host.lastSms().getText(), Host.lastSms().getText().startsWith("*#LRL,7A,+886912000333,3,"));
        assertEquals("3", tracker("+886912000333").getC_Tracker_control_type());
    }
}
