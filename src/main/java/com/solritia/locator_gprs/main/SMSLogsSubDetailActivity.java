/*
 * Shows the local phone's SMS logs for one time range, taken from the extras that
 * SMSLogsDetailActivity sets when a row is tapped. onCreate reads the start time, end time and
 * title, loads the local person through DBMgr and, only if that person exists, binds a
 * LocalPersonLogsAdapter built with true and the range, then shows the title. The database is
 * closed in a finally block whether or not loading failed.
 */
package com.solritia.locator_gprs.main;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.adapters.LocalPersonLogsAdapter;
import com.solritia.locator_gprs.db.DBMgr;
import com.solritia.locator_gprs.utils.models.LocalPersonModel;
import com.solritia.locator_gprs.utils.models.LocatorModel;

/**
 * Show the local cell phone's SMS logs within one time range.
 */
public class SMSLogsSubDetailActivity extends Activity implements View.OnClickListener {
	private TextView sms_count_index_titleTV;
	private TextView sms_count_index_recordContentTV;
	private TextView sms_count_index_recordsTitleTV;
	private TextView sms_count_index_dateChangeTitleTV;
	private TextView sms_count_index_dateChangeContentTV;

	private ListView sms_count_index_dataListView;

	private SharedPreferences sharePref;
	private String TAG = "SMSLogsSubDetailActivity";
	private LayoutInflater inflater;
	private long queryStartTime;
	private long queryEndTime;
	private String queryTitle;
 
	private Context mContext; 
	private LocatorModel onlyLocatorModel;
	private LocalPersonModel localPersonModel;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// set no title for this page
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mContext = this;
		

		// set the main view for this page
		setContentView(R.layout.sms_count_index);
		sms_count_index_dataListView = (ListView) findViewById(R.id.sms_count_index_dataListView);
		sms_count_index_titleTV = (TextView) findViewById(R.id.sms_count_index_titleTV);
	
		Bundle extras = getIntent().getExtras();
		   
		   
		if (extras != null) {
			// Keys keep the sender's spelling; a missing key gives -1, which is passed to the
			// adapter unchanged.
			queryEndTime = extras.getLong("quertEndTime", -1);
			queryStartTime = extras.getLong("quertStartTime", -1);
			queryTitle = extras.getString("queryTimeTitle");
			
			Log.d(TAG," SMSLogsDetailActivity queryTitle "+queryTitle);
			Log.d(TAG," SMSLogsDetailActivity queryStartTime "+queryStartTime);
			Log.d(TAG," SMSLogsDetailActivity queryEndTime "+queryEndTime);
			 DBMgr myDB = new DBMgr(mContext);
			 try{
					localPersonModel = myDB.getLocalPerson();
					// With no local person, no adapter is set and the title keeps its layout text.
					if(localPersonModel!=null){
						LocalPersonLogsAdapter localPersonLogsAdapter = new LocalPersonLogsAdapter(mContext, true,queryStartTime, queryEndTime);
						sms_count_index_dataListView.setAdapter(localPersonLogsAdapter);
				 		sms_count_index_titleTV.setText(queryTitle);
					}  
			 	} catch (Exception e) {
			 		Log.e(TAG,"SMSLogsSubDetailActivity oncreate error "+e.toString());
				} finally {
					 myDB.close();
				}
			}
	}

	
	@Override
	public void onClick(View oneView) {
		
	}


}
