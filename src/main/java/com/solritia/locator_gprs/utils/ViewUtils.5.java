package com.solritia.locator_gprs.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.db.DBMgr;
import com.solritia.locator_gprs.utils.models.SecurityLogModel;
import com.solritia.locator_gprs.views.CalendarDateView;
import com.solritia.locator_gprs.views.CalendarWeekHeaderView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class ViewUtils extends Activity  implements View.OnClickListener, CalendarDateView.OnDateClickListener
{   
	// Layout param
	private TableLayout memoCalendarTableLayout;
	private Context mContext;
	private View UpdateCalendarView, selectView;
	private int mySelectedMonth;
	private HashMap<String, ArrayList<SecurityLogModel>> allMySecurityEventsMap = null;
	private RelativeLayout memo_calendar_viewSecurityHightlightsLayout = null;
	private RelativeLayout memo_calendar_viewSecurityBar;
	private LayoutInflater inflater;
	private Button memo_calendar_viewRightBTN;
	private Button memo_calendar_viewLeftBTN;
	private TextView monthChangeTV;
	private TextView memo_calendar_viewTimeTV;
	private ImageView monthChangeImageLeft;
	private ImageView monthChangeImageRight;
	// Data param
	private long locatorId;
	/**
	 * Fixed-width, zero-padded pattern, so the formatted strings sort in time order.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    	
	// Debug param
	private String TAG = "ViewUtils";
	private boolean debug = true;
	private boolean D = true; //Debug check for this class
	private static int ROWS = 6;

	/**
	 * Rebuilds the month grid in the given view: a week header row, then ROWS rows of 7 day cells,
	 * each filled from SecurityLogs for locatorId. Any exception is logged and stops the build,
	 * leaving the grid partly drawn. The DB is always closed.
	 */
	private void refreshCalendarData(View UpdateCalendarView, int mySelectedMonth)
	{
   		DBMgr myDb = new DBMgr(mContext);
   		Cursor myDateCursor = null;
   		try
		{
			memo_calendar_viewSecurityHightlightsLayout = (RelativeLayout)UpdateCalendarView.findViewById(R.id.memo_calendar_viewSecurityHightlightsLayout);
			// Looked up from selectView, not from the view passed in.
			monthChangeTV  = (TextView) selectView.findViewById(R.id.monthChangeTV);
			memo_calendar_viewRightBTN = (Button) UpdateCalendarView.findViewById(R.id.memo_calendar_viewRightBTN);
			memo_calendar_viewLeftBTN = (Button) UpdateCalendarView.findViewById(R.id.memo_calendar_viewLeftBTN);
			memo_calendar_viewSecurityBar = (RelativeLayout)UpdateCalendarView.findViewById(R.id.memo_calendar_viewSecurityBar);
			memo_calendar_viewTimeTV = (TextView) UpdateCalendarView.findViewById(R.id.memo_calendar_viewTimeTV);  
			
			monthChangeImageLeft = (ImageView)UpdateCalendarView.findViewById(R.id.monthChangeImageLeft);
			monthChangeImageRight = (ImageView)UpdateCalendarView.findViewById(R.id.monthChangeImageRight);
			
			monthChangeImageRight.setOnClickListener(this);
			monthChangeImageLeft.setOnClickListener(this);
			memo_calendar_viewLeftBTN.setOnClickListener(this);
			memo_calendar_viewRightBTN.setOnClickListener(this);

			if (debug) Log.d(TAG, " loading calendar getAlarmMonthlyData view " + UpdateCalendarView);
			memoCalendarTableLayout = (TableLayout) UpdateCalendarView.findViewById(R.id.memoCalendarTableLayout);
			if (debug) Log.d(TAG, " loading calendar getAlarmMonthlyData memoCalendarTableLayout " + memoCalendarTableLayout);
			// Cleared first so a rebuild replaces the grid instead of adding to it.
			memoCalendarTableLayout.removeAllViews();
			if (debug) Log.d(TAG, "memo_calendar_viewSecurityBar." + memo_calendar_viewSecurityBar.getWidth());

			Calendar mCal  = Calendar.getInstance();
			Calendar selectedCal = Calendar.getInstance();
			this.mySelectedMonth = mySelectedMonth;
			selectedCal.setTime(mCal.getTime());
			
			if(D)
			{
				if(debug) Log.d(TAG, "mCal = " + new SimpleDateFormat("yyyyMMdd").format(mCal.getTime()));
				if(debug) Log.d(TAG, "selectedCal = " + new SimpleDateFormat("yyyyMMdd").format(selectedCal.getTime()));
			}
			
			// Day of the week
			TableRow tableRow = null;
			tableRow = new TableRow(mContext);
			tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			String[] weekName = mContext.getResources().getStringArray(R.array.week_name);
			if(debug) Log.d(TAG, "weekName.length  = " + weekName.length);

			// Assumes week_name holds 7 entries, matching the 7 day columns below.
			for(int i=0; i<weekName.length; i++)
			{
				CalendarWeekHeaderView headerView = new CalendarWeekHeaderView(mContext);
				if(debug) Log.d(TAG, "headerView  = " + headerView);
				if(debug) Log.d(TAG, "headerView  i = " + i);
				if(debug) Log.d(TAG, "headerView  weekName[i]= " + weekName[i]);
				headerView.setHeaderName(weekName[i]);
				
				// The last column has no right separator.
				if (i == 6)
				{ 
					headerView.setRightSepVisible(View.INVISIBLE);
					if(debug) Log.d(TAG, "headerView  weekName[i]= INVISIBLE");
				}
				else
				{ 
					headerView.setRightSepVisible(View.VISIBLE);
					if(debug) Log.d(TAG, "headerView  weekName[i]= VISIBLE");
				}
				
				// The first and last columns (the weekend, with a Sunday start) get white text.
				if(i == 0 || i == 6)
				{
					headerView.setHeaderTextColor(Color.WHITE);
				}

				tableRow.addView(headerView);
			}
			
			// Add separation
			memoCalendarTableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			addSeparationLine();
			
			// Days
			Calendar cal  = Calendar.getInstance();
			// Wraps only one step: 12 becomes January of the next year and -1 becomes December of
			// the previous year. this.mySelectedMonth was already stored above, before wrapping.
			if(mySelectedMonth > 11)
			{
				mySelectedMonth = 0;
				mCal.set(Calendar.YEAR,  mCal.get(Calendar.YEAR)+1);
				cal.set(Calendar.YEAR,  mCal.get(Calendar.YEAR)+1);
			}
			else if (mySelectedMonth < 0)		
			{
				mySelectedMonth = 11;
				mCal.set(Calendar.YEAR,  mCal.get(Calendar.YEAR)-1);
				cal.set(Calendar.YEAR,  mCal.get(Calendar.YEAR)-1);
			}
			cal.setTime(mCal.getTime());
			cal.set(Calendar.MONTH,mySelectedMonth);
			cal.set(Calendar.DATE,1);
			// Back up by DAY_OF_WEEK (Sunday = 1) from the 1st. The loop adds a day before each
			// cell, so the first cell is the Sunday on or before the 1st. Example: if the 1st is a
			// Wednesday (4), step back 4 days to the Saturday, and the first cell is the Sunday
			// before the 1st. If the 1st is a Sunday (1), the first cell is the 1st itself.
			cal.add(Calendar.DATE,-cal.get(Calendar.DAY_OF_WEEK));
			
			monthChangeTV.setText(mCal.get(Calendar.YEAR)+ "/" + (mySelectedMonth+1));
		   	// ROWS is static, so the row count set here is shared by every instance.
		   	if( cal.get(Calendar.DAY_OF_WEEK) != 5 && cal.getMaximum(Calendar.DATE)<=29){
		   	ROWS = 5;
			}else{
		   	ROWS = 6;
		   	}
			int  timesCnt = 0;
		    allMySecurityEventsMap = new HashMap<String, ArrayList<SecurityLogModel>>();
		    Calendar tmpCal = Calendar.getInstance();
		    Calendar baseCal = Calendar.getInstance();
			for (int j = 0; j < ROWS; j++)
			{      
				tableRow = new TableRow(mContext);
				tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

				for (int k=0; k<7; k++)
				{
					cal.add(Calendar.DATE, 1);
					tmpCal.setTime(cal.getTime());
					// tmpCal takes the selected month, so cells from the weeks before and after
					// still query and key under the selected month.
					tmpCal.set(Calendar.MONTH,mySelectedMonth);
					
				    ArrayList<SecurityLogModel> tmpList=null;
					CalendarDateView dateView = new CalendarDateView(mContext, cal);
					baseCal.set(tmpCal.get(Calendar.YEAR), tmpCal.get(Calendar.MONTH), tmpCal.get(Calendar.DATE), 0, 0, 0);
					if(debug) Log.d(TAG, " one baseCal " + baseCal);
					
					// Events that started before this day and are still open or end after it
					String rangeDate = " or (starttime < '"+sdf.format(baseCal.getTime())+"' and ( endTime> '"+sdf.format(baseCal.getTime())+"' or endTime ='' ))";
					if(debug) Log.d(TAG, " one rangeDate " + rangeDate);
					// month is stored zero-based, as Calendar.MONTH gives it, so January is
					// matched as '0'.
					String whereString = "locator_id = "+locatorId+" AND (month = '"+tmpCal.get(Calendar.MONTH)+
							"' AND "+"date = '"+tmpCal.get(Calendar.DATE)+"' AND "+
							"year = '"+tmpCal.get(Calendar.YEAR)+"' ) "+rangeDate;
					if(debug) Log.d(TAG, " one whereString " + whereString);
					myDateCursor = myDb.selectWhere("SecurityLogs", whereString, " createtime asc");
					if(debug) Log.d(TAG, " one myDateCursor " + myDateCursor);
					if(debug) Log.d(TAG, " one start timesCnt " + timesCnt);
					if(debug) Log.d(TAG, " one myDateCursor sql locator_id = "+locatorId+" AND month = '"+tmpCal.get(Calendar.MONTH)+
							"' AND "+"date = '"+tmpCal.get(Calendar.DATE)+"' AND "+
							"year = '"+tmpCal.get(Calendar.YEAR)+"'  ");
					try
					{
						if (myDateCursor != null && myDateCursor.getCount() > 0)
						{   
							// Reset for each day, so only the first row of each day sets the
							// cell's date.
							timesCnt = 0;

							if(debug) Log.d(TAG, " one tmpCal.get(Calendar.DATE) " + tmpCal.get(Calendar.DATE));
							if(debug) Log.d(TAG, " one myDateCursor.getCount() " + myDateCursor.getCount());
							if(debug) Log.d(TAG, " one start timesCnt " + timesCnt);
							tmpList = new ArrayList<SecurityLogModel>();
							myDateCursor.moveToFirst();
							while (!myDateCursor.isAfterLast())
							{
								SecurityLogModel slm = new SecurityLogModel(myDateCursor);
								slm.setMonth(String.valueOf(tmpCal.get(Calendar.MONTH)));
								slm.setDate(String.valueOf(tmpCal.get(Calendar.DATE)));
								// The cursor is ordered by createtime, so the cell shows the
								// earliest event of the day.
								if(timesCnt == 0) dateView.setDate(tmpCal, slm);
								tmpList.add(slm);
								timesCnt ++;
								myDateCursor.moveToNext();
							}
							if(debug) Log.d(TAG, " one end timesCnt " + timesCnt);
							// Keyed by day of month only, for example "7", not by month or year.
							allMySecurityEventsMap.put(tmpCal.get(Calendar.DATE)+"", tmpList);
							dateView.setHeaderTextColor(mContext.getResources().getColor(R.color.CalendarDateTextColor));
							// Only days that have events get a click listener.
							dateView.setOnDateClickListener(this);
						}
						else
						{
							dateView.setDate(tmpCal,null);
						}
						dateView.setTag(tmpCal.get(Calendar.DATE)+ "");
					}
					catch (Exception e)
					{
						Log.e(TAG, "getting onedate error " + e.toString());
					}
					finally
					{
						// Closed and nulled for each cell, so the outer finally does not close the
						// same cursor again.
						if (myDateCursor != null)
						{
							myDateCursor.close();
							myDateCursor = null;
						}
					}

					tableRow.addView(dateView);   
				}

				//Seperation between days.
				memoCalendarTableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				addSeparationLine();
			}
			
			ImageView shadow = new ImageView(mContext);
			shadow.setBackgroundResource(R.drawable.calendar_shadow);
			shadow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			memoCalendarTableLayout.addView(shadow);
			memoCalendarTableLayout.invalidate();
		}
		catch (Exception e)
		{
			Log.e(TAG, "error in refreshMonthly security data" + e.toString());
		}
		finally
		{
			if (myDateCursor != null)
			{
				myDateCursor.close();
			}
			myDb.close();
		}
	}
	
	/**
	 * Inflates a new calendar view on every call and starts it at the current month. oneMonth is
	 * not read. If inflating fails, the error is logged and the returned view may be null.
	 */
	public View getAlarmMonthlyData(long locatorId, int oneMonth)
	{
		UpdateCalendarView = UpdateCalendarView;
		this.locatorId = locatorId;
   		DBMgr myDb = new DBMgr(mContext);
   		Cursor myDateCursor = null;
   		boolean needcloseCursor = false;
   		
		try
		{
    		if (debug) Log.d(TAG," loading calendar getAlarmMonthlyData start ");

			selectView = inflater.inflate(R.layout.memo_calendar_view,null,false);

			memo_calendar_viewSecurityHightlightsLayout = (RelativeLayout)selectView.findViewById(R.id.memo_calendar_viewSecurityHightlightsLayout);
			monthChangeTV  = (TextView) selectView.findViewById(R.id.monthChangeTV);
			memo_calendar_viewRightBTN = (Button) selectView.findViewById(R.id.memo_calendar_viewRightBTN);
			memo_calendar_viewLeftBTN = (Button) selectView.findViewById(R.id.memo_calendar_viewLeftBTN);
			memo_calendar_viewSecurityBar = (RelativeLayout)selectView.findViewById(R.id.memo_calendar_viewSecurityBar);
			memo_calendar_viewTimeTV = (TextView) selectView.findViewById(R.id.memo_calendar_viewTimeTV);
			
			monthChangeImageLeft = (ImageView)selectView.findViewById(R.id.monthChangeImageLeft);
			monthChangeImageRight = (ImageView)selectView.findViewById(R.id.monthChangeImageRight);
			
			monthChangeImageRight.setOnClickListener(this);
			monthChangeImageLeft.setOnClickListener(this);
			memo_calendar_viewLeftBTN.setOnClickListener(this);
			memo_calendar_viewRightBTN.setOnClickListener(this);

			if (debug) Log.d(TAG, " loading calendar getAlarmMonthlyData selectView " + selectView);
			memoCalendarTableLayout = (TableLayout) selectView.findViewById(R.id.memoCalendarTableLayout);
			if (debug) Log.d(TAG, " loading calendar getAlarmMonthlyData memoCalendarTableLayout " + memoCalendarTableLayout);
			memoCalendarTableLayout.removeAllViews();
			if (debug) Log.d(TAG, "memo_calendar_viewSecurityBar." + memo_calendar_viewSecurityBar.getWidth());


		    Calendar mCal = Calendar.getInstance();
	   	   
    		mySelectedMonth = mCal.get(Calendar.MONTH);
		    monthChangeTV.setText(mCal.get(Calendar.YEAR)+ "/" + (mySelectedMonth+1));
		    Log.d(TAG," getAlarmMonthlyData ");
    		refreshCalendarData(selectView, mySelectedMonth);
		}
		catch(Exception e)
		{
			Log.e(TAG," error getAlarmMonthlyData " + e.toString());
		}
		finally
		{
			if (needcloseCursor)
			{
				myDateCursor.close();
			}
			myDb.close();
		}
		
		return selectView;
	}
	
}
