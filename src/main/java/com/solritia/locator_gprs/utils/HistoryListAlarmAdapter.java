/*
 * Adapts a cursor of SMS log rows to a list of alarm history rows that show only time and address.
 * The constructor copies every row into SMSLogsModel objects at once and leaves the cursor past
 * its last row; getView reuses recycled rows through a ViewHolder kept in the view tag.
 */
package com.solritia.locator_gprs.utils;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.utils.models.SMSLogsModel;

import java.util.ArrayList;

public class HistoryListAlarmAdapter extends BaseAdapter{
	private Context mContext;
	private LayoutInflater inflater; 
	private ArrayList<SMSLogsModel> locationList;
	/**
	 * Holds the last model read by the constructor; getView reads only locationList.
	 */
	private SMSLogsModel oneSMS;


	public HistoryListAlarmAdapter(Context context, Cursor oneCursor) {
		super();
		
		this.mContext = context;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        locationList = new ArrayList<SMSLogsModel>();

		
	
        // A null or empty cursor gives an empty list; the cursor is not closed here.
        if(null != oneCursor && oneCursor.getCount() > 0){
            oneCursor.moveToFirst();

            while (!oneCursor.isAfterLast()){
            	oneSMS = new SMSLogsModel(oneCursor, mContext);
            	locationList.add(oneSMS);
                oneCursor.moveToNext();
            }
        }
		
	}
	@Override
	public int getCount() {
		return locationList.size();
	}

	@Override
	public Object getItem(int arg0) {
		return locationList.get(arg0);
	}

	@Override
	public long getItemId(int position) {
		// Row ids come from each model's getSid value, not from the list position.
		return locationList.get(position).getSid();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final ViewHolder holder;
		if (convertView== null) {
			convertView= inflater.inflate(R.layout.history_alarm_row, null);
			holder = new ViewHolder();
			holder.myTime = (TextView)convertView.findViewById(R.id.locationRow_TimeTV);
			holder.myAddress = (TextView)convertView.findViewById(R.id.locationRow_AddressTV);
	
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.myTime.setText(locationList.get(position).getSmsTime());
		holder.myAddress.setText(locationList.get(position).getAddress());
	
		return convertView;
	}	
	class ViewHolder {
    	TextView myTime;
    	TextView myAddress;
		ImageView rowPic;		
    }
}
