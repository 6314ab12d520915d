/*
 * Lists every locator from the Locator table with a checkbox and keeps which ones are ticked in
 * allStatus, keyed by the id as a decimal string. All locators start ticked. Ticking or unticking
 * a row updates allStatus and then calls refreshMap on the MultipleMap passed in, and
 * getLocatorDisplayList reads the current choice as a quoted, comma-separated id list. getView
 * binds rows and records the holder of each visible position, so updateStatus can rebind one row
 * in place.
 */
package com.solritia.locator_gprs.adapters;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.db.DBMgr;
import com.solritia.locator_gprs.main.MultipleMap;
import com.solritia.locator_gprs.utils.models.LocatorModel;
import com.solritia.locator_gprs.utils.models.SMSLogsModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class LocatorPopUpWindowAdapter extends BaseAdapter {
	private String TAG ="LocatorPopUpWindowAdapter" ;
	private Context mContext ;
	private LayoutInflater inflater ;

	private ArrayList<LocatorModel> allMyLocatorLists = null ;
	private LocatorModel oneLM = null ;
	private SMSLogsModel oneSMS ;
	/**
	 * Tick state per locator id string; the constructor and setId add or overwrite entries, and
	 * nothing removes them.
	 */
	private HashMap<String, Boolean > allStatus = new HashMap<String, Boolean >();
	private MultipleMap mm ;
	/**
	 * Holder of each on-screen row by position, null where no view is bound or where the holder
	 * has moved to another row.
	 */
	private ArrayList<ViewHolder> allMyHolder = new ArrayList<ViewHolder> () ;
	private int displayType ;
	/**
	 * Reads all Locator rows once. An exception is logged, and the rows read before it stay. The
	 * cursor and DBMgr are closed in every case.
	 */
	public LocatorPopUpWindowAdapter(Context context ,  MultipleMap mm ) {
		mContext = context ;

		this.mm = mm ;

		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) ;

		allMyLocatorLists = new ArrayList<LocatorModel>() ;
		DBMgr myDB = new DBMgr(mContext) ;
		Cursor locatorCursor = null;
		try{
			locatorCursor = myDB.select("Locator");
			if(locatorCursor!=null && locatorCursor.getCount()>0){
				locatorCursor.moveToFirst();
				while (!locatorCursor.isAfterLast()) {

					oneLM = new LocatorModel(locatorCursor);
					allMyLocatorLists.add( oneLM );
					allStatus.put(oneLM.get_id()+"", true) ;
					locatorCursor.moveToNext();
				}

			}   
		}catch(Exception e){
			Log.e(TAG, "LocatorAdapter error " + e.toString());
		}finally{
			if(locatorCursor!=null)locatorCursor.close();
			myDB.close();
		}	
	}

	/**
	 * Joins the ids still ticked as quoted values and cuts the trailing comma, so ticked ids 3 and
	 * 7 give '3','7' in HashMap iteration order. If none are ticked, the result is an empty
	 * string.
	 */
	public String getLocatorDisplayList(){
		String finalList = "" ;
		StringBuffer idList = new StringBuffer() ;

		boolean currentStatus = false ;
		Set<String> allIds = allStatus.keySet() ;
		for(Iterator<String> iter = allIds.iterator() ; iter.hasNext() ;){
			String oneKey = iter.next() ;
			currentStatus = allStatus.get(oneKey) ;
			if(currentStatus){
				idList.append("'"+oneKey+"',") ;
			}
		}

		if(idList.length() > 0){
			finalList = idList.substring(0, idList.length() - 1) ;
		}else{
			finalList = "" ;
		}
		return finalList ;
	}
	/**
	 * Uses the same string form of the id as the constructor, so lookups match. It redraws no row.
	 */
	public void setId( long lid , boolean status ){
		allStatus.put( lid+"" , status ) ;
	}

	@Override
	public int getCount() {
		return allMyLocatorLists.size() ;
	}

	@Override
	public Object getItem(int position) {
		return allMyLocatorLists.get(position) ;
	}

	public ViewHolder getHolder( int position ){
		return allMyHolder.get(position) ;
	}

	@Override
	public long getItemId(int position) {
		// The row id is the locator's database _id.
		return allMyLocatorLists.get(position).get_id() ;
	}

	/**
	 * position indexes allMyHolder, which holds the holder of each row on screen.
	 */
	public void updateStatus( int position , LocatorModel oneLM ){
		// setView throws NullPointerException if the holder stored here is null, and get throws
		// IndexOutOfBoundsException past the list's end.
		setView( allMyHolder.get(position) , oneLM);
	}

	/**
	 * Rebinds the checkbox and name for one locator. The old listener is removed first, so setting
	 * the box from allStatus does not fire it, write the state back and call refreshMap.
	 */
	private  ViewHolder setView(final ViewHolder holder , LocatorModel oneLM ) {
		DBMgr myDB = new DBMgr(mContext) ;

		holder.multi_map_viewer_row_checkBox.setOnCheckedChangeListener(null);
		// A locator missing from allStatus counts as unticked, since Boolean.TRUE.equals is false
		// for null.
		boolean checked = Boolean.TRUE.equals(allStatus.get(oneLM.get_id()+"")) ;
		holder.multi_map_viewer_row_checkBox.setChecked(checked);
		holder.multi_map_viewer_row_checkBox.setButtonDrawable(checked ? R.drawable.object_check : R.drawable.object_check_n);
		holder.multi_map_viewer_row_checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Log.d(TAG, "onCheckedChanged 1 ");
				// The listener reads holder.locatorModel when the box changes, so it acts on the
				// locator this possibly recycled row now shows.
				Log.d(TAG, "onCheckedChanged 1 " + holder.locatorModel.get_id());
				try{
					if(isChecked ){
						holder.multi_map_viewer_row_checkBox.setButtonDrawable(R.drawable.object_check);
						setId( holder.locatorModel.get_id() , true ) ;
					}else{
						holder.multi_map_viewer_row_checkBox.setButtonDrawable(R.drawable.object_check_n);
						setId( holder.locatorModel.get_id() , false ) ;
					}
					// refreshMap runs after every toggle, once allStatus already holds the new
					// state.
					mm.refreshMap(-999l);
				}catch(Exception e){
					Log.e(TAG, "multi_map_viewer_row_checkBox error " + e.toString());
				}
			}
		});
		try {
			holder.multi_map_viewer_row_LocatorNameTV.setText( oneLM.getName() ) ;
		} catch (Exception e) {
			Log.e(TAG, "setView error " + e.toString());
		}finally{
			myDB.close();
		}


		return holder;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// A new row is inflated only when there is no view to reuse; the holder rides in the
		// view's tag, so a recycled view skips the lookups.
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = inflater.inflate(R.layout.multi_map_viewer_row, null);

			holder.multi_map_viewer_row_layout = (RelativeLayout) convertView.findViewById(R.id.multi_map_viewer_row_layout);
			holder.multi_map_viewer_row_LocatorNameTV = (TextView) convertView.findViewById(R.id.multi_map_viewer_row_LocatorNameTV);
			holder.multi_map_viewer_row_checkBox = (CheckBox) convertView.findViewById(R.id.multi_map_viewer_row_checkBox);

			convertView.setTag(holder);
		} else {

			holder = (ViewHolder) convertView.getTag();
		}

		// Keeps the holder at its row's position; a recycled holder leaves its old position.
		int oldIndex = allMyHolder.indexOf(holder);
		if (oldIndex >= 0) allMyHolder.set(oldIndex, null);
		while (allMyHolder.size() <= position) allMyHolder.add(null);
		allMyHolder.set(position, holder);
		LocatorModel oneLM = allMyLocatorLists.get(position);
		// Set before setView, because the checkbox listener reads the locator from the holder.
		holder.locatorModel = oneLM ;
		setView(holder, oneLM ) ;
		return convertView;

	}

	/**
	 * Keeps the views of one row and the locator it currently shows; equals is not overridden, so
	 * indexOf matches this exact holder.
	 */
	class ViewHolder {

		RelativeLayout multi_map_viewer_row_layout ;
		TextView multi_map_viewer_row_LocatorNameTV ;
		CheckBox multi_map_viewer_row_checkBox ;
		LocatorModel locatorModel ; 
		public ViewHolder(){

		}
	}
}
