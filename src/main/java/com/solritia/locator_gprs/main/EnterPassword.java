/*
 * Gates entry to the locator screens behind the password saved in default shared preferences.
 * onCreate caches that password, inflates the layout, wires the submit button to onClick and lets
 * the checkbox toggle masking of the input. onClick compares the typed text with the cached value.
 * On a match, the locator count in the database picks the next screen. On a mismatch, showDialog
 * makes the framework call onCreateDialog with the matching id.
 */
package com.solritia.locator_gprs.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.db.DBMgr;
import com.solritia.locator_gprs.utils.models.LocatorModel;

public class EnterPassword extends Activity implements View.OnClickListener
{
	/**
	 * Prefix for the Log.e calls in both catch blocks.
	 */
	private String TAG = "PasswordSetting";
	private Context mContext;
	private SharedPreferences sharePref = null;
	private TextView enter_password_layout_PasswordET;
	private Button enter_password_layout_modifyBTN;
	private CheckBox enter_password_layout_showPasswordCB;
	
	/**
	 * Dialog ids shared by showDialog and onCreateDialog; they only need to differ from each
	 * other.
	 */
	private final int WRONG_PASSWORD = 3;
	private final int CONFIRM_PASSWORD_ERROR = 4;
	
	/**
	 * Read once in onCreate, so a password saved elsewhere while this activity is alive is not
	 * seen until it is recreated.
	 */
	private String myCurrentPassword = "";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mContext = this;
		
		sharePref = PreferenceManager.getDefaultSharedPreferences(mContext);
		DBMgr myDb = new DBMgr(this);
		
		try
		{
			// Any exception in this block, such as a view id missing from the layout, is only
			// logged, leaving the screen partly wired.
			myCurrentPassword = sharePref.getString(getString(R.string.pref_locator_password_value), "");

			setContentView(R.layout.enter_password_layout);

			enter_password_layout_modifyBTN = ((Button) findViewById(R.id.enter_password_layout_modifyBTN));
			enter_password_layout_PasswordET = ((TextView) findViewById(R.id.enter_password_layout_PasswordET));
			enter_password_layout_showPasswordCB = ((CheckBox) findViewById(R.id.enter_password_layout_showPasswordCB));

			enter_password_layout_modifyBTN.setOnClickListener(this);

			// Checked clears the transformation so the text shows plainly; unchecked installs a
			// new masking transformation.
			enter_password_layout_showPasswordCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if (isChecked)
					{
						enter_password_layout_PasswordET.setTransformationMethod(null);
					}
					else
					{
						enter_password_layout_PasswordET.setTransformationMethod(new PasswordTransformationMethod());
					}

				}
			});

		}
		catch (Exception e)
		{
			Log.e(TAG, "PasswordSetting error " + e.toString());
		}
		finally
		{
			// The helper is closed whether setup succeeds or throws.
			myDb.close();
			myDb = null;
		}
	}

	/**
	 * The framework calls this the first time showDialog gets an id and reuses the built dialog
	 * afterwards; ids other than the two constants return null.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		AlertDialog.Builder builder;
		AlertDialog dialog = null;

		if (id == WRONG_PASSWORD)
		{
			builder = new AlertDialog.Builder(mContext);
			builder.setTitle(mContext.getString(R.string.common_data_password_error_password_title));
			builder.setMessage(mContext.getString(R.string.common_data_password_error_password));
			// Both dialogs share the same dismiss-only listeners for the button and for cancel.
			builder.setNegativeButton(R.string.button_values_complete, allClickCancelListener);
			builder.setOnCancelListener(allCancelListener);
			dialog = builder.create();
		}
		else if (id == CONFIRM_PASSWORD_ERROR)
		{
			builder = new AlertDialog.Builder(mContext);
			builder.setTitle(mContext.getString(R.string.common_data_password_error_confirm_password_title));
			builder.setMessage(mContext.getString(R.string.common_data_password_check_error));
			builder.setNegativeButton(R.string.button_values_complete, allClickCancelListener);
			builder.setOnCancelListener(allCancelListener);
			dialog = builder.create();
		}

		return dialog;
	}

	/*
	 * 當按鈕被點擊後的事件監聽函數 參數v為被點擊的按鈕對象
	 */
	public void onClick(final View v)
	{
		switch (v.getId())
		{
			case R.id.enter_password_layout_modifyBTN:
			{
				DBMgr myDB = new DBMgr(mContext);
				try
				{
					String enteredPassword = enter_password_layout_PasswordET.getText().toString();

					// Exact, case-sensitive string comparison with the cached password.
					if (enteredPassword.equals(myCurrentPassword))
					{
						// With 0 locators the layout is swapped, with 1 the single-locator screen
						// opens, and with any other count the multiple-locator screen opens.
						int howManyLocators = myDB.selectLocatorCnt();
						switch (howManyLocators)
						{
							case 0:
								// No new activity is started; this activity's content is replaced
								// in place.
								setContentView(R.layout.locator_main);
								break;

							case 1:
								Intent locatorSingle = new Intent();
								locatorSingle.setClass(this, LocatorSingleInfo.class);

								// Only the first row is read; with a null or empty cursor nothing
								// is started.
								Cursor myCur = myDB.select("Locator");
								Bundle myBund = new Bundle();

								if (myCur != null && myCur.getCount() > 0)
								{
									myCur.moveToFirst();
									LocatorModel lm = new LocatorModel(myCur);
									myBund.putLong(mContext.getString(R.string.add_single_locator_id), lm.get_id());
									myBund.putString(mContext.getString(R.string.add_single_locator_name), lm.getName());
									myBund.putString(mContext.getString(R.string.add_single_locator_phone), lm.getPhone());
									// The waiting status travels as the text "false", not as a
									// boolean.
									myBund.putString(mContext.getString(R.string.add_single_waiting_status), "false");
									// there's only one top activity and below
									locatorSingle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

									locatorSingle.putExtras(myBund);
									startActivity(locatorSingle);
								}

								// Closed outside the count check so the cursor is released whether
								// or not an activity was started.
								if (myCur != null)
								{
									myCur.close();
								}
								break;

							// Counts of 2 or more land here, and this target receives no extras.
							default:
								Intent locatorMultiple = new Intent();
								locatorMultiple.setClass(this, LocatorMultipleInfo.class);
								locatorMultiple.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(locatorMultiple);
								break;
						}
					}
					else
					{
						// Repeated wrong entries reuse the dialog cached by the first call.
						showDialog(WRONG_PASSWORD);
					}
				}
				catch (Exception e)
				{
					Log.e(TAG, "error in  updatingPasswordConfirmListener " + e.toString());
				}
				finally
				{
					// Runs after every branch and after exceptions, so the helper never outlives
					// the click.
					myDB.close();
					myDB = null;
				}
				break;
			}
		}
	}

	/**
	 * Only dismisses the dialog it is attached to.
	 */
	DialogInterface.OnClickListener updatingPasswordConfirmListener = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int which)
		{
			dialog.dismiss();
		}
	};

	DialogInterface.OnClickListener allClickCancelListener = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int which)
		{
			dialog.dismiss();
		}

	};

	/**
	 * Back or an outside touch cancels the dialog; this listener then dismisses it.
	 */
	DialogInterface.OnCancelListener allCancelListener = new DialogInterface.OnCancelListener()
	{
		public void onCancel(DialogInterface dialog)
		{
			dialog.dismiss();
		}

	};
}
