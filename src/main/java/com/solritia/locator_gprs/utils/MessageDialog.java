/*
 * Builds and shows one of two alert dialogs, both read from app resources. The first is a confirm
 * dialog whose checkbox starts in the state saved in the default shared preferences. The second is
 * a fixed warning message with an OK-style button. Both build methods replace the single `dialog`
 * builder, and `show()` displays whichever was built last. A caller must set `positiveButton`
 * before `buildConfirmDialog()` and call a build method before `show()`; without a build, `show()`
 * fails on a null builder and only logs it.
 */
package com.solritia.locator_gprs.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.solritia.locator_gprs.R;

public class MessageDialog {
	private String TAG = "MessageDialog";

	private Context mContext = null;

	public AlertDialog.Builder dialog;
	public CheckBox getDialogConfirm;
	private SharedPreferences sharePref;
	public DialogInterface.OnClickListener positiveButton;

	public MessageDialog(Context context) {
		mContext = context;
		sharePref = PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	public void buildConfirmDialog() {
		try {
			LayoutInflater factory = LayoutInflater.from(mContext);
			View confirmView = factory.inflate(
					R.layout.locator_confirm, null);

			// A missing preference counts as false, so the checkbox starts unchecked. Nothing here
			// writes the checkbox state back; callers read it through the public
			// `getDialogConfirm`.
			Boolean bConfirm = sharePref.getBoolean(mContext
					.getString(R.string.pref_locator_dialogconfirm), false);

			getDialogConfirm = (CheckBox) confirmView
					.findViewById(R.id.locator_confirmCheck);
			getDialogConfirm.setChecked(bConfirm);

			dialog = new AlertDialog.Builder(mContext);
			dialog.setTitle(R.string.common_locator_dialog_title);
			dialog.setView(confirmView);

			// The listener is read at this call, so assigning `positiveButton` later has no effect
			// on this builder, and a null value gives a button with no action.
			dialog.setPositiveButton(R.string.button_values_complete, positiveButton);
		} catch (Exception e) {
			Log.e(TAG, "buildConfirmDialog " + e.toString());
		}
	}

	public void buildMessageDialog() {
		try {
			dialog = new AlertDialog.Builder(mContext);
			// The empty listener means a click only dismisses the dialog.
			dialog.setPositiveButton(R.string.button_values_complete1,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
						}
					});
			dialog.setTitle(mContext
					.getString(R.string.sms_cell_id_data_title));
			dialog.setMessage(mContext
					.getString(R.string.sms_cell_id_data_empty));
			dialog.setIcon(R.drawable.state_warn);
		} catch (Exception e) {
			Log.e(TAG, "buildMessageDialog " + e.toString());
		}
	}

	public void show() {
		try {
			dialog.show();
		} catch (Exception e) {
			Log.e(TAG, "show " + e.toString());
		}
	}
}
