/*
 * Tests a locator's settings pager under Robolectric. Each test reaches LocatorSetting from one
 * entry point: the single screen's settings button, a list row's menu or the history screen's
 * header. It changes one thing and checks the result in the database, through Host.locator or
 * DBMgr, and in the SMS the app sent. setUp registers through Host.firstStart and pairs one GPS
 * locator, Car, whose id the checks read back.
 */
package com.solritia.locator_gprs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.solritia.locator_gprs.db.DBMgr;
import com.solritia.locator_gprs.main.LocatorHistory;
import com.solritia.locator_gprs.main.LocatorMultipleInfo;
import com.solritia.locator_gprs.main.LocatorSetting;
import com.solritia.locator_gprs.main.LocatorSingleInfo;
import com.solritia.locator_gprs.main.LocatorUpdate;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.LocatorServer;

/** A locator's settings pager, opened from the single screen, the list and the history header. */
@RunWith(AppTestRunner.class)
public class LocatorSettingTest {
    /**
     * The number Car is paired under; the delete and security commands must go to it.
     */
    static final String PHONE = "+886987654321";
    private LocatorServer server;
    /**
     * Database id of Car, used to read its saved fields after each action.
     */
    private long id;

    @Before
    public void setUp() throws Exception {
        server = Host.server();
        Host.phone();
        Host.firstStart(server);
        id = Host.pairedLocator("Car", PHONE, Host.GPS);
    }

    @After
    public void tearDown() {
        // Stops the server that setUp started, since setUp starts a new one for every test.
        server.stop();
    }

    /** The screen the app goes on to, once its start has checked the account on the server. */
    /** The single screen's settings button opens the pager of this locator. */
    static Activity openSetting() throws Exception {
        // With one paired locator, home is the single screen, whose title bar holds the settings
        // button.
        Activity single = Host.home();
        assertEquals(LocatorSingleInfo.class, single.getClass());
        single.findViewById(R.id.title_top_setting_button).performClick();
        Activity setting = Host.startNext();
        assertEquals(LocatorSetting.class, setting.getClass());
        return setting;
    }

    @Test
    public void renamesTheLocator() throws Exception {
        Activity setting = openSetting();
        ViewPager pager = setting.findViewById(R.id.viewpager);
        // Three pages; the security test turns to the one at index 1.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Car", ((TextView) setting.findViewById(R.id.edit_locator_page_locator_nameTV)).getText().toString());
        setting.findViewById(R.id.edit_locator_page_updateNameIB).performClick();
        Activity update = Host.startNext();
        assertEquals(LocatorUpdate.class, update.getClass());
        // A pasted name loses its line breaks.
        RegistrationTest.type(update, R.id.edit_locator_name_nameET, "Bi\n\n");
        // The field already dropped the pasted line breaks when its text was set, so it reads
        // "Bi".
        assertEquals("Bi", ((TextView) update.findViewById(R.id.edit_locator_name_nameET)).getText().toString());
        RegistrationTest.type(update, R.id.edit_locator_name_nameET, "Bike");
        update.findViewById(R.id.edit_locator_name_updateBTN).performClick();
        // Saving closes the rename screen and writes the new name to the database before
        // returning.
        assertTrue(update.isFinishing());
        assertEquals("Bike", Host.locator(id).getName());
    }

    @Test
    public void aSecurityOptionIsSavedAndOfferedToTheArmedLocator() throws Exception {
        // The device reports itself armed through the server, and the poll brings that report in
        // before the settings are opened.
        Host.device(PHONE, "*#LRL,0,1,85,1,0,G,25.033000,121.565400");
        Host.poll();
        // Waits for the saved status 1, so the later option change is one made to an armed
        // locator.
        Host.await(() -> Host.locator(id).getStatusInt() == 1);
        Host.home().findViewById(R.id.alarmHistoryBtn).performClick();
        Activity history = Host.startNext();
        assertEquals(LocatorHistory.class, history.getClass());
        history.findViewById(R.id.title_top_setting_button).performClick();
        Activity setting = Host.startNext();
        ((ViewPager) setting.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Page 1 is the security page; idling lets it build its views before they are clicked.
        Host.idle();

        setting.findViewById(R.id.edit_locator_security_sensitivityIB).performClick();
        // Item 0 of the sensitivity list saves "2", which the page shows as High.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("2", Host.locator(id).getLocatorGSensor());
        assertEquals("Sensitivity: High",
                ((TextView) setting.findViewById(R.id.edit_locator_security_sensitivity_TextTV)).getText().toString());
        // For an armed locator, the save raises an offer to send the new settings; it comes after
        // the save, so its title is awaited.
        AlertDialog offer = RegistrationTest.awaitDialog(setting.getString(R.string.common_changing_security_status_title));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(PHONE, Host.lastSms().getDestinationAddress());
        // The exact command text is pinned, so any change in its fields or their order fails here.
        assertEquals("*#LRL,1A,0,0,1,1,2,3,0", Host.lastSms().getText());
    }

    @Test
    public void deletingFromTheListResetsTheDeviceAndDropsItsRows() throws Exception {
        // A second locator makes home the list; Car stays at row 0 as the first one paired.
        Host.pairedLocator("Bike", "+886987000111", Host.GPS);
        Activity list = Host.home();
        assertEquals(LocatorMultipleInfo.class, list.getClass());
        ListView rows = list.findViewById(R.id.multiple_locator_main_listView);
        // The row id comes from the adapter, as a real long press would pass it.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The menu item is found by its text, not its position.
        menu.clickOnItem(Arrays.asList(menu.getItems()).indexOf(list.getString(R.string.item_array_locator_settings)));
        Activity setting = Host.startNext();
        assertEquals(LocatorSetting.class, setting.getClass());

        setting.findViewById(R.id.edit_locator_page_deleteLocatorIB).performClick();
        // The positive button confirms the delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(PHONE, Host.lastSms().getDestinationAddress());
        assertEquals("*#LRL,9A", Host.lastSms().getText());
        // The settings close and the list opens again.
        assertTrue(setting.isFinishing());
        assertEquals(LocatorMultipleInfo.class, Host.startNext().getClass());
        DBMgr db = new DBMgr(Host.app());
        try {
            // Car's model is gone, it has no tracker rows, and one locator, Bike, remains.
            assertNull(db.getLocatorModel(id));
            assertEquals(0, db.getTrackerPerLocatorId(id));
            assertEquals(1, db.selectLocatorCnt());
        } finally {
            // The database helper is closed even when an assertion fails.
            db.close();
        }
    }

    @Test
    public void aPickedPictureBecomesTheLocatorsThumb() throws Exception {
        Activity setting = openSetting();
        // The picture opens a chooser dialog, and its gallery entry starts a pick for a result.
        setting.findViewById(R.id.locator_display_pictureIV).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.edit_picture_layout_GalleryLayout).performClick();
        Intent pick = shadowOf(setting).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // A 400x300 PNG is written to the cache dir, so there is a decodable image behind the
        // returned file URI.
        File picture = new File(setting.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // receiveResult delivers the pick's result to the settings screen the way onActivityResult
        // would get it.
        shadowOf(setting).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        String thumb = Host.locator(id).getPhotoPath();
        // A non-empty file at the saved path shows the thumb was written; the path is the failure
        // message.
        assertTrue(thumb, new File(thumb).length() > 0);
    }
}
