/*
 * Builds the rows of a list of message-log counts, either as one total per monthly period for the
 * local person or as per-locator rows that DBMgr returns ready-made. The constructor fills
 * allMyLocatorLists once and picks the source by subData. In the first case getOneList walks the
 * LOGS table and counts rows per period key. getView binds each row through setView and records in
 * allMyHolder which ViewHolder shows which position, so getHolder can reach a row on screen. The
 * list is not reloaded after construction.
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
import com.solritia.locator_gprs.utils.models.LocalPersonModel;
import com.solritia.locator_gprs.utils.models.SMSLogsModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class LocalPersonLogsAdapter extends BaseAdapter {
	private String TAG ="LocalPersonLogsAdapter" ;
	private Context mContext ;
	private LayoutInflater inflater ;
	private LocalPersonModel localPerson = null ;
	/**
	 * Rows shown by the list, filled only in the constructor; it stays empty or partly filled if
	 * loading fails.
	 */
	private ArrayList<SMSLogsModel> allMyLocatorLists = new ArrayList<SMSLogsModel> () ;
	/**
	 * Picks both the data source in the constructor and the text template in setView.
	 */
	private boolean subDetails = false ;
	/**
	 * Holder of each on-screen row by position; an entry is null where no view is bound yet or
	 * where the holder has moved to another row.
	 */
	private ArrayList<ViewHolder> allMyHolder = new ArrayList<ViewHolder> () ;

	/**
	 * startDate and endDate are used only when subData is true. Any exception while loading is
	 * logged, and the DBMgr is closed either way.
	 */
	public LocalPersonLogsAdapter(Context context , boolean subData , long startDate , long endDate) {
		mContext = context ;
		subDetails = subData ;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) ;

		DBMgr myDB = new DBMgr(mContext) ;
		try {
			if(!subDetails){
				this.localPerson = myDB.getLocalPerson();

				getOneList(localPerson);
			}else{
				allMyLocatorLists = myDB.getLocalPersonLogsList( 0, startDate, endDate, mContext);
				Log.d(TAG, "allMyLocatorLists size " + allMyLocatorLists.size() );

			}
		} catch (Exception e) {

			Log.e(TAG, "LocalPersonLogsAdapter error " + e.toString() );
		}finally{
			myDB.close();
		}
	}

	/**
	 * Files each LOGS row under a period that runs from the person's starting day to the day
	 * before it a month later, counting rows per period, then appends one SMSLogsModel per period.
	 * An empty or invalid cursor adds nothing. An exception is logged, and rows already appended
	 * stay.
	 */
	private void getOneList(LocalPersonModel localPerson) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		HashMap<String, Integer> allData = new HashMap<String, Integer>() ;
		Cursor locatorCursor = null;
		DBMgr myDB = new DBMgr(mContext) ;
		Calendar calCalendar = Calendar.getInstance() ;
		try{
			StringBuffer sB = new StringBuffer();
			locatorCursor = myDB.select("LOGS") ;

			if(myDB.isCursorValid(locatorCursor)){
				locatorCursor.moveToFirst();
				while (!locatorCursor.isAfterLast()) {
					
					long oneTime = locatorCursor.getLong(locatorCursor.getColumnIndex( "sms_tim_millis" ));

					// calCalendar keeps the row's time of day on the day before the starting day,
					// so it is earlier than the row exactly when the row's day is on or after the
					// starting day; with starting day 1 it lands on day 0, the previous month's
					// last day, and is always earlier.
					calCalendar.setTimeInMillis(oneTime);
					calCalendar.set(Calendar.DAY_OF_MONTH, localPerson.getC_LocalPerson_startingDate()-1 );
					Log.d(TAG, "oneCalendar Time " + calCalendar.getTime().toString() );
					Calendar startDate = Calendar.getInstance() ;
					Calendar endDate = Calendar.getInstance() ;
					
					// With starting day 5, a row on 10 March gives 5 March~4 April, and rows on 4
					// or 2 March take the else branch and give 5 February~4 March.
					if(calCalendar.getTimeInMillis() < oneTime){
						startDate.setTimeInMillis(oneTime);
						startDate.set(Calendar.DAY_OF_MONTH, localPerson.getC_LocalPerson_startingDate());
						Log.d(TAG, "starting time " + startDate.getTime().toString() );
						endDate.setTimeInMillis(oneTime);
						// next month first, so starting day 1 ends on this month's last day
						endDate.add( Calendar.MONTH, 1 );
						endDate.set(Calendar.DAY_OF_MONTH, localPerson.getC_LocalPerson_startingDate()-1 );
						
					}else{
						startDate.setTimeInMillis(oneTime); 
						startDate.set(Calendar.DAY_OF_MONTH, localPerson.getC_LocalPerson_startingDate());
						startDate.add( Calendar.MONTH, -1 );
						Log.d(TAG, "starting time " + startDate.getTime().toString() );
						endDate.setTimeInMillis(oneTime);
						endDate.set(Calendar.DAY_OF_MONTH, localPerson.getC_LocalPerson_startingDate()-1);
					}
					
					// The key is yyyy/MM/dd~yyyy/MM/dd, first day then last day, so rows of one
					// period share it whatever their time of day.
					String myTmpTag = sdf.format(startDate.getTime() ) + "~" + sdf.format(endDate.getTime() ) ;
					if( allData.containsKey(myTmpTag)){

						allData.put(myTmpTag, allData.get(myTmpTag) + 1 ) ;
					}else{

						allData.put(myTmpTag,  1 );
					}

					locatorCursor.moveToNext();
				} // end of while
				// Rows are appended in HashMap iteration order, which is not fixed, so periods
				// need not appear by date.
				Set<String> allKey = allData.keySet() ; 
				SMSLogsModel oneSub = null ;
				for(Iterator<String> it = allKey.iterator() ; it.hasNext() ; ){
					String oneKey = it.next() ;

					oneSub = new SMSLogsModel() ;
					// Every grouped row carries the id "1", which getItemId parses to 1.
					oneSub.setLocator_id("1");
					oneSub.setStartTime(oneKey);
					// The key keeps only dates: the range runs from midnight of the first day to
					// the last moment of the last day, in the default time zone.
					calCalendar.setTime(sdf.parse(oneKey.split("~")[0]));
					Log.d(TAG, "starting time " + calCalendar.getTime().toString() );
					oneSub.setQueryStartTime(calCalendar.getTimeInMillis());
					calCalendar.setTime(sdf.parse(oneKey.split("~")[1]));
					Log.d(TAG, "starting time " + calCalendar.getTime().toString() );
					// For a last day of 4 April, the end becomes midnight of 5 April minus one
					// millisecond.
					calCalendar.add(Calendar.DAY_OF_MONTH, 1);
					oneSub.setQueryEndTime(calCalendar.getTimeInMillis() - 1);

					oneSub.setAllCount(allData.get(oneKey));

					allMyLocatorLists.add(oneSub);
				}

			}


		}catch(Exception e){
			Log.e(TAG, "error in getting localperson " + e.toString());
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
	 * Fills the row text from one of two templates chosen by subDetails: locator name and count
	 * for per-locator rows, period key and count for per-period rows. An error is logged and
	 * leaves the text it had before.
	 */
	private  ViewHolder setView(final ViewHolder holder , SMSLogsModel oneSMSLog ) {
		DBMgr myDB = new DBMgr(mContext) ;
		try {
			if(subDetails){
				holder.sms_count_index_row_recordTV.setText(String.format( mContext.getString(R.string.common_data_local_sub_detail) , oneSMSLog.getLocatorName() , oneSMSLog.getAllCount()));
			}else{
				holder.sms_count_index_row_recordTV.setText(String.format( mContext.getString(R.string.common_sms_records_details_send_content , oneSMSLog.getStartTime() , oneSMSLog.getAllCount())));
			}
		} catch (Exception e) {
			Log.e(TAG, "LocalPersonLogsAdapter setView error " + e.toString() );
		}finally{
			myDB.close();
		}

		return holder;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// A new row is inflated only when there is no view to reuse; the holder rides in the
		// view's tag, so a recycled view finds its text view without another lookup.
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
		// position 7 first grows the list to eight entries.
		allMyHolder.set(position, holder);
		SMSLogsModel oneSMSLog = allMyLocatorLists.get(position);
		Log.d(TAG, "LocalPersonLogsAdapter position " + position);
		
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
