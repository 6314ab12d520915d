/*
 * Builds the list rows for the trackers attached to one locator, loading them once from the
 * "Tracker" table when the adapter is constructed. The constructor holds aside the row whose admin
 * field is "7" as the admin model and puts every other row into the list behind getCount, getItem
 * and getView. getView recycles row views through ViewHolder, and setView fills the text, picks
 * which buttons show from the tracker status, and tags each button with its holder. onClick uses
 * those tags to find the tracker. Allow and deny change or delete its database row, send a type-4
 * command to the locator's phone and broadcast a refresh. Cancel opens a confirmation dialog whose
 * positive button sends a type-8 command, deletes the row and restarts the admin page, with
 * currentTrackerModel carrying the clicked tracker from onClick to that listener.
 */
package com.solritia.locator_gprs.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.db.DBMgr;
import com.solritia.locator_gprs.main.LocatorAdminPage;
import com.solritia.locator_gprs.utils.models.CommandModel;
import com.solritia.locator_gprs.utils.models.LocatorModel;
import com.solritia.locator_gprs.utils.models.TrackerModel;
import com.solritia.locator_gprs.utils.receivers.SendCommandUtils;

import java.util.ArrayList;

/**
 * The adapter is the click listener for every row button, and onClick tells them apart by view id.
 */
public class TrackerAdapter extends BaseAdapter implements View.OnClickListener {
	private String TAG = "TrackerAdapter";
	private Context mContext;
	private LayoutInflater inflater;
	/**
	 * Only non-admin trackers, in cursor order. Every position given to getItem, getItemId or
	 * getView indexes this list, so the admin tracker never appears as a row.
	 */
	private ArrayList<TrackerModel>allMyTrackerLists = null;
	private TrackerModel oneTM = null;
	/**
	 * Stays null when no row has admin field "7". If several rows do, the last one read wins,
	 * because the setter overwrites it.
	 */
	private TrackerModel adminTrackerModel = null;
	private long locatorId;
	/**
	 * Loaded once. Its name fills the delete dialog and its phone is the receiver of every command
	 * sent from this adapter.
	 */
	private LocatorModel onlyLocatorModel = null;
	/**
	 * Written by each button click and read later by confirmDeleteTrackerListener, so it always
	 * holds the most recently clicked tracker.
	 */
	private TrackerModel currentTrackerModel = null;
	
	/**
	 * Reads the database on the calling thread. Nothing reloads the data later, so changes show
	 * only through a new adapter. Any exception is logged and leaves whatever was read so far, and
	 * the finally block still closes the cursor and the DBMgr.
	 */
	public TrackerAdapter(Context context, long locatorId) {
		super();
		mContext = context;
		this.locatorId = locatorId;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		allMyTrackerLists = new ArrayList<TrackerModel>();
		DBMgr myDB = new DBMgr(mContext);
		Cursor trackerCursor  = null;
		try{
			// The filter is built by appending the numeric locator id to the where clause.
			trackerCursor  = myDB.selectWhere("Tracker", "locator_id = "+this.locatorId);
			// A null or empty cursor leaves the list empty and the admin model null, but the
			// locator model is still loaded below.
			if(trackerCursor == null || trackerCursor.getCount() <= 0){

			}else{
				trackerCursor.moveToFirst();
				while (!trackerCursor.isAfterLast()) {
					Log.d(TAG, TAG+" trackerCursor "+trackerCursor);
					oneTM = new TrackerModel(trackerCursor);
					Log.d(TAG, TAG+" oneTM "+oneTM);
					if(oneTM.getC_Tracker_admin().equals("7")){
						this.setMyAdminTrackerModel(oneTM);
					}else{
						allMyTrackerLists.add(oneTM);	
					}		
					trackerCursor.moveToNext();
				}			
			}
			// Runs after the tracker loop, so an exception inside the loop skips it and
			// onlyLocatorModel stays null.
			onlyLocatorModel = myDB.getLocatorModel(locatorId);
		}catch(Exception e){
			Log.e(TAG, "LocatorAdapter error "+e.toString());			
		}finally{
			if(trackerCursor != null){
				trackerCursor.close();
			}
			myDB.close();
		}
	}
	
	public TrackerModel getMyAdminModel() {
		return adminTrackerModel;
	}

	public void setMyAdminTrackerModel(TrackerModel oneTrackerModel) {
		this.adminTrackerModel = oneTrackerModel;
	}

	@Override
	public int getCount() {
		return allMyTrackerLists.size();
	}

	@Override
	public TrackerModel getItem(int position) {
		return allMyTrackerLists.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Returns the tracker's database _id rather than the list position.
		return allMyTrackerLists.get(position).get_id();
	}
	
	/**
	 * Caches one row's views. localTrackerModel is replaced on every bind, so a recycled row's
	 * buttons act on the tracker it currently shows.
	 */
	class ViewHolder {
        ImageView tracker_row_locator_display_pictureIV;
        TextView tracker_row_locator_display_phoneTV;
        TextView tracker_row_locator_display_nameTV;
        ImageButton tracker_row_locator_display_CancelBTN;
        Button tracker_row_locator_display_allowedBTN;
        Button tracker_row_locator_display_deniedBTN;
        TrackerModel localTrackerModel;
	}
	
	/**
	 * Binds one tracker to a holder and returns the same holder. Exceptions are logged, leaving
	 * the row partly filled.
	 */
	private ViewHolder setView(ViewHolder holder, TrackerModel oneTM){
		DBMgr myDB = null;
		try{
			myDB = new DBMgr(mContext);
			String onePhoneRow = "";	
			boolean canIDelete = true;
			// The cancel button is hidden only when an admin tracker exists and its control type
			// is "4" or "5". With no admin, cancel is shown.
			if(adminTrackerModel != null && (adminTrackerModel.getC_Tracker_control_type().equals("4")|| adminTrackerModel.getC_Tracker_control_type().equals("5"))){
				canIDelete = false;
			}
			Log.d(TAG, TAG+" setView getC_Tracker_name "+oneTM.getC_Tracker_name()+"..."+oneTM.getC_Tracker_control_type());
			Log.d(TAG, TAG+" setView canIDelete "+canIDelete);
			onePhoneRow = oneTM.getC_Tracker_phone();
			// The status string picks the buttons. "2" shows allow and deny and hides cancel,
			// while "1", "0" and "3" hide allow and deny and show cancel only when canIDelete is
			// true. Any other status changes no visibility, so a recycled row keeps its previous
			// buttons and shows just the phone. For example, phone "555" with status "1" becomes
			// "555" followed by a space and the tracking label.
			if(oneTM.getC_Tracker_status().equals("2")){//waiting
				onePhoneRow += " "+mContext.getString(R.string.common_data_tracker_waiting);
				holder.tracker_row_locator_display_allowedBTN.setVisibility(View.VISIBLE);
				holder.tracker_row_locator_display_deniedBTN.setVisibility(View.VISIBLE);
				holder.tracker_row_locator_display_CancelBTN.setVisibility(View.GONE);
			}else if(oneTM.getC_Tracker_status().equals("1")){//tracking
				onePhoneRow += " "+mContext.getString(R.string.common_data_tracker_tracking);
				holder.tracker_row_locator_display_allowedBTN.setVisibility(View.GONE);
				holder.tracker_row_locator_display_deniedBTN.setVisibility(View.GONE);
				if(canIDelete){
					holder.tracker_row_locator_display_CancelBTN.setVisibility(View.VISIBLE);
				}else{
					holder.tracker_row_locator_display_CancelBTN.setVisibility(View.GONE);
				}
			}else if(oneTM.getC_Tracker_status().equals("0")){//cancelled
				onePhoneRow += " "+mContext.getString(R.string.common_data_tracker_cancelled);
				holder.tracker_row_locator_display_allowedBTN.setVisibility(View.GONE);
				holder.tracker_row_locator_display_deniedBTN.setVisibility(View.GONE);
				if(canIDelete){
					holder.tracker_row_locator_display_CancelBTN.setVisibility(View.VISIBLE);
				}else{
					holder.tracker_row_locator_display_CancelBTN.setVisibility(View.GONE);
				}
			}else if(oneTM.getC_Tracker_status().equals("3")){//cancelled
				onePhoneRow += " "+mContext.getString(R.string.common_data_tracker_cancelled);
				holder.tracker_row_locator_display_allowedBTN.setVisibility(View.GONE);
				holder.tracker_row_locator_display_deniedBTN.setVisibility(View.GONE);
				if(canIDelete){
					holder.tracker_row_locator_display_CancelBTN.setVisibility(View.VISIBLE);
				}else{
					holder.tracker_row_locator_display_CancelBTN.setVisibility(View.GONE);
				}
			}			
			holder.tracker_row_locator_display_phoneTV.setText(onePhoneRow);
			holder.tracker_row_locator_display_nameTV.setText(oneTM.getC_Tracker_name());
			holder.tracker_row_locator_display_CancelBTN.setOnClickListener(this);
			// The holder, not the model, is the tag, so onClick reads localTrackerModel when the
			// click happens. Setting it here points recycled rows at their new tracker.
			holder.localTrackerModel = oneTM;
			holder.tracker_row_locator_display_CancelBTN.setTag(holder);
			holder.tracker_row_locator_display_deniedBTN.setTag(holder);
			holder.tracker_row_locator_display_allowedBTN.setTag(holder);
		}catch(Exception e){
			Log.e(TAG, "setView error "+e.toString());
		}finally{
			myDB.close();
		}
		return holder;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Inflates and wires listeners only for a new row. A recycled row brings its holder back
		// through the view tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.tracker_row, null);
			holder.tracker_row_locator_display_pictureIV = (ImageView) convertView.findViewById(R.id.tracker_row_locator_display_pictureIV);
			holder.tracker_row_locator_display_phoneTV = (TextView) convertView.findViewById(R.id.tracker_row_locator_display_phoneTV);
			holder.tracker_row_locator_display_nameTV = (TextView) convertView.findViewById(R.id.tracker_row_locator_display_nameTV);			
			holder.tracker_row_locator_display_CancelBTN = (ImageButton) convertView.findViewById(R.id.tracker_row_locator_display_CancelBTN);
			holder.tracker_row_locator_display_CancelBTN.setOnClickListener(this);
			holder.tracker_row_locator_display_allowedBTN = (Button) convertView.findViewById(R.id.tracker_row_locator_display_allowedBTN);
			holder.tracker_row_locator_display_deniedBTN = (Button) convertView.findViewById(R.id.tracker_row_locator_display_deniedBTN);		
			holder.tracker_row_locator_display_allowedBTN.setOnClickListener(this);
			holder.tracker_row_locator_display_deniedBTN.setOnClickListener(this);
			// A placeholder until setView, which runs right after on every call, replaces it.
			holder.localTrackerModel = new TrackerModel();
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The position indexes the non-admin list, matching getCount.
		final TrackerModel oneTM = allMyTrackerLists.get(position);
		setView(holder, oneTM);
		return convertView;
	}
	
	@Override
	public void onClick(View view) {
		Log.d(TAG, "clicked in tracker adapter");		
		Log.d(TAG, "clicked in tracker adapter view.getId() "+view.getId()+".."+R.id.tracker_row_locator_display_CancelBTN);
		if(view.getId() == R.id.tracker_row_locator_display_CancelBTN){	
			final ViewHolder oneHolder = (ViewHolder) view.getTag();
			currentTrackerModel = oneHolder.localTrackerModel;
			Log.d(TAG, "oneHolder "+oneHolder);
			Log.d(TAG, "oneHolder holder.tracker_row_locator_display_nameTV "+oneHolder.tracker_row_locator_display_nameTV.getText().toString());
			Log.d(TAG, "oneHolder myTrackerId "+currentTrackerModel.get_id());
			// Deletion waits for the positive button, which reads currentTrackerModel as set just
			// above.
			new AlertDialog.Builder(mContext)
			.setPositiveButton(R.string.button_values_finish, confirmDeleteTrackerListener)
			.setNegativeButton(R.string.button_values_cancel, allClickCancelListener)
			.setTitle(mContext.getString(R.string.common_data_delete_tracker_title))
			.setMessage(String.format(mContext.getString(R.string.common_data_delete_tracker), onlyLocatorModel.getName(),currentTrackerModel.getC_Tracker_name()))
			.setIcon(R.drawable.state_warn)
			.setOnCancelListener(allCancelListener)
			.create()
			.show();
		}else if(view.getId() == R.id.tracker_row_locator_display_allowedBTN){
			ViewHolder oneHolder = (ViewHolder) view.getTag();
			currentTrackerModel = oneHolder.localTrackerModel;
			DBMgr myDb = new DBMgr(mContext);
			try{			
				// The control type follows the device type: "A" gives "0" and anything else gives
				// "8". It is written into the in-memory model first so the database update and the
				// command privilege below use the same value.
				if(currentTrackerModel.getC_Tracker_device_type().equals("A")){
					currentTrackerModel.setC_Tracker_control_type("0");
				}else{
					currentTrackerModel.setC_Tracker_control_type("8");
				}
				// The locator's tracker count is passed to the update as its sequence argument.
				int mySeq = myDb.getTrackerCnt(onlyLocatorModel.get_id());	
				// Writes status "1", which setView shows as tracking.
				myDb.updateTrackerStatus( currentTrackerModel.get_id(), currentTrackerModel.getC_Tracker_control_type(), "1",
						currentTrackerModel.getC_Tracker_phone(), currentTrackerModel.getC_Tracker_alarm_notify(), 
						currentTrackerModel.getC_Tracker_device_type(), mySeq);
				
				SendCommandUtils scu = new SendCommandUtils(mContext);
				CommandModel oneCM = new CommandModel();
				// The same command type as deny. Permission "1" here against "0" there tells them
				// apart.
				oneCM.setType(4);
				oneCM.setOnePhone(currentTrackerModel.getC_Tracker_phone());
				oneCM.setOnePrivilege(currentTrackerModel.getC_Tracker_control_type());
				oneCM.setPermission("1");
				oneCM.setReceiverNumber(onlyLocatorModel.getPhone());
				scu.sendOneCommand(oneCM);
				
			}catch(Exception e){
				Log.e(TAG, " allow tracker error "+e.toString());
			}finally{
				myDb.close();
				// Runs in finally, so the admin page is told to refresh even when the update or
				// the send fails.
				Intent i = new Intent(LocatorAdminPage.TRACKER_REFRESHED_CHANGE);
		    	mContext.sendBroadcast(i);
			}			
		}else if(view.getId() == R.id.tracker_row_locator_display_deniedBTN){			
			ViewHolder oneHolder = (ViewHolder) view.getTag();
			currentTrackerModel = oneHolder.localTrackerModel;
			DBMgr myDb = new DBMgr(mContext);
			try{				
				Log.d(TAG, " denie tracker currentTrackerModel "+currentTrackerModel);
				Log.d(TAG, " denie tracker currentTrackerModel get_id "+currentTrackerModel.get_id());
				Log.d(TAG, " denie tracker currentTrackerModel getC_Tracker_control_type "+currentTrackerModel.getC_Tracker_control_type());
				Log.d(TAG, " denie tracker currentTrackerModel getC_Tracker_phone "+currentTrackerModel.getC_Tracker_phone());
				// The row is deleted before the command is built, so a failure while sending still
				// leaves the row removed.
				myDb.deleteTracker(currentTrackerModel.get_id());
				
				SendCommandUtils scu = new SendCommandUtils(mContext);
				CommandModel oneCM = new CommandModel();
				oneCM.setType(4);				
				oneCM.setOnePhone(currentTrackerModel.getC_Tracker_phone());
				// The privilege is "1" for device type "A" and "9" otherwise, which differs from
				// the values the allow branch uses.
				if(currentTrackerModel.getC_Tracker_device_type().equals("A")){					
					oneCM.setOnePrivilege("1");
				}else{
					oneCM.setOnePrivilege("9");
				}
				oneCM.setPermission("0");
				oneCM.setReceiverNumber(onlyLocatorModel.getPhone());
				scu.sendOneCommand(oneCM);
				
			}catch(Exception e){	
				Log.e(TAG, " denie tracker error "+e.toString());
			}finally{
				myDb.close();
				Intent i = new Intent(LocatorAdminPage.TRACKER_REFRESHED_CHANGE);
		    	mContext.sendBroadcast(i);
			}			
		}
	}
	
	/**
	 * Positive button of the delete dialog. It acts on currentTrackerModel, the tracker from the
	 * latest cancel click.
	 */
	DialogInterface.OnClickListener confirmDeleteTrackerListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			DBMgr myDB = new DBMgr(mContext);
			try{		
				Log.d(TAG, "confirmAddingTrackerListener start locatorId "+locatorId);
				SendCommandUtils scu = new SendCommandUtils(mContext);
				CommandModel oneCM = new CommandModel();
				// The command is sent before the database delete. If sending throws, the delete is
				// skipped, but the finally block still restarts the page.
				oneCM.setType(8);
				oneCM.setReceiverNumber(onlyLocatorModel.getPhone());
				oneCM.setRemovePhone(currentTrackerModel.getC_Tracker_phone());
				scu.sendOneCommand(oneCM);
				
				myDB.deleteTracker(currentTrackerModel.get_id());
			}catch(Exception e){
				Log.e(TAG, "error in  confirmAddingTrackerListener "+e.toString());
			}finally{
				myDB.close();
				// Reopens LocatorAdminPage for the same locator, passing its id under the key from
				// a string resource, with FLAG_ACTIVITY_NO_HISTORY set.
				Intent oneI = new Intent(mContext, LocatorAdminPage.class);
				oneI.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				Bundle oneBund = new Bundle();	
				oneBund.putLong(mContext.getString(R.string.report_location_locator_id), locatorId);
				oneI.putExtras(oneBund);
				mContext.startActivity(oneI);
			}
			// Runs only after the finally block has started the activity.
			dialog.dismiss();
		}		
	};
	
	/**
	 * The negative button only dismisses, so nothing is sent or deleted.
	 */
	DialogInterface.OnClickListener allClickCancelListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}		
	};
	
	/**
	 * Cancelling by back press or outside touch also just dismisses, the same as the negative
	 * button.
	 */
	DialogInterface.OnCancelListener allCancelListener = new DialogInterface.OnCancelListener() {		
		@Override
		public void onCancel(DialogInterface dialog) {
			dialog.dismiss();
		}
	};

}
