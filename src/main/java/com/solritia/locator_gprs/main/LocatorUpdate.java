/*
 * Shows a screen for renaming one stored locator. onCreate reads the locator id from the launching
 * intent, loads that model through DBMgr and fills the text field with its name. The update button
 * writes the edited name back into the same model object, saves it and closes the screen. Cancel
 * closes the screen without saving.
 */
package com.solritia.locator_gprs.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.db.DBMgr;
import com.solritia.locator_gprs.utils.models.LocatorModel;

public class LocatorUpdate extends Activity implements OnClickListener {

	private String TAG = "LocatorUpdate";
	private Context mContext = null;
	private Button edit_locator_name_cancelBTN;
	private Button edit_locator_name_updateBTN;
	private TextView edit_locator_name_nameET;
	private long locatorId;
	/**
	 * Set in onCreate only when a valid id arrives; updateLocatorName later edits and saves this
	 * same instance.
	 */
	private LocatorModel onlyLocatorModel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mContext = this;
		setContentView(R.layout.editor_locator_name);

		ImageButton title_top_setting_button = (ImageButton) this
				.findViewById(R.id.title_top_setting_button);

		// The shared title bar's settings button and its divider are hidden here, leaving only the
		// heading.
		title_top_setting_button.setVisibility(View.GONE);
		ImageView title_top_setting_line = (ImageView) this
				.findViewById(R.id.title_top_setting_line);
		title_top_setting_line.setVisibility(View.GONE);
		TextView title_top_headingTV = (TextView) this
				.findViewById(R.id.title_top_headingTV);
		title_top_headingTV.setText(this
				.getString(R.string.common_locator_modify_name_title));

		edit_locator_name_nameET = (TextView) this
				.findViewById(R.id.edit_locator_name_nameET);
		edit_locator_name_updateBTN = (Button) this
				.findViewById(R.id.edit_locator_name_updateBTN);
		edit_locator_name_cancelBTN = (Button) this
				.findViewById(R.id.edit_locator_name_cancelBTN);

		edit_locator_name_updateBTN.setOnClickListener(this);
		edit_locator_name_cancelBTN.setOnClickListener(this);
		edit_locator_name_nameET.addTextChangedListener(locatorPhoneTextWatcher);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
		    extras.getString(mContext
				    .getString(R.string.add_single_waiting_status));
		    // A missing id falls back to -1, so only ids of 0 or more lead to a database lookup
		    // below.
		    locatorId = extras
			    .getLong(
				    mContext.getString(R.string.add_single_locator_id),
				    -1);
		    // A DBMgr is opened for this one lookup and closed in finally, even when the lookup
		    // throws.
		    DBMgr myDB = new DBMgr(mContext);
		    try {
			if (locatorId > -1) {
			    onlyLocatorModel = myDB.getLocatorModel(locatorId);
			    edit_locator_name_nameET.setText(onlyLocatorModel
				    .getName());
			}

		    } catch (Exception e) {
			Log.e(TAG, "LocatorUpdate oncreate error " + e.toString());
		    } finally {
			myDB.close();
		    }
		}
	}

	private void updateLocatorName() {
		DBMgr myDB = new DBMgr(mContext);
		try {
			String myText = edit_locator_name_nameET.getText().toString();
			// An empty field is saved as the default name rather than as a blank.
			if ("".equals(myText)) {
				myText = "Locator-1";
			}
			onlyLocatorModel.setName(myText);
			myDB.updateLocator(onlyLocatorModel);
		} catch (Exception e) {
			Log.e(TAG, "LocatorUpdate updateLocatorName error " + e.toString());
		} finally {
			// finish runs in finally, so the screen closes whether or not the save succeeded; a
			// failure is only logged.
			myDB.close();
			LocatorUpdate.this.finish();
		}
	}

	@Override
	public void onClick(View oneView) {
		if (oneView.getId() == R.id.edit_locator_name_updateBTN) {
			updateLocatorName();
		} else if (oneView.getId() == R.id.edit_locator_name_cancelBTN) {
			LocatorUpdate.this.finish();

		}
	}

	// Strips line breaks so the name stays on a single line
	TextWatcher locatorPhoneTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			Log.d(TAG, "s " + s + "...");
			int length = s.length();
			// The loop walks from the end, so deleting a character never shifts characters not yet
			// checked. For "ab\nc", i=3 finds '\n' at index 2 and removes it, leaving "abc".
			for (int i = length; i > 0; i--) {
				// The length check guards against the text having shrunk during earlier
				// replacements, since i still counts from the original length.
				if (i <= s.length() && s.subSequence(i - 1, i).toString().equals("\n")) {
					s.replace(i - 1, i, "");
				}
			}
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};
}
