/*
 * Supplies list rows for trackers held in a map keyed by position strings, so position 2 reads key
 * "2". Each row shows the tracker's name in a checkable text view and its phone in a second text
 * view. The check mark is set from the tracker's control type code. Rows are reused through a view
 * holder stored in the view tag.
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

public class AdminsAdapter extends BaseAdapter{
	/**
	 * The caller's map is held by reference. Its keys must run from "0" to size()-1, because
	 * getCount uses size() and every lookup uses the position as a string.
	 */
	private HashMap<String,TrackerModel> allMyTrackers = null;
	private String TAG = "AdminsAdapter";
	private Context mContext;

	private LayoutInflater   inflater;

	public  AdminsAdapter(Context c , HashMap<String,TrackerModel> all) {        
		allMyTrackers = all;
		mContext = c;
		inflater    = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return allMyTrackers.size();
	}

	@Override
	public TrackerModel getItem(int position) {
		// Returns null when no key matches the position text, for example position 2 in a map
		// whose keys are "0", "1" and "5".
		return allMyTrackers.get(position+"");
	}

	@Override
	public long getItemId(int position) {
		// Returns the model's _id value rather than the position.
		return allMyTrackers.get(position+"").get_id();
	}
	class ViewHolder {
		TextView dialog_phoneTV;
		CheckedTextView dialog_nameTV;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only new rows inflate the layout and look up their child views. Recycled rows take the
		// holder back from the tag, so findViewById runs once per row view.
		if (convertView == null) { 
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.dialog_single_item_row, null);
			holder.dialog_nameTV = (CheckedTextView) convertView.findViewById(R.id.dialog_single_item_row_NameTV);
			holder.dialog_phoneTV = (TextView) convertView.findViewById(R.id.dialog_single_item_row_NameDescriptionTV);
			convertView.setTag(holder);  
		} else {  
			holder = (ViewHolder) convertView.getTag();  
		}
		Log.d(TAG, position+" allMyTrackers "+allMyTrackers.get(position+"").getC_Tracker_name()+"..."+allMyTrackers.get(position+"").getC_Tracker_control_type());
		// Codes 4, 5, D and C clear the check, and codes 3, 7, 6, 2, B, F, E and A set it. Any
		// other code, or null, falls to the else branch and clears it. Every branch calls
		// setChecked, so a recycled row never keeps its old state; for example, control type "B"
		// gives a checked row.
		if(("4").equals(allMyTrackers.get(position+"").getC_Tracker_control_type())||("5").equals(allMyTrackers.get(position+"").getC_Tracker_control_type())
			||("D").equals(allMyTrackers.get(position+"").getC_Tracker_control_type())||("C").equals(allMyTrackers.get(position+"").getC_Tracker_control_type())){
			holder.dialog_nameTV.setChecked(false);
		}else if(("3").equals(allMyTrackers.get(position+"").getC_Tracker_control_type())
				||("7").equals(allMyTrackers.get(position+"").getC_Tracker_control_type())
				||("6").equals(allMyTrackers.get(position+"").getC_Tracker_control_type())
				||("2").equals(allMyTrackers.get(position+"").getC_Tracker_control_type())
				||("B").equals(allMyTrackers.get(position+"").getC_Tracker_control_type())
				||("F").equals(allMyTrackers.get(position+"").getC_Tracker_control_type())
				||("E").equals(allMyTrackers.get(position+"").getC_Tracker_control_type())
				||("A").equals(allMyTrackers.get(position+"").getC_Tracker_control_type())){
			holder.dialog_nameTV.setChecked(true);
		}else{
			holder.dialog_nameTV.setChecked(false);
		}
		
		

		holder.dialog_nameTV.setText(allMyTrackers.get(position+"").getC_Tracker_name());
		holder.dialog_phoneTV.setText(allMyTrackers.get(position+"").getC_Tracker_phone());
		return convertView;

	}
}
