/*
 * Builds the settings pages for one locator. The constructor reads the tracker and locator models
 * once through DBMgr and fixes the title list, which getCount and getTitle then follow.
 * instantiateItem builds each page with a fresh ViewUtils and picks the view for position 1 by the
 * same control-type test used for the titles. The public failure flag reports that the device-info
 * view could not be built.
 */
package com.solritia.locator_gprs.utils.pagers;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.db.DBMgr;
import com.solritia.locator_gprs.utils.ViewUtils;
import com.solritia.locator_gprs.utils.models.LocatorModel;
import com.solritia.locator_gprs.utils.models.TrackerModel;
import com.viewpagerindicator.TitleProvider;

/**
 * Settings pager whose pages depend on the locator's OOO value and the tracker control type. Each
 * instance keeps its own titles.
 */
public class LocatorSettingPagerAdapter extends PagerAdapter implements TitleProvider {
    
    private String TAG = "LocatorSettingPagerAdapter";
    private String[] titles;
    private final Context mContext;
    private LayoutInflater inflater;
    private long locatorId = -1;
    private TrackerModel oneTrackerModel = null;
    /**
     * Set to true when position 0 yields no view and never reset here, so callers can check it
     * after the pager has built its pages.
     */
    public boolean failure = false;

    /**
     * Title choice: without a tracker model there is one page; otherwise control type 7 or 6 gives
     * device info, security and tracking permission, 4 or 5 gives device info and tracking
     * permission, 3 or 2 gives device info and security, and anything else gives one page.
     */
    public LocatorSettingPagerAdapter(Context context, long locatorId) {
        mContext = context;
        inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.locatorId = locatorId;
        DBMgr myDb = new DBMgr(mContext);
        
        try {
        	Log.d(TAG, "LocatorSettingPagerAdapter starting locatorId " + locatorId);
            oneTrackerModel = myDb.getTrackerModelByLocatorId(locatorId);
            LocatorModel oneLM = myDb.getLocatorModel(locatorId);
            
            Log.d(TAG, "LocatorSettingPagerAdapter starting oneTrackerModel " + oneTrackerModel);
            if (oneTrackerModel != null) {
                Log.d(TAG, "LocatorSettingPagerAdapter starting oneTrackerModel.getC_Tracker_admin()  " + oneTrackerModel.getC_Tracker_admin());
                Log.d(TAG, "LocatorSettingPagerAdapter starting oneTrackerModel.getC_Tracker_control_type()  " + oneTrackerModel.getC_Tracker_control_type());
                // The pages shown depend on the tracker's control type
                if (oneLM.getLocatorOOO().equals("0")) {
                    titles = new String[]{
                            context.getString(R.string.pager_locator_setting_device_info_title),
                    };
                } else if (oneTrackerModel.getC_Tracker_control_type().equals("7") || oneTrackerModel.getC_Tracker_control_type().equals("6")) {
                    titles = new String[]{
                            context.getString(R.string.pager_locator_setting_device_info_title),
                            context.getString(R.string.pager_locator_setting_security_setting_title),
                            context.getString(R.string.pager_locator_setting_tracking_permission_title),
                    };
                } else if (oneTrackerModel.getC_Tracker_control_type().equals("4") || oneTrackerModel.getC_Tracker_control_type().equals("5")) {
                    titles = new String[]{
                            context.getString(R.string.pager_locator_setting_device_info_title),
                            context.getString(R.string.pager_locator_setting_tracking_permission_title),
                    };
                } else if (oneTrackerModel.getC_Tracker_control_type().equals("3") || oneTrackerModel.getC_Tracker_control_type().equals("2")) {
                    titles = new String[]{
                            context.getString(R.string.pager_locator_setting_device_info_title),
                            context.getString(R.string.pager_locator_setting_security_setting_title),
                    };
                } else {
                    titles = new String[]{
                            context.getString(R.string.pager_locator_setting_device_info_title),
                    };
                }
            } else {
                titles = new String[]{
                        context.getString(R.string.pager_locator_setting_device_info_title),
                };
            }
        } catch (Exception e) {
            Log.e(TAG, "error oncreate " + e.toString());
            titles = new String[]{
                    context.getString(R.string.pager_locator_setting_device_info_title),
            };
        } finally {
            myDb.close();
        }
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
     * Positions 1 and 2 exist only when a tracker model was found, so oneTrackerModel is set
     * whenever they are built.
     */
    @Override
    public Object instantiateItem(View collection, int position) {
        View editLocatorView = null;
        TextView v = new TextView(mContext);
        v.setText(titles[position]);
        ViewUtils vu = new ViewUtils(mContext, this.locatorId);
        switch (position) {
            case 0:
                editLocatorView = vu.getEditLocatorView(locatorId);
                // A missing device-info view sets failure and returns an empty placeholder that is
                // never added to the pager, so isViewFromObject matches no child for that page.
                if (editLocatorView == null) {
                    failure = true;
                    editLocatorView = new View(mContext);
                } else {
                    ((ViewPager) collection).addView(editLocatorView, 0);
                }
                break;
            case 1:
                // Mirrors the constructor: for control type 4 or 5 the second title is tracking
                // permission, so the admin view is used, while types 7, 6, 3 and 2 get the
                // security view.
                if (oneTrackerModel.getC_Tracker_control_type().equals("4") || oneTrackerModel.getC_Tracker_control_type().equals("5")) {
                    editLocatorView = vu.getEditLocatoManageAdminView(locatorId);
                } else {
                    editLocatorView = vu.getEditLocatorSecurityModeView(locatorId);
                }
                ((ViewPager) collection).addView(editLocatorView, 0);
                break;
            // Built only for control type 7 or 6, where the third title is tracking permission.
            case 2:
                editLocatorView = vu.getEditLocatoManageAdminView(locatorId);
                ((ViewPager) collection).addView(editLocatorView, 0);
                break;
        }
        return editLocatorView;
    }

    @Override
    public void destroyItem(View collection, int position, Object view) {
        ((ViewPager) collection).removeView((View) view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Matches because instantiateItem returns the page view itself as its key.
        return view.equals(object);
    }

    @Override
    public void finishUpdate(View view) {
    }

    @Override
    public void restoreState(Parcelable p, ClassLoader c) {
    }

    /**
     * No adapter state is saved or restored; the titles change only when a new adapter is
     * constructed.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void startUpdate(View view) {
    }

}
