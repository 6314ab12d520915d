/*
 * Lets the user choose a password of at least four characters, typed twice, and saves it in the
 * default shared preferences. onCreate loads the layout and wires a newline-stripping watcher to
 * both fields, a checkbox that unmasks them and the save button. onClick checks the two entries
 * and either stores the password and finishes, or shows one of two alert dialogs that
 * onCreateDialog builds. Leaving with the back key while either field is too short turns the
 * password status preference off.
 */
package com.solritia.locator_gprs.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.db.DBMgr;

public class PasswordSetting extends Activity implements View.OnClickListener {
	private Context mContext;
	private String TAG = "PasswordSetting";
	private SharedPreferences sharePref = null;
	private Button password_layout_modifyBTN;
	private TextView password_layout_firstPasswordET, password_layout_ConfirmPasswordET;
	private CheckBox password_layout_showPasswordCB;
	/**
	 * Dialog ids handed to showDialog and matched in onCreateDialog, so they must stay distinct;
	 * WRONG_PASSWORD is the one shown when either entry is shorter than four characters, not when
	 * the two differ.
	 */
	private final int WRONG_PASSWORD = 3;
    private final int CONFIRM_PASSWORD_ERROR = 4;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		sharePref = PreferenceManager.getDefaultSharedPreferences(mContext);
		DBMgr myDb = new DBMgr(this);
		try {
			boolean firstPassword = false;
			// The empty default means no password has been stored yet.
			String myCurrentPassword = sharePref.getString(getString(R.string.pref_locator_password_value), "");
			Log.d(TAG, "reloadSettings password set " + !"".equals(myCurrentPassword));
			if ("".equals(myCurrentPassword)) {
				firstPassword = true;
			}
			if (firstPassword) {
				setContentView(R.layout.password_layout);
			} else {
				setContentView(R.layout.password_layout);
			}
			password_layout_modifyBTN = (Button) findViewById(R.id.password_layout_modifyBTN);
			password_layout_firstPasswordET = (TextView)findViewById(R.id.password_layout_firstPasswordET);
			// One watcher instance serves both fields, so line breaks are stripped from each the
			// same way.
			password_layout_firstPasswordET.addTextChangedListener(locatorPhoneTextWatcher);
			password_layout_ConfirmPasswordET = (TextView)findViewById(R.id.password_layout_ConfirmPasswordET);
			password_layout_ConfirmPasswordET.addTextChangedListener(locatorPhoneTextWatcher);
			password_layout_modifyBTN.setOnClickListener(this);
			password_layout_showPasswordCB = (CheckBox)findViewById(R.id.password_layout_showPasswordCB);
			password_layout_showPasswordCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Checked shows plain text by dropping the transformation; unchecked gives
					// each field its own new PasswordTransformationMethod to mask it again.
					if (isChecked) {
						password_layout_firstPasswordET.setTransformationMethod(null);
						password_layout_ConfirmPasswordET.setTransformationMethod(null);					
					} else {
						password_layout_firstPasswordET.setTransformationMethod(new PasswordTransformationMethod());
						password_layout_ConfirmPasswordET.setTransformationMethod(new PasswordTransformationMethod());						
					}					
				}
			});		
		} catch (Exception e) {
			Log.e(TAG, "PasswordSetting error " + e.toString());
		} finally {
			// Closing in finally releases the database helper even when a view lookup or cast
			// throws.
			myDb.close();
		}
	}

	// Strips line breaks from the entered text
	TextWatcher locatorPhoneTextWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			Log.d(TAG, "s " + s + "...");
			// Scanning from the end means removing a character never shifts positions still to be
			// visited; the length guard covers the text shrinking during the loop, since replace
			// fires afterTextChanged again on the same Editable. Example: "ab\n\n" loses index 3,
			// then index 2, leaving "ab".
			for (int i = s.length(); i > 0; i--) {
				if (i <= s.length() && s.subSequence(i - 1, i).toString().equals("\n")) {
					s.replace(i - 1, i, "");
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	@Override
	public void onBackPressed() {
		DBMgr myDb = new DBMgr(mContext);
		try {
			String firstPassword = "";
			String confirmPassword = "";
			firstPassword = password_layout_firstPasswordET.getText().toString();
			confirmPassword = password_layout_ConfirmPasswordET.getText().toString();
			// An empty field has length 0, so any entry under four characters in either field
			// switches the password status preference off; the stored password value is left as it
			// was.
			if ("".equals(firstPassword) || "".equals(firstPassword) || firstPassword.length()<4 || confirmPassword.length()<4) {
				sharePref.edit().putBoolean(getString(R.string.pref_locator_password_status), false).commit();
			}
		} catch (Exception e) {
			Log.e(TAG, "onback " + e.toString());
		} finally {
			myDb.close();
		}
		// The default back handling runs only after the check, and commit writes synchronously, so
		// the flag is saved before the activity closes.
		super.onBackPressed();
	}
	
    // alert dialog settings///////////////////////////////////////// 
    DialogInterface.OnClickListener updatingPasswordConfirmListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};
	/**
	 * Used as the negative button of both dialogs; it only dismisses, leaving the typed text in
	 * place for correction.
	 */
	DialogInterface.OnClickListener allClickCancelListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};
	DialogInterface.OnCancelListener allCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface arg0) {
			arg0.dismiss();
		}
	};

    /**
     * showDialog calls this once per id and then reuses the dialog; any id other than the two
     * constants yields null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (id == WRONG_PASSWORD) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        	builder.setTitle(mContext.getString(R.string.common_data_password_error_password_title));
            builder.setMessage(mContext.getString(R.string.common_data_password_error_password));
            builder.setNegativeButton(R.string.button_values_complete, allClickCancelListener);
	        builder.setOnCancelListener(allCancelListener);
	        dialog = builder.create();	        
        } else if(id == CONFIRM_PASSWORD_ERROR){
        	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        	builder.setTitle(mContext.getString(R.string.common_data_password_error_confirm_password_title));
            builder.setMessage(mContext.getString(R.string.common_data_password_check_error));
            builder.setNegativeButton(R.string.button_values_complete, allClickCancelListener);
	        builder.setOnCancelListener(allCancelListener);
	        dialog = builder.create();
        } 
        return dialog;
    }

    @Override
    public void onClick(View v) {
    	if (v.getId() == R.id.password_layout_modifyBTN) {
	    	DBMgr myDB = new DBMgr(mContext);
            try {
            	String firstPassword = password_layout_firstPasswordET.getText().toString();
            	String confirmPassword = password_layout_ConfirmPasswordET.getText().toString();
            	// Length is tested before equality, so a short pair reports the length error even
            	// when the two differ: "123" and "1234" shows WRONG_PASSWORD, not
            	// CONFIRM_PASSWORD_ERROR.
            	if (firstPassword.length()<4 || confirmPassword.length()<4) {
            		showDialog(WRONG_PASSWORD);
            	} else {
            		if (firstPassword.equals(confirmPassword)) {            			
            			// Both entries are equal here, so either may be stored; commit is
            			// synchronous, so the value is written before finish closes the screen.
            			sharePref.edit().putString(getString(R.string.pref_locator_password_value), confirmPassword).commit();            			
            			finish();
            		} else {
            			showDialog(CONFIRM_PASSWORD_ERROR);            			
            		}            		
            	}
			} catch (Exception e) {
				Log.e(TAG, "error in  updatingPasswordConfirmListener " + e.toString());
			} finally {
				myDB.close();
			}
    	}
    }
}
