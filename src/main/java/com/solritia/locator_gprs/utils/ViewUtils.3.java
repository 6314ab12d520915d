package com.solritia.locator_gprs.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.db.DBMgr;
import com.solritia.locator_gprs.utils.models.DateQueryModel;
import com.solritia.locator_gprs.utils.models.LocatorModel;
import com.solritia.locator_gprs.utils.models.SMSLogsModel;
import com.solritia.locator_gprs.views.CalendarDateView;
import java.util.ArrayList;
import java.util.List;

public class ViewUtils extends Activity  implements View.OnClickListener,CalendarDateView.OnDateClickListener{
	
	private String TAG = "ViewUtils";
	
	private Context mContext;

	private LayoutInflater inflater;
	
	private LocatorModel onlyLocatorModel = null;
	
	private boolean debug =true;
	
	private Drawable standByDrawable;

	private Drawable securityByDrawable;

	//locator history list view
	private View historyView;
	
	private ListView myLocationsList;
	private RelativeLayout locator_history_list_range_layout;
	private TextView pick_date_range_TimeTV_Normal;
	private ImageButton pick_date_range_CloseIB_Normal;
	private TextView no_data_record_layout;
	
	private Button locator_mapmode_mapmode_moreBTN;
	private Button locator_mapmode_mapmode_lessBTN;
	public Button locator_mapmode_mapmode_zoomInBTN;
	public static RelativeLayout locator_history_list_mapLayout;
	public static RelativeLayout locator_history_list_alarm_mapLayout;
	/**
	 * This is the number of newest actual reports loaded per map.
	 */
	private int myloadingCnt=5;
	
	private MapController mc;
	private MapView onlyMapView ;
	private View MapControllerMapView = null;
	
	private static List<Overlay> mapOverlays ;
	private MyItemizedOverlay itemizedOverlay ;
	
	/**
	 * Builds the map view showing the actual report track route of a locator.
	 * @param id the locator id
	 * @param dqm the date range to show, or null for no range
	 * @return the history view
	 */
	public View getLocationMapView(long id,DateQueryModel dqm){
		if(debug) Log.d(TAG, "AVU getLocationMapView start");
		DBMgr myDb = null;
		try {
			myDb = new DBMgr(mContext);
			onlyLocatorModel = myDb.getLocatorModel(id);
			if(debug) Log.d(TAG, "AVU getLocationMapView start historyView "+historyView);
			// The layout is inflated once and reused. Later calls only empty the map containers.
			if(historyView==null){
				historyView = inflater.inflate(R.layout.locator_history_list,null,false);
				myLocationsList =(ListView) historyView.findViewById(R.id.historyListMainView);
				pick_date_range_TimeTV_Normal =(TextView) historyView.findViewById(R.id.pick_date_range_TimeTV);
				pick_date_range_CloseIB_Normal =(ImageButton) historyView.findViewById(R.id.pick_date_range_CloseIB);
				locator_history_list_range_layout=(RelativeLayout) historyView.findViewById(R.id.locator_history_list_range_layout);
				locator_history_list_mapLayout =(RelativeLayout) historyView.findViewById(R.id.locator_history_list_mapLayout);
			}else{
				//route map
				this.locator_history_list_mapLayout.removeAllViews();
				this.locator_history_list_mapLayout.removeAllViewsInLayout();
				this.locator_history_list_mapLayout.invalidate();
				
				//alarm map
				if(locator_history_list_alarm_mapLayout!=null){
					this.locator_history_list_alarm_mapLayout.removeAllViews();
					this.locator_history_list_alarm_mapLayout.removeAllViewsInLayout();
					this.locator_history_list_alarm_mapLayout.invalidate();
				}
				
			}
			// These buttons are assigned outside this method. If one is null, the exception is
			// caught below and the partly built view is still returned.
			locator_mapmode_mapmode_moreBTN.setVisibility(View.VISIBLE);
			locator_mapmode_mapmode_lessBTN.setVisibility(View.VISIBLE);
			locator_mapmode_mapmode_zoomInBTN.setVisibility(View.VISIBLE);
			if(dqm != null){
				locator_history_list_range_layout.setVisibility(View.VISIBLE);
				pick_date_range_CloseIB_Normal.setOnClickListener(this);
				pick_date_range_TimeTV_Normal.setText(mContext.getString(R.string.common_data_date_picker_start)+dqm.getStartCalShortString()+
						 mContext.getString(R.string.common_data_date_picker_end)+dqm.getEndCalShortString());
			}else//need to show  track on all screen.
				locator_history_list_range_layout.setVisibility(View.GONE);
			
			if(debug) Log.d(TAG, "AVU getLocationMapView start"+locator_history_list_mapLayout);
			if(locator_history_list_mapLayout != null){		//hide locator list, show the map
				this.myLocationsList.setVisibility(View.GONE);
				if(debug) Log.d(TAG, "AVU getLocationMapView removeAllViews "+locator_history_list_mapLayout);
				
				this.locator_history_list_mapLayout.removeAllViews();
				if(debug)Log.d(TAG, "AVU getLocationMapView removeAllViews "+locator_history_list_mapLayout);
				
				//map mode now
				if(debug)Log.d(TAG, "AVU getLocationMapView onlyMapView "+onlyMapView);
				if(debug)Log.d(TAG, "AVU getLocationMapView onlyMapView "+onlyMapView);
				
				// The overlay list is shared static state. Clearing it first keeps the overlays of
				// an earlier locator or range from piling up.
				mapOverlays = onlyMapView.getOverlays();
				 mapOverlays.clear();//remove the map overlays
				 mc=onlyMapView.getController();
				 
				 onlyMapView.setBuiltInZoomControls(true);
				 onlyMapView.setEnabled(true);
				 onlyMapView.setClickable(true);
				 
				 onlyMapView.removeAllViews();
				 onlyMapView.removeAllViewsInLayout();
				 onlyMapView.invalidate(); 
	
				 if(debug) Log.d(TAG, "AVU getLocationMapView onlyLocatorModel.getPhotoPath() "+onlyLocatorModel.getPhotoPath());
				 
				 itemizedOverlay
					= new MyItemizedOverlay(standByDrawable, onlyMapView,false,0,1,false,onlyLocatorModel.getPhotoPath(),id,0);
				 itemizedOverlay.clearOverlay();
				 
				 // The shared route overlay from the previous call is cleared before generateData
				 // replaces it. If no rows are found, it is not replaced and keeps this cleared
				 // state.
				 if(acutalMapLayers!=null) acutalMapLayers.clearOverlay();
				 if(debug) Log.d(TAG, "AVU getLocationMapView itemizedOverlay "+itemizedOverlay);
				 
				 Log.d(TAG, "getLocationMapView normalDQM "+dqm);
				 generateData(id,0,-1,onlyMapView,dqm);
				 
				 if(debug) Log.d(TAG, "AVU getLocationMapView mapOverlays "+mapOverlays);
				 
                 if(debug) Log.d(TAG, "AVU getLocationMapView generateData mc"+mc);
				 if(debug) Log.d(TAG, "AVU getLocationMapView generateData  itemizedOverlay "+itemizedOverlay);
				 if(debug) Log.d(TAG, "AVU getLocationMapView generateData itemizedOverlay size"+itemizedOverlay.size());
				 if(debug) Log.d(TAG, "AVU getLocationMapView generateData acutalMapLayers "+acutalMapLayers);
				 // With exactly one point, both this branch and the next run, so "next" is
				 // disabled and then every navigation button is disabled.
				 if(acutalMapLayers!=null&&acutalMapLayers.size()>0){
					 if(debug) Log.d(TAG, "AVU getLocationMapView generateData acutalMapLayers size"+acutalMapLayers.size());
					 mapOverlays.add(acutalMapLayers);
					 Log.d(TAG, "AVU getLocationMapView generateData acutalMapLayers size"+acutalMapLayers.getAllOverlays().get(0)+"");
					 // For actual reports, item 0 is the newest report, so the map centres on the
					 // latest position.
					 acutalMapLayers.setFocus(acutalMapLayers.getAllOverlays().get(0));//syn center 
					 mc.animateTo(acutalMapLayers.getCenterGeoPoint());//syn center  
					 mc.setZoom(acutalMapLayers.getAllLayersFinalZoom());
					 //control the next previous btn
					 setNextDisable();
				 }
				 if(acutalMapLayers==null||acutalMapLayers.size()<=1){
					 setAllDisable();
				 }
				 
			     // The container is emptied again right before addView, because a view that still
			     // has a parent cannot be added. This detaches MapControllerMapView if it was
			     // added here on an earlier call.
			     this.locator_history_list_mapLayout.removeAllViews();
			     this.locator_history_list_mapLayout.removeAllViewsInLayout();
			     onlyMapView.invalidate();
					
			     this.locator_history_list_mapLayout.addView(MapControllerMapView);
			     this.locator_history_list_mapLayout.bringToFront();
			     this.locator_history_list_mapLayout.setVisibility(View.VISIBLE);
			     this.locator_history_list_mapLayout.invalidate();
			}
		} catch (Exception e) {
			// Any failure is only logged. The caller still gets historyView, which may be null on
			// the first call.
			Log.e(TAG, "error in getLocationmapView "+e.toString());
		}finally{
			// Errors while closing the database are ignored so they cannot replace the returned
			// view.
			try {
				if(myDb != null)
					myDb.close();
			} catch (Exception ee) {
			}
		}
		return historyView;
		
	}
	
	/**
	 * This is static, so every instance shares the route of the last locator loaded.
	 */
	private static MyItemizedOverlay acutalMapLayers =null;
	/**
	 * show the locator log route on the map
	 * @param slocId the locator id
	 * @param amm report type: 0 actual report, 1 history report
	 * @param diff batch of the history report
	 * @param mapView
	 * @param dqm the date range of the actual report, or null
	 * @return the overlay holding all points of the route
	 */
	private MyItemizedOverlay generateData(long slocId,int amm,long diff,MapView mapView,DateQueryModel dqm)
	{
    	Log.d(TAG, "generateData start start");
    	DBMgr myDB = new DBMgr(mContext);
			Cursor allDataCursor =null;
			ArrayList<String> subTiming = new ArrayList<String>();
			
			try{
				StringBuffer mySqlWhere = new StringBuffer();
				mySqlWhere.append("locator_id = '"+slocId+"' ");
				mySqlWhere.append("  AND report_type = '"+amm+"' ");
				// A batch is only filtered when diff is positive. getLocationMapView passes -1
				// with amm 0, so no batch filter applies there.
				if(amm==1&&diff>0)
					mySqlWhere.append("  AND batch = '"+diff+"' ");
				// This also shows the range bar, even if the caller hid it.
				if(amm==0&&dqm!=null){//locator_history_list_range_layout layout to show actual_range time
					locator_history_list_range_layout.setVisibility(View.VISIBLE);
					// Both ends of the range are inclusive and compared in milliseconds. The range
					// is only applied to actual reports (amm 0).
					mySqlWhere.append(" AND ( sms_time_millis  >= "+dqm.getStartCalMillis());//add the string to sqlstring
					mySqlWhere.append(" AND sms_time_millis <= "+dqm.getEndCalMillis()+" )");
				}
				Log.d(TAG, "generateData mySqlWhere "+mySqlWhere.toString());
				// History reports (amm 1) load every matching row, oldest first. Actual reports
				// load only the newest myloadingCnt rows, newest first, so for them the first item
				// is the latest report.
				if(amm==1)
					allDataCursor = myDB.selectWhere("SMSLogs", mySqlWhere.toString(),"sms_time_millis  ");
				else
					allDataCursor = myDB.selectWhere("SMSLogs", mySqlWhere.toString(),"sms_time_millis desc LIMIT "+myloadingCnt);
				if(debug) Log.d(TAG, "generateData start "+myloadingCnt);
				Log.d(TAG, "generateData start type type"+amm);
				if(debug)Log.d(TAG, "generateData start "+slocId);
				if(!myDB.isCursorValid(allDataCursor))
				{
					no_data_record_layout.setVisibility(View.VISIBLE);
				}
				else{
					no_data_record_layout.setVisibility(View.INVISIBLE);
					allDataCursor.moveToFirst();
					SMSLogsModel oneLogModel ;
					
					if(amm==1)
						acutalMapLayers = new MyItemizedOverlay(securityByDrawable, 
							onlyMapView,true,2,
							2,
							false,onlyLocatorModel.getPhotoPath(),slocId,0);
					else
						acutalMapLayers = new MyItemizedOverlay(securityByDrawable, 
								onlyMapView,false,0,1,false,onlyLocatorModel.getPhotoPath(),slocId,0);
					while(!allDataCursor.isAfterLast()){
							oneLogModel = new  SMSLogsModel(allDataCursor,mContext);
							// The cursor moves on right after the row is read into the model, so a
							// skipped row still advances the loop.
							allDataCursor.moveToNext();
							//skip records without a position
							if(!"".equals(oneLogModel.getLat())){
								if(!"na".equals(oneLogModel.getLat())){
									// Accuracy falls back to 0 when it is null, empty or not a
									// number. A bad value is only logged.
									float tmpAcc =0;
									try {
										String myAcc = oneLogModel.getAccuracy();
										if(myAcc == null||myAcc.equals(""))
											myAcc ="0";
										tmpAcc = Float.parseFloat(myAcc);
									} catch (Exception ee) {
										Log.e(TAG, "accuracy error "+ee.toString());
									}
									
									if(amm==1)
										itemizedOverlay
												= new MyItemizedOverlay(securityByDrawable, 
												onlyMapView,true,2,
												2,
												false,onlyLocatorModel.getPhotoPath(),slocId,tmpAcc);
									else
										itemizedOverlay
										= new MyItemizedOverlay(standByDrawable, onlyMapView,false,0,1,false,onlyLocatorModel.getPhotoPath(),slocId,tmpAcc);
									if(debug)Log.d(TAG, "loadAllData start mc getLat "+oneLogModel.getLat());
									String myAcc = oneLogModel.getAccuracy();
									Log.d(TAG, "loadAllData start mc myAcc "+myAcc);
									// Coordinates are stored as microdegrees in an int, so the
									// cast cuts off anything past the sixth decimal: a latitude of
									// "25.0330004" becomes 25033000. Latitude and longitude
									// strings that do not parse throw here and end the whole loop
									// in the catch below.
									GeoPoint  tmpPoint = new GeoPoint(
						                    (int) (Double.parseDouble(oneLogModel.getLat()) * 1E6), 
						                    (int) (Double.parseDouble(oneLogModel.getLng()) * 1E6));//real point
									
									Log.d(TAG, "OverlayItem oneLogModel.getAddress() "+oneLogModel.getAddress());
									Log.d(TAG, "OverlayItem oneLogModel.getSmsTime() "+oneLogModel.getSmsTime());
											
									OverlayItem overLayItemOne = new OverlayItem(tmpPoint, oneLogModel.getSmsTime(),oneLogModel.getAddress());
									// The key is latitude and longitude joined as text, e.g.
									// "25.033" + "121.565" gives "25.033121.565". A repeated
									// position still goes into the route overlay, but its own
									// overlay gets it without a marker.
									if(subTiming.contains(oneLogModel.getLat()+oneLogModel.getLng())){//same point must do not show the Marker
										acutalMapLayers.addOverlay(overLayItemOne,myAcc,tmpPoint,false);
										itemizedOverlay.addOverlay(overLayItemOne,myAcc,tmpPoint,false);
									}
									else {
										acutalMapLayers.addOverlay(overLayItemOne,myAcc,tmpPoint,false);
										itemizedOverlay.addOverlay(overLayItemOne,myAcc,tmpPoint,true);
										subTiming.add(oneLogModel.getLat()+oneLogModel.getLng());
									}
									if(debug)Log.d(TAG, "loadAllData start mc myAcc "+oneLogModel.getSmsTime()+"..."+oneLogModel.getSmsTimeMillis()+
											"..."+oneLogModel.getAddress()+"..."+myAcc);
									
									onlyMapView.getOverlays().add(itemizedOverlay);
									
								}
								
							}
					}
					//focus the last item of the history route
					if(amm==1)
						acutalMapLayers.setFocus(acutalMapLayers.getItem(acutalMapLayers.size()-1));
				}
				 
			   }catch(Exception e){
				  Log.e(TAG, "error in generateData "+e.toString());
			   }finally{
				  if(allDataCursor!=null)
					  allDataCursor.close();
				  myDB.close();
			   }
			Log.d(TAG, "loadAllData start mc acutalMapLayers "+acutalMapLayers); 
			return acutalMapLayers;
		 
	}
	
	
	private static EfficientItemizedOverlay alarmMapLayers =null;
	private EfficientItemizedOverlay generateDataAlarm(long slocId,int amm,long diff,MapView mapView,DateQueryModel dqm)
	{
		Log.d(TAG, "generateData start start");
		DBMgr myDB =new DBMgr(mContext);
		Cursor allDataCursor =null;
		try{
			StringBuffer mySqlWhere = new StringBuffer();
			mySqlWhere.append("locator_id = '"+slocId+"' ");
			// The alarm view also takes rows with report_type 2, besides the requested type.
			mySqlWhere.append("  AND (report_type = '"+amm+"' OR report_type = '2' )");
			if(amm==1&&diff>0)
				mySqlWhere.append("  AND batch = '"+diff+"' ");
			if(amm==0&&dqm!=null){//locator_history_list_range_layout layout to show actual_range time
				locator_history_list_range_layout.setVisibility(View.VISIBLE);
				mySqlWhere.append(" AND ( sms_time_millis  >= "+dqm.getStartCalMillis());//add the string to sqlstring
				mySqlWhere.append(" AND sms_time_millis <= "+dqm.getEndCalMillis()+" )");
			}
			
			Log.d(TAG, "generateData mySqlWhere "+mySqlWhere.toString());
			if(amm==1)
				allDataCursor = myDB.selectWhere("SMSLogs", mySqlWhere.toString(),"sms_time_millis  ");
			else
				allDataCursor = myDB.selectWhere("SMSLogs", mySqlWhere.toString(),"sms_time_millis desc LIMIT "+myloadingCnt);
			
			if(debug)Log.d(TAG, "generateData start "+myloadingCnt);
			Log.d(TAG, "generateData start type type"+amm);
			if(debug)Log.d(TAG, "generateData start "+slocId);
			if(!myDB.isCursorValid(allDataCursor))
			{
				no_data_record_layout.setVisibility(View.VISIBLE);
			}
			else{
				no_data_record_layout.setVisibility(View.INVISIBLE);
				allDataCursor.moveToFirst();
				SMSLogsModel oneLogModel ;
				

				alarmMapLayers = new EfficientItemizedOverlay(securityByDrawable, 
						onlyMapView,true,2,
						2,
						false,onlyLocatorModel.getPhotoPath(),slocId,0);
				while(!allDataCursor.isAfterLast()){
						oneLogModel = new  SMSLogsModel(allDataCursor,mContext);
						allDataCursor.moveToNext();
						//skip records without a position
						if(!"".equals(oneLogModel.getLat())){
							if(!"na".equals(oneLogModel.getLat())){
								try {
									String myAcc = oneLogModel.getAccuracy();
									if(myAcc == null||myAcc.equals(""))
										myAcc ="0";
									Float.parseFloat(myAcc);
								} catch (Exception ee) {
									Log.e(TAG, "accuracy error "+ee.toString());
								}
								if(debug)Log.d(TAG, "loadAllData start mc getLat "+oneLogModel.getLat());
								String myAcc = oneLogModel.getAccuracy();
								Log.d(TAG, "loadAllData start mc myAcc "+myAcc);
								GeoPoint mGeoPoint = new GeoPoint(
								                    (int) (Double.parseDouble(oneLogModel.getLat()) * 1E6), 
								                    (int) (Double.parseDouble(oneLogModel.getLng()) * 1E6));
								OverlayItem overlayItem = new OverlayItem(mGeoPoint, oneLogModel.getSmsTime(),oneLogModel.getAddress());
								alarmMapLayers.addOverlay(overlayItem,myAcc,mGeoPoint,true);
								if(debug)Log.d(TAG, "loadAllData start mc myAcc "+oneLogModel.getSmsTime()+"..."+oneLogModel.getSmsTimeMillis()+
										"..."+oneLogModel.getAddress()+"..."+myAcc);
								
							}
							
						}
				}
				alarmMapLayers.populateNow();
				onlyMapView.getOverlays().add(alarmMapLayers);
				// With amm 1 the rows come oldest first, so the last item is the newest report.
				// With amm 0 they come newest first, so it is the oldest of the loaded rows.
				alarmMapLayers.setFocus(alarmMapLayers.getAllOverlays().get(alarmMapLayers.size()-1));//last focus last item
			}

		   }catch(Exception e){
			  Log.e(TAG, "error in generateData "+e.toString());
		   } finally{
			  if(allDataCursor!=null)
				  allDataCursor.close();
			  myDB.close();
		   }

		Log.d(TAG, "loadAllData start mc alarmMapLayers "+alarmMapLayers);
		return alarmMapLayers;
	}
}
