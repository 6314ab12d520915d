/*
 * Lists every stored locator as a row, reading all Locator rows once in the constructor. For each
 * locator it also stores a row type from its tracker's control type, kept in a second list in the
 * same order. getView inflates the admin or non-admin layout by that type and caches the row's
 * views in a ViewHolder kept as the view's tag. setView then fills the row, opening its own DBMgr
 * on each bind to fetch the locator's last SMS log. The lists are filled only in the constructor,
 * so showing newer database contents takes a new adapter.
 */
package com.solritia.locator_gprs.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.db.DBMgr;
import com.solritia.locator_gprs.utils.models.LocatorModel;
import com.solritia.locator_gprs.utils.models.SMSLogsModel;
import com.solritia.locator_gprs.utils.models.TrackerModel;

import java.util.ArrayList;

/**
 * Lists every Locator row for LocatorMultipleInfo, read once in the constructor. A locator that
 * this phone only tracks (tracker control type 0, 1, 4 or 5, as in LocatorSingleInfo) gets the
 * non-admin row, which has no security settings.
 */
public class LocatorAdapter extends BaseAdapter {
	private String TAG = "LocatorAdapter";
	private boolean debug = true;
	private Context mContext;
	private LayoutInflater inflater;

	private static final int ADMIN_ROW = 0;
	private static final int NONADMIN_ROW = 1;

	/**
	 * Parallel lists: entry i of allMyRowTypes is the row type of entry i of allMyLocatorLists,
	 * and getCount, getItem and getItemViewType all index them by the same position.
	 */
	private ArrayList<LocatorModel> allMyLocatorLists = null;
	private ArrayList<Integer> allMyRowTypes = null;

	public LocatorAdapter(Context context) {
		mContext = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Both lists exist before the query, so a failed or empty read leaves getCount at 0 rather
		// than hitting a null list.
		allMyLocatorLists = new ArrayList<LocatorModel>();
		allMyRowTypes = new ArrayList<Integer>();
		DBMgr myDB = new DBMgr(mContext);
		Cursor locatorCursor = null;
		try {
			locatorCursor = myDB.select("Locator");
			// A null or empty cursor adds nothing.
			if (locatorCursor != null && locatorCursor.getCount() > 0) {
				locatorCursor.moveToFirst();
				while (!locatorCursor.isAfterLast()) {
					LocatorModel oneLM = new LocatorModel(locatorCursor);
					TrackerModel oneTM = myDB.getTrackerModelByLocatorId(oneLM.get_id());
					// A locator with no tracker row gets "", so it falls to the admin row; for
					// example control type "4" gives NONADMIN_ROW, and "2" or no tracker gives
					// ADMIN_ROW.
					String controlType = oneTM == null ? "" : oneTM.getC_Tracker_control_type();
					if ("0".equals(controlType) || "1".equals(controlType)
							|| "4".equals(controlType) || "5".equals(controlType)) {
						allMyRowTypes.add(NONADMIN_ROW);
					} else {
						allMyRowTypes.add(ADMIN_ROW);
					}
					allMyLocatorLists.add(oneLM);
					locatorCursor.moveToNext();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "LocatorAdapter error " + e.toString());
		} finally {
			// Runs on success and failure alike, so the cursor and database are always closed.
			if (locatorCursor != null) locatorCursor.close();
			myDB.close();
		}
		if (debug) Log.d(TAG, "LocatorAdapter locators " + allMyLocatorLists.size());
	}

	@Override
	public int getCount() {
		return allMyLocatorLists.size();
	}

	@Override
	public LocatorModel getItem(int position) {
		return allMyLocatorLists.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the locator's database id, not its position.
		return allMyLocatorLists.get(position).get_id();
	}

	@Override
	public int getViewTypeCount() {
		// Must match the two row types, 0 and 1; ListView only hands a recycled view to a row of
		// the same type, so an admin row never gets a holder whose admin views are null.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return allMyRowTypes.get(position);
	}

	/**
	 * The admin-only views stay null in a non-admin holder, and mlr_alarmIconIV stays null in an
	 * admin holder.
	 */
	class ViewHolder {
		ImageView multiple_locator_row_locatorIV;
		TextView multiple_locator_row_LocatorNameTV;
		TextView multiple_locator_row_LocatorTimeTV;
		TextView multiple_locator_row_LocatorAddressTV;
		ImageView multiple_locator_row_locatorBattreyIV;
		TextView multiple_locator_row_batteryTV;
		RelativeLayout progress_block_multiple_layout;
		// non-admin row
		ImageView mlr_alarmIconIV;
		// admin row
		ImageView multiple_locator_row_bottom_contentIV;
		ImageView multiple_locator_row_bottom_RefreshIV;
		TextView multiple_locator_row_LocatorIntervalTV;
		ImageView multiple_locator_row_bottom_SensorIV;
		TextView multiple_locator_row_LocatorSensitivityTV;
		ImageView multiple_locator_row_bottom_MovingIV;
		TextView multiple_locator_row_bottom_MovingTV;
	}

	/**
	 * Shows the last report (time, address, battery) of the locator, its security state, and the
	 * progress block while a refresh, an authorisation or a security switch is pending. Before the
	 * first report the time line shows the phone number.
	 */
	private ViewHolder setView(ViewHolder holder, LocatorModel oneLM, boolean admin) {
		// A new DBMgr per bind, closed in the finally below.
		DBMgr myDB = new DBMgr(mContext);
		try {
			// Every field is reset first because the holder may be recycled; a row shown earlier
			// could have left the battery visible or the progress block on.
			holder.multiple_locator_row_LocatorNameTV.setText(oneLM.getName());
			holder.multiple_locator_row_LocatorTimeTV.setText(oneLM.getPhone());
			holder.multiple_locator_row_LocatorAddressTV.setText("");
			holder.multiple_locator_row_locatorBattreyIV.setVisibility(View.GONE);
			holder.multiple_locator_row_batteryTV.setVisibility(View.GONE);
			holder.progress_block_multiple_layout.setVisibility(View.GONE);

			if (oneLM.getPhotoPath() != null && !"".equals(oneLM.getPhotoPath())) {
				try {
					// createFromPath gives null when the file cannot be read as an image, and that
					// case also falls back to the default picture.
					Drawable d = Drawable.createFromPath(oneLM.getPhotoPath());
					if (d != null) {
						holder.multiple_locator_row_locatorIV.setBackgroundDrawable(d);
					} else {
						holder.multiple_locator_row_locatorIV.setBackgroundResource(R.drawable.pic);
					}
				} catch (Exception e) {
					holder.multiple_locator_row_locatorIV.setBackgroundResource(R.drawable.pic);
				}
			} else {
				holder.multiple_locator_row_locatorIV.setBackgroundResource(R.drawable.pic);
			}

			// Only status 1 counts as on, so a pending switch (status 2 or 3) shows the off icon.
			// An alarm needs security on, alarm status "1" and acceptAlarm not "0".
			boolean securityOn = oneLM.getStatusInt() == 1;
			boolean alarm = securityOn && "1".equals(oneLM.getAlarm_status()) && !"0".equals(oneLM.getAcceptAlarm());
			if (admin) {
				holder.multiple_locator_row_bottom_contentIV.setBackgroundResource(alarm ? R.drawable.mode_other_alarm
						: securityOn ? R.drawable.alarm_on_status : R.drawable.alarm_off_status);
				setSecuritySettings(holder, oneLM, securityOn);
			} else {
				holder.mlr_alarmIconIV.setBackgroundResource(alarm ? R.drawable.mode_other_alarm
						: securityOn ? R.drawable.mode_other_on_list : R.drawable.mode_other_off_1);
			}

			// A pending action shows with the progress in place of the address until it is answered.
			String pending = null;
			// Only the first matching case shows. For example, auth status 0 with refresh "1"
			// shows the waiting text, not the refresh text.
			if (oneLM.getAuth_statusInt() == 0) {
				pending = mContext.getString(R.string.add_single_loading_waiting_status);
			} else if ("1".equals(oneLM.getRefreshRequest())) {
				pending = mContext.getString(R.string.add_single_loading_refresh_location_status);
			} else if (oneLM.getStatusInt() == 3) {
				pending = mContext.getString(R.string.common_data_turn_on_security);
			} else if (oneLM.getStatusInt() == 2) {
				pending = mContext.getString(R.string.common_data_turn_off_security);
			}
			if (pending != null) {
				holder.progress_block_multiple_layout.setVisibility(View.VISIBLE);
				holder.multiple_locator_row_LocatorAddressTV.setText(pending);
			}

			// With no last log, the time line keeps the phone number, the address stays blank or
			// pending, and battery stays hidden.
			SMSLogsModel onlySmsModel = myDB.getlocatorLastSMSLogModelBySMSLogId(oneLM.getLastSmslogId(), mContext);
			if (onlySmsModel != null) {
				holder.multiple_locator_row_LocatorTimeTV.setText(String.format(
						mContext.getString(R.string.locator_add_location_refresh_time), onlySmsModel.getSmsTime()));
				// A pending text keeps priority over the address.
				if (pending == null) {
					holder.multiple_locator_row_LocatorAddressTV.setText(String.format(
							mContext.getString(R.string.locator_add_location_refresh_address),
							onlySmsModel.getParsed() == 0 ? mContext.getString(R.string.common_display_sms_not_parsed) : onlySmsModel.getAddress()));
				}
				holder.multiple_locator_row_locatorBattreyIV.setVisibility(View.VISIBLE);
				holder.multiple_locator_row_batteryTV.setVisibility(View.VISIBLE);
				// locatorOOO "0" shows the power-off state whatever battery the log holds.
				if ("0".equals(oneLM.getLocatorOOO())) {
					holder.multiple_locator_row_locatorBattreyIV.setBackgroundResource(R.drawable.icon_battery_off);
					holder.multiple_locator_row_batteryTV.setText(mContext.getString(R.string.common_data_locator_power_off_status));
				} else if (onlySmsModel.getBattery() != null) {
					holder.multiple_locator_row_batteryTV.setText(String.format(
							mContext.getString(R.string.locator_add_location_info_batteryText), onlySmsModel.getBattery()) + " %");
					// The battery string is parsed as an integer; "41" gives the normal icon and
					// "40" the low one. A non-number throws into the catch below.
					holder.multiple_locator_row_locatorBattreyIV.setBackgroundResource(
							Integer.parseInt(onlySmsModel.getBattery()) > 40 ? R.drawable.icon_battery : R.drawable.icon_battery_low);
				} else {
					holder.multiple_locator_row_locatorBattreyIV.setVisibility(View.GONE);
					holder.multiple_locator_row_batteryTV.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			// Any failure is logged, and the row keeps what was set before it.
			Log.e(TAG, "setView error " + e.toString());
		} finally {
			myDB.close();
		}
		return holder;
	}

	/**
	 * Interval, sensitivity and moving-distance line of an admin row, drawn as LocatorSingleInfo
	 * draws them.
	 */
	private void setSecuritySettings(ViewHolder holder, LocatorModel oneLM, boolean securityOn) {
		String tmpInterval = "";
		// 9 maps to "1", 0 maps to "3", and any other value is multiplied by 5; for example 2
		// gives "10".
		if (oneLM.getIntervalInt() == 9) {
			tmpInterval = "1";
		} else if (oneLM.getIntervalInt() == 0) {
			tmpInterval = "3";
		} else {
			tmpInterval = String.valueOf(oneLM.getIntervalInt() * 5);
		}
		holder.multiple_locator_row_LocatorIntervalTV.setText(String.format(
				mContext.getString(R.string.locator_add_location_info_refreshTime), tmpInterval));
		// "2" is high and "1" medium; any other value, null included, shows low.
		if ("2".equals(oneLM.getLocatorGSensor())) {
			holder.multiple_locator_row_LocatorSensitivityTV.setText(mContext.getString(R.string.locator_add_location_info_sensitivityHigh));
		} else if ("1".equals(oneLM.getLocatorGSensor())) {
			holder.multiple_locator_row_LocatorSensitivityTV.setText(mContext.getString(R.string.locator_add_location_info_sensitivityMed));
		} else {
			holder.multiple_locator_row_LocatorSensitivityTV.setText(mContext.getString(R.string.locator_add_location_info_sensitivityLow));
		}
		int textColor = mContext.getResources().getColor(securityOn ? R.color.SecurityOnModeTextColor : R.color.SecurityOffModeTextColor);
		holder.multiple_locator_row_LocatorIntervalTV.setTextColor(textColor);
		holder.multiple_locator_row_LocatorSensitivityTV.setTextColor(textColor);
		holder.multiple_locator_row_bottom_MovingTV.setTextColor(textColor);
		holder.multiple_locator_row_bottom_RefreshIV.setBackgroundResource(securityOn ? R.drawable.icon_alarm_on : R.drawable.icon_alarm_off);
		holder.multiple_locator_row_bottom_SensorIV.setBackgroundResource(securityOn ? R.drawable.icon_sensor_on : R.drawable.icon_sensor_off);
		holder.multiple_locator_row_bottom_MovingIV.setBackgroundResource(securityOn ? R.drawable.icon_distance_on : R.drawable.icon_distance_off);
		// Quick location "2" and "3" detect moving distance; "0" and "1" do not.
		int moving = "2".equals(oneLM.getQuickLocation()) || "3".equals(oneLM.getQuickLocation()) ? View.VISIBLE : View.GONE;
		holder.multiple_locator_row_bottom_MovingIV.setVisibility(moving);
		holder.multiple_locator_row_bottom_MovingTV.setVisibility(moving);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Row type decides both which layout a new row inflates and which holder fields setView
		// may touch.
		boolean admin = getItemViewType(position) == ADMIN_ROW;
		// A new row looks up the admin-only views only in the admin layout, and the alarm icon
		// only in the non-admin layout.
		if (convertView == null) {
			holder = new ViewHolder();
			if (admin) {
				convertView = inflater.inflate(R.layout.multiple_locator_row, null);
				holder.multiple_locator_row_bottom_contentIV = (ImageView) convertView.findViewById(R.id.multiple_locator_row_bottom_contentIV);
				holder.multiple_locator_row_bottom_RefreshIV = (ImageView) convertView.findViewById(R.id.multiple_locator_row_bottom_RefreshIV);
				holder.multiple_locator_row_LocatorIntervalTV = (TextView) convertView.findViewById(R.id.multiple_locator_row_LocatorIntervalTV);
				holder.multiple_locator_row_bottom_SensorIV = (ImageView) convertView.findViewById(R.id.multiple_locator_row_bottom_SensorIV);
				holder.multiple_locator_row_LocatorSensitivityTV = (TextView) convertView.findViewById(R.id.multiple_locator_row_LocatorSensitivityTV);
				holder.multiple_locator_row_bottom_MovingIV = (ImageView) convertView.findViewById(R.id.multiple_locator_row_bottom_MovingIV);
				holder.multiple_locator_row_bottom_MovingTV = (TextView) convertView.findViewById(R.id.multiple_locator_row_bottom_MovingTV);
			} else {
				convertView = inflater.inflate(R.layout.multiple_locator_nonadmin_row, null);
				holder.mlr_alarmIconIV = (ImageView) convertView.findViewById(R.id.mlr_alarmIconIV);
			}
			// Both layouts share these ids, so the common views are looked up the same way.
			holder.multiple_locator_row_locatorIV = (ImageView) convertView.findViewById(R.id.multiple_locator_row_locatorIV);
			holder.multiple_locator_row_LocatorNameTV = (TextView) convertView.findViewById(R.id.multiple_locator_row_LocatorNameTV);
			holder.multiple_locator_row_LocatorTimeTV = (TextView) convertView.findViewById(R.id.multiple_locator_row_LocatorTimeTV);
			holder.multiple_locator_row_LocatorAddressTV = (TextView) convertView.findViewById(R.id.multiple_locator_row_LocatorAddressTV);
			holder.multiple_locator_row_locatorBattreyIV = (ImageView) convertView.findViewById(R.id.multiple_locator_row_locatorBattreyIV);
			holder.multiple_locator_row_batteryTV = (TextView) convertView.findViewById(R.id.multiple_locator_row_batteryTV);
			holder.progress_block_multiple_layout = (RelativeLayout) convertView.findViewById(R.id.progress_block_multiple_layout);
			// The tag carries the holder, so reused rows skip findViewById.
			convertView.setTag(holder);
		} else {
			// A recycled view is always of this row's type, as getItemViewType guarantees, so its
			// holder has the right fields.
			holder = (ViewHolder) convertView.getTag();
		}
		// Filled on every call, new or recycled, so no old row's data remains.
		setView(holder, allMyLocatorLists.get(position), admin);
		return convertView;
	}
}
