/*
 * Supplies the pages of a titled ViewPager for one locator's history: a location page, an alarm
 * page and, when a per-locator preference is true, a third page built from monthly alarm data.
 * Every page view comes from a ViewUtils helper. For the location and alarm pages, a static
 * two-slot flag array decides whether instantiateItem asks for a map view or a list view, and
 * destroyItem reconciles those flags before removing views. Titles, flags and the last pager are
 * static, so all instances share them. The map buttons in onClick rebuild itemizedOverlay from SMS
 * log rows through generateData.
 */
package com.solritia.locator_gprs.utils.pagers;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.db.DBMgr;
import com.solritia.locator_gprs.main.LocatorHistory;
import com.solritia.locator_gprs.utils.MyItemizedOverlay;
import com.solritia.locator_gprs.utils.ViewUtils;
import com.solritia.locator_gprs.utils.models.SMSLogsModel;
import com.viewpagerindicator.TitleProvider;

import java.io.Serializable;
import java.util.Calendar;
import java.util.List;

public class HistoryListPagerAdapter extends PagerAdapter implements TitleProvider, View.OnClickListener, Serializable, Parcelable {

    private String TAG = "HistoryListPagerAdapter";
    /**
     * Static, so every instance reads the set written by the most recent constructor, and both
     * getCount and getTitle depend on it.
     */
    private static String[] titles;
    public ViewUtils vu;
    /**
     * Page index given to the most recent constructor, kept statically for other classes to read.
     */
    public static int setCurrent = 0;
    public static View pager = null;

    /**
     * True makes instantiateItem build a map view for that page instead of a list view; only
     * indexes 0 and 1 exist, so any other index throws ArrayIndexOutOfBoundsException in
     * setWhichMap or getWhichMap.
     */
    private static boolean[] mapViewOpened = new boolean[2]; // 0 for tracking map, 1 for alarm map

    // Adapter Layout
    public static View oneMapView = null;
    private RelativeLayout locator_mapmode_mapmode_buttonsLayout = null;
    private RelativeLayout locator_mapmode_top = null;
    private MapView mapView = null;
    private MapController mc = null;
    private MyItemizedOverlay itemizedOverlay = null;
    private List<Overlay> mapOverlays = null;
    private Drawable standByDrawable = null;
    private int myDisplayType = 0;
    private SharedPreferences sharePref = null;
    /**
     * Row limit for generateData: it starts at 5, the less button lowers it by 5 to a floor of 5,
     * and the more button raises it by 5 with no cap.
     */
    private int myloadingCnt = 5;

    private final Context mContext;
    private LayoutInflater inflater;
    private long locatorId;

    private View selectView, historyView, alarmHistoryView, UpdateCalendarView;

    /**
     * The titles come from a boolean preference keyed by the locator id followed by the
     * pref_mySecruityStatus string, so locator 12 reads key "12" plus that string; a missing or
     * false value gives two pages and true gives three. Both map flags are reset, so a new adapter
     * starts both pages in list mode.
     */
    public HistoryListPagerAdapter(Context context, long locatorId, int currentPage) {
        mContext = context;

        setCurrent = currentPage;

        this.locatorId = locatorId;
        sharePref = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean mss = sharePref.getBoolean(locatorId + mContext.getString(R.string.pref_mySecruityStatus), false);

        if (!mss) {
            titles = new String[]{context.getString(R.string.pager_history_list_location_title),
                    context.getString(R.string.pager_history_list_alarm_title)};
        } else {
            titles = new String[]{context.getString(R.string.pager_history_list_location_title),
                    context.getString(R.string.pager_history_list_alarm_title),
                    context.getString(R.string.pager_history_list_security_title)};
        }
        this.locatorId = locatorId;
        inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        vu = new ViewUtils(mContext, this.locatorId);
        mapViewOpened[LocatorHistory.PAGE_LOCATION] = false;
        mapViewOpened[LocatorHistory.PAGE_ALARM] = false;
    }

    /**
     * Asks ViewUtils for the location map view with the current normal DQM setting; the returned
     * view is not stored or added to a pager here.
     */
    public void swithMap(long locatorId) {
        Log.d(TAG, "Adapters switching swithMap");
        vu.getLocationMapView(locatorId, LocatorHistory.currentNormalDQM);
    }

    @Override
    public String getTitle(int position) {
        return titles[position];
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    /**
     * Loads this locator's newest myloadingCnt SMSLogs rows and adds one overlay item for each row
     * that has a position. Any exception is logged and stops the loop, keeping the items added so
     * far; the cursor and the database are closed in every case.
     */
    private void generateData() {
        final DBMgr myDB = new DBMgr(mContext);
        Cursor allDataCursor = null;

        try {
            // With locator 12 and a limit of 10, this filters on locator_id = '12' and orders by
            // sms_time desc LIMIT 10, newest rows first.
            allDataCursor = myDB.selectWhere("SMSLogs",  // Table Name 
                    "locator_id = '" + this.locatorId + "' ", // Where 
                    "sms_time desc LIMIT " + myloadingCnt  // Order 
            );
            
            Log.d(TAG, "generateData start ");
            if (myDB.isCursorValid(allDataCursor)) {
                allDataCursor.moveToFirst();
                while (!allDataCursor.isAfterLast()) {
                    SMSLogsModel oneLogModel = new SMSLogsModel(allDataCursor, mContext);

                    // Advancing before the checks below keeps a skipped row from stalling the
                    // loop.
                    allDataCursor.moveToNext();

                    // Skip logs without a position
                    if (!"".equals(oneLogModel.getLat()) && !"na".equals(oneLogModel.getLat())) {
                        Log.d(TAG, "loadAllData start mc getLat " + oneLogModel.getLat());
                        String myAcc = oneLogModel.getAccuracy();
                        if (myAcc == null || myAcc.equals("")) {
                            myAcc = "0";
                        }
                        // Maps coordinates are integer microdegrees: latitude 22.5 becomes
                        // 22500000 and longitude -113.25 becomes -113250000, with the int cast
                        // dropping any fraction.
                        GeoPoint oneDataGeoPoint = new GeoPoint((int) (Double.parseDouble(oneLogModel.getLat()) * 1E6), (int) (Double.parseDouble(oneLogModel.getLng()) * 1E6));
                        OverlayItem oneDataOverlay = new OverlayItem(oneDataGeoPoint, oneLogModel.getSmsTime(), oneLogModel.getAddress());
                        itemizedOverlay.addOverlay(oneDataOverlay, myAcc, oneDataGeoPoint, true);
                        Log.d(TAG, "loadAllData start mc myAcc " + oneLogModel.getAddress() + "..." + myAcc);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "error in generateData " + e.toString());
        } finally {
            if (allDataCursor != null) {
                allDataCursor.close();
            }
            myDB.close();
        }
    }

    @Override
    public Object instantiateItem(View collection, int position) {
        Object rtnValue = null;
        pager = collection;
		Log.d(TAG, "instantiateItem " + position);
        switch (position) {
            case LocatorHistory.PAGE_LOCATION:
                Log.d(TAG, " PAGE_LOCATION load map or list PAGE_LOCATION " + getWhichMap(LocatorHistory.PAGE_LOCATION));
                Log.d(TAG, " PAGE_LOCATION load map or list PAGE_ALARM " + getWhichMap(LocatorHistory.PAGE_ALARM));
                // Opening the location map also clears the alarm flag, so after this branch at
                // most one page is in map mode.
                if (getWhichMap(LocatorHistory.PAGE_LOCATION)) {
                    historyView = vu.getLocationMapView(locatorId, LocatorHistory.currentNormalDQM);
                    setWhichMap(LocatorHistory.PAGE_ALARM, false);
                    setWhichMap(LocatorHistory.PAGE_LOCATION, true);
                } else {
                    // The list branch clears only the location flag; the alarm flag keeps its
                    // value.
                    historyView = vu.getMyLocationLogsData(locatorId, 0, LocatorHistory.currentNormalDQM);
                    setWhichMap(LocatorHistory.PAGE_LOCATION, false);
                }

                ((ViewPager) collection).addView(historyView, LocatorHistory.PAGE_LOCATION);
                rtnValue = historyView;

                break;
            case LocatorHistory.PAGE_ALARM:
                Log.d(TAG, " PAGE_ALARM load map or list PAGE_ALARM " + getWhichMap(LocatorHistory.PAGE_ALARM));
                Log.d(TAG, " PAGE_ALARM load map or list PAGE_LOCATION " + getWhichMap(LocatorHistory.PAGE_LOCATION));
                if (getWhichMap(LocatorHistory.PAGE_ALARM)) {
                    alarmHistoryView = vu.getLocationAlarmMapView(locatorId, -1L, LocatorHistory.currentAlarmDQM);
                } else {
                    alarmHistoryView = vu.getAlarmLogData(locatorId, LocatorHistory.currentAlarmDQM);
                }
                ((ViewPager) collection).addView(alarmHistoryView, LocatorHistory.PAGE_ALARM);
                rtnValue = alarmHistoryView;
                break;
            // Reached only when the constructor made three titles; Calendar.MONTH is zero-based,
            // so in March the value passed is 2.
            case 2: // calendar
                Log.d(TAG, " loading calendar");
                UpdateCalendarView = vu.getAlarmMonthlyData(locatorId, Calendar.getInstance().get(Calendar.MONTH));
                ((ViewPager) collection).addView(UpdateCalendarView, 2);
                rtnValue = UpdateCalendarView;
                break;
        }
        return rtnValue;
    }

    @Override
    public void destroyItem(View collection, int position, Object view) {
        Log.d(TAG, "destroy item " + view + "not destroying them ");
        Log.d(TAG, "view is null = " + (view == null) + " at position " + position);
        Log.d(TAG, "view getWhichMap(LocatorHistory.PAGE_ALARM) = " + getWhichMap(LocatorHistory.PAGE_ALARM));
        Log.d(TAG, "view getWhichMap(LocatorHistory.PAGE_LOCATION) = " + getWhichMap(LocatorHistory.PAGE_LOCATION));
        if (getWhichMap(LocatorHistory.PAGE_LOCATION)) {
            setWhichMap(LocatorHistory.PAGE_LOCATION, true);
            setWhichMap(LocatorHistory.PAGE_ALARM, false);
        }
        if (getWhichMap(LocatorHistory.PAGE_ALARM)) {
            setWhichMap(LocatorHistory.PAGE_ALARM, true);
            setWhichMap(LocatorHistory.PAGE_LOCATION, false);
        }
        // Views at position 0 and position 2 are always detached.
        switch (position) {
            case LocatorHistory.PAGE_LOCATION:
                ((ViewPager) collection).removeView((View) view);
                break;
            case LocatorHistory.PAGE_ALARM:
                // An open alarm map is kept in the pager
                if (!getWhichMap(LocatorHistory.PAGE_ALARM)) {
                    ((ViewPager) collection).removeView((View) view);
                }
                break;
            case 2:
                ((ViewPager) collection).removeView((View) view);
                break;
        }
    }

    /**
     * Static, so other classes can set a page's mode before the pager builds it; the choice
     * applies the next time instantiateItem runs for that page.
     */
    public static void setWhichMap(int page, boolean showMap) {
        mapViewOpened[page] = showMap;
    }

    public boolean getWhichMap(int type) {
        return mapViewOpened[type];
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // This works because instantiateItem returns the page view itself.
        return view.equals(object);
    }

    @Override
    public void finishUpdate(View view) {
    }

    @Override
    public void restoreState(Parcelable p, ClassLoader c) {
    }

    /**
     * Because this returns null and restoreState does nothing, the pager keeps no adapter state;
     * the map flags outlive a rebuilt pager only through the static array, until a new adapter
     * resets them.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void startUpdate(View view) {
    }

    /**
     * Dispatches on the button id. The previous and next branches use itemizedOverlay and mc,
     * while the less and more branches also use mapOverlays and mapView.
     */
    @Override
    public void onClick(View oneView) {
        if (oneView.getId() == R.id.locator_mapmode_mapmode_prevBTN) {
            // Previous
            int tmpC = itemizedOverlay.getCurrentPosition();
            tmpC--;
            // Wraps backwards: with 4 items, stepping back from index 0 lands on index 3.
            if (tmpC < 0) {
                tmpC = itemizedOverlay.size() - 1;
            }
            itemizedOverlay.setFocus(itemizedOverlay.getItem(tmpC));
            mc.animateTo(itemizedOverlay.getItem(tmpC).getPoint());
        } else if (oneView.getId() == R.id.locator_mapmode_mapmode_nextBTN) {
            // Next
            int tmpC = itemizedOverlay.getCurrentPosition();
            tmpC++;
            // Wraps forwards: with 4 items, stepping on from index 3 gives 4, which resets to 0.
            if (tmpC == itemizedOverlay.size()) {
                tmpC = 0;
            }
            itemizedOverlay.setFocus(itemizedOverlay.getItem(tmpC));
            mc.animateTo(itemizedOverlay.getItem(tmpC).getPoint());
        } else if (oneView.getId() == R.id.locator_mapmode_mapmode_lessBTN) {
            // With the floor, 15 becomes 10, while 5 becomes 0 and is raised back to 5.
            myloadingCnt -= 5;
            if (myloadingCnt < 5) {
                myloadingCnt = 5;
            }
            // Both are emptied before reloading so the new rows replace the old items rather than
            // add to them; the overlay goes back on the map only after generateData has refilled
            // it.
            mapOverlays.clear();
            itemizedOverlay.clearOverlay();
            this.generateData();
            itemizedOverlay.setFocus(itemizedOverlay.getItem(itemizedOverlay.getCurrentFocusedIndex()));
            // Enable a built-in zoom controls
            mapView.setBuiltInZoomControls(true);
            // Configure the map display options
            mapView.setEnabled(true);
            mapView.setClickable(true);
            mapOverlays.add(itemizedOverlay);
            // Zoom to current position
            mc = mapView.getController();
            mc.animateTo(itemizedOverlay.getCenterGeoPoint());
            // The two values are the latitude and longitude spans, in microdegrees, that
            // zoomToSpan fits on screen.
            int[] mycenters = itemizedOverlay.getCenterZoom();
            mc.zoomToSpan(mycenters[0], mycenters[1]);
            mapView.invalidate();
        } else if (oneView.getId() == R.id.locator_mapmode_mapmode_moreBTN) {
            // Each click asks generateData for 5 more rows; unlike the less branch, this branch
            // does not reset the focus after reloading.
            myloadingCnt += 5;
            mapOverlays.clear();
            itemizedOverlay.clearOverlay();
            this.generateData();
            // Enable a built-in zoom controls
            mapView.setBuiltInZoomControls(true);
            // Configure the map display options
            mapView.setEnabled(true);
            mapView.setClickable(true);
            mapOverlays.add(itemizedOverlay);
            // Zoom to current position
            mc = mapView.getController();
            mc.animateTo(itemizedOverlay.getCenterGeoPoint());
            int[] mycenters = itemizedOverlay.getCenterZoom();
            mc.zoomToSpan(mycenters[0], mycenters[1]);
            mapView.invalidate();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel arg0, int arg1) {
    }
}
