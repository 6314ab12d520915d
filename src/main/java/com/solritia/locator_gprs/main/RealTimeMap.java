/*
 * Shows one locator's last reported position on a map. onCreate reads the locator id from the
 * intent extras, loads the locator and its last SMS log through DBMgr, and builds a
 * MyItemizedOverlay whose marker depends on the locator status. It adds a single item at the
 * logged latitude and longitude, focuses it, then centres and zooms to the span the overlay
 * reports. Any exception during setup is logged and setup stops at the failing step. onClick moves
 * focus between overlay items with wrap-around.
 */
package com.solritia.locator_gprs.main;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.db.DBMgr;
import com.solritia.locator_gprs.utils.MyItemizedOverlay;
import com.solritia.locator_gprs.utils.models.LocatorModel;
import com.solritia.locator_gprs.utils.models.SMSLogsModel;

import java.util.ArrayList;
import java.util.List;

public class RealTimeMap extends MapActivity implements View.OnClickListener {
	private MapController mc;
	private Context mContext;
	private boolean debug = true;
	private List<Bundle> selectList = new ArrayList<Bundle>();
	/**
	 * CHOOSE_DEVICE and DEVICELIST_DIALOG share the value 1, the dialog id that the device-choice
	 * listeners below dismiss and remove.
	 */
	public static final int CHOOSE_DEVICE = 1;
	public static final int DEVICELIST_DIALOG = 1;
	public static final int HISTORY_TRACKING = 2;
	static private String TAG = "RealTimeMap";
    private long locatorId;
    private LocatorModel onlyLocatorModel;
    private SMSLogsModel oneLogModel;
    /**
     * Accuracy text as read from the log; it is also passed unparsed to addOverlay.
     */
    private String myAcc = "0";
    private Bundle bData = null;
    private Button locator_mapmode_mapmode_prevBTN,locator_mapmode_mapmode_nextBTN,locator_mapmode_mapmode_lessBTN,locator_mapmode_mapmode_moreBTN;
    private static RelativeLayout locator_mapmode_mapmode_buttonsLayout;
    private TextView textViewTime, alarm_realtime_trackingSensitivityTV, alarm_realtime_trackingIntervalTV;
    private Drawable standByDrawable, securityDrawable, gsmDrawable;
    private MyItemizedOverlay itemizedOverlay;
    private List<Overlay> mapOverlays;
    private MapView mapView = null;
    /**
     * Tells MapActivity that no route is being displayed.
     */
    protected boolean isRouteDisplayed() {
        return false;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        standByDrawable = this.getResources().getDrawable(R.drawable.object_standby_s);
		securityDrawable = this.getResources().getDrawable(R.drawable.object_point_red);
		gsmDrawable= this.getResources().getDrawable(R.drawable.object_point_green);
        setContentView(R.layout.mapview);
        bData = this.getIntent().getExtras();
		DBMgr tmpDB = new DBMgr(mContext);
		mapView = (MapView) findViewById(R.id.map);
        try {      	
			// The id arrives as a string extra and is parsed here; missing extras or non-numeric
			// text throws and ends setup in the catch below.
			locatorId = Long.parseLong(bData.getString(mContext.getString(R.string.report_location_locator_id)));
			Log.d(TAG, "Realtimemap start locatorId "+locatorId);
			onlyLocatorModel = tmpDB.getLocatorModel(locatorId);
			Log.d(TAG, "Realtimemap start onlyLocatorModel "+onlyLocatorModel);
			Log.d(TAG, "Realtimemap start onlyLocatorModel "+onlyLocatorModel.getLastSmslogId());
			oneLogModel = tmpDB.getlocatorLastSMSLogModelBySMSLogId(onlyLocatorModel.getLastSmslogId(), mContext);
			Log.d(TAG, "Realtimemap start oneLogModel "+oneLogModel);
			if (onlyLocatorModel!=null && oneLogModel!=null) {
				Log.d(TAG, "Realtimemap start oneLogModel "+onlyLocatorModel.getStatusInt());
				OverlayItem overlayItem = null;
				// Stays 0 when the accuracy text cannot be parsed; the catch below swallows that
				// error so the marker is still drawn.
				float tmpAcc = 0;				
				try {
					myAcc = oneLogModel.getAccuracy();
					// Null or empty accuracy becomes "0", so parsing yields 0 rather than
					// throwing.
					if (myAcc==null || myAcc.equals("")) {
						myAcc = "0";
					}
					tmpAcc = Float.parseFloat(myAcc);
				} catch (Exception e) {
					//Treat exception as 0.
					Log.e(TAG, "accuracy error "+e.toString());
				}
				// Status 1 selects the red security marker with flag arguments 1 and 0; every
				// other status gets the standby marker with 0 and 1.
				if (onlyLocatorModel.getStatusInt()==1) {                 	
					itemizedOverlay = new MyItemizedOverlay(securityDrawable, mapView, false, 1, 0, true, onlyLocatorModel.getPhotoPath(), locatorId, tmpAcc);
				} else {
					itemizedOverlay = new MyItemizedOverlay(standByDrawable, mapView, false, 0, 1, true, onlyLocatorModel.getPhotoPath(), locatorId, tmpAcc);				
				}
				mapOverlays = mapView.getOverlays();
	            mc = mapView.getController();
	            // GeoPoint takes integer microdegrees: a latitude of "22.5" becomes 22500000, and
	            // the cast truncates any further digits toward zero.
	            GeoPoint point = new GeoPoint((int) (Double.parseDouble(oneLogModel.getLat()) * 1000000), (int) (Double.parseDouble(oneLogModel.getLng()) * 1000000));	            
	            // When the locator's OOO value is "0" the snippet carries time, a CRLF, address,
	            // that value and the power-off text joined by ';'; otherwise it carries time,
	            // address and battery, e.g. "10:05\r\nMain St;80%;".
	            if (onlyLocatorModel.getLocatorOOO().equalsIgnoreCase("0")) {
					overlayItem = new OverlayItem(point, onlyLocatorModel.getName(), oneLogModel.getSmsTime()+"\r\n"+oneLogModel.getAddress()+";"+onlyLocatorModel.getLocatorOOO()+";"+mContext.getString(R.string.common_data_locator_power_off_status));
				} else {
					overlayItem = new OverlayItem(point, onlyLocatorModel.getName(), oneLogModel.getSmsTime()+"\r\n"+oneLogModel.getAddress()+";"+oneLogModel.getBattery()+"%;");							
				}                
	            itemizedOverlay.addOverlay(overlayItem, myAcc, point, true);
	            mapOverlays.add(itemizedOverlay);
	            itemizedOverlay.setFocus(overlayItem);
	            // Centre and span are read back from the overlay after the item is added, so they
	            // take the new point into account.
	            GeoPoint myCenter = itemizedOverlay.getCenterGeoPoint();
	            mapView.setBuiltInZoomControls(true);                    
	            mapView.setEnabled(true);
	            mapView.setClickable(true);	            
	            mc.animateTo(myCenter);
	            int[] mycenters = itemizedOverlay.getCenterZoom();
                // zoomToSpan takes the latitude span then the longitude span, both in
                // microdegrees, as the two array entries.
                mc.zoomToSpan(mycenters[0], mycenters[1]);
	            mapView.invalidate();
			}            
		} catch (Exception e) {
			Log.e(TAG, "error in realtimemap "+e.toString());
		} finally {
			tmpDB.close();
		}
    }
    /**
     * Prev and next walk the overlay's items and wrap at both ends: with three items, prev from
     * position 0 focuses item 2 and next from position 2 focuses item 0.
     */
    @Override
	public void onClick(View v) { 
    	locator_mapmode_mapmode_prevBTN.setOnClickListener(this);
    	locator_mapmode_mapmode_nextBTN.setOnClickListener(this);
    	locator_mapmode_mapmode_lessBTN.setOnClickListener(this);
    	locator_mapmode_mapmode_moreBTN.setOnClickListener(this);    	    
    	if (v.getId() == R.id.locator_mapmode_mapmode_prevBTN) {
			int tmpC = itemizedOverlay.getCurrentPosition();
			tmpC--;
			if (tmpC < 0) {
				tmpC = (itemizedOverlay.size() - 1);
			}
			itemizedOverlay.setFocus(itemizedOverlay.getItem(tmpC));
		} else if (v.getId() == R.id.locator_mapmode_mapmode_nextBTN) {
			int tmpC = itemizedOverlay.getCurrentPosition();
			tmpC++;
			if (tmpC == itemizedOverlay.size()) {
				tmpC = 0;
			}
			itemizedOverlay.setFocus(itemizedOverlay.getItem(tmpC));
		} else if(v.getId() == R.id.locator_mapmode_mapmode_lessBTN) {
			
		} else if(v.getId() == R.id.locator_mapmode_mapmode_moreBTN) {
			
		}
	}
    
    /**
     * Logs the chosen list index shifted by 7 and looks up a nested bundle under that number as a
     * string key, then dismisses and removes dialog 1 so the next showDialog builds it afresh.
     */
    DialogInterface.OnClickListener chooseDeviceListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			if (debug) Log.i(TAG, "RealTimeMap click on ="+(which+7));
			bData.getBundle(String.valueOf(which+7));
			dismissDialog(1);
			removeDialog(1);
		}
	};

    /**
     * Removing rather than just dismissing makes onCreateDialog run again the next time dialog 1
     * is shown.
     */
    DialogInterface.OnCancelListener chooseDeviceCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface arg0) {
			removeDialog(1);
		}
	};

}
