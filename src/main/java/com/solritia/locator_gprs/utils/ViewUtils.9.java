package com.solritia.locator_gprs.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.main.LocatorAdminPage;
import com.solritia.locator_gprs.main.LocatorHistory;
import com.solritia.locator_gprs.main.LocatorSetting;
import com.solritia.locator_gprs.main.LocatorUpdate;
import com.solritia.locator_gprs.views.CalendarDateView;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Methods used for locator history map views or the locator add new page.
 */
public class ViewUtils extends Activity implements View.OnClickListener,
		CalendarDateView.OnDateClickListener {
	private String TAG = "ViewUtils";

	/** The security modes dialog. */
	private int SECURITY_MODES_DIALOG = 1;

	/** The to delete locator dialog. */
	private int DELETE_LOCATOR_DIALOG = 2;

	/** The security sensitivity dialog. */
	private int SECURITY_SENSITIVITY_DIALOG = 3;

	/** The security interval dialog. */
	private int SECURITY_INTERVAL_DIALOG = 4;
	/** The security distance dialog. */
	private int SECURITY_DISTANCE_DIALOG = 5;
	/** The admin controls list dialog. */
	private int ADMIN_CONTROLS_LIST_DIALOG = 6;
	/** The admin alarm list dialog. */
	private int ADMIN_ALARM_LIST_DIALOG = 7;
	/** The security reaction dialog. */
	private int SECURITY_REACTION_DIALOG = 9;

	/** The debug. */
	private boolean debug = true;
	/** The context. */
	private Context mContext;

	/** The locator id. */
	private long locatorId;

	/** The myloading cnt. */
	private int myloadingCnt = 5;

	/** The selected month. */
	private int mySelectedMonth;

	/** The view time tv. */
	private TextView memo_calendar_viewTimeTV;

	/** The select view. */
	private View selectView;

	/** The only map view. */
	private MapView onlyMapView;

	/** The map controller map view. */
	private View MapControllerMapView = null;

	/** The memo_calendar_view security highlights layout. */
	private RelativeLayout memo_calendar_viewSecurityHightlightsLayout = null;
 
	/** The selected security time index. */
	private int selectedSecurityTimeIndex = -1;

	/** The max security time index. */
	private int maxSecurityTimeIndex = 0;

	/** The security time index title. */
	private HashMap<String, String> securityTimeIndexTitle = null;

	// zoom clicks
	/** The locator_mapmode_mapmode_zoom in btn. */
	public Button locator_mapmode_mapmode_zoomInBTN;

	/** The locator_mapmode_mapmode_zoom out btn. */
	public Button locator_mapmode_mapmode_zoomOutBTN;

	/** The mc. */
	private MapController mc;

	// various layers
	/** The map overlays. */
	private static List<Overlay> mapOverlays;

	/** The itemized overlay. */
	private MyItemizedOverlay itemizedOverlay;

	/** The acutal map layers. */
	private static MyItemizedOverlay acutalMapLayers = null;

	/** The alarm map layers. */
	private static EfficientItemizedOverlay alarmMapLayers = null;

	/**
	 * Sets the my focus.
	 * 
	 * @param index
	 *            the new my focus
	 */
	public static void setMyFocus(int index) {
		// Needs acutalMapLayers and mapOverlays to be set before any call. Other balloons are
		// hidden first so only the focused item's balloon stays open.
		acutalMapLayers.hideOtherBalloons(mapOverlays);
		acutalMapLayers.setFocus(acutalMapLayers.getItem(index));
	}

	/**
	 * On click processes the onclick events for calendar date picker, date
	 * range picker, locator map mode, locator heading display, alarm mode,
	 * general display, add locator, locator edit menu items .
	 * 
	 * @param widget2
	 *            the clicked view
	 */
	@Override
	public void onClick(View widget2) {
		if (debug)
			Log.d(TAG, "ViewUtils button clicked" + ((View) widget2).getId());

		// mContext is cast to Activity on these branches, so it must be an Activity.
		if (widget2.getId() == R.id.edit_picture_layout_GalleryLayout) {
			try {
				((Activity) mContext)
						.removeDialog(LocatorSetting.CHOOSE_LOCATOR_PHOTO);
			} catch (Exception e) {
				Log.e(TAG,
						"edit_picture_layout_GalleryLayout closing dialog "
								+ LocatorSetting.CHOOSE_LOCATOR_PHOTO + ".."
								+ e.toString());
			}
			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
			photoPickerIntent.setType("image/*");
			((Activity) mContext)
					.startActivityForResult(photoPickerIntent, 1);
		} else if (widget2.getId() == R.id.edit_picture_layout_CameraLayout) {

		} else if (widget2.getId() == R.id.locator_display_pictureIV) {
			((Activity) mContext)
					.showDialog(LocatorSetting.CHOOSE_LOCATOR_PHOTO);
		} else if (widget2.getId() == R.id.locator_mapmode_mapmode_prevBTN) {
			Log.d(TAG, "prevBTN pressed start ");
			int myplace;
			// Only pageIndex 0 (locations) and 1 (alarms) are handled; any other value leaves the
			// map unchanged.
			switch (LocatorHistory.pageIndex) {
			case 0: // location page
				// On the location page "prev" moves to a higher index, so items run newest first.
				// Reaching the last index disables prev. Example: 4 items at position 2 gives 3,
				// which is size - 1, so focus stays on item 3 and prev is greyed out.
				myplace = acutalMapLayers.getCurrentPosition() + 1;
				if (myplace == acutalMapLayers.size()
						|| myplace == acutalMapLayers.size() - 1) {
					myplace = acutalMapLayers.size() - 1;
					setPrevDisable();
				} else {
					setNextEnable();
				}
				acutalMapLayers.setFocus(acutalMapLayers.getItem(myplace));
				acutalMapLayers.setCurrentlyClickedItem(myplace);
				mc.animateTo(acutalMapLayers.getItem(myplace).getPoint());
				break;
			case 1: // alarm page
				// Directions are reversed from the location page: on the alarm page "prev" lowers
				// the index and stops at 0.
				myplace = alarmMapLayers.getCurrentPosition() - 1;
				// With a single alarm both arrows are disabled, whichever way the index moved.
				if (alarmMapLayers.size() == 1) {
					setAllDisable();
				} else {
					if (myplace > 0) {
						setNextEnable();
					} else {
						myplace = 0;
						setPrevDisable();
					}
				}
				alarmMapLayers.setFocus(alarmMapLayers.getItem(myplace));
				alarmMapLayers.setCurrentlyClickedItem(myplace);
				mc.animateTo(alarmMapLayers.getItem(myplace).getPoint());
				break;
			default:
				break;
			}

		} else if (widget2.getId() == R.id.locator_mapmode_mapmode_nextBTN) {
			int myplace2;
			switch (LocatorHistory.pageIndex) {
			case 0: // location page
				// On the location page "next" moves to a lower index, the opposite of the alarm
				// page. Index 0 is the end: focus stays there and next is disabled.
				myplace2 = acutalMapLayers.getCurrentPosition();
				Log.d(TAG, "prevBTN pressed start " + myplace2);
				myplace2--;
				if (myplace2 <= 0) {
					myplace2 = 0;
					setNextDisable();
				} else {
					setPrevEnable();
				}
				acutalMapLayers.setFocus(acutalMapLayers.getItem(myplace2));
				acutalMapLayers.setCurrentlyClickedItem(myplace2);
				mc.animateTo(acutalMapLayers.getItem(myplace2).getPoint());
				break;
			case 1: // alarm page
				// On the alarm page "next" raises the index and stops at size - 1, disabling next
				// there.
				myplace2 = alarmMapLayers.getCurrentPosition() + 1;
				if (alarmMapLayers.size() == 1) {
					setAllDisable();
				} else {
					if (myplace2 == alarmMapLayers.size()
							|| myplace2 == alarmMapLayers.size() - 1) {

						myplace2 = alarmMapLayers.size() - 1;
						setNextDisable();
					} else {
						setPrevEnable();
					}
				}
				alarmMapLayers.setFocus(alarmMapLayers.getItem(myplace2));
				alarmMapLayers.setCurrentlyClickedItem(myplace2);
				mc.animateTo(alarmMapLayers.getItem(myplace2).getPoint());
				break;
			default:
				break;
			}

		} else if (widget2.getId() == R.id.locator_mapmode_mapmode_lessBTN) {
			// Steps the number of loaded points down by 5 with a floor of 5. Example: 10 becomes
			// 5, and 5 becomes 0, which is raised back to 5.
			myloadingCnt -= 5;
			if (myloadingCnt < 5) {
				myloadingCnt = 5;
			}
			if (itemizedOverlay != null) {
				itemizedOverlay.hideBalloon();
				acutalMapLayers.hideBalloon();
			}
			// Balloons are hidden before the overlays are emptied, so no balloon view stays
			// attached to a removed item. generateData then rebuilds the layers.
			List<Overlay> mapOverlays = onlyMapView.getOverlays();
			acutalMapLayers.hideOtherBalloons(mapOverlays);
			itemizedOverlay.hideOtherBalloons(mapOverlays);
			acutalMapLayers.clearOverlay();
			itemizedOverlay.clearOverlay();
			mapOverlays.clear();
			onlyMapView.removeAllViewsInLayout();
			generateData(locatorId, 0, -1, onlyMapView,
					LocatorHistory.currentNormalDQM);
			// Focus is set only when the rebuilt layer has items, since getItem(0) needs at least
			// one.
			if (acutalMapLayers.size() > 0) {
				acutalMapLayers.setFocus(acutalMapLayers.getItem(0));
			}
			onlyMapView.setBuiltInZoomControls(true);
			onlyMapView.setEnabled(true);
			onlyMapView.setClickable(true);
			// The controller is fetched again after the rebuild, and the map is re-centred and
			// zoomed to the span of the new points.
			mc = onlyMapView.getController();
			mc.animateTo(acutalMapLayers.getCenterGeoPoint());
			int[] mycenters = acutalMapLayers.getCenterZoom();
			mc.zoomToSpan(mycenters[0], mycenters[1]);
			onlyMapView.invalidate();

		} else if (widget2.getId() == R.id.locator_mapmode_mapmode_moreBTN) {
			// Steps the number of loaded points up by 5; only the lower bound is enforced on these
			// buttons.
			myloadingCnt += 5;
			if (itemizedOverlay != null) {
				itemizedOverlay.hideBalloon();
				acutalMapLayers.hideBalloon();
			}
			List<Overlay> mapOverlays = onlyMapView.getOverlays();
			acutalMapLayers.hideOtherBalloons(mapOverlays);
			itemizedOverlay.hideOtherBalloons(mapOverlays);
			acutalMapLayers.clearOverlay();
			itemizedOverlay.clearOverlay();
			mapOverlays.clear();
			onlyMapView.removeAllViewsInLayout();
			generateData(locatorId, 0, -1, onlyMapView,
					LocatorHistory.currentNormalDQM);
			if (acutalMapLayers.size() > 0) {
				acutalMapLayers.setFocus(acutalMapLayers.getItem(0));
			}
			onlyMapView.setBuiltInZoomControls(true);
			onlyMapView.setEnabled(true);
			onlyMapView.setClickable(true);
			mc = onlyMapView.getController();
			mc.animateTo(acutalMapLayers.getCenterGeoPoint());
			int[] mycenters = acutalMapLayers.getCenterZoom();
			mc.zoomToSpan(mycenters[0], mycenters[1]);
			onlyMapView.invalidate();
		} else if (widget2.getId() == R.id.locator_mapmode_mapmode_zoomInBTN) {
			// The two zoom buttons toggle: exactly one of them is visible at a time. Zooming in
			// hides the heading, and zooming out shows it again.
			LocatorHistory.closeHeading();
			locator_mapmode_mapmode_zoomInBTN.setVisibility(ImageView.INVISIBLE);
			locator_mapmode_mapmode_zoomOutBTN.setVisibility(ImageView.VISIBLE);
			MapControllerMapView.invalidate();
		} else if (widget2.getId() == R.id.locator_mapmode_mapmode_zoomOutBTN) {
			LocatorHistory.showHeading();
			locator_mapmode_mapmode_zoomInBTN.setVisibility(ImageView.VISIBLE);
			locator_mapmode_mapmode_zoomOutBTN
					.setVisibility(ImageView.INVISIBLE);
			MapControllerMapView.invalidate();
		} else if (widget2.getId() == R.id.monthChangeImageRight) {
			// Month arrows do nothing until a calendar view has been selected.
			if (selectView != null) {
				refreshCalendarData(selectView, mySelectedMonth + 1);
			}
		} else if (widget2.getId() == R.id.monthChangeImageLeft) {
			if (selectView != null) {
				refreshCalendarData(selectView, mySelectedMonth - 1);
			}
		} else if (widget2.getId() == R.id.memo_calendar_viewLeftBTN
				&& selectedSecurityTimeIndex > -1) {
			selectedSecurityTimeIndex -= 1;
			if (selectedSecurityTimeIndex < 0) {
				selectedSecurityTimeIndex = 0;
			}
			// Every bar is reset to the plain state first, so exactly one bar shows as selected
			// afterwards. findViewWithTag(n) matches on an Integer tag, so the bars must be tagged
			// with Integer values.
			for (int n = 0; n < maxSecurityTimeIndex; n++) {
				ImageView subView = (ImageView) memo_calendar_viewSecurityHightlightsLayout
						.findViewWithTag(n);
				subView.setBackgroundResource(R.drawable.bar_security_on);
			}
			ImageView subView = (ImageView) memo_calendar_viewSecurityHightlightsLayout
					.findViewWithTag(selectedSecurityTimeIndex);
			subView.setBackgroundResource(R.drawable.bar_security_selecte);
			// Titles are keyed by the decimal string of the index. A slot with no title shows the
			// Calendar object's toString text instead.
			if (securityTimeIndexTitle
					.containsKey(Integer.toString(selectedSecurityTimeIndex))) {
				memo_calendar_viewTimeTV
						.setText(securityTimeIndexTitle
								.get(Integer.toString(selectedSecurityTimeIndex)));
			} else {
				memo_calendar_viewTimeTV.setText(Calendar.getInstance()
						.toString());
			}
		} else if (widget2.getId() == R.id.memo_calendar_viewRightBTN
				&& selectedSecurityTimeIndex > -1) {
			selectedSecurityTimeIndex += 1;
			// Right wraps around: with maxSecurityTimeIndex 4, index 3 becomes 4 and wraps to 0.
			// Left stops at 0 instead of wrapping.
			if (selectedSecurityTimeIndex == maxSecurityTimeIndex) {
				selectedSecurityTimeIndex = 0;
			}
			for (int n = 0; n < maxSecurityTimeIndex; n++) {
				ImageView subView = (ImageView) memo_calendar_viewSecurityHightlightsLayout
						.findViewWithTag(n);
				subView.setBackgroundResource(R.drawable.bar_security_on);
			}
			ImageView subView = (ImageView) memo_calendar_viewSecurityHightlightsLayout
					.findViewWithTag(selectedSecurityTimeIndex);
			subView.setBackgroundResource(R.drawable.bar_security_selecte);
			if (securityTimeIndexTitle
					.containsKey(Integer.toString(selectedSecurityTimeIndex))) {
				memo_calendar_viewTimeTV
						.setText(securityTimeIndexTitle
								.get(Integer.toString(selectedSecurityTimeIndex)));
			} else {
				memo_calendar_viewTimeTV.setText(Calendar.getInstance()
						.toString());
			}

		} else if (widget2.getId() == R.id.edit_locator_page_updateNameIB) {

			Intent mIntent = new Intent(mContext, LocatorUpdate.class);
			Bundle bundle = new Bundle();
			Log.d(TAG, "starting LocatorUpdate activity " + locatorId);

			// The extra key is a string resource, so the receiving activity must read the same
			// resource key.
			bundle.putLong(mContext.getString(R.string.add_single_locator_id),
					locatorId);
			mIntent.putExtras(bundle);
			mContext.startActivity(mIntent);

		} else if (widget2.getId() == R.id.edit_locator_page_deleteLocatorIB) {
			if (debug)
				Log.d(TAG, "ViewUtils button clicked" + ((View) widget2).getId()
						+ ".." + R.id.edit_locator_page_deleteLocatorIB);
			this.onCreateDialog(DELETE_LOCATOR_DIALOG);
		} else if (widget2.getId() == R.id.edit_locator_security_modesIB) {
			if (debug)
				Log.d(TAG, "ViewUtils button clicked" + ((View) widget2).getId()
						+ ".." + R.id.edit_locator_security_modesIB);
			this.onCreateDialog(SECURITY_MODES_DIALOG);
		} else if (widget2.getId() == R.id.edit_locator_security_sensitivityIB) {
			this.onCreateDialog(SECURITY_SENSITIVITY_DIALOG);
		} else if (widget2.getId() == R.id.edit_locator_security_movingIB) {
			this.onCreateDialog(SECURITY_DISTANCE_DIALOG);
		} else if (widget2.getId() == R.id.edit_locator_security_alarmIB) {
			this.onCreateDialog(SECURITY_INTERVAL_DIALOG);
		} else if (widget2.getId() == R.id.edit_locator_admin_controlsIB) {
			this.onCreateDialog(ADMIN_CONTROLS_LIST_DIALOG);
		} else if (widget2.getId() == R.id.edit_locator_admin_alarmIB) {

			this.onCreateDialog(ADMIN_ALARM_LIST_DIALOG);
		} else if (widget2.getId() == R.id.edit_locator_admin_manageIB) {

			Intent mIntent = new Intent(mContext, LocatorAdminPage.class);
			// NO_HISTORY keeps the admin page off the back stack. CLEAR_TOP with SINGLE_TOP reuses
			// an existing instance instead of stacking a new one.
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Bundle bundle = new Bundle();
			bundle.putLong(mContext.getString(R.string.report_location_locator_id),
					locatorId);
			mIntent.putExtras(bundle);
			mContext.startActivity(mIntent);
		} else if (widget2.getId() == R.id.edit_locator_reaction_timeIB) {
			this.onCreateDialog(SECURITY_REACTION_DIALOG);
		} else if (widget2.getId() == R.id.pick_date_range_CloseIB) {
			Log.d(TAG, "ViewUtils Close button clicked starting ");
			final int PAGE_LOCATION = 0;
			final int PAGE_ALARM = 1;
			Log.d(TAG, "ViewUtils Close button clicked  pageIndex" + PAGE_LOCATION);
			Log.d(TAG, "ViewUtils Close button clicked  pageIndex" + PAGE_ALARM);
			Log.d(TAG, "ViewUtils Close button clicked  pageIndex"
					+ LocatorHistory.pageIndex);
			int myWhichMap = 0;
			switch (LocatorHistory.pageIndex) {
			case PAGE_LOCATION:
				// Clearing the stored query before reloading makes the reload below run with a
				// null query.
				LocatorHistory.currentNormalDQM = null;

				Log.d(TAG,
						"ViewUtils Close button clicked adapter.getWhichMap(PAGE_LOCATION)"
								+ LocatorHistory.adapter.getWhichMap(PAGE_LOCATION));
				// getWhichMap picks between the map view (true) and the log list (false).
				// myWhichMap is always 0 here.
				if (LocatorHistory.adapter.getWhichMap(PAGE_LOCATION)) {
					LocatorHistory.adapter.vu.getLocationMapView(locatorId,
							LocatorHistory.currentNormalDQM);
				} else {
					LocatorHistory.adapter.vu
							.getMyLocationLogsData(locatorId, myWhichMap,
									LocatorHistory.currentNormalDQM);
				}
				break;
			case PAGE_ALARM:
				Log.d(TAG,
						"ViewUtils Close button clicked  LocatorHistory.adapter.getWhichMap(LocatorHistory.PAGE_ALARM)"
								+ LocatorHistory.adapter.getWhichMap(PAGE_ALARM));
				LocatorHistory.currentAlarmDQM = null;
				// Both branches reload the alarm data. When the alarm page is not in map mode, the
				// location page is reloaded as well, using its own current query.
				if (LocatorHistory.adapter.getWhichMap(PAGE_ALARM)) {
					LocatorHistory.adapter.vu.getAlarmLogData(locatorId,
							LocatorHistory.currentAlarmDQM);
				} else {
					LocatorHistory.adapter.vu.getAlarmLogData(locatorId,
							LocatorHistory.currentAlarmDQM);
					if (LocatorHistory.adapter.getWhichMap(PAGE_LOCATION)) {
						LocatorHistory.adapter.vu.getLocationMapView(locatorId,
								LocatorHistory.currentNormalDQM);
					} else {
						LocatorHistory.adapter.vu.getMyLocationLogsData(
								locatorId, myWhichMap,
								LocatorHistory.currentNormalDQM);
					}
				}
				break;
			}
		}
	}

}
