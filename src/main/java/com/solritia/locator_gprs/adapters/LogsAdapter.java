/*
 * Lists one row per monthly period for a single locator, counting that locator's SMSLogs rows in
 * each period. The constructor looks the locator up by id and, if it exists, getOneList groups its
 * log rows by a period key built from the locator's starting day. getView binds each row through
 * setView and records in allMyHolder which holder shows which position, for getHolder. The list is
 * built once and is not reloaded.
 */
package com.solritia.locator_gprs.adapters;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.db.DBMgr;
import com.solritia.locator_gprs.utils.models.LocatorModel;
import com.solritia.locator_gprs.utils.models.SMSLogsModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class LogsAdapter extends BaseAdapter {
	private String TAG ="LogsAdapter" ;
	private Context mContext ;
	private LayoutInflater inflater ;
	/**
	 * The locator found in the constructor; null if no row matches.
	 */
	private LocatorModel oneLM = null ;
	private ArrayList<SMSLogsModel> allMyLocatorLists = new ArrayList<SMSLogsModel> () ;
	private ArrayList<ViewHolder> allMyHolder = new ArrayList<ViewHolder> () ;

	/**
	 * The list stays empty if no Locator row has this id or loading fails. Failures are logged,
	 * and the cursor and DBMgr are closed either way.
	 */
	public LogsAdapter(Context context , long locatorId ) {
		mContext = context ;
		
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) ;

		DBMgr myDB = new DBMgr(mContext) ;
		Cursor locatorCursor = null;
		try {
			locatorCursor = myDB.selectWhere( "Locator" , "_id = " + locatorId ) ;
			if(locatorCursor!=null && locatorCursor.getCount() > 0 ){
				locatorCursor.moveToFirst() ;
				oneLM = new LocatorModel(locatorCursor) ;
			}
			if( oneLM != null ){
				getOneList(oneLM) ;
			}
			
		} catch (Exception e) {
			Log.e(TAG, "LogsAdapter error " + e.toString() );
		}finally{
			if(locatorCursor!=null)locatorCursor.close() ;
			myDB.close();
		}
	}

	/**
	 * Counts the locator's SMSLogs rows per period key, then appends one SMSLogsModel per key with
	 * the locator's id, the key as start time and the count. Nothing is added if the cursor is
	 * invalid or an exception hits before the counting loop ends.
	 */
	private void getOneList(LocatorModel oneLM) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		HashMap<String, Integer> allData = new HashMap<String, Integer>() ;
		Cursor locatorCursor = null;
		DBMgr myDB = new DBMgr(mContext) ;
		Calendar calCalendar = Calendar.getInstance() ;
		try{
			locatorCursor = myDB.selectWhere( "SMSLogs" , "locator_id = "+oneLM.get_id() ) ;
			if(myDB.isCursorValid(locatorCursor)){
				locatorCursor.moveToFirst() ;
				while (!locatorCursor.isAfterLast()) {

					long oneTime = locatorCursor.getLong(locatorCursor.getColumnIndex("sms_time_millis"));
					calCalendar.setTimeInMillis(oneTime);
					Log.d(TAG, "oneCalendar Time " + calCalendar.getTime().toString() );
					Calendar startDate = Calendar.getInstance() ;
					startDate.setTimeInMillis(oneTime);
					// The period depends on the row's day against the starting day. With starting day 5,
					// a row on the 2nd of March falls in 5 February to 4 March, one on the 10th in
					// 5 March to 4 April. A starting day of 1 gives day 0, the previous month's last day.
					int monthShift = calCalendar.get(Calendar.DAY_OF_MONTH) >= oneLM.getStartingDate() ? 1 : 0 ;
					startDate.add(Calendar.MONTH, monthShift);
					startDate.set(Calendar.DAY_OF_MONTH, oneLM.getStartingDate()-1);
					Log.d(TAG, "starting time " + startDate.getTime().toString() );
					// endDate holds the period's first day and startDate its last, so the key
					// below reads first~last.
					Calendar endDate = Calendar.getInstance() ;
					endDate.setTimeInMillis(oneTime);
					endDate.set(Calendar.DAY_OF_MONTH, oneLM.getStartingDate()) ;
					endDate.add( Calendar.MONTH, monthShift-1);
					// With starting day 1 and a row on 10 March, the shift is 1, startDate becomes
					// day 0 of April, that is 31 March, and endDate becomes 1 March, giving 1
					// March~31 March.
					String myTmpTag = sdf.format(endDate.getTime()) + "~" + sdf.format(startDate.getTime()) ;
					if( allData.containsKey(myTmpTag)){

						int subLong = allData.get(myTmpTag) ;
						allData.put(myTmpTag, subLong+1 ) ;
					}else{

						allData.put(myTmpTag, 1 );
					}
					locatorCursor.moveToNext();
				}
				// Rows follow HashMap iteration order, which is not fixed, so periods need not
				// appear by date.
				Set<String> allKey = allData.keySet() ; 
				SMSLogsModel oneSub = null ;
				for(Iterator<String> it = allKey.iterator() ; it.hasNext() ; ){
					String oneKey = it.next() ;
					oneSub = new SMSLogsModel() ;
					// Every row carries the same locator id, so getItemId returns that id for all
					// positions.
					oneSub.setLocator_id( String.valueOf(oneLM.get_id()) );
					oneSub.setStartTime(oneKey);
					oneSub.setAllCount(allData.get(oneKey));

					allMyLocatorLists.add(oneSub);
				}

			}
			

		}catch(Exception e){
			// the list keeps what was collected so far
			Log.e(TAG, "getOneList error " + e.toString() );
		}finally{
			if(locatorCursor!= null){
				locatorCursor.close();
			}
			myDB.close();
		}
	}

	@Override
	public int getCount() {
		return allMyLocatorLists.size() ;
	}

	@Override
	public Object getItem(int position) {
		return allMyLocatorLists.get(position) ;
	}

	/**
	 * Returns null for a position not bound yet or whose holder moved to another row, and throws
	 * IndexOutOfBoundsException past the highest position bound so far.
	 */
	public ViewHolder getHolder( int position ){
		return allMyHolder.get(position) ;
	}

	@Override
	public long getItemId(int position) {
		Log.d(TAG, "getItemId locatorId " + allMyLocatorLists.get(position).getLocator_id() );
		return Long.parseLong( allMyLocatorLists.get(position).getLocator_id() );
	}

	/**
	 * Shows the period key and its count through the received-messages template. An error is
	 * logged and leaves the previous text.
	 */
	private  ViewHolder setView(final ViewHolder holder , SMSLogsModel oneSMSLog ) {
		DBMgr myDB = new DBMgr(mContext) ;
		try {


			holder.sms_count_index_row_recordTV.setText(String.format( mContext.getString(R.string.common_sms_records_details_received_content , oneSMSLog.getStartTime() , oneSMSLog.getAllCount())));
		} catch (Exception e) {
			Log.e(TAG, "setView error " + e.toString() );
		}finally{
			myDB.close();
		}

		return holder;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// A new row is inflated only when there is no view to reuse; the holder rides in the
		// view's tag.
		if (convertView == null) {
			holder = new ViewHolder();
			
			convertView = inflater.inflate(R.layout.sms_count_index_row, null);

			holder.sms_count_index_row_recordTV = (TextView) convertView.findViewById(R.id.sms_count_index_row_recordTV);
			
			convertView.setTag(holder);
		} else {

			holder = (ViewHolder) convertView.getTag();
		}


		// Keeps the holder at its row's position; a recycled holder leaves its old position.
		int oldIndex = allMyHolder.indexOf(holder);
		if (oldIndex >= 0) allMyHolder.set(oldIndex, null);
		while (allMyHolder.size() <= position) allMyHolder.add(null);
		// Padding with nulls keeps set in range when positions are bound out of order; binding
		// position 4 first grows the list to five entries.
		allMyHolder.set(position, holder);
		SMSLogsModel oneSMSLog = allMyLocatorLists.get(position);
		setView(holder, oneSMSLog ) ;
		return convertView;
	}

	/**
	 * Keeps the text view of one row; equals is not overridden, so indexOf in getView matches this
	 * exact holder.
	 */
	class ViewHolder {

		TextView sms_count_index_row_recordTV ;
		public ViewHolder(){

		}
	}
}
