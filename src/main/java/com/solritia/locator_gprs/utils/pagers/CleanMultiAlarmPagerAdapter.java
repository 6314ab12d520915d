/*
 * Builds one ViewPager page for each locator security alarm read from the database, and moves a
 * single shared MapView between those pages so that only one page shows a map at a time. The
 * constructor builds every page view up front through getDefaultView and attaches the map to the
 * page whose index equals MultiAlarmMap.mCurrentPage; instantiateItem then hands back the prebuilt
 * views. addMapView, removeMapView and clearAllMapView move the map and record which page holds it
 * in allDataMapOpened, while getDbData fills the map with markers for the locator's current alarm
 * batch. Button clicks on the pages step between markers, send a refresh command through
 * updatingLocation, or broadcast a FIRE_ONCLICK intent that carries a dialog code.
 */
package com.solritia.locator_gprs.utils.pagers;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.db.DBMgr;
import com.solritia.locator_gprs.main.MultiAlarmMap;
import com.solritia.locator_gprs.utils.LocatorUtils;
import com.solritia.locator_gprs.utils.MyItemizedOverlay;
import com.solritia.locator_gprs.utils.models.CommandModel;
import com.solritia.locator_gprs.utils.models.LocatorModel;
import com.solritia.locator_gprs.utils.models.SMSLogsModel;
import com.solritia.locator_gprs.utils.models.TrackerModel;
import com.solritia.locator_gprs.utils.receivers.SendCommandUtils;
import com.viewpagerindicator.TitleProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * writeToParcel writes nothing and saveState returns null, so no page or map state outlives this
 * adapter instance.
 */
public class CleanMultiAlarmPagerAdapter extends PagerAdapter implements View.OnClickListener, TitleProvider, Parcelable {
	/**
	 * Same value as the DIALOG_ACTION code that the forward button broadcasts in onClick, which
	 * uses the literal 1 instead of this constant.
	 */
	public static final int FORWARD_DIALOG = 1;
	/**
	 * Gates most Log.d calls; several logs in getDefaultView and onClick are written regardless of
	 * this flag.
	 */
	private boolean debug = true;
    private String TAG = "CleanMultiAlarmPagerAdapter";
    /**
     * Locator models in page order; index i here lines up with allDataMapView and titles.
     */
    ArrayList<LocatorModel> allData = null;
    /**
     * Keyed by the page index as a decimal string ("0", "1", ...); true marks the page whose map
     * layout currently holds onlyMapView. Lookups unbox the Boolean, so each page index needs an
     * entry, which the constructor puts for every locator.
     */
    public HashMap<String, Boolean> allDataMapOpened = null;
    /**
     * Prebuilt page views, created once in the constructor and reused by each instantiateItem, so
     * page contents persist while a page is off screen.
     */
    public ArrayList<View> allDataMapView = null;
    /**
     * The one map view shared by all pages. An Android view can have only one parent, so it must
     * be removed from one page's layout before it is added to another.
     */
    private MapView onlyMapView = null;
    private LocatorModel currentLocatorModel = null;
    public boolean failure = false;
    
    /**
     * Holds every marker of the current locator's batch; the prev and next buttons step through
     * it, and getDbData adds it to the map last. Null until a page with a positive batch id opens
     * the map.
     */
    private MyItemizedOverlay acutalMapLayers = null;
	/**
	 * Reassigned often: a fresh overlay for each log row in getDbData, or the map's first overlay
	 * while clearing.
	 */
	private MyItemizedOverlay itemizedOverlay = null;
	/**
	 * Address of the last row read by getDbData; rows come newest first, so this is the oldest
	 * record of the batch.
	 */
	String oneAddress = "";
	
	private final Context mContext;
	/**
	 * Controller of onlyMapView, used for animateTo and setZoom.
	 */
	private MapController mc ;
	/**
	 * The map's own overlay list, taken once from onlyMapView; clearing it takes the markers off
	 * the map.
	 */
	private List<Overlay> mapOverlays ;
	
	private LayoutInflater inflater;
	private ArrayAdapter<CharSequence> forwardAdapter;
	private Drawable securityDrawable;
	
	private String[] titles;
	
    /**
     * Builds all pages eagerly, so construction does the database reads for every locator; only
     * the page at MultiAlarmMap.mCurrentPage is built with the map and its markers. The database
     * handle is closed on both the success and failure paths.
     */
    public CleanMultiAlarmPagerAdapter(Context context, long locatorId) {
        mContext = context;
        // The map key comes from a string resource; this single MapView is later moved from page
        // to page.
        onlyMapView = new MapView(mContext, mContext.getString(R.string.mapAPIKey));
        
        mc = onlyMapView.getController();
        mapOverlays = onlyMapView.getOverlays();
    	inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	securityDrawable = mContext.getResources().getDrawable(R.drawable.object_point_red);
		forwardAdapter = ArrayAdapter.createFromResource(mContext,
						R.array.forward_items_list,
						android.R.layout.simple_spinner_dropdown_item);
        
        DBMgr myDb = new DBMgr(mContext);
        try {
        	// Each returned model becomes one page.
        	allData = myDb.getAllLocatorSecurityAlarms(mContext);
        	if(debug) Log.d(TAG, "CleanMultiAlarmPagerAdapter  oncreate allData.size() " + allData.size());
        	// getCount reads the length of titles, so the page count follows this adapter's
        	// own allData.
        	titles = new String[allData.size()];
        	// initializing allDataMapOpened
        	if(allDataMapOpened == null) allDataMapOpened = new HashMap<String, Boolean>();
            // create every views
        	allDataMapView = new ArrayList<View>();
        	for(int i = 0 ;  i < allData.size() ; i ++) {
        		LocatorModel oneLM = allData.get(i);
        		View dummyView; 
        		if(debug) Log.d(TAG, "LocatorMultiAlarmPagerAdapter  oncreate MultiAlarmMap.mCurrentPage " + MultiAlarmMap.mCurrentPage + " == " + i);
        		// Only one index can match, so at most one page starts with the map attached; if
        		// mCurrentPage lies outside the list, no page does.
        		if(i == MultiAlarmMap.mCurrentPage) {
        			// make the current page true for map view
        			if(debug) Log.d(TAG, "CleanMultiAlarmPagerAdapter  oncreate " + i + " oneLM " + oneLM.getName() + " set true");
        			allDataMapOpened.put(""+i, true);
        			// insert the view
        			dummyView = this.getDefaultView(true, oneLM.get_id());
        		}else {
        			if(debug) Log.d(TAG, "CleanMultiAlarmPagerAdapter  oncreate " + i + " oneLM " + oneLM.getName() + " set false");
        			// insert the view without map
        			allDataMapOpened.put(""+i, false);
        			dummyView = this.getDefaultView(false, oneLM.get_id());
        		}
        		allDataMapView.add(dummyView);
        		titles[i] = oneLM.getName();
        	}
        }catch (Exception e) {
        	Log.e(TAG, "error oncreate " + e.toString());
        	// On any failure there is exactly one page with a fallback title, shown with the first
        	// view built or a blank page view.
        	titles = new String[] {context.getString(R.string.pager_locator_setting_device_info_title) };
        	if(allDataMapView.isEmpty()) allDataMapView.add(inflater.inflate(R.layout.alarm_realtime_tracking_multi, null));
        }finally {
        	myDb.close();
        }
    }
    
    public HashMap<String, Boolean> getCurrentDataMapMapping(){
    	return allDataMapOpened;
    }
    
    public MyItemizedOverlay getAcutalOverylay(){
    	return acutalMapLayers;
    }

    public String getOneAddress(){
    	return oneAddress;
    }
    
    public MapController getMapControl(){
    	return mc;
    }
    
    private long getOneLocatorId(int position) {
    	return allData.get(position).get_id();
    }
    
    private LocatorModel getOneLocatorModel(int position) {
    	return allData.get(position);
    }
    
    @Override
    public String getTitle(int position) {
        return titles[position];
    }
    
    public LocatorModel getCurrentLocatorModel() {
    	return currentLocatorModel;
    }

    /**
     * Attaches the shared map to the page at position and loads that locator's markers, skipping
     * both if the page already has the map. The map must first be detached from any other page
     * with removeMapView or clearAllMapView, because addView on a view that still has a parent
     * throws IllegalStateException, and that call sits outside the try, so the exception reaches
     * the caller. The page is marked open at the end in either case.
     */
    public void addMapView(int position) {
    	if(allDataMapOpened.get(""+position) == false) {
    		RelativeLayout rl = (RelativeLayout) allDataMapView.get(position).findViewById(R.id.alarm_realtime_trackingMapLayout);
			rl.addView(onlyMapView);
			allDataMapView.get(position).invalidate();
			//update db information for that view
			LocatorModel onlyLocatorModel = getOneLocatorModel(position);
	    	DBMgr tmpDB = new DBMgr(mContext);
	    	try {
				if(onlyLocatorModel != null) {
					// The refresh button in updatingLocation sends its command for this model, so
					// the target follows whichever page last received the map.
					currentLocatorModel  = onlyLocatorModel;
					// Reset first so that, with no positive batch id, the prev and next buttons
					// find no markers left from the previous locator.
					acutalMapLayers = null;
					if(debug) Log.d(TAG, "DBAlarmMap onlyLocatorModel " + onlyLocatorModel);
					long oneBatch = tmpDB.getLocatorAlarmBatchId(onlyLocatorModel.get_id());
					if(debug) Log.d(TAG, "DBAlarmMap oneBatch " + oneBatch);
					if(debug) Log.d(TAG, "DBAlarmMap oneBatch " + oneBatch);
					// A batch id of 0 or less leaves the map empty; getDbData needs
					// acutalMapLayers set before it is called, which happens just above.
					if(oneBatch > 0) {
						acutalMapLayers = new MyItemizedOverlay(securityDrawable, onlyMapView,
								true, 2, 2, true, onlyLocatorModel.getPhotoPath(), onlyLocatorModel.get_id(), 0F);
						itemizedOverlay = new MyItemizedOverlay(securityDrawable, onlyMapView,
								true, 2, 2, true, onlyLocatorModel.getPhotoPath(), onlyLocatorModel.get_id(), 0F);
						this.getDbData(oneBatch, onlyLocatorModel);
					}
				}
	    	}catch(Exception e) {
	    	
	    		Log.e(TAG, "error in addMapView " + e.toString());
	    	}finally {
	    		tmpDB.close();
	    	}
    	}
    	// change the status of that locator
    	allDataMapOpened.put(""+position, true);
    }
    
    /**
     * Detaches the map from every page marked open, clears all of its overlays, marks every page
     * closed, and then reattaches the map to page 0. The loop bound is the map's size, so it
     * covers exactly the indexes the constructor put.
     */
    public void clearAllMapView() {
    	for(int position = 0; position < allDataMapOpened.size() ; position++) {
        	if(allDataMapOpened.get(""+position) == true) {
        		RelativeLayout rl = (RelativeLayout) allDataMapView.get(position).findViewById(R.id.alarm_realtime_trackingMapLayout);
    			rl.removeAllViews();
    			allDataMapView.get(position).invalidate();
    			
    			// Element 0 of the overlay list is cast to MyItemizedOverlay; getDbData only adds
    			// MyItemizedOverlay instances, so the cast holds for lists it built.
    			if(!mapOverlays.isEmpty()) {
    				if(onlyMapView.getOverlays() != null && onlyMapView.getOverlays().get(0) != null) {
    					itemizedOverlay = (MyItemizedOverlay) onlyMapView.getOverlays().get(0);
    					if(itemizedOverlay != null) {
    						itemizedOverlay.clear();
    						itemizedOverlay.clearOverlay();
    					}
    				}
                    mapOverlays.clear();
					onlyMapView.removeAllViews();
					onlyMapView.invalidate();
    			}	
        	}
        	// change the status of that locator
        	allDataMapOpened.put(""+position, false);
        }
    	// The body runs at most once: with at least one page the map goes back onto page 0, and
    	// with none nothing is attached.
    	for(int position = 0; position < allDataMapOpened.size() ; position++) {
    		this.addMapView(0);
    		break;
    	}
    }
    
    /**
     * Performs the same detach and overlay clearing as one step of clearAllMapView, for a single
     * page; call it on the page that holds the map before calling addMapView for another page.
     */
    public void removeMapView(int position) {
    	if(allDataMapOpened.get(""+position) == true) {
    		RelativeLayout rl = (RelativeLayout) allDataMapView.get(position).findViewById(R.id.alarm_realtime_trackingMapLayout);
			rl.removeAllViews();
			allDataMapView.get(position).invalidate();
			
			if(!mapOverlays.isEmpty()) {
				if(onlyMapView.getOverlays() != null && onlyMapView.getOverlays().get(0) != null) {
					itemizedOverlay = (MyItemizedOverlay) onlyMapView.getOverlays().get(0);
					if(itemizedOverlay != null) {
						itemizedOverlay.clear();
						itemizedOverlay.clearOverlay();
					}
				}
                mapOverlays.clear();
				onlyMapView.removeAllViews();
				onlyMapView.invalidate();
			}	
    	}
    	// change the status of that locator
    	allDataMapOpened.put(""+position, false);
    }
    
    @Override
    public int getCount() {
        return titles.length;
    }
    
    /**
     * Inflates one page for locatorId, wires its buttons to this adapter, fills the sensitivity
     * and interval labels and starts the title animation; with addMap it also puts the shared map
     * into the page and loads its markers. Any exception is logged and the view built so far is
     * returned, or null if the failure came before inflation, so a caller can get a page whose
     * buttons are not wired.
     */
    public View getDefaultView(boolean addMap, long locatorId) {
    	View oneWholeView = null;
    	DBMgr tmpDB = new DBMgr(mContext);
    	try {
    		LocatorModel onlyLocatorModel = tmpDB.getLocatorModel(locatorId);
    		
    		// Inflated without a parent; the ViewPager adds it later in instantiateItem.
    		oneWholeView = inflater.inflate (R.layout.alarm_realtime_tracking_multi, null);
    		if(debug) Log.d(TAG, "getView starting oneWholeView " + oneWholeView);
    		if(debug) Log.d(TAG, "getView starting locatorId " + locatorId);
    		Log.d(TAG, "getView starting onlyLocatorModel " + onlyLocatorModel.getName());
    		RelativeLayout alarm_realtime_trackingMapLayout = 
				(RelativeLayout)oneWholeView.findViewById(R.id.alarm_realtime_trackingMapLayout);
    		if(debug) Log.d(TAG, "getView starting alarm_realtime_trackingMapLayout " + oneWholeView);
    		if(debug) Log.d(TAG, "getView starting onlyMapView " + onlyMapView);
    		
    		TextView alarm_realtime_trackingSensitivityTV = (TextView)oneWholeView.findViewById(R.id.alarm_realtime_trackingSensitivityTV);
    		TextView alarm_realtime_trackingIntervalTV = (TextView)oneWholeView.findViewById(R.id.alarm_realtime_trackingIntervalTV);

    		Button alarm_relatime_tracking_RefreshBtn = (Button) oneWholeView.findViewById(R.id.alarm_relatime_tracking_RefreshBtn);
    		Button alarm_relatime_tracking_Btn = (Button) oneWholeView.findViewById(R.id.alarm_relatime_tracking_Btn);
    		Button alarm_relatime_tracking_forwardBtn = (Button) oneWholeView.findViewById(R.id.alarm_relatime_tracking_forwardBtn);
    		Button alarm_locator_mapmode_mapmode_prevBTN = (Button) oneWholeView.findViewById(R.id.alarm_locator_mapmode_mapmode_prevBTN);
    		Button alarm_locator_mapmode_mapmode_nextBTN = (Button) oneWholeView.findViewById(R.id.alarm_locator_mapmode_mapmode_nextBTN);
    		Button alarm_relatime_tracking_moreBtn = (Button) oneWholeView.findViewById(R.id.alarm_relatime_tracking_moreBtn);
    		Button alarm_realtime_stop_tracking_Btn = (Button) oneWholeView.findViewById(R.id.alarm_realtime_stop_tracking_Btn);
    		Button alarm_realtime_trackingAlarmTitleIV = (Button)oneWholeView.findViewById(R.id.alarm_realtime_trackingAlarmTitleIV);
    		
    		Log.d(TAG, "getView starting alarm_realtime_stop_tracking_Btn " + alarm_realtime_stop_tracking_Btn);
    		
	    	if(debug)Log.d(TAG, "DBAlarmMap alarm_relatime_tracking_moreBtn " + alarm_relatime_tracking_moreBtn);
    		if(debug)Log.d(TAG, "DBAlarmMap alarm_locator_mapmode_mapmode_prevBTN " + alarm_locator_mapmode_mapmode_prevBTN);
    		if(debug)Log.d(TAG, "DBAlarmMap alarm_locator_mapmode_mapmode_nextBTN " + alarm_locator_mapmode_mapmode_nextBTN);
    		if(debug)Log.d(TAG, "DBAlarmMap alarm_relatime_tracking_RefreshBtn " + alarm_relatime_tracking_RefreshBtn);
    		
    		// All seven buttons go to onClick, which tells them apart by view id.
    		alarm_relatime_tracking_moreBtn.setOnClickListener(this);
    		alarm_locator_mapmode_mapmode_prevBTN.setOnClickListener(this);
    		alarm_locator_mapmode_mapmode_nextBTN.setOnClickListener(this);
    		alarm_relatime_tracking_RefreshBtn.setOnClickListener(this);
    		alarm_relatime_tracking_Btn.setOnClickListener(this);
    		alarm_realtime_stop_tracking_Btn.setOnClickListener(this);
    		alarm_relatime_tracking_forwardBtn.setOnClickListener(this);
			// get Tracker information
			TrackerModel localTrackerModel = tmpDB.getTrackerModelByLocatorId(locatorId);
			if(debug) Log.d(TAG, "getView starting localTrackerModel " + localTrackerModel);
			if(localTrackerModel != null){
				if(debug) Log.d(TAG, "DBAlarmMap getC_Tracker_control_type " + localTrackerModel.getC_Tracker_control_type());
				if(debug)Log.d(TAG, "DBAlarmMap alarm_relatime_tracking_moreBtn " + alarm_relatime_tracking_moreBtn);
				if(debug)Log.d(TAG, "DBAlarmMap alarm_relatime_tracking_forwardBtn " + alarm_relatime_tracking_forwardBtn);
				if(debug)Log.d(TAG, "DBAlarmMap alarm_relatime_tracking_Btn " + alarm_relatime_tracking_Btn);
				if(debug)Log.d(TAG, "DBAlarmMap alarm_realtime_stop_tracking_Btn " + alarm_realtime_stop_tracking_Btn);
				alarm_relatime_tracking_moreBtn.setVisibility(View.VISIBLE);
				alarm_relatime_tracking_forwardBtn.setVisibility(View.GONE);
				// Control types 2, 6, 3 and 7 show the tracking and more buttons and hide stop;
				// any other type shows forward and stop and hides more and tracking. With no
				// tracker record, the layout's own visibilities stay as they are.
				if(localTrackerModel.getC_Tracker_control_type().equals("2") || 
					localTrackerModel.getC_Tracker_control_type().equals("6") ||
					localTrackerModel.getC_Tracker_control_type().equals("3") ||
					localTrackerModel.getC_Tracker_control_type().equals("7")) {
						alarm_relatime_tracking_Btn.setVisibility(View.VISIBLE);
						alarm_relatime_tracking_moreBtn.setVisibility(View.VISIBLE);
						alarm_realtime_stop_tracking_Btn.setVisibility(View.GONE);
				}else {
					alarm_relatime_tracking_forwardBtn.setVisibility(View.VISIBLE);
					alarm_relatime_tracking_moreBtn.setVisibility(View.GONE);
					alarm_relatime_tracking_Btn.setVisibility(View.GONE);
					if(debug)Log.d(TAG, "DBAlarmMap alarm_realtime_stop_tracking_Btn " + alarm_realtime_stop_tracking_Btn);
					alarm_realtime_stop_tracking_Btn.setVisibility(View.VISIBLE);
				}
				if(debug) Log.d(TAG, "alarm_relatime_tracking_Btn.getVisibility() = " + alarm_relatime_tracking_Btn.getVisibility());
				if(debug) Log.d(TAG, "alarm_realtime_stop_tracking_Btn.getVisibility() = " + alarm_realtime_stop_tracking_Btn.getVisibility());
			}else if(debug) Log.d(TAG, "DBAlarmMap localTrackerModel is null "+ localTrackerModel);

			if(debug)Log.d(TAG, "DBAlarmMap alarm_locator_mapmode_mapmode_prevBTN " + alarm_locator_mapmode_mapmode_prevBTN);
			if(debug)Log.d(TAG, "DBAlarmMap mapView " + onlyMapView);
			// Fetched again from the same map view, so mc still points at the one shared
			// controller.
			mc = onlyMapView.getController();
			if(debug)Log.d(TAG, "DBAlarmMap mc " + mc);
			// show the interval and sensitivity parameters of the locator in display form
			try {
				if(debug)Log.d(TAG, "DBAlarmMap setDisplayFactors start ");
				if(debug)Log.d(TAG, "DBAlarmMap setDisplayFactors onlyLocatorModel " + onlyLocatorModel);
				if(debug)Log.d(TAG, "DBAlarmMap setDisplayFactors getIntervalInt " + onlyLocatorModel.getIntervalInt());
				if(debug)Log.d(TAG, "DBAlarmMap setDisplayFactors getLocatorGSensor " + onlyLocatorModel.getLocatorGSensor());
				if(debug)Log.d(TAG, "DBAlarmMap setDisplayFactors alarm_realtime_trackingIntervalTV " + alarm_realtime_trackingIntervalTV);
				if(debug)Log.d(TAG, "DBAlarmMap setDisplayFactors alarm_realtime_trackingSensitivityTV " + alarm_realtime_trackingSensitivityTV);
				// changing the sensitivity
				if(debug)Log.d(TAG, "DBAlarmMap setDisplayFactors getLocatorGSensor start set ");
				// Values 0, 1 and 2 map to low, medium and high; any other value leaves the
				// layout's default text.
				if("0".equals(onlyLocatorModel.getLocatorGSensor())) {
					alarm_realtime_trackingSensitivityTV.setText(mContext.getString(R.string.locator_add_location_info_sensitivityLow));
				}else if("1".equals(onlyLocatorModel.getLocatorGSensor())) {
					alarm_realtime_trackingSensitivityTV.setText(mContext.getString(R.string.locator_add_location_info_sensitivityMed));
				}else if("2".equals(onlyLocatorModel.getLocatorGSensor())) {
					alarm_realtime_trackingSensitivityTV.setText(mContext.getString(R.string.locator_add_location_info_sensitivityHigh));
				}
				// changing the intervals
				if(debug)Log.d(TAG, "DBAlarmMap setDisplayFactors getLocatorGSensor set ");
				String tmpInterval;
				// An interval of 0 shows 3; otherwise the stored step is multiplied by 5, e.g.
				// getIntervalInt() of 4 shows "20" in the refresh-time string.
				if(onlyLocatorModel.getIntervalInt() == 0) {
					tmpInterval = "3";
				}else {
					tmpInterval = "" + (onlyLocatorModel.getIntervalInt() * 5);
				}
				if(debug)Log.d(TAG, "DBAlarmMap setDisplayFactors tmpInterval " + tmpInterval);
				if(debug)Log.d(TAG, "DBAlarmMap setDisplayFactors alarm_realtime_trackingIntervalTV set ");
				alarm_realtime_trackingIntervalTV.setText(String.format(mContext.getString(R.string.locator_add_location_info_refreshTime), "" + tmpInterval));
				if(debug)Log.d(TAG, "DBAlarmMap setDisplayFactors start end ");
			}catch(Exception e) {
				Log.e(TAG,"error on changing securityModes " + e.toString());
				// reset to default
				alarm_realtime_trackingIntervalTV.setText(String.format(mContext.getString(R.string.locator_add_location_info_refreshTime), "3"));
				alarm_realtime_trackingSensitivityTV.setText(mContext.getString(R.string.locator_add_location_info_sensitivityLow));
			}finally {
	    		if(debug)Log.d(TAG, "DBAlarmMap setDisplayFactors alarm_realtime_trackingAlarmTitleIV " + alarm_realtime_trackingAlarmTitleIV);
	    		// In finally so that the alarm animation starts even when the labels fail; start()
	    		// runs the frames set by that animation resource.
	    		alarm_realtime_trackingAlarmTitleIV.setBackgroundResource(R.anim.alarm_others_alarms);
	    		AnimationDrawable switchingAnimation = (AnimationDrawable)alarm_realtime_trackingAlarmTitleIV.getBackground();
	        	switchingAnimation.start();
	        	if(debug)Log.d(TAG, "DBAlarmMap setDisplayFactors switchingAnimation " + switchingAnimation);
			}
			
			// The constructor passes true only for the page at MultiAlarmMap.mCurrentPage, so
			// during construction the map gets a single parent here.
			if(addMap) {
				// each row need to have a new object of itemizedOverlay
				acutalMapLayers = new MyItemizedOverlay(securityDrawable, onlyMapView,
						true, 2, 2, true, onlyLocatorModel.getPhotoPath(), onlyLocatorModel.get_id(), 0F);
				itemizedOverlay = new MyItemizedOverlay(securityDrawable, onlyMapView,
						true, 2, 2, true, onlyLocatorModel.getPhotoPath(), onlyLocatorModel.get_id(), 0F);
				
				alarm_realtime_trackingMapLayout.addView(onlyMapView);
			
				if(onlyLocatorModel != null) {
					if(debug) Log.d(TAG, "getView starting acutalMapLayers " + acutalMapLayers);
					if(debug) Log.d(TAG, "getView starting itemizedOverlay " + itemizedOverlay);
					if(debug)Log.d(TAG, "DBAlarmMap onlyLocatorModel " + onlyLocatorModel);
					long oneBatch = tmpDB.getLocatorAlarmBatchId(onlyLocatorModel.get_id());
					if(debug)Log.d(TAG, "DBAlarmMap oneBatch " + oneBatch);
					if(debug)Log.d(TAG, "DBAlarmMap oneBatch " + oneBatch);
					if(oneBatch > 0) {
						this.getDbData(oneBatch, onlyLocatorModel);
					}
				}
				// Makes this locator the target of the refresh button until addMapView picks
				// another one.
				currentLocatorModel = onlyLocatorModel;
			}
    	}catch(Exception e) {
    		Log.e(TAG, "error in getLocationAlarmMapView "+e.toString());
    	}finally {
    		tmpDB.close();
		}
    	return oneWholeView;
	}   

    /**
     * Dispatches on the clicked view's id. Dialog actions are not handled here; they go out as a
     * FIRE_ONCLICK broadcast with DIALOG_ACTION set to 4 for the more button and the forward
     * layout, 3 for tracking, 1 for forward and 5 for stop.
     */
    public void onClick(View oneView) {
    	Log.d(TAG, " onClick start clicked ");
    	Log.d(TAG, " onClick start clicked ");
    	Log.d(TAG, " onClick start clicked ");
    	Log.d(TAG, " onClick start clicked ");
    	Log.d(TAG, " onClick start clicked ");
    	Log.d(TAG, " onClick start clicked " + oneView.getId());
    	Log.d(TAG, " onClick start clicked " + R.id.alarm_realtime_trackingMapLayout);
		if(oneView.getId() ==  R.id.alarm_more_layout_forwardLayout){
			Intent i = new Intent("FIRE_ONCLICK");
			i.putExtra("DIALOG_ACTION", 4);
			mContext.sendBroadcast(i);
		}else if(oneView.getId() == R.id.alarm_relatime_tracking_moreBtn) {
			Log.d(TAG, " alarm_relatime_tracking_moreBtn clicked ");
			Intent i = new Intent("FIRE_ONCLICK");
			i.putExtra("DIALOG_ACTION", 4);
			mContext.sendBroadcast(i);
			Log.d(TAG, " alarm stop clicked DIALOG STOP");
		}else if(oneView.getId() == R.id.alarm_locator_mapmode_mapmode_prevBTN) {
			// Moves to the previous marker, clamped at 0: from index 0 it stays on 0 and
			// re-centres there.
			if(acutalMapLayers == null || acutalMapLayers.size() == 0) return;
			int tmpC = acutalMapLayers.getCurrentPosition();
			tmpC-=1;
			if(tmpC < 0)tmpC = 0;
			acutalMapLayers.setFocus(acutalMapLayers.getItem(tmpC));
			acutalMapLayers.setCurrentlyClickedItem(tmpC);
			mc.animateTo(acutalMapLayers.getItem(tmpC).getPoint());
		}else if(oneView.getId() == R.id.alarm_locator_mapmode_mapmode_nextBTN) {
			// Moves to the next marker, clamped at the last index: with 5 markers, the step from 4
			// to 5 is pulled back to 4.
			if(acutalMapLayers == null || acutalMapLayers.size() == 0) return;
			int tmpC = acutalMapLayers.getCurrentPosition();
			tmpC+=1;
			if(tmpC == acutalMapLayers.size())tmpC = acutalMapLayers.size() - 1;
			acutalMapLayers.setFocus(acutalMapLayers.getItem(tmpC));
			acutalMapLayers.setCurrentlyClickedItem(tmpC);
			mc.animateTo(acutalMapLayers.getItem(tmpC).getPoint());
		}else if(oneView.getId() == R.id.alarm_relatime_tracking_RefreshBtn) {
			// The button is greyed and disabled here, and nothing in this class turns it back on.
			Button b = (Button)oneView;
			b.setEnabled(false);
			b.setClickable(false);
			b.setBackgroundResource(R.drawable.btn_disable);
			b.setTextColor(mContext.getResources().getColor(R.color.LightGrayTextColorLoseFocus));
			this.updatingLocation();
		}else if(oneView.getId() == R.id.alarm_relatime_tracking_Btn) {
			Log.d(TAG, " alarm stop clicked ");
			Intent i = new Intent("FIRE_ONCLICK");
			i.putExtra("DIALOG_ACTION", 3);
			mContext.sendBroadcast(i);
			Log.d(TAG, " alarm stop clicked DIALOG STOP");
		}else if(oneView.getId() == R.id.alarm_relatime_tracking_forwardBtn) {
			Log.d(TAG, " alarm stop receiveing  clicked ");
			Intent i = new Intent("FIRE_ONCLICK");
			i.putExtra("DIALOG_ACTION", 1);
			mContext.sendBroadcast(i);
			Log.d(TAG, " alarm stop clicked DIALOG STOP");
		}else if(oneView.getId() == R.id.alarm_realtime_stop_tracking_Btn) {
			Log.d(TAG, " alarm stop receiveing  clicked ");
			Intent i = new Intent("FIRE_ONCLICK");
			i.putExtra("DIALOG_ACTION", 5);
			mContext.sendBroadcast(i);
			Log.d(TAG, " alarm stop clicked DIALOG STOP");
		}else if(oneView.getId() == R.id.forward_layout_SMSTV) {
		}else if(oneView.getId() == R.id.forward_layout_EMAILTV) {
		}
    }
    
    /**
     * Sends a quick-location command for currentLocatorModel and records the pending refresh on
     * the locator row. currentLocatorModel must already be set by getDefaultView with addMap or by
     * addMapView, since its fields are read before the try. The phone number serves as both target
     * and receiver, quick location is "1", and the model returned by
     * LocatorUtils.getCommandDetails is the one that is sent.
     */
    private void updatingLocation() {
		SendCommandUtils scu = new SendCommandUtils(mContext);
		CommandModel oneCM = new  CommandModel();
		
		oneCM.setPhoneNumber(currentLocatorModel.getPhone());
		oneCM.setType(0);
		oneCM.setReceiverNumber(currentLocatorModel.getPhone());
		oneCM.setgSensor(currentLocatorModel.getLocatorGSensor());
		oneCM.setTrackInterval(currentLocatorModel.getInterval());
		oneCM.setAlarmDelayTime(currentLocatorModel.getReactionTime());
		oneCM.setQuickLocation("1");
		oneCM.setLocatorId(currentLocatorModel.get_id());
		oneCM.setShakeFlag(currentLocatorModel.getShakeFlag());
		Log.d(TAG,"onlyLocatorModel.getLocatorGSensor() " + currentLocatorModel.getLocatorGSensor());
		Log.d(TAG,"onlyLocatorModel.getInterval() " + currentLocatorModel.getInterval());
		
		LocatorUtils lu = new LocatorUtils(mContext);
		oneCM = lu.getCommandDetails(oneCM);
		DBMgr localDB = new DBMgr(mContext);
		try {
			scu.sendOneCommand(oneCM);
			// Set only after sendOneCommand returns, so a failed send leaves the locator row
			// unchanged.
			currentLocatorModel.setRefreshRequest("1");
			localDB.updateLocator(currentLocatorModel);
		}catch(Exception e) {
			Log.e(TAG," update Locator refreshing request error " + e.toString());
		}finally {
			localDB.close();
			// Runs whether or not the send succeeded.
			MyItemizedOverlay.changeDisplayUnit(0);
		}
	}
    
    /**
     * Replaces the map's markers with the SMS log rows of one locator batch, read newest first by
     * sms_time, then focuses, centres and zooms. Each row gets its own MyItemizedOverlay on the
     * map as well as an entry in acutalMapLayers, which is added last, so n rows leave n + 1
     * overlays. acutalMapLayers must be non-null on entry; both callers create it beforehand.
     */
    private void getDbData(long oneBatchId, LocatorModel onlyLocatorModel){
    	Log.d(TAG, "getDbData start " + onlyLocatorModel.get_id());
    	DBMgr myDb = new DBMgr(mContext);
    	Cursor allDataCursor = null;
    	SMSLogsModel oneLogModel = null;
    	GeoPoint point = null;
    	ArrayList<String> subTiming = new ArrayList<String>();

    	try {
	    	float maxAccuracy = 0;
	    	// Removes the previous locator's markers so that points from different pages don't
	    	// mix; the first overlay has its balloon hidden before it is cleared.
	    	if(!mapOverlays.isEmpty()) {
				if(onlyMapView.getOverlays() != null && onlyMapView.getOverlays().get(0) != null) {
					itemizedOverlay = (MyItemizedOverlay) onlyMapView.getOverlays().get(0);
					if(itemizedOverlay != null) {
						itemizedOverlay.hideBalloon();
						itemizedOverlay.clear();
						itemizedOverlay.clearOverlay();
					}
				}
				onlyMapView.removeAllViews();
                mapOverlays.clear();
                onlyMapView.clearFocus();
            }
	    	// sql to get real locator data
	    	StringBuffer mySqlWhere = new StringBuffer();
	    	// Both ids are numbers quoted as SQL string literals; a batch id of 0 or less drops
	    	// the batch filter and reads all of the locator's logs.
	    	mySqlWhere.append("locator_id = '"
	    			+ onlyLocatorModel.get_id()  + "' ");
	    	if(oneBatchId > 0) {
	    		mySqlWhere.append("  AND batch = '" + oneBatchId + "' ");
	    	}
	    	allDataCursor = myDb.selectWhere("SMSLogs", mySqlWhere.toString(),
	    			"sms_time desc ");
	    	
	    	Log.d(TAG, "getDbData start " + onlyLocatorModel.get_id());
	    	Log.d(TAG, "getDbData start " + mySqlWhere.toString());
	    	
			// Returning here still closes the cursor and the database in finally.
			if(!myDb.isCursorValid(allDataCursor)) {
				return;
			}
			allDataCursor.moveToFirst();
			String myAcc = "";
			while (!allDataCursor.isAfterLast()) {
				oneLogModel = new SMSLogsModel(allDataCursor, mContext);
				// GeoPoint takes microdegrees, so a latitude of 22.5 becomes 22500000. A
				// non-numeric lat or lng throws and ends the whole load through the outer catch.
				point = new GeoPoint(
	        			(int) (Double.parseDouble(oneLogModel.getLat()) * 1E6),
	        			(int) (Double.parseDouble(oneLogModel.getLng()) * 1E6));
				OverlayItem overlayItem;
				// The snippet is the time, a CRLF, then the address, followed by ;-separated
				// fields: the power-off value and status text when getLocatorOOO is "0", otherwise
				// the battery percentage.
				if(onlyLocatorModel.getLocatorOOO().equalsIgnoreCase("0")) {
					overlayItem = new OverlayItem(point,onlyLocatorModel.getName() , oneLogModel.getSmsTime() + "\r\n" 
						    + oneLogModel.getAddress() + ";" + onlyLocatorModel.getLocatorOOO()  + ";" + mContext.getString(R.string.common_data_locator_power_off_status));
				}else {
					overlayItem = new OverlayItem(point,onlyLocatorModel.getName() , oneLogModel.getSmsTime() + "\r\n" 
					    + oneLogModel.getAddress() + ";" + oneLogModel.getBattery() + "%" + ";");
				}
				myAcc = oneLogModel.getAccuracy();
				float tmpAcc = 0; //0 is for nothing in change color
				if(myAcc == null || myAcc.equals("")) myAcc = "0";
				try {
					// only checks that the accuracy is a number, the marker keeps tmpAcc at 0
					Float.parseFloat(myAcc);
				}catch(Exception e) {
					Log.e(TAG, "accuracy error "+e.toString());
				}
				// tmpAcc is always 0 here, so maxAccuracy stays 0 through the whole loop.
				if(tmpAcc > maxAccuracy) maxAccuracy = tmpAcc;
				//it shall have separated markers then
				itemizedOverlay = new MyItemizedOverlay(securityDrawable, onlyMapView,
						false, 2, 2, true, onlyLocatorModel.getPhotoPath(), onlyLocatorModel.get_id(), tmpAcc);
				// a point already shown gets no second balloon
			    if(subTiming.contains(oneLogModel.getLat() + oneLogModel.getLng())) {
			    	acutalMapLayers.addOverlay(overlayItem, myAcc, point, false);
			    	itemizedOverlay.addOverlay(overlayItem, myAcc, point, false);
			    }else {
			    	acutalMapLayers.addOverlay(overlayItem, myAcc, point, false);
			    	// only add balloon in itemizedOverlay but not in acutalMapLayers
			    	if(subTiming.contains(oneLogModel.getLat() + oneLogModel.getLng())) {
				    	itemizedOverlay.addOverlay(overlayItem, myAcc, point, false);
			    	}else itemizedOverlay.addOverlay(overlayItem, myAcc, point, true);
			    	subTiming.add(oneLogModel.getLat() + oneLogModel.getLng());
				}
			    mapOverlays.add(itemizedOverlay);
				oneAddress = oneLogModel.getAddress();
				allDataCursor.moveToNext();
			}
			
			// jump to the last location
			Log.d(TAG, "getDbData acutalMapLayers.size() " + acutalMapLayers.size());
			// Focus goes to the item at the last index, or to index 0 when there is just one; with
			// no items, get(0) throws and the outer catch skips the rest of the centring.
			if(acutalMapLayers.size() > 1) {
				acutalMapLayers.setFocus(acutalMapLayers.getAllOverlays().get(acutalMapLayers.size()-1));
			}else {
				acutalMapLayers.setFocus(acutalMapLayers.getAllOverlays().get(0));
			}
			Log.d(TAG, "getDbData acutalMapLayers.getCenterGeoPoint() " + acutalMapLayers.getCenterGeoPoint());
			acutalMapLayers.getCenterGeoPoint();
			onlyMapView.setBuiltInZoomControls(true);
			onlyMapView.setEnabled(true);
			onlyMapView.setClickable(true);
			// The animateTo that follows targets point, the last row read, which under the
			// descending order is the oldest fix of the batch.
			mapOverlays.add(acutalMapLayers);
			//jump to the last point
			mc.animateTo(point);
			acutalMapLayers.getCenterZoom();
			try {
				// myAcc now holds the last row's accuracy. Since maxAccuracy is 0, any positive
				// value sets the zoom: 1200 gives 15, 600 gives 16 and 300 gives 17, while exactly
				// 1500 gives 15 because the test is strictly greater. A value of 0 keeps the
				// current zoom.
				float tmp = Float.parseFloat(myAcc);
				if(tmp > maxAccuracy) {
					maxAccuracy = tmp;
					if(maxAccuracy > 1500) {
						// scale factors in Google Map
						mc.setZoom(14);
						
					}else if(maxAccuracy > 1000) {
						mc.setZoom(15);
						
					}else if(maxAccuracy > 500) {
						mc.setZoom(16);
					}else mc.setZoom(17);
				}
			}catch(Exception e) {
				Log.e(TAG, "accuracy error "+e.toString());
			}
			onlyMapView.invalidate();
		}catch(Exception e) {
			Log.e(TAG, "getDbData error " + e.toString());
		}finally {
			if(allDataCursor != null)
				allDataCursor.close();
			myDb.close();
		}
    }
    
    /**
     * Returns the prebuilt view for position instead of inflating one, and that same object is the
     * key that isViewFromObject checks. subLM is read only for logging.
     */
    @Override
    public Object instantiateItem(View pager, int position) {
    	LocatorModel subLM = getOneLocatorModel(position);
    	if(debug) Log.d(TAG, " instantiateItem position " + position);
    	if(debug) Log.d(TAG, " instantiateItem position MultiAlarmMap.mCurrentPage " + MultiAlarmMap.mCurrentPage);
    	if(debug && subLM != null) Log.d(TAG, " instantiateItem position getName " + subLM.getName());
    	if(debug && subLM != null) Log.d(TAG, " instantiateItem position get_id " + subLM.get_id());
    	if(debug) Log.d(TAG, " instantiateItem position allDataMapOpened " + allDataMapOpened.get(""+position));
    	View dummyView;
    	dummyView =  allDataMapView.get(position);
        ((ViewPager) pager).addView(dummyView);
        return dummyView;
    }

    /**
     * Only detaches the view from the pager; it stays in allDataMapView, together with the map if
     * this page holds it, and is added again on the next instantiateItem.
     */
    @Override
    public void destroyItem(View pager, int position, Object view) {
    	if(debug)Log.d(TAG, "destroyItem start " + pager);
    	if(debug)Log.d(TAG, "destroyItem position " + position);
    	if(debug)Log.d(TAG, "destroyItem view " + view);
        ((ViewPager) pager).removeView((View) view );
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // View does not override equals, so this is an identity check, which matches because
        // instantiateItem returns the view itself as the key.
        return view.equals(object);
    }

    @Override
    public void finishUpdate(View view) {
    }

    @Override
    public void restoreState(Parcelable arg0, ClassLoader arg1) {

    }

    @Override
    public Parcelable saveState() {
        // Returning null means the ViewPager stores no adapter state, so restoreState has nothing
        // to read.
        return null;
    }

    @Override
    public void startUpdate(View view) {
    }
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel arg0, int arg1) {
	}
}
