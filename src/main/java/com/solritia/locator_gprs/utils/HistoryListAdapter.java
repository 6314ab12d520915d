/*
 * Adapts a cursor of SMS log rows to a list of history rows showing time, address and a status
 * icon. The constructor copies every row into SMSLogsModel objects at once, so later cursor
 * changes do not reach the list, and it leaves the cursor past its last row. getView reuses
 * recycled row views through a ViewHolder stored as the view tag.
 */
package com.solritia.locator_gprs.utils;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.utils.models.SMSLogsModel;

import java.util.ArrayList;

public class HistoryListAdapter extends BaseAdapter{
	private Context mContext;
	private LayoutInflater inflater; 
	private ArrayList<SMSLogsModel> locationList;
	private int displayType;
	public HistoryListAdapter(Context context, Cursor oneCursor, int myDisplayType) {
		super();
		
		this.mContext = context;
		this.locationList = new ArrayList<SMSLogsModel>();
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.displayType = myDisplayType;
		// A null or empty cursor gives an empty list and a count of 0; the cursor is not closed
		// here.
		if(null != oneCursor && oneCursor.getCount() > 0){
               oneCursor.moveToFirst();

               while (!oneCursor.isAfterLast()){
            	   SMSLogsModel oneSMS = new SMSLogsModel(oneCursor,mContext);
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
		// A row is inflated only when no recycled view is offered; otherwise the holder saved in
		// its tag avoids repeated findViewById lookups.
		if (convertView== null) {
			convertView= inflater.inflate(R.layout.history_location_row, null);
			holder = new ViewHolder();
			holder.myTime = (TextView)convertView.findViewById(R.id.locationRow_TimeTV);
			holder.myAddress = (TextView)convertView.findViewById(R.id.locationRow_AddressTV);
			holder.rowPic = (ImageView)convertView.findViewById(R.id.locationRow_Pic);
	
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.myTime.setText(locationList.get(position).getSmsTime());
		holder.myAddress.setText(locationList.get(position).getAddress());		
		Log.d("", " locationList.get(position).getAddress() "+locationList.get(position).getAddress());
		
		// Obtained value "0" picks the object_agps icon; any other value, including null, picks
		// object_standby_s.
		if("0".equals(locationList.get(position).getObtained())){
            holder.rowPic.setBackgroundResource(R.drawable.object_agps);
        }else{	            	        	
        	holder.rowPic.setBackgroundResource(R.drawable.object_standby_s);
        }		
	              
		holder.myTime.setTextColor(this.mContext.getResources().getColor(R.color.LightGrayTextColor));
		holder.myAddress.setTextColor(this.mContext.getResources().getColor(R.color.LightGrayTextColor));
		return convertView;
	}	
	class ViewHolder {
    	TextView myTime;
    	TextView myAddress;
    	ImageView rowPic;		
    }
}
