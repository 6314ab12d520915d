/*
 * Builds checkable rows for trackers stored in a map keyed by position strings, showing each
 * tracker's name and phone. It has the same structure as AdminsAdapter but checks a smaller set of
 * control type codes. Rows are reused via a view holder kept in the view tag. Logging stays off
 * unless the debug flag is set.
 */
package com.solritia.locator_gprs.utils;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.utils.models.TrackerModel;

import java.util.HashMap;

public class AlarmsTrackerAdapter extends BaseAdapter{
	private HashMap<String,TrackerModel> allMyTrackers = null;
	private String TAG = "AdminsAdapter";
	private Context mContext;

	private LayoutInflater   inflater;
	/**
	 * When true, the constructor logs the map size and the entry under key "0", and getItemId and
	 * getView log each lookup.
	 */
	private Boolean debug = false;

	public  AlarmsTrackerAdapter(Context c , HashMap<String,TrackerModel> all) {        
		allMyTrackers = all;
		mContext = c;
		if(debug) Log.d(TAG, "allMyTrackers "+allMyTrackers.size());
		if(debug) Log.d(TAG, "allMyTrackers first object "+allMyTrackers.get("0"));
		inflater    = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return allMyTrackers.size();
	}

	@Override
	public TrackerModel getItem(int position) {
		// The position becomes its string key, so the map needs keys "0" to size()-1. A missing
		// key yields null.
		return allMyTrackers.get(position+"");
	}

	@Override
	public long getItemId(int position) {
		if(debug) Log.d(TAG, "getItemId "+position);
		// Returns the tracker's own _id, not the position.
		return allMyTrackers.get(position+"").get_id();
	}
	class ViewHolder {
		TextView dialog_phoneTV;
		CheckedTextView dialog_nameTV;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Inflates and binds the child views only for a new row. A recycled row reuses the holder
		// saved in its tag.
		if (convertView == null) { 
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.dialog_single_item_row, null);
			holder.dialog_nameTV = (CheckedTextView) convertView.findViewById(R.id.dialog_single_item_row_NameTV);
			holder.dialog_phoneTV = (TextView) convertView.findViewById(R.id.dialog_single_item_row_NameDescriptionTV);
			convertView.setTag(holder);  
		} else {  
			holder = (ViewHolder) convertView.getTag();  
		}
		if(debug)Log.d(TAG, "allMyTrackers "+allMyTrackers.size());
		if(debug)Log.d(TAG, "allMyTrackers "+position+"..."+allMyTrackers.get(position+""));
		// Only types 3, 5 and 7 are checked; every other type is cleared so a recycled row
		// never keeps a stale check state.
		if(("3").equals(allMyTrackers.get(position+"").getC_Tracker_control_type())
				||("5").equals(allMyTrackers.get(position+"").getC_Tracker_control_type())
				||("7").equals(allMyTrackers.get(position+"").getC_Tracker_control_type())){
			holder.dialog_nameTV.setChecked(true);
		} else {
			holder.dialog_nameTV.setChecked(false);
		}

		// The name goes on the checkable view and the phone on the second text view, both
		// rewritten on every bind.
		holder.dialog_nameTV.setText(allMyTrackers.get(position+"").getC_Tracker_name());
		holder.dialog_phoneTV.setText(allMyTrackers.get(position+"").getC_Tracker_phone());
		return convertView;

	}
}
