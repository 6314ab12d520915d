package com.solritia.locator_gprs.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.maps.MapView;
import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.db.DBMgr;
import com.solritia.locator_gprs.utils.models.DateQueryModel;
import com.solritia.locator_gprs.utils.models.SecurityLogModel;
import com.solritia.locator_gprs.views.CalendarDateView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Builds the location history list with its map controls and the per-day security bars, and
 * handles clicks on the map buttons and calendar dates.
 */
public class ViewUtils  extends Activity implements View.OnClickListener,  CalendarDateView.OnDateClickListener { 
	private String TAG =  ViewUtils.class.getSimpleName();
	private boolean debug = true;
	
	private HashMap<String, ArrayList<SecurityLogModel>> allMySecurityEventsMap = null;
	
	private Drawable standByDrawable;
	private Drawable securityByDrawable;
	
	private View MapControllerMapView = null;
	public Button locator_mapmode_mapmode_zoomInBTN ;
	public Button locator_mapmode_mapmode_zoomOutBTN ;


	/**
	 * Static, so these layouts are shared by every instance and emptied on each call to
	 * getMyLocationLogsData.
	 */
	public static RelativeLayout locator_history_list_mapLayout ;
	public   static RelativeLayout locator_history_list_alarm_mapLayout = null;
	private ImageButton pick_date_range_CloseIB_Normal;
	private TextView pick_date_range_TimeTV_Normal;
	private RelativeLayout memo_calendar_viewSecurityHightlightsLayout = null;
	private TextView memo_calendar_viewTimeTV;
	/**
	 * -1 means no bar has been selected yet.
	 */
	private int selectedSecurityTimeIndex = -1;
	private int maxSecurityTimeIndex = 0;
	private HashMap<String ,String > securityTimeIndexTitle = null;
	private RelativeLayout locator_history_list_range_layout ;
	/**
	 * Shared by parseTimeLength; SimpleDateFormat keeps state, so this must be used from one
	 * thread only.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	
	private Button locator_mapmode_mapmode_prevBTN;
	private Button locator_mapmode_mapmode_nextBTN;
	private Button locator_mapmode_mapmode_lessBTN;
	private Button locator_mapmode_mapmode_moreBTN;
	private RelativeLayout locator_mapmode_mapmode_buttonsLayout ;
	private TextView no_data_record_layout ;
	
	// Works out the title, start margin and width of a security event's bar on the day's time line
 	private SecurityLogModel parseTimeLength(SecurityLogModel sm){
		
		Calendar tmpStartCal = Calendar.getInstance(); 
		Calendar tmpEndCal = Calendar.getInstance();
		Calendar dayStartCal = Calendar.getInstance();
		int startingPlace = 0;
		StringBuffer oneTitle = new StringBuffer();

		// The default of 0.3 px per minute stays for 161-239 dpi or when the metrics can't be
		// read; a full day of 1440 minutes is then about 432 px, 446 px at 0.31, 662 px at 0.46.
		float oneMinPix = (float) 0.3;
		DisplayMetrics dm = new DisplayMetrics();
		int mymarginPx = 0;
		try {
			((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
			Log.d(TAG, "alarm Security oneMinPix"  + dm.densityDpi);
			if (dm.densityDpi >= 320){
				oneMinPix = (float) 0.46;
			}else if (dm.densityDpi >= 240){
				oneMinPix = (float) 0.31;
				mymarginPx = 10;
			}else if (dm.densityDpi <= 160){
				oneMinPix = (float) 0.29;
			}
	
		} catch (Exception e) {
			Log.e(TAG,"alarm Security ERROR　"+e.toString());
		}

		 
		Log.d(TAG, "alarm Security oneMinPix" + oneMinPix);
		long marginMins = 0;
		int imageSize= 0 ;
		try {
			// an event that started on an earlier day is clipped to the start of this day
			if (sdf.parse(sm.getStarttime()).getMonth()  !=  Integer.parseInt(sm.getMonth()) 
					|| sdf.parse(sm.getStarttime()).getDate() !=  Integer.parseInt(sm.getDate())){
				Calendar subStartCal = Calendar.getInstance();
				subStartCal.set(Integer.parseInt(sm.getYear()), 
						Integer.parseInt(sm.getMonth()), 
						Integer.parseInt(sm.getDate()), 0,0,0); 
			  
				// This rewrites the caller's model, so later clicks on the same day re-parse the
				// clipped time, which lands on the same value again.
				sm.setStarttime(sdf.format(subStartCal.getTime()));
			}
		 	
			tmpStartCal.setTime( sdf.parse(sm.getStarttime()));
			dayStartCal.setTime( sdf.parse(sm.getStarttime()));
			dayStartCal.set(Calendar.HOUR_OF_DAY, 0);
			dayStartCal.set(Calendar.MINUTE, 0);
		
			// Seconds and milliseconds are the same in both calendars, so this is exactly the
			// minutes since midnight; 08:30:45 gives 510, or 153 px at 0.3 px per minute.
			marginMins = (tmpStartCal.getTimeInMillis() - dayStartCal.getTimeInMillis())   /  1000 / 60; 
		
			if (debug) 	Log.d(TAG, " one sm.getStarttime() " + sm.getStarttime());
			if (debug)	Log.d(TAG, " one marginMins " + marginMins);
		
			startingPlace =   Math.round(marginMins * oneMinPix);
			if (debug)	Log.d(TAG, " one startingPlace " + startingPlace);

			oneTitle.append(sm.getYear() + "/" + (Integer.parseInt(sm.getMonth())+1) + "/" + sm.getDate() );
	 		String tmpMinute = "";
			if (tmpStartCal.get(Calendar.MINUTE) < 10 ){
				tmpMinute = "0" + tmpStartCal.get(Calendar.MINUTE);
			}else {
				tmpMinute =    String.valueOf(tmpStartCal.get(Calendar.MINUTE));
			}
		
			oneTitle.append(" " + tmpStartCal.get(Calendar.HOUR_OF_DAY)  + " : " + tmpMinute    );
 	 
		 
			// an event without an end, or ending on a later day, is clipped to the end of this day
			if (sm.getEndTime() == null || "".equals( sm.getEndTime())
					|| sdf.parse(sm.getEndTime()).getMonth() !=  Integer.parseInt(sm.getMonth())
					|| sdf.parse(sm.getEndTime()).getDate() !=  Integer.parseInt(sm.getDate())
					){
				// A clipped end of 23:59:59 makes a whole-day event 1439 minutes long.
				Calendar subEndCal = Calendar.getInstance();
				subEndCal.set(Integer.parseInt(sm.getYear()), 
						Integer.parseInt(sm.getMonth()), 
						Integer.parseInt(sm.getDate()), 23,59,59); 
			  
				sm.setEndTime(sdf.format(subEndCal.getTime()));
			}

			tmpEndCal.setTime(sdf.parse(sm.getEndTime()  ));
			if (debug) Log.d(TAG, " one sm.getEndTime() " +  sm.getEndTime()  );
	
			if (tmpEndCal.get(Calendar.MINUTE) < 10 ){
				tmpMinute = "0" + tmpEndCal.get(Calendar.MINUTE);
			}else {
				tmpMinute =    String.valueOf(tmpEndCal.get(Calendar.MINUTE));
				if (tmpMinute.length() == 1){
					tmpMinute = "0" + tmpMinute;
				}
			}
			oneTitle.append(" ~ " + tmpEndCal.get(Calendar.HOUR_OF_DAY)  + " : " + tmpMinute    );
		
	 
			// Minutes are truncated by integer division before scaling, so 10:00 to 12:00 gives
			// 120 * 0.3 = 36 px, which the finally block then raises to 38.
			imageSize = Math.round(((tmpEndCal.getTimeInMillis() - tmpStartCal.getTimeInMillis()) / 1000 / 60) * oneMinPix);
			if (debug) Log.d(TAG, " one imageSize " +  imageSize );
 
	    } catch (Exception e) {
	     	// On a parse error the title keeps the zero-based month, unlike the normal path.
	     	startingPlace = 0;
			imageSize  = 17;
			oneTitle.setLength(0);
			oneTitle.append(sm.getYear() + " / " + sm.getMonth() + " / " + sm.getDate());
			Log.e(TAG, "parseTimeLength error " + e.toString());
			return sm;
		} finally {
			// to make sure the minimum bar width
			if (dm.densityDpi >= 320){
				if (imageSize < 56) imageSize = 56;
			}else {
				if (imageSize < 38) imageSize = 38;
			}
			
			// The results go onto the model passed in, which the caller's list also holds.
			sm.setTitle(oneTitle.toString());
			sm.setMyDisplayWidth(imageSize);
			//final setup startingPlace and imgSize
			sm.setStartMargin(startingPlace - mymarginPx);
			if (debug) Log.d(TAG, " final return startingPlace " +  startingPlace );
			if (debug) 	Log.d(TAG, " final marginMins " + marginMins);
			if (debug)  Log.d(TAG, " final return imageSize " +   imageSize  );
		} 
	 
		return sm;
		
	} 
 	 
 	private View historyView;
 	private ListView myLocationsList ; 
	private TextView historyListEmptyView ;
	private HistoryListAdapter historyLocationEA;
	private MapView onlyMapView;
	private CalendarDateView selectedDateView;
 	private Context mContext;
 	private LayoutInflater inflater;
	
	public View getMyLocationLogsData( long locatorId , int myType, DateQueryModel dqm ){
		
		// The history view and the map controls are inflated once and reused; later calls only
		// empty the shared map layouts.
		if (historyView == null){
			historyView = (View )inflater
					.inflate(R.layout.locator_history_list, null, false);
 			myLocationsList = (ListView)historyView.findViewById(R.id.historyListMainView);
 	 		pick_date_range_TimeTV_Normal = (TextView) historyView.findViewById(R.id.pick_date_range_TimeTV);
 	 		pick_date_range_CloseIB_Normal = (ImageButton) historyView.findViewById(R.id.pick_date_range_CloseIB);
			locator_history_list_range_layout = (RelativeLayout) historyView.findViewById(R.id.locator_history_list_range_layout);

			locator_history_list_mapLayout = (RelativeLayout) historyView.findViewById(R.id.locator_history_list_mapLayout);

		}else {
			locator_history_list_mapLayout.removeAllViews();
	 		locator_history_list_mapLayout.removeAllViewsInLayout();
	 		locator_history_list_mapLayout.invalidate();
	 		
	  		if (locator_history_list_alarm_mapLayout != null){
	  			locator_history_list_alarm_mapLayout.removeAllViews();
	  			locator_history_list_alarm_mapLayout.removeAllViewsInLayout();
	  			locator_history_list_alarm_mapLayout.invalidate();
 	  			
	  		}
		}
 		
 		if (MapControllerMapView == null){
 			MapControllerMapView = (View )inflater.inflate(R.layout.history_map_view, null);
  			if (debug)  Log.d(TAG, "AVU getLocationMapView MapControllerMapView " + MapControllerMapView);
			
			if (debug)  Log.d(TAG, "AVU getLocationMapView onlyMapView " + onlyMapView);
  			
 			
				onlyMapView = (MapView) MapControllerMapView.findViewById(R.id.map);
		 		locator_mapmode_mapmode_buttonsLayout = (RelativeLayout) MapControllerMapView.findViewById(R.id.locator_mapmode_mapmode_buttonsLayout);
		 		locator_mapmode_mapmode_buttonsLayout.setVisibility(View.VISIBLE);
		  		locator_mapmode_mapmode_prevBTN = (Button) MapControllerMapView.findViewById(R.id.locator_mapmode_mapmode_prevBTN);
		 		locator_mapmode_mapmode_nextBTN = (Button) MapControllerMapView.findViewById(R.id.locator_mapmode_mapmode_nextBTN);
		 		locator_mapmode_mapmode_lessBTN = (Button) MapControllerMapView.findViewById(R.id.locator_mapmode_mapmode_lessBTN);
		 		locator_mapmode_mapmode_moreBTN = (Button) MapControllerMapView.findViewById(R.id.locator_mapmode_mapmode_moreBTN);
		 		locator_mapmode_mapmode_zoomInBTN = (Button) MapControllerMapView.findViewById(R.id.locator_mapmode_mapmode_zoomInBTN);
		 		locator_mapmode_mapmode_zoomOutBTN = (Button) MapControllerMapView.findViewById(R.id.locator_mapmode_mapmode_zoomOutBTN);
		 		locator_mapmode_mapmode_zoomInBTN.setVisibility(View.VISIBLE);
		 		locator_mapmode_mapmode_zoomOutBTN.setVisibility(View.GONE);
		  		locator_mapmode_mapmode_prevBTN.setOnClickListener(this);
		 		locator_mapmode_mapmode_nextBTN.setOnClickListener(this);
		 		locator_mapmode_mapmode_lessBTN.setOnClickListener(this);
				locator_mapmode_mapmode_moreBTN.setOnClickListener(this);
				locator_mapmode_mapmode_zoomOutBTN.setOnClickListener(this);
				locator_mapmode_mapmode_zoomInBTN.setOnClickListener(this);
				no_data_record_layout = (TextView) MapControllerMapView.findViewById(R.id.no_data_record_layout);
				no_data_record_layout.setVisibility(View.INVISIBLE);
 		}

 		// These run on every call, so the controls are visible again even when the cached map view
 		// is reused.
 		locator_mapmode_mapmode_lessBTN.setOnClickListener(this);
 		locator_mapmode_mapmode_moreBTN.setOnClickListener(this);
 		locator_mapmode_mapmode_zoomInBTN.setOnClickListener(this);
		locator_mapmode_mapmode_zoomOutBTN.setOnClickListener(this);
 		locator_mapmode_mapmode_moreBTN.setVisibility(View.VISIBLE);
 		locator_mapmode_mapmode_lessBTN.setVisibility(View.VISIBLE);
 		locator_mapmode_mapmode_zoomInBTN.setVisibility(View.VISIBLE);
		
		historyListEmptyView = (TextView)historyView.findViewById(R.id.historyListEmptyView);
		myLocationsList.setVisibility(View.VISIBLE);
		DBMgr myDB = new DBMgr( mContext );
		Cursor oneCursor = null;
		standByDrawable = (Drawable)mContext.getResources().getDrawable(R.drawable.object_standby_s);
		securityByDrawable = (Drawable)mContext.getResources().getDrawable(R.drawable.object_point_red);
		
		StringBuffer myWhereSql = new StringBuffer();
		try {
			// Only type 0 runs a query; other types get the view back with the list left as it
			// was.
			if (myType == 0 ){
			 
				myWhereSql.setLength(0);
				myWhereSql.append("locator_id = " + locatorId  + " " );
				myWhereSql.append(" AND report_type = '0' "   );
				Log.d(TAG, "getMyLocationLogsData myWhereSql " + myWhereSql);
				Log.d(TAG, "getMyLocationLogsData dqm " + dqm);
				if (dqm != null){
					Log.d(TAG, "getMyLocationLogsData dqm.getSelectedStartDate() " + dqm.getSelectedStartDate());
					Log.d(TAG, "getMyLocationLogsData getStartCalString " + dqm.getStartCalString());
					Log.d(TAG, "getMyLocationLogsData getEndCalString " + dqm.getEndCalString());
					Log.d(TAG, "getMyLocationLogsData dqm.getSelectedStartDate() " + dqm.getStartCalString());
					
					// A negative selected start date means no range was picked; the range is
					// inclusive at both ends.
					if (dqm.getSelectedStartDate() >= 0){
						locator_history_list_range_layout.setVisibility(View.VISIBLE);
						myWhereSql.append(" AND ( sms_time_millis  >= " + dqm.getStartCalMillis() );
						myWhereSql.append(" AND sms_time_millis <= " + dqm.getEndCalMillis() + " )");
						Log.d(TAG, "getMyLocationLogsData myWhereSql " + myWhereSql);
						
						pick_date_range_CloseIB_Normal.setOnClickListener(this);
						pick_date_range_TimeTV_Normal.setText(	mContext.getString(R.string.common_data_date_picker_start)
								+ dqm.getStartCalShortString()
								+ mContext.getString(R.string.common_data_date_picker_end)
								+ dqm.getEndCalShortString());
						
					}
				}else {
					locator_history_list_range_layout.setVisibility(View.GONE);
				}
				
				// Rows come newest first.
				oneCursor = myDB.selectWhere("SMSLogs", myWhereSql.toString() , "sms_time desc ");
			
				Log.d(TAG, "oneCursor " + oneCursor.getCount());
				if (oneCursor.getCount() ==0  ) {
					Log.d(TAG, "oneCursor " + oneCursor.getCount());
					historyListEmptyView.setVisibility(View.VISIBLE);
					myLocationsList.setVisibility(View.GONE);
					if (dqm  != null && dqm.getSelectedStartDate()>= 0 ){
						
						locator_history_list_range_layout.setVisibility(View.VISIBLE);
					}else {
						locator_history_list_range_layout.setVisibility(View.GONE);
					}
				}else {
					historyListEmptyView.setVisibility(View.GONE);
					myLocationsList.setVisibility(View.VISIBLE);
					historyLocationEA = new HistoryListAdapter(mContext, oneCursor, myType);
					myLocationsList.setAdapter(historyLocationEA);
					Log.d(TAG, "   historyLocationEA.getCount() " + historyLocationEA);
					Log.d(TAG, "   historyLocationEA.getCount() " + historyLocationEA.getCount());
				}
									
				Log.d(TAG, "   historyLocationEA.getCount() " + historyLocationEA);
				Log.d(TAG, "  oneCursor.getCount() ) " + oneCursor.getCount());
				// The adapter field survives earlier calls, so the cursor count is checked too;
				// with no rows the empty view wins.
				if ( historyLocationEA != null && historyLocationEA.getCount() > 0 && oneCursor.getCount() > 0 ){
					 
					historyListEmptyView.setVisibility(View.GONE);
					myLocationsList.setVisibility(View.VISIBLE);
		
				}else {
					historyListEmptyView.setVisibility(View.VISIBLE);
					Log.d(TAG, "historyListEmptyView VISIBLE " + historyListEmptyView);
					myLocationsList.setVisibility(View.GONE);
					if (dqm  != null && dqm.getSelectedStartDate()>= 0 ){
						locator_history_list_range_layout.setVisibility(View.VISIBLE);
					}else {
						locator_history_list_range_layout.setVisibility(View.GONE);
					}
					
		
				} 
			} 
	
		} catch (Exception e) {
			Log.e(TAG, "getMyLocationLogsData error " + e.toString());
		} finally {
			// The cursor and database are closed on every path, including errors.
			if ( oneCursor != null  ){
				oneCursor.close();
			}
		 	
			myDB.close();
					
		}
		
		return historyView;
	}
 	 
	@Override
	public void onDateClick(CalendarDateView dateView, Calendar cal) {
		 
		// Bars from the previously clicked day are removed before this day's bars are drawn.
		if (memo_calendar_viewSecurityHightlightsLayout != null ){
			memo_calendar_viewSecurityHightlightsLayout.removeAllViews();
		}
		
	 	if (debug)  Log.d(TAG, "onDateClicked starting ");   
		if (debug)  Log.d(TAG, "dateView " + dateView);                                                                    
		if (debug)  Log.d(TAG, "cal " + cal);
		if (debug) 	Log.d(TAG, "getTag " + dateView.getTag());
	 	
	 	// The date view's tag is the key into allMySecurityEventsMap; that map starts null and is
	 	// read here without a check, so it has to be filled before any date is clicked.
	 	String myDate = (String) dateView.getTag();
	 	ImageView oneImage = new ImageView(mContext);
	   	if (allMySecurityEventsMap.containsKey(myDate)){
	   		ArrayList<SecurityLogModel> tmpList = allMySecurityEventsMap.get(myDate);
	  
	   		if (tmpList != null){
	   			maxSecurityTimeIndex = tmpList.size();
	   			securityTimeIndexTitle = new HashMap<String,String>();
	   			for (int i=0; i< tmpList.size(); i++){
	   				SecurityLogModel oneSM = tmpList.get(i);
	   				oneSM = parseTimeLength(oneSM);
	   			 
					RelativeLayout.LayoutParams oneRelative = new RelativeLayout.LayoutParams(oneSM.getMyDisplayWidth(), 
						    RelativeLayout.LayoutParams.WRAP_CONTENT );
							        oneRelative.addRule(RelativeLayout.CENTER_VERTICAL);
							        oneRelative.addRule(RelativeLayout.LEFT_OF);
							        oneRelative.setMargins(oneSM.getStartMargin(), 0, 0, 0);
				   	oneImage = new ImageView(mContext);
			 		oneImage.setLayoutParams(oneRelative);
			 		oneImage.requestLayout();
			 		// The tag is the bar's position, the same key (as a string) used in
			 		// securityTimeIndexTitle.
			 		oneImage.setTag(i);
			 		
			 		 
			 		// The first bar is always selected on a new day; a day with no events leaves
			 		// the index and titles from the previously clicked day.
			 		if ( i==0){
			 			selectedSecurityTimeIndex = 0;
			   			oneImage.setBackgroundResource(R.drawable.bar_security_selecte);
			   			memo_calendar_viewTimeTV.setText(oneSM.getTitle() );
			 		}else {
			 			oneImage.setBackgroundResource(R.drawable.bar_security_on);
			 		}
			 		
			 		securityTimeIndexTitle.put(i+"", oneSM.getTitle());
			 	   	oneImage.setLayoutParams(oneRelative);
			 	   	 oneImage.requestLayout();
			 		memo_calendar_viewSecurityHightlightsLayout.addView(oneImage, oneRelative );
	   			}
	   			
	   		}
	  
	   	}
	    
		// Clicking the already selected date resets it and then highlights it again, so it stays
		// highlighted.
		if (selectedDateView != null ) {
			selectedDateView.setDateBackgroundResource(
					R.drawable.calendar_single_date);
			selectedDateView.setHeaderTextColor(mContext.getResources().getColor(R.color.CalendarDateTextColor));
			dateView.setDateBackgroundResource(R.drawable.calendar_single_date_selected);
			dateView.setHeaderTextColor(mContext.getResources().getColor(R.color.White));
		}else {
			selectedDateView = dateView;
			selectedDateView.setDateBackgroundResource(R.drawable.calendar_single_date_selected);
			selectedDateView.setHeaderTextColor(mContext.getResources().getColor(R.color.White));
			
		} 
		
		// Remembered so the next click can reset this date's look.
		selectedDateView = dateView;
	} 
 

}
