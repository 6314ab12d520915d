/*
 * Builds one alarm history row per batch from a cursor of SMS log rows. The constructor walks the
 * cursor, parses each row's batch and locator id, and adds a SecurityLogModel to locationList for
 * each new batch, while the map tmp keeps the last SMSLogsModel seen for each batch id. getView
 * looks that model up by the entry's batch number and shows its time and address, so each batch's
 * row displays the data of its last cursor row.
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
import com.solritia.locator_gprs.db.DBMgr;
import com.solritia.locator_gprs.utils.models.SMSLogsModel;
import com.solritia.locator_gprs.utils.models.SecurityLogModel;

import java.util.ArrayList;
import java.util.HashMap;

public class HistoryNewListAlarmAdapter extends BaseAdapter{
	private Context mContext;
	private LayoutInflater inflater; 
	private ArrayList<SecurityLogModel> locationList;
	private SecurityLogModel oneSecureLog;
	private String TAG = HistoryNewListAlarmAdapter.class.getSimpleName();
//key:batch ID,value Model
	HashMap<String, SMSLogsModel> tmp = new HashMap<String, SMSLogsModel>();
	public HistoryNewListAlarmAdapter(Context context, Cursor oneCursor) {
		super();
		this.mContext = context;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        locationList = new ArrayList<SecurityLogModel>();
        
        DBMgr myDB = new DBMgr(mContext);
		try{
			Log.d(TAG,"HistoryNewListAlarmAdapter start ");
		    if(null != oneCursor && oneCursor.getCount() > 0){
		        oneCursor.moveToFirst();
		        SMSLogsModel startingSMSModel; // starting smsLogModel
		        
		        while (!oneCursor.isAfterLast()){						
		        	startingSMSModel = new SMSLogsModel(oneCursor, mContext);//make for new model
		        	Log.d(TAG,"HistoryNewListAlarmAdapter start startingSMSModel "+startingSMSModel);
		        	Log.d(TAG,"HistoryNewListAlarmAdapter start startingSMSModel.getBatch()  "+startingSMSModel.getBatch());
		        	// A batch or locator id that is not a number throws; the catch below logs it,
		        	// the loop stops and the entries built so far stay in the list.
		        	long oneBatchId = Long.parseLong(startingSMSModel.getBatch());
		        	Log.d(TAG,"HistoryNewListAlarmAdapter start startingSMSModel oneBatchId "+oneBatchId);
					// Rows with batch -1 are skipped entirely and get no list entry.
					if(oneBatchId!=-1){
						long oneLocatorId = Long.parseLong(startingSMSModel.getLocator_id());
						Log.d(TAG,"HistoryNewListAlarmAdapter start startingSMSModel oneLocatorId "+oneLocatorId);
						// A repeated batch only replaces the stored model: with rows A then B for
						// batch 7, the list keeps one entry for 7 and tmp maps "7" to B.
						if(tmp.containsKey("" + oneBatchId)) {
							tmp.put("" + oneBatchId, startingSMSModel);
				    	}else{
				    		oneSecureLog = new SecurityLogModel();
				    		oneSecureLog.setStartingSMSModel(startingSMSModel);
				    		oneSecureLog.setLocatorId(oneLocatorId);
				    		oneSecureLog.set_id(oneBatchId);
				    		// A batch id outside the int range makes parseInt throw, which ends
				    		// the loop through the catch.
				    		oneSecureLog.setBatch(Integer.parseInt(String.valueOf(oneBatchId)));
				    		tmp.put("" + oneBatchId, startingSMSModel);
				    		locationList.add(oneSecureLog);
				    	}        	
			    	}	
				    oneCursor.moveToNext();
		        }
		    }
		}catch(Exception e){
			Log.e(TAG,"erro in HistoryNewListAlarmAdapter error "+e.toString());
			
		}finally{
			myDB.close();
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
		// The item id is the batch id stored through set_id.
		return locationList.get(position).get_id();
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
		
		
		// The map was filled under the same batch string that getBatch returns here, so the lookup
		// finds the last model stored for that batch.
		if(locationList.get(position).getStartingSMSModel()!=null){
			int myId = locationList.get(position).getBatch();
			holder.myTime.setText(tmp.get(""+myId).getSmsTime());
			holder.myAddress.setText(tmp.get(""+myId).getAddress());
			
		}
		 

		return convertView;
	
	}	

	
	class ViewHolder {
		TextView myTime;
    	TextView myAddress;
		ImageView rowPic;	
		ImageView arrowPic;
    }
}
