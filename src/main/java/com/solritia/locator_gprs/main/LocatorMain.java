/*
 * Runs the app's start screen: it checks the network, obtains a GCM registration id, registers or
 * verifies the user's phone number with a server, and then routes to an alarm map, a password
 * screen or one of the locator screens. Control passes through mLoadingHandler: the timers,
 * background threads and dialog buttons post message codes to it, and its handleMessage switches
 * views and starts the next step on the main thread. RegisterReceiver reacts to broadcasts by
 * calling the same steps directly. Account data is kept in default SharedPreferences. onCreate
 * must build the views, timers, handler and receiver before the first message is sent.
 */
package com.solritia.locator_gprs.main;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.db.DBMgr;
import com.solritia.locator_gprs.utils.LocationService;
import com.solritia.locator_gprs.utils.NetworkUtil;
import com.solritia.locator_gprs.utils.RegistrationUtils;
import com.solritia.locator_gprs.utils.UpdateDBDataTask;
import com.solritia.locator_gprs.utils.models.LocatorModel;
import com.solritia.locator_gprs.utils.receivers.LocatorTimerReceiver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Start activity that doubles as the registration and verification form; once the account is valid
 * it hands over to another activity and finishes itself. It listens for its own button clicks
 * through onClick.
 */
public class LocatorMain extends Activity implements View.OnClickListener {
	private String TAG = "LocatorMain";
	/**
	 * When false, every Log call guarded by this flag is skipped; the Log calls in the text
	 * watchers and in getScreenInfo are not guarded and always run.
	 */
	private Boolean debug = false;
	/**
	 * Set in onCreate before doInitial and the handler run, but doProcess fetches its own copy
	 * because onCreate can call it before this field is set.
	 */
	private SharedPreferences sharePref = null;
	private Context mContext;
	/**
	 * The layouts found in locator_login; the registration and verification forms start hidden and
	 * are shown by the handler and doCheckAccount as the account state becomes known.
	 */
	private RelativeLayout progress_block_layout, registration_layout, verification_layout;
	private Button registerBT, verificationBT, reinput_phoneBT, resendBT;
	private TextView explanationTV;
	private TextView login_phone_countryTV;
	private EditText phoneET, verification_codeET;
	private TextView progress_block_TV;
	private RegisterReceiver lsr = null;
	/**
	 * Both timers count down the shared cntDown_msec field, so each start is preceded by setting
	 * that field to the timer's own length (30000 or 90000 ms).
	 */
	private CountDownTimer waitForAuthCodeTimer, checkNetworkTimer;
	private TelephonyManager tm;
	
	/**
	 * Stored password loaded only when the password layout is shown, and compared as plain text
	 * with what the user types in onClick.
	 */
	private String myCurrentPassword = "";
	private Button enter_password_layout_modifyBTN;
	private TextView enter_password_layout_PasswordET;
	private CheckBox enter_password_layout_showPasswordCB;
	
	/*-------------------------------------------------------------------------
	 * 錯誤代碼 :
	 * -------------------------------------------------------------------------*/
	public static final int Account_Registration_Error = 514;
	/**
	 * What values for mLoadingHandler messages; background threads, timers and dialog buttons post
	 * these, and handleMessage switches on them. They are distinct from the dialog ids below.
	 */
	public static final int Account_Registering = 512;
	public static final int Account_Registered = 513;
	public static final int Account_Wait_Auth = 515;
	public static final int Account_Auth_Waiting = 516;
	public static final int Authentication_Success = 517;
	public static final int Authentication_Failed = 518;
	public static final int Account_Vaild = 519;
	public static final int Network_Error = 520;
	public static final int GCM_Registration = 521;
	public static final int Account_System_Error = 528;
	public static final int Resend_Auth_Code = 529;
	/*-------------------------------------------------------------------------
	 * Handler Message Type  :
	 * -------------------------------------------------------------------------*/
	private Handler mLoadingHandler;
	
	/*-------------------------------------------------------------------------
	 * Broadcast Action  :
	 * -------------------------------------------------------------------------*/
	public static String GCM_REGISTRATION_SUCCESS   = "GCM_REGISTRATION_SUCCESS";
	/**
	 * Broadcast actions this activity registers for in initializeReceiver; a sender must use
	 * exactly these strings, and GET_AUTH_CODE must also carry an Auth_Code extra.
	 */
	public static String LAC_REGISTRATION_SUCCESS   = "LAC_REGISTRATION_SUCCESS";
	public static String REGISTRATION_ERROR   		= "REGISTRATION_ERROR";
	public static String GET_AUTH_CODE   			= "GET_AUTH_CODE";
	
	/*-------------------------------------------------------------------------
	 * Data  :
	 * -------------------------------------------------------------------------*/
	//登入或重新送出驗證碼倒數時間
	private int cntDown_msec = 0;
	/**
	 * Written only by checkNetworkTimer's onTick and read in its onFinish to choose between
	 * retrying GCM registration and giving up.
	 */
	private Boolean networkStatus = false;
	
	//--------------------------------------------------------------------------------
	private final int ACCOUNT_REGISTRATION_ERROR = 0;
	/**
	 * Dialog ids passed to showDialog and resolved in onCreateDialog; they share the range 0 to 8
	 * and must stay distinct from each other.
	 */
	private final int ACCOUNT_ERROR = 1;
	private final int NETWORK_ERROR = 2;
	private final int WRONG_PASSWORD = 3;
	
	private final int CONFIRM_PHONE_NO = 4;
	private final int AUTHENTICATION_FAILED = 5;
	private final int AUTHENTICATION_SUCCESS = 6;
	private final int CANCEL_REGISTRATION = 7;
	private final int RESEND_AUTH_CODE = 8;
	

	/**
	 * Builds one AlertDialog per id; the Activity caches the result, so text computed here is
	 * fixed at the first showDialog for that id. An id matching no branch returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int oneType) {
		Dialog d = null;
		
		if(oneType == WRONG_PASSWORD) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(mContext.getString(R.string.common_data_password_error_password_title));
			builder.setMessage(mContext.getString(R.string.common_data_password_error_password));
			builder.setNegativeButton(R.string.button_values_complete, allClickCancelListener);
			builder.setOnCancelListener(allCancelListener);
			d = builder.create();
		} else {
			// Shown by doCheckAccount when GCM has no registration id; it uses the same title and
			// message strings as the wrong-password dialog.
			if(oneType == ACCOUNT_ERROR) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle(mContext.getString(R.string.common_data_password_error_password_title));
				builder.setMessage(mContext.getString(R.string.common_data_password_error_password));
				builder.setNegativeButton(R.string.button_values_complete, allClickCancelListener);
				builder.setOnCancelListener(allCancelListener);
				d = builder.create();
			} else {				
				if(oneType == NETWORK_ERROR) {
					if(debug) Log.d(TAG, "NETWORK_ERROR");
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle(mContext.getString(R.string.network_can_not_connect));
					builder.setMessage(mContext.getString(R.string.network_not_working_message));
					// The only button opens the system wireless settings; the dialog itself does
					// not recheck anything, as checkNetworkTimer keeps polling in the background.
					builder.setNegativeButton(R.string.menu_setting_title, setNetworkListener);
					builder.setOnCancelListener(allCancelListener);
					d = builder.create();
				} else {				
					if(oneType == CONFIRM_PHONE_NO) {
						if(debug) Log.d(TAG, "CONFIRM_PHONE_NO");
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setTitle(registerPhone);
						builder.setMessage(String.format(getString(R.string.confirm_message), registerPhone));
						builder.setPositiveButton(R.string.button_values_complete, registratioinListener);
						builder.setNegativeButton(R.string.btn_modify, allClickCancelListener);
						builder.setOnCancelListener(allCancelListener);
						d = builder.create();
					} else {
						if(oneType == CANCEL_REGISTRATION) {
							if(debug) Log.d(TAG, "CANCEL_REGISTRATION");
							AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
							builder.setTitle(getString(R.string.cancel_registration));
							builder.setMessage(getString(R.string.cancel_registration_message));
							builder.setPositiveButton(R.string.button_values_complete, cancelRegistrationListener);
							builder.setNegativeButton(R.string.button_values_cancel, allClickCancelListener);
							builder.setOnCancelListener(allCancelListener);
							d = builder.create();
						} else {
							if(oneType == AUTHENTICATION_FAILED) {
								if(debug) Log.d(TAG, "AUTHENTICATION_FAILED");
								AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
								builder.setTitle(mContext.getString(R.string.authentication_failed));
								builder.setMessage(mContext.getString(R.string.authentication_failed_message));
								builder.setNegativeButton(R.string.button_values_complete, allClickCancelListener);
								builder.setOnCancelListener(allCancelListener);
								d = builder.create();
							} else {
								// Both the button and cancelling with back lead to doProcess, so
								// the user cannot stay on the verification screen after success.
								if(oneType == AUTHENTICATION_SUCCESS) {
									if(debug) Log.d(TAG, "AUTHENTICATION_SUCCESS");
									AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
									builder.setTitle(mContext.getString(R.string.authentication_success));
									builder.setMessage(mContext.getString(R.string.authentication_success_message));
									builder.setNegativeButton(R.string.btn_begin_adding, beginAddingListener);
									builder.setOnCancelListener(cancelAndDoNextListener);
									d = builder.create();
								} else {
									if(oneType == ACCOUNT_REGISTRATION_ERROR) {
										if(debug) Log.d(TAG, "AUTHENTICATION_SUCCESS");
										AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
										builder.setTitle(mContext.getString(R.string.register_failed));
										builder.setMessage(mContext.getString(R.string.register_failed));
										builder.setNegativeButton(R.string.button_values_complete, allClickCancelListener);
										builder.setOnCancelListener(allCancelListener);
										d = builder.create();
									} else {
										// Not cancelable: the only way out is the button, which
										// always triggers a new registration request through
										// resendListener.
										if(oneType == RESEND_AUTH_CODE) {
											if(debug) Log.d(TAG, "RESEND_AUTH_CODE");
											AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
											builder.setTitle(mContext.getString(R.string.resend_auth_code_title));
											builder.setMessage(mContext.getString(R.string.resend_auth_code_message));
											builder.setNegativeButton(R.string.button_values_complete, resendListener);
											builder.setCancelable(false);
											d = builder.create();
										}
									}
								}
							}
						}
					}
				}
			}
		}
		
		
		return d;
	}
	//---------------------------------------------------------------------------------
	
	DialogInterface.OnClickListener resendListener = new DialogInterface.OnClickListener() {
		// Posts Resend_Auth_Code so the request thread is started from the handler, which first
		// shows the progress block and disables the resend button.
		public void onClick(DialogInterface dialog, int which) {
			Message m = new Message();
			m.what = Resend_Auth_Code;
			mLoadingHandler.sendMessage(m);
		}
	};
	
	DialogInterface.OnClickListener updatingPasswordConfirmListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which)
		{
			dialog.dismiss();			
		}
	};
	
	/**
	 * Shared by most dialogs' negative buttons; it only closes the dialog and leaves the screen
	 * state as it was.
	 */
	DialogInterface.OnClickListener allClickCancelListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which)
		{
			dialog.dismiss();			
		}
	};
	/**
	 * Opens the wireless settings screen on top of this activity; the network timer started in
	 * onCreate keeps running meanwhile.
	 */
	DialogInterface.OnClickListener setNetworkListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which)
		{
			startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
			if(debug)Log.d(TAG, "network setting");
		}
	};
	
	/**
	 * Confirm button of the phone-number dialog; posting Account_Registering makes the handler
	 * read the country code and phone fields again and send them to the server.
	 */
	DialogInterface.OnClickListener registratioinListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			if(debug)Log.d(TAG, "registratioinListener");
			Message m = new Message();
			m.what = Account_Registering;
			mLoadingHandler.sendMessage(m);
		}
	};
	
	/**
	 * After a successful verification, continues into the normal routing of doProcess, which
	 * starts the next activity.
	 */
	DialogInterface.OnClickListener beginAddingListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			if(debug)Log.d(TAG, "beginAddingListener");
			doProcess();
		}

	};
	
	/**
	 * Confirming the cancel ends this activity without registering.
	 */
	DialogInterface.OnClickListener cancelRegistrationListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			if(debug)Log.d(TAG, "cancelRegistration");
			finish();
		}
	};
	
	/**
	 * Back-button cancel for most dialogs; it only dismisses.
	 */
	DialogInterface.OnCancelListener allCancelListener = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			dialog.dismiss();
		}
	};
	
	/**
	 * Cancel listener of the success dialog, so leaving it with back still advances to doProcess.
	 */
	DialogInterface.OnCancelListener cancelAndDoNextListener = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			doProcess();
		};
	};
	
	private String uid = "";
	/**
	 * uid and phoneNo are read from preferences in doCheckAccount; registerPhone is built from the
	 * form in onClick for the confirm dialog; gcm_Reg_Id holds the id the server last stored, read
	 * after getAccount succeeds.
	 */
	private String phoneNo = "";
	private String registerPhone = "";
	private String gcm_Reg_Id = "";
	
	/**
	 * Sets up the login screen, or skips straight into doProcess when the intent asks to bypass
	 * the password, then either waits for the network or posts GCM_Registration to begin the
	 * registration chain.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try{
			super.onCreate(savedInstanceState);
			mContext = this;
			if(debug)Log.d(TAG, " on create Start ");
			//設定需要顯示密碼
			Intent iData = getIntent();
			Bundle extras = iData.getExtras();
			if(extras != null) {
				// Missing key defaults to true, meaning the password screen may be shown; only an
				// explicit false enables the early jump.
				boolean showPassword = extras.getBoolean(getString(R.string.bypass_password_key),true);
				if(!showPassword) {
					doProcess();
					// doProcess has gone on to the next screen: the registration below is not needed
					if(isFinishing()) return;
				}
			}
			
			// From here on the registration UI is built; everything below relies on these views,
			// so setContentView must precede findView.
			setContentView(R.layout.locator_login);
			findView();
			setListener();
			setCountDownTimer();
			sharePref = PreferenceManager.getDefaultSharedPreferences(mContext);
			explanationTV.setText(getString(R.string.network_check));
			doInitial();
			// The handler must exist before any message is sent below and before the receiver can
			// deliver broadcasts that lead to doCheckAccount's thread.
			initializeHandler();
			initializeReceiver();
			
			getScreenInfo();
			
			//先檢查網路
			Boolean networkStatus = NetworkUtil.isNetworkValid(mContext);
			if(!networkStatus) {
				//無法連上網路，等待一段時間在檢查,若還是無法連上則要求設定網路
				cntDown_msec = 30000;
				checkNetworkTimer.start();
				showDialog(NETWORK_ERROR);
			} else {
				//網路連線正常，檢查GCM Reg 狀態
				Message m = new Message();
				m.what = GCM_Registration;//網路檢查完成直接註冊
				mLoadingHandler.sendMessage(m);
			}
		}catch(Exception e) {
			// Any failure during setup is only logged, leaving a partly built screen.
			if(debug)Log.d(TAG, e.getStackTrace().toString());
			e.printStackTrace();
		}
	}
	
	//------------------------------------------------------------------------
	private void setCountDownTimer() {
		if(debug)Log.d(TAG, " setCountDownTimer ");
		
		// Verification countdown: 90 seconds at one tick per second, during which resend is
		// disabled and its label shows the time left; on finish resend is enabled again with its
		// normal label.
		waitForAuthCodeTimer = new CountDownTimer(90000, 1000) { 
			public void onTick(long millisUntilFinished) {
				cntDown_msec = cntDown_msec - 1000;
				// Formats the remaining milliseconds as minutes and seconds; e.g. after the first
				// tick 90000 - 1000 = 89000 becomes 01:29.
				SimpleDateFormat formatter = new SimpleDateFormat("mm:ss");
				String hms = formatter.format(cntDown_msec);
				disableButton(resendBT);
				resendBT.setText(hms);
			} 
			public void onFinish() {
				enableButton(resendBT);
				resendBT.setText(getString(R.string.login_resend));
			}
		};  
		
		//檢查網路
		checkNetworkTimer = new CountDownTimer(30000, 1000) { 
			// Each second decreases the shared counter, shows it after the network-check text and
			// rechecks the network; as soon as it is up, GCM_Registration is posted and the
			// handler cancels this timer.
			public void onTick(long millisUntilFinished) {
				cntDown_msec = cntDown_msec - 1000;
				explanationTV.setText(getString(R.string.network_check)+String.valueOf(cntDown_msec/1000));
				//有網路時停止計數
				networkStatus = NetworkUtil.isNetworkValid(mContext);
				if(networkStatus) {
					//網路連線正常，檢查GCM Reg 狀態
					Message m = new Message();
					m.what = GCM_Registration;//網路檢查完成直接註冊
					mLoadingHandler.sendMessage(m);
				}
			} 
			// Runs only if the timer was never cancelled, i.e. no tick saw the network up; the
			// networkStatus check covers a final state and otherwise the handler shows a toast and
			// finishes.
			public void onFinish() {
				//沒網路跳錯誤訊息
				Message m = new Message();
				if(networkStatus) {
					m.what = GCM_Registration;
				} else {
					m.what = Network_Error;
				}
				mLoadingHandler.sendMessage(m);
			}
		};
	}
		
	/**
	 * Binds the fields to views in locator_login; calling it after a different layout is set would
	 * leave these fields null.
	 */
	private void findView() {
		if(debug)Log.d(TAG, " findView ");
		progress_block_layout = (RelativeLayout) findViewById(R.id.progress_block_layout);
		registration_layout = (RelativeLayout) findViewById(R.id.registration_layout);
		verification_layout = (RelativeLayout) findViewById(R.id.verification_layout);
		registerBT = (Button) findViewById(R.id.registerBT);
		verificationBT = (Button) findViewById(R.id.verificationBT);
		reinput_phoneBT = (Button) findViewById(R.id.reinput_phoneBT);
		resendBT = (Button) findViewById(R.id.resendBT);
		explanationTV = (TextView) findViewById(R.id.explanationTV);
		login_phone_countryTV = (TextView) findViewById(R.id.login_phone_countryTV);
		phoneET = (EditText) findViewById(R.id.login_phoneET);
		verification_codeET = (EditText) findViewById(R.id.verification_codeET);
		progress_block_TV = (TextView) findViewById(R.id.progress_block_TV);
	}
	
	/**
	 * Both text watchers keep their submit buttons enabled only while their fields are non-empty.
	 */
	private void setListener() {
		if(debug)Log.d(TAG, " setListener ");
		registerBT.setOnClickListener(this);
		verificationBT.setOnClickListener(this);
		reinput_phoneBT.setOnClickListener(this);
		resendBT.setOnClickListener(this);
		phoneET.addTextChangedListener(phoneET_TextWatcher);
		verification_codeET.addTextChangedListener(verification_codeET_TextWatcher);
	}
	//----------------------------------------鍵盤事件------------------------------------
	TextWatcher phoneET_TextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
        	// Normalizes the typed phone number: strips one leading zero and any newlines, then
        	// enables registration only for a non-empty field.
        	Log.d(TAG, "afterTextChanged " + s + "....");
    		if(s.length() > 0) {
    			Log.d(TAG, "afterTextChanged " + s + "...." + s.length());
    			Log.d(TAG, "afterTextChanged " + s + "...." + s.subSequence(0,1));
    			Log.d(TAG, "afterTextChanged " + s + "...." + s.subSequence(0,1).equals("0"));
    			String tmp = s.toString();
    			Log.d(TAG, "afterTextChanged " + tmp + "...." + tmp.substring(0, 1).equals("0"));
    			// A leading 0 is removed because the country code shown in login_phone_countryTV
    			// is prefixed later; typing 0912 leaves 912, and a lone 0 leaves the field empty.
    			if(tmp.substring(0, 1).equals("0")) {
    				if(tmp.length() > 1) {
            			phoneET.setText(tmp.substring(1));
            			s.delete(0, 1);
    				} else {
    					phoneET.setText("");
    					s.delete(0, 1);
    					Log.d(TAG, "afterTextChanged set empty");
    				}
    			}
    			
    			// Walks backward so removing a newline does not shift characters still to be
    			// checked; the i <= s.length() check guards indexes after earlier deletions.
    			int len = s.length();
    			for(int i=len;i>0;i--){ 
                    if(i <= s.length() && s.subSequence(i-1, i).toString().equals("\n")){ 
                    	s.replace(i-1, i, ""); 
                    }
    			}
    		}
    		// The empty case disables the button, so a field cleared by removing its only 0 cannot
    		// be submitted.
    		if(s.length() > 0) enableButton(registerBT);
    		else if(s.length() == 0) disableButton(registerBT); 
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }       
    };
    
	/**
	 * Same newline stripping as the phone field; the verify button is enabled only when at least
	 * one character remains.
	 */
	TextWatcher verification_codeET_TextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
        	Log.d(TAG, "verification_codeET_TextWatcher ....");
    		if(s.length() > 0) {
    			int len = s.length();
    			for(int i=len;i>0;i--){ 
                    if(i <= s.length() && s.subSequence(i-1, i).toString().equals("\n")){ 
                    	s.replace(i-1, i, ""); 
                    }
    			}
    		}
    		if(s.length() > 0) enableButton(verificationBT);
    		else if(s.length() == 0) disableButton(verificationBT); 
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }       
    };
    //------------------------------------------------------------------------------------------
	private void doInitial() {
		// Prepares local data: on first launch loads the country table and default preferences,
		// derives the country code from the SIM or network country, shows it, hides both forms and
		// checks GCM support.
		if(debug) Log.d(TAG, " doInitial ");
		DBMgr myDb = new DBMgr(mContext);
		try {
			// The flag is written false before the imports run, so if they fail they are not
			// retried on the next launch.
			boolean firstTime = sharePref.getBoolean(mContext.getString(R.string.pref_first_time), true);
			
			if(firstTime) {
				//標記已不是第一次開 app
				sharePref.edit().putBoolean(mContext.getString(R.string.pref_first_time), false).commit();
				insertLocaleZip();
				initialPreference();
			}
			
			tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			if(debug) Log.d(TAG, "tm.getNetworkOperator() " + tm.getNetworkOperator());
			if(debug) Log.d(TAG, "tm.getNetworkOperatorName() " + tm.getNetworkOperatorName());
			if(debug) Log.d(TAG, "tm.getSimOperator() " + tm.getSimOperator());
			if(debug) Log.d(TAG, "tm.getSimOperatorName() " + tm.getSimOperatorName());
			if(debug) Log.d(TAG, "tm.getSimSerialNumber() " + tm.getSimSerialNumber());
			if(debug) Log.d(TAG, "tm.getSimState() " + tm.getSimState());
			if(debug) Log.d(TAG, "tm.getNetworkCountryIso()  = " + tm.getNetworkCountryIso());
			
			String mySIMCountryISO = tm.getSimCountryIso();
			// Falls back to the network's country when the SIM reports none.
			if(mySIMCountryISO == null) mySIMCountryISO = tm.getNetworkCountryIso();
			
			if(mySIMCountryISO != null) {
				//原有之locale zip 來找
				//international (ISO 3166-1 two-letter) or domestic (ISO 3166-2) 國際或國際標準碼
				mySIMCountryISO = mySIMCountryISO.toUpperCase();
				
				//依照此值來找locale zip 此欄位有國碼
				sharePref.edit().putString(mContext.getString(R.string.pref_current_locale), mySIMCountryISO).commit();
				
				String myCountryCode = myDb.getCountryISOCode(mySIMCountryISO);
				sharePref.edit().putString(mContext.getString(R.string.pref_current_locale_country_code), myCountryCode).commit();
			}
			
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			if(debug)Log.d(TAG, "dm.density = " + dm.density);
			if(debug)Log.d(TAG, "dm.densityDpi = " + dm.densityDpi);
			if(debug)Log.d(TAG, "dm.widthPixels  = " + dm.widthPixels);
			if(debug)Log.d(TAG, "dm.heightPixels = " + dm.heightPixels);
			
			if(debug)Log.d(TAG, "Locale.getDefault().getLanguage()" + Locale.getDefault().getLanguage());
			if(debug)Log.d(TAG, "Locale.getDefault().getDisplayLanguage()" + Locale.getDefault().getDisplayLanguage());

			//讀出預設國碼
			String passedPhone = sharePref.getString(mContext.getString(R.string.pref_current_locale_country_code), "");
			if(debug) Log.d(TAG, "default Country Code  " + passedPhone);
			
			login_phone_countryTV.setText(passedPhone);
			
			//通過驗證前先隱藏註冊與確認框
			registration_layout.setVisibility(View.GONE);
			// Both forms stay hidden until doCheckAccount or the handler knows whether the account
			// needs registration or verification.
			verification_layout.setVisibility(View.GONE);
			
			// Failures from these GCM checks land in the catch below, and the DB is still closed
			// in finally.
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			myDb.close();
		}
	}
	
	/**
	 * Decides the account path: no GCM id shows an error; no stored uid or phone shows the
	 * registration form; otherwise a background thread asks the server for the account state and
	 * posts the result to the handler.
	 */
	private void doCheckAccount() {
		try {
			//有網路連線 取得註冊屬性
			if(debug)Log.d(TAG, "LAC Check Start..");
			if(debug)Log.d(TAG, "RegistrationId=" + GCMRegistrar.getRegistrationId(mContext).toString());
			// The registration id is checked again here because this method is also reached from
			// the GCM_REGISTRATION_SUCCESS broadcast.
			if("".equals(GCMRegistrar.getRegistrationId(mContext))){
				if(debug)Log.e(TAG, "GCM REG_ID null ");
				showDialog(ACCOUNT_ERROR);
			} else {
				uid = sharePref.getString(mContext.getString(R.string.Solritia_LACS_UID), "");
				phoneNo = sharePref.getString(mContext.getString(R.string.Solritia_LACS_PHONE_NO), "");
				
				// Either value missing means this phone has never completed registration, so the
				// user picks the number to register.
				if("".equals(uid)||"".equals(phoneNo)) {
					//未註冊過的用戶 讓他選國碼
					String passedPhone = sharePref.getString(mContext.getString(R.string.pref_current_locale_country_code), "");
					if(debug) Log.d(TAG, "default Country Code  " + passedPhone);
					
					login_phone_countryTV.setText(passedPhone);
					//顯示國碼設定與驗證錯誤解說
					explanationTV.setText(mContext.getString(R.string.registration_explanation));
					registration_layout.setVisibility(View.VISIBLE);
					
				} else {
					if(debug)Log.d(TAG, "LAC GetAccountStatus Start..");
					// Network work runs off the main thread; the result travels back only as a
					// message, so views are changed by the handler.
					new Thread() {
						public void run() {
							try {
								Message m = new Message();
								RegistrationUtils regUtils = new RegistrationUtils();
								int rtnStatus = regUtils.getAccount(phoneNo, uid,"",mContext);
								// Status mapping: 0 means a valid account, 1 waiting for the code,
								// -4 a server failure, and any other value a registration error.
								if(rtnStatus == 0) {
									//無誤進來
									//比較手機端與 GCM端之 GCM_REG_ID
									gcm_Reg_Id = sharePref.getString(mContext.getString(R.string.Solritia_LACS_REG_ID), "");
									if(debug)Log.d(TAG, "LAC gcm_Reg_Id .." + gcm_Reg_Id);
									if(debug)Log.d(TAG, "LAC GCMRegistrar .." + GCMRegistrar.getRegistrationId(mContext));
									// When the GCM id held by the device differs from the one
									// stored for the account, the server record is updated before
									// continuing.
									if(!GCMRegistrar.getRegistrationId(mContext).equals(gcm_Reg_Id)) {
										//更新與手機端一致
										regUtils.updateUserInfo(uid, GCMRegistrar.getRegistrationId(mContext), mContext);
									}
									m.what = Account_Vaild;//註冊完成
								} else if(rtnStatus == 1) {
									//等待註冊
									m.what = Account_Wait_Auth;
								} else if(rtnStatus == -4) {
									//伺服器錯誤
									m.what = Account_System_Error;
								} else {
									//錯誤
									m.what = Account_Registration_Error;
								}
								mLoadingHandler.sendMessage(m);
							} catch(Exception e) {
								if(debug)Log.e(TAG, "in Check_Waiting_Notifier.thread, get Exception = " + e.toString());
							}
						}
					}.start();
					
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Starts background work, then routes: an alarm screen if a locator is in alarm, the password
	 * screen if one is required, or the empty, single, list or map screen chosen by the locator
	 * count.
	 */
	private void doProcess() {
		DBMgr myDb = new DBMgr(mContext);
		try {
			boolean hasAlarm = false;
			// Fetched here because onCreate can call this method before it sets the field.
			sharePref = PreferenceManager.getDefaultSharedPreferences(mContext);
		
			Intent intent = new Intent(this, LocatorTimerReceiver.class);
	    	// Request code 101 with the same intent and flags 0 yields the same PendingIntent, so
	    	// each call replaces the earlier alarm instead of adding one.
	    	PendingIntent sender = PendingIntent.getBroadcast(this, 101, intent, 0);
			AlarmManager alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			// Fires LocatorTimerReceiver now and then every 600000 ms, i.e. every 10 minutes,
			// waking the device.
			alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 600000L, sender);
			if(debug)Log.d(TAG, "id : UpdateDBDataTask....tmpTime start ");
			UpdateDBDataTask udt = new UpdateDBDataTask();
			// Runs asynchronously, so the routing below does not wait for it.
			udt.execute(mContext);
			// keeps this phone's position for the maps' "my location"
			startService(new Intent(mContext, LocationService.class));
			
			// Counted once here and reused both for the alarm check and for the screen choice
			// below.
			int howManyLocators = myDb.selectLocatorCnt();
			if(debug) Log.d(TAG, "howManyLocators = " + howManyLocators);
			if(howManyLocators > 0) {
				hasAlarm = checkAlarms();
			}
			// Cleared on every pass through this method, before any screen is chosen.
			sharePref.edit().putBoolean("SMS_PROCESSING_STATUS", false).commit();
			if(!hasAlarm) {
				
				Intent iData = getIntent();
				Bundle extras = iData.getExtras();
				boolean userActionSetList = false;
				try {
					// A missing bundle makes extras null and this call throw, which is caught so
					// the value stays false.
					userActionSetList = extras.getBoolean("userActionSetList");
				}catch(Exception e) {
					//沒有設定 Bundle
				}
				//設定是否顯示密碼
				boolean showPassword = true;
				if(debug) Log.d(TAG, " extras data " + extras);
				if(extras != null) {
					if(debug) Log.d(TAG, " extras showPassword bundle " + extras.getBoolean(mContext.getString(R.string.bypass_password_key)));
					
					// Same default as in onCreate: without an explicit false the password screen
					// may appear.
					showPassword = extras.getBoolean(mContext.getString(R.string.bypass_password_key), true);
					if(debug) Log.d(TAG, " extras showPassword " + showPassword);
				}
				
				//取得是否有打開密碼狀態
				boolean passwordStatus = sharePref.getBoolean(getString(R.string.pref_locator_password_status),false);
				// Both a saved password setting and no bypass are required; the password layout
				// replaces the registration layout in this same activity.
				if(passwordStatus && showPassword) {
					//有打開才回仔細查看密碼
					if(debug) Log.d(TAG, " extras showing password true");
					
					setContentView(R.layout.enter_password_layout);
					//取得真正密碼
					myCurrentPassword = sharePref.getString(getString(R.string.pref_locator_password_value), "");
					if(debug) Log.d(TAG, " extras showing password loaded");
					//顯示輸入字串框框
					enter_password_layout_modifyBTN = (Button) findViewById(R.id.enter_password_layout_modifyBTN);
					enter_password_layout_PasswordET = (TextView) findViewById(R.id.enter_password_layout_PasswordET);
					//隱藏 和 顯示 密碼 CheckBox
					enter_password_layout_showPasswordCB = (CheckBox) findViewById(R.id.enter_password_layout_showPasswordCB);
					
					enter_password_layout_modifyBTN.setOnClickListener(this);
					enter_password_layout_showPasswordCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if(isChecked) {
								enter_password_layout_PasswordET.setTransformationMethod(null);
							} else {
								enter_password_layout_PasswordET.setTransformationMethod(new PasswordTransformationMethod());
							}
						}
					});
					
					
				}else {
					if(debug) Log.d(TAG, " extras showing password false");
					
					// With two or more locators the list is shown if the user asked for it;
					// otherwise browser type 2 opens the map and anything else opens the list.
					switch(howManyLocators) {
						case 0:
							if(debug) Log.d(TAG, " extras showing password setNoLocators");
							setNoLocators();
							break;
						case 1:
							if(debug) Log.d(TAG, " extras showing password setSingleLocator");
							setSingleLocator();
							break;
						default:
							if(debug) Log.d(TAG, " extras showing password setMultipleLocator");
							
							if(userActionSetList) {
								setMultipleLocator();
							} else {
								String mySetting = sharePref.getString(getString(R.string.prefs_key_browser_type),"");
								if("2".equals(mySetting)) {
									setMultipleLocatorMap();
								} else {
									setMultipleLocator();
								}
							}
							
							break;
					}
				}
				
			}
			
		} catch(Exception e) {
			if(debug)Log.e(TAG, "LocatorMain error " + e.toString());
		} finally {
			myDb.close();
		}
	}
	
	/**
	 * Returns true only when it has started the alarm map and finished this activity; every other
	 * outcome returns false so doProcess continues its routing.
	 */
	private boolean checkAlarms() {
		boolean hasAlarm = false;
		DBMgr myDb = new DBMgr(mContext);
		try {
			long oneLocatorAlarmId = myDb.getAnyLocatorSecurityStatus(mContext);
			
			if(debug) Log.d(TAG, " oneLM checkAlarms  start " + oneLocatorAlarmId);
			
			//目前有警報 且正確
			if(oneLocatorAlarmId > -1) {
				// The two counts come from separate DBMgr queries; the list screen is chosen only
				// when both exceed one.
				int howMany = myDb.getAnyLocatorSecurityStatusCnt(mContext);
				int howManyLocatorInSecurity = myDb.getLocatorStatus(mContext);
				if(debug) Log.d(TAG, " oneLM checkAlarms  howMany " + howMany);
				if(debug) Log.d(TAG, " oneLM checkAlarms  howManyLocatorInSecurity " + howManyLocatorInSecurity);
				
				//有超過一個locator同時在警戒狀態並且有兩個locator的設備在警戒狀態
				if(howMany > 1 && howManyLocatorInSecurity > 1) {
					setMultipleLocator();
				} else {
					// The single-alarm case looks up a locator id again with a different query
					// before loading its model.
					long oneLocatorAlarmId1 = myDb.getRealLocatorSecurityStatus(mContext);
					LocatorModel tlm = myDb.getLocatorModel(oneLocatorAlarmId1);
					
					if(debug) Log.d(TAG, " oneLM checkAlarms  tlm " + tlm);
					
					if(tlm != null) {
						if(debug) Log.d(TAG, " oneLM checkAlarms  tlm.getAcceptAlarm() " + tlm.getAcceptAlarm());
						
						// Only locators that accept alarms and whose status is neither 0 nor 2
						// open the alarm screen; the others fall through with hasAlarm false.
						if(tlm.getAcceptAlarm().equals("1")) {
							if((tlm.getStatusInt() == 2)||(tlm.getStatusInt() == 0)){
							
							} else {
								//直接進此啟始點警報頁
								Intent alarmIntent = new Intent(mContext, EfficientDBAlarmMap.class);
								alarmIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								alarmIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//重新開一個新的TASK
								if(debug) Log.d(TAG, " sending sending alarm activity " + oneLocatorAlarmId1);
								
								// Marks that an alarm screen is open, written both before and
								// after starting it.
								sharePref.edit().putString(mContext.getString(R.string.pref_locator_security_status), "1").commit();
								
								Bundle bundle = new Bundle();
								bundle.putString(mContext.getString(R.string.report_location_locator_id), String.valueOf(oneLocatorAlarmId1));
								alarmIntent.putExtras(bundle);
								mContext.startActivity(alarmIntent);
								if(debug) Log.d(TAG, " sending sending alarm activity " + oneLocatorAlarmId1);
								//標記已有人在警戒狀態頁
								sharePref.edit().putString(mContext.getString(R.string.pref_locator_security_status), "1").commit();
								// Tells doProcess not to start a second screen after this one.
								hasAlarm = true;
								//must
								finish();
							}
						}
					}
				}
			}
		} catch(Exception e) {
			if(debug)Log.e(TAG, " checkAlarm error " + e.toString());
		} finally {
			myDb.close();
		}
		return hasAlarm;
	}

	/**
	 * Writes first-run defaults: browser type 1 (the list), the system default notification sound
	 * when no ringtone is set, and vibration on.
	 */
	private void initialPreference() {
		//預設值設定 Start
		sharePref.edit().putString(getString(R.string.prefs_key_browser_type),"1").commit();
		String ringTone = sharePref.getString(getString(R.string.pref_settings_notice_ringtone), "");
		if(ringTone == null ||  ringTone.trim().length() <= 0) {
			sharePref.edit().putString(getString(R.string.pref_settings_notice_ringtone),
					Settings.System.DEFAULT_NOTIFICATION_URI.toString()).commit();
		}
		//Preference 預設值設定 END
		
		//震動設定  START
		//標記震動 鈴聲
		sharePref.edit().putBoolean(mContext.getString(R.string.pref_locator_notification_shake_status), true).commit();
		//震動設定 END
	}
	
	/**
	 * Reads country.txt from assets in UTF-8 and inserts each non-empty line through
	 * insertLocaleZips; the lines are collected first and passed in one call.
	 */
	private void insertLocaleZip() {
		ArrayList<String> allMySql = new ArrayList<String>();
		DBMgr myDb = new DBMgr(mContext);
		InputStreamReader isr = null;
		String text = null;
		BufferedReader reader = null;
        try {
        	isr = new InputStreamReader(this.mContext.getResources().getAssets().open("country.txt"),"UTF-8");        	
        	if(debug) Log.d(TAG, "insertLocaleZip isr " + isr);
        	
        	reader = new BufferedReader(isr);
        	if(debug) Log.d(TAG, "insertLocaleZip reader " + reader);
        	
        	// A read failure jumps to the catch, so a partly read file is never inserted.
        	while ((text = reader.readLine()) != null) {
        		if(!"".equals(text)) {
        			allMySql.add(text);
        		}
        	}
        	myDb.insertLocaleZips(allMySql);
        } catch(Exception e) {
        	if(debug)Log.e(TAG, "error insertLocaleZip " +  e.toString());
        } finally {
        	myDb.close();
        	// The reader is closed before the stream it wraps; the DB is closed first in any case.
        	try {
        		if(reader != null) reader.close();
            	if(isr != null) isr.close();
        	} catch(IOException e){
        		e.printStackTrace();
        	}
        }
    }
	
	/**
	 * Opens MultipleMap with an empty singleOnly extra and finishes, so back does not return here.
	 */
	private void setMultipleLocatorMap() {
		Intent lmm = new Intent(mContext, MultipleMap.class);
		lmm.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		lmm.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		Bundle myBund = new Bundle();
		myBund.putString("singleOnly", "");
		lmm.putExtras(myBund);
		startActivity(lmm);
		//must
		finish();
	}
	
	/**
	 * Opens the locator list on top of a cleared stack and finishes this activity.
	 */
	private void setMultipleLocator() {
		Intent locatorMultiple = new Intent();
		locatorMultiple.setClass(this, LocatorMultipleInfo.class);
		locatorMultiple.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		locatorMultiple.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(locatorMultiple);
        //must
        finish();
	}

	/**
	 * Opens the single-locator screen for the first row of the Locator table, passing its id, name
	 * and phone under the keys that screen reads.
	 */
	private void setSingleLocator() {
		Intent locatorSingle = new Intent();
        locatorSingle.setClass(this, LocatorSingleInfo.class);
        
        Bundle myBund = new Bundle();
        DBMgr myDb = new DBMgr(this);
        try {
        	Cursor myCur = myDb.select("Locator");
        	//first比較有效率
        	if(myCur != null && myCur.getCount() > 0) {
        		// Only the first row is read; if the table is empty nothing is started and this
        		// activity stays open.
        		myCur.moveToFirst();
        		LocatorModel lm = new LocatorModel(myCur);
        		if(debug) Log.d(TAG, "setSingleLocator locatorId " + lm.get_id());
        		
        		myBund.putLong(mContext.getString(R.string.report_location_locator_id), lm.get_id());
        		myBund.putLong(mContext.getString(R.string.add_single_locator_id), lm.get_id());
        		myBund.putString(mContext.getString(R.string.add_single_locator_name), lm.getName());
        		myBund.putString(mContext.getString(R.string.add_single_locator_phone), lm.getPhone());
        		myBund.putString(mContext.getString(R.string.add_single_waiting_status), "false");
        
        		locatorSingle.putExtras(myBund);
        		locatorSingle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		startActivity(locatorSingle);
        		//must
        		finish();
        	}
        } catch(Exception e) {
        	if(debug)Log.e(TAG, "setSingleLocator error "  + e.toString());
        } finally {
        	myDb.close();
        }
	}

	/**
	 * NO_HISTORY keeps the empty screen out of the back stack once the user leaves it.
	 */
	private void setNoLocators() {
		Intent locatorEmpty = new Intent();
		locatorEmpty.setClass(this, LocatorEmpty.class);
		locatorEmpty.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		locatorEmpty.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		locatorEmpty.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(locatorEmpty);
        //must
        finish();
	}
	
	/**
	 * Handles every button on this screen: add locator, password submit, register, verify,
	 * re-enter phone and resend.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.LocatorMain_add_button) {
			Intent locatorAdd = new Intent();
			locatorAdd.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			locatorAdd.setClass(this, LocatorExplain.class);
			startActivity(locatorAdd);
			finish();
		} else if (v.getId() == R.id.enter_password_layout_modifyBTN) {
			
			DBMgr myDB = new DBMgr(mContext);
			try {
				//取得輸入字串框框的內容
				String enteredPassword = enter_password_layout_PasswordET.getText().toString();
				
				// The typed text must equal the stored password exactly; unlike doProcess, routing
				// here never chooses the map view.
				if(enteredPassword.equals(myCurrentPassword)) {
					
					int howManyLocators = myDB.selectLocatorCnt();
					switch(howManyLocators) {
						case 0:
							setNoLocators();
							break;
						case 1:
							setSingleLocator();
							break;
						default:
							setMultipleLocator();
							break;
					}
					// Called even though each routing method may already have finished; a
					// single-locator table that yields no row still ends this activity.
					finish();
				} else {
					//顯示密碼錯誤
					showDialog(WRONG_PASSWORD);
				}
			} catch(Exception e) {
				if(debug) Log.e(TAG, "error in  updatingPasswordConfirmListener " + e.toString());
			} finally {
				myDB.close();
			}
		} else if (v.getId() == R.id.registerBT) {
	    	if(debug)Log.d(TAG, "LAC Registration Start..");
	    	// The full number is the shown country code followed by the typed digits, e.g. a code
	    	// 44 and 7700 give 447700.
	    	registerPhone = login_phone_countryTV.getText().toString() + phoneET.getText().toString();
	    	if(debug)Log.d(TAG, "LAC registerPhone.." + registerPhone);
	    	
	    	// Built fresh instead of through showDialog(CONFIRM_PHONE_NO), because the cached
	    	// dialog would keep the number from its first showing.
	    	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(registerPhone);
			builder.setMessage(String.format(getString(R.string.confirm_message), registerPhone));
			builder.setPositiveButton(R.string.button_values_complete, registratioinListener);
			builder.setNegativeButton(R.string.btn_modify, allClickCancelListener);
			builder.setOnCancelListener(allCancelListener).
			create().
			show();		
	    } else if (v.getId() == R.id.verificationBT) {
	    	if(debug)Log.d(TAG, "Resend Auth Code Start..");
	    	// Stops the countdown before checking the code, so the resend button keeps whatever
	    	// state it had.
	    	waitForAuthCodeTimer.cancel();
	    	Message m = new Message();
			m.what = Account_Auth_Waiting;
			mLoadingHandler.sendMessage(m);
	    } else if (v.getId() == R.id.reinput_phoneBT) {
	    	//回註冊畫面 重新登入
	    	waitForAuthCodeTimer.cancel();
	    	String passedPhone = sharePref.getString(mContext.getString(R.string.pref_current_locale_country_code), "");
	    	// Assumes the stored number starts with the current country code and strips that many
	    	// characters; a stored number shorter than the code makes substring throw.
	    	String phoneno = sharePref.getString(mContext.getString(R.string.Solritia_LACS_PHONE_NO), "").substring(passedPhone.length());
			
	    	login_phone_countryTV.setText(passedPhone);
	    	phoneET.setText(phoneno);
	    	

	    	explanationTV.setText(mContext.getString(R.string.registration_explanation));
			//顯示註冊框
	    	enableButton(registerBT);
			registration_layout.setVisibility(View.VISIBLE);
			verification_layout.setVisibility(View.GONE);
	    	
	    } else if (v.getId() == R.id.resendBT) {
	    	if(debug)Log.d(TAG, "Resend Auth Code Start..");
	    	// Resending goes through a confirmation dialog that cannot be cancelled.
	    	showDialog(RESEND_AUTH_CODE);
	    }
	}
	
	/*-------------------------------------------------------------------------
	 * Menu
	 * -------------------------------------------------------------------------*/
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {	
		// Hides the about, refresh-all and add-locator groups each time the menu opens, leaving
		// only the other items defined in locator_main_menu.
		super.onPrepareOptionsMenu(menu);

		menu.setGroupVisible(R.id.locator_main_menu_id_locator_about, false);
		menu.setGroupVisible(R.id.locator_main_menu_id_refresh_all, false);
		menu.setGroupVisible(R.id.locator_main_menu_id_add_locator, false);
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.locator_main_menu, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns false for items not handled here so the system can process them.
		boolean result = true;
		switch (item.getItemId()) {
	    	case R.id.locator_main_menu_item_id_add_locator:
			{
				Intent locatorAdd = new Intent();
				
				// The explain screen opens without history and this activity finishes.
				locatorAdd.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				locatorAdd.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				locatorAdd.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				locatorAdd.setClass(this, LocatorExplain.class);
				startActivity(locatorAdd);
				finish();
			}
			break;
	    	case R.id.locator_main_menu_item_id_setting_only:
			{
				Intent locatorDetails = new Intent();
				//可進入的class
				locatorDetails.setClass(this, LocatorAppSetting.class);
				startActivity(locatorDetails);
				finish();
			}
			break;
			case R.id.locator_main_menu_item_id_locator_about:
			{
				//顯示網頁檔
				WebView wv = new WebView(this);
				// The about text is a local asset page shown inside a dialog.
				wv.loadUrl("file:///android_asset/about.htm");
				
				new AlertDialog.Builder(this).setView(wv).create().show();
			}
				break;
			default:
				result = false;
				break;
			}
		return result;
	}
	
	/*-------------------------------------------------------------------------
	 * receiver initial  :
	 * -------------------------------------------------------------------------*/
	public void initializeReceiver() {
		// Registers for the four registration broadcasts; onDestroy unregisters the receiver.
		if(debug)Log.d(TAG, " initializeReceiver ");
		IntentFilter suf = new IntentFilter();
		suf.addAction(GCM_REGISTRATION_SUCCESS);
		suf.addAction(LAC_REGISTRATION_SUCCESS);
		suf.addAction(REGISTRATION_ERROR);
		suf.addAction(GET_AUTH_CODE);
		lsr = new RegisterReceiver();
		registerReceiver(lsr, suf);
	}
	
    /**
     * Receives registration broadcasts and moves the flow on directly: a new GCM id triggers the
     * account check, server registration success triggers routing, an error retries GCM
     * registration, and an auth code fills the field.
     */
    public class RegisterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
    		if(debug)Log.d(TAG, "RegisterReceiver " + intent.getAction() + "..");
        	// At this point preferences already hold a valid registration id, so doCheckAccount
        	// can proceed past its first test.
        	if(intent.getAction().equalsIgnoreCase(GCM_REGISTRATION_SUCCESS)) {
        		//進行檢查與註冊 Account，此時SharedPreference 已存有有效的 Reg_ID
        		explanationTV.setText(explanationTV.getText() + "ok\n" + getString(R.string.registration_status_check));
        		doCheckAccount();
        	} else if(intent.getAction().equalsIgnoreCase(LAC_REGISTRATION_SUCCESS)) {
        		//進入首頁
        		doProcess();
	    	} else if(intent.getAction().equalsIgnoreCase(REGISTRATION_ERROR)) {
        		//進行註冊
        		GCMRegistrar.register(mContext, mContext.getString(R.string.SENDER_ID));
        	} else if(intent.getAction().equalsIgnoreCase(GET_AUTH_CODE)) {
        		//取得驗證碼
        		String auth_Code = intent.getExtras().getString("Auth_Code");
        		// An empty code is ignored, so the countdown keeps running; the extra must be
        		// present or the call throws.
        		if(!auth_Code.equals("")) {
        			waitForAuthCodeTimer.cancel();
        			verification_codeET.setText(auth_Code);
        			resendBT.setText(getString(R.string.login_resend));
        			enableButton(resendBT);
        		}
        	}
        }
    }
    
	/*-------------------------------------------------------------------------
	 * Handler  :
	 * -------------------------------------------------------------------------*/
	public void initializeHandler() {
		if(debug)Log.d(TAG, " initializeHandler ");
		try {
			// Created on the main thread, so messages from the worker threads and timers are
			// handled there and may touch views.
			mLoadingHandler = new Handler() {
				public void handleMessage(Message msg) {
					if(debug)Log.d(TAG, "msg.what = " + msg.what);
					try {

						switch (msg.what) {
							// Stops the network polling, then either requests a GCM id (the answer
							// arrives as a broadcast) or, when one exists, checks the account at
							// once.
							case GCM_Registration:
								
								if(debug)Log.d(TAG, "GCM_Registration");
								//隱藏networkChecking
								checkNetworkTimer.cancel();
								explanationTV.setText(getString(R.string.network_check)+"ok\n"+getString(R.string.google_gcm_setting_check));
								//向google註冊 檢查註冊是否成功
								if (GCMRegistrar.getRegistrationId(mContext).equals("")) {
									GCMRegistrar.register(mContext, mContext.getString(R.string.SENDER_ID));
								} else {
									//已取得Reg ID 註冊驗證帳號即可
									explanationTV.setText(explanationTV.getText() + "ok\n" + getString(R.string.registration_status_check));
									doCheckAccount();
								}
								break;
							// Re-sends the stored number, GCM id and uid to the server; the reply
							// maps 0 to valid, 1 to waiting for the code, anything else to error.
							case Resend_Auth_Code:
								//要求重送認證碼
								//顯示登入中畫面 disable 重新送出 button
								progress_block_layout.setVisibility(View.VISIBLE);
								progress_block_TV.setText(getString(R.string.login_registration));
								disableButton(resendBT);
								new Thread() {
									public void run() {
										try {
											Message m = new Message();
											RegistrationUtils regUtils = new RegistrationUtils();
											String phoneno = sharePref.getString(mContext.getString(R.string.Solritia_LACS_PHONE_NO), "");
											int retStatus = regUtils.registerAccount(phoneno, GCMRegistrar
													.getRegistrationId(mContext), 
													sharePref.getString(mContext.getString(R.string.Solritia_LACS_UID), ""),
													mContext);
											if(retStatus == 0) {
												m.what = Account_Vaild;
											} else if(retStatus == 1) {
												m.what = Account_Wait_Auth;
											} else {
												m.what = Account_Registration_Error;
											}
											mLoadingHandler.sendMessage(m);
										} catch(Exception e) {
											if(debug)Log.e(TAG, "in Check_Waiting_Notifier.thread, get Exception = " + e.toString());
										}
									}
								}.start();
								break;
							// Re-enables both submit buttons so the user can retry, then shows the
							// failure dialog.
							case Account_Registration_Error:
								
								progress_block_layout.setVisibility(View.GONE);
								//註冊失敗訊息
								enableButton(resendBT);
								enableButton(registerBT);
								
								showDialog(ACCOUNT_REGISTRATION_ERROR);
								break;
							// Disables the register button while the request runs; the number is
							// rebuilt from the form with an empty uid, and the reply maps as in
							// the resend case.
							case Account_Registering:
								if(debug)Log.d(TAG, "Account_Registering ");
								disableButton(registerBT);
								progress_block_layout.setVisibility(View.VISIBLE);
								progress_block_TV.setText(getString(R.string.login_registration));
								new Thread() {
									public void run() {
										try {
											Message m = new Message();
											RegistrationUtils regUtils = new RegistrationUtils();
											String phoneNo = login_phone_countryTV.getText().toString() + phoneET.getText().toString();
											if(debug)Log.d(TAG, "LAC Registration phoneNo.." + phoneNo);
											int retStatus = regUtils.registerAccount(phoneNo, 
													GCMRegistrar.getRegistrationId(mContext), "", mContext);
											if(retStatus == 0) {
												m.what = Account_Vaild;
											} else if(retStatus == 1) {
												m.what = Account_Wait_Auth;
											} else {
												m.what = Account_Registration_Error;
											}
											mLoadingHandler.sendMessage(m);
										} catch(Exception e) {
											if(debug)Log.e(TAG, "Registration.thread, get Exception = " + e.toString());
										}
									}
								}.start();
								break;
							// Appends to the progress text so the earlier check steps stay
							// visible, then shows the same failure dialog as a registration error.
							case Account_System_Error:
								//伺服器出錯
								explanationTV.setText(explanationTV.getText() + "Error!!");
								showDialog(ACCOUNT_REGISTRATION_ERROR);
								break;
							// Sends the typed code and stored uid; a reply of 0 means the code
							// matched, any other value means it failed.
							case Account_Auth_Waiting:
								
								progress_block_layout.setVisibility(View.VISIBLE);
								progress_block_TV.setText(getString(R.string.login_verification));
								
								new Thread() {
									public void run() {
										try {
											Message m = new Message();
											RegistrationUtils regUtils = new RegistrationUtils();
											int retStatus = regUtils.receiveAuthStatus(
													verification_codeET.getText().toString(),
													sharePref.getString(mContext.getString(R.string.Solritia_LACS_UID), ""),
													mContext);
											if(retStatus == 0) {
												m.what = Authentication_Success;
											} else {
												m.what = Authentication_Failed;
											}
											mLoadingHandler.sendMessage(m);
										} catch(Exception e) {
											if(debug)Log.e(TAG, "verification.thread, get Exception = " + e.toString());
										}
									}
								}.start();
								break;
							// Swaps the registration form for the verification form and starts the
							// 90-second countdown with the counter set to match.
							case Account_Wait_Auth:
								if(debug)Log.d(TAG, "Account_Wait_Auth ");
								progress_block_layout.setVisibility(View.GONE);
								explanationTV.setText(String.format(getString(R.string.authenticate_explanation), 
										sharePref.getString(getString(R.string.Solritia_LACS_PHONE_NO), "")));
								
								//隱藏註冊框 顯示驗證框
								registration_layout.setVisibility(View.GONE);
								verification_layout.setVisibility(View.VISIBLE);
								
								cntDown_msec = 90000;
								waitForAuthCodeTimer.start();
								
								break;
							// A valid account goes straight to routing, which normally starts
							// another activity.
							case Account_Vaild:
								if(debug)Log.d(TAG, "Account_Vaild ");
								//註冊驗證通過，進入首頁
								progress_block_layout.setVisibility(View.GONE);
								doProcess();
								break;
							// Hides the verification form; the success dialog then leads to
							// doProcess whichever way it is closed.
							case Authentication_Success:
								progress_block_layout.setVisibility(View.GONE);
								//驗證碼正確
								//驗證框
								verification_layout.setVisibility(View.GONE);
								showDialog(AUTHENTICATION_SUCCESS);
								break;
							// Lets the user request a new code at once instead of waiting for the
							// countdown.
							case Authentication_Failed:
								progress_block_layout.setVisibility(View.GONE);
								//驗證碼不正確 發個通知重新驗證
								enableButton(resendBT);
								resendBT.setText(getString(R.string.login_resend));
								showDialog(AUTHENTICATION_FAILED);
								break;
							// Reached only when checkNetworkTimer ran out with no network; the
							// activity finishes.
							case Network_Error:
								if(debug)Log.d(TAG, "Network_Error");
								Toast.makeText(mContext, "Network not working!\nL1 App will Stop!!", Toast.LENGTH_LONG).show();
								finish();
								break;
							default:
								break;
						}
					} catch(Exception e) {
						if(debug)Log.e(TAG, "handler error "  + e.toString());
					}
				}
			};
		}catch(Exception e) {
			if(debug)Log.e(TAG, "initializeHandler error "  + e.toString());
		}
	}

	/*-------------------------------------------------------------------------
	 * Button State  :
	 * -------------------------------------------------------------------------*/
	private void enableButton(Button btn) {
		// Restores both the enabled state and the normal look; the look is set by hand because the
		// custom backgrounds are assigned directly.
		btn.setEnabled(true);
		btn.setClickable(true);
		btn.setBackgroundResource(R.drawable.btn_default);
		btn.setTextColor(mContext.getResources().getColor(R.color.White));
	}
	
	private void disableButton(Button btn) {
		// Greys the button out as well as disabling it, so the disabled state is visible.
		btn.setEnabled(false);
		btn.setClickable(false);
		btn.setBackgroundResource(R.drawable.btn_disable);
		btn.setTextColor(mContext.getResources().getColor(R.color.LightGrayTextColorLoseFocus));
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Passes every key to the default handling; back is handled in onBackPressed.
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onBackPressed()
    {
   	 // While either form is visible, back asks whether to cancel registration instead of leaving
   	 // at once.
   	 if(registration_layout.getVisibility() == View.VISIBLE ||
   			 verification_layout.getVisibility() == View.VISIBLE) {
   		//詢問是否取消註冊
	    	showDialog(CANCEL_REGISTRATION);
   	 } else {
   		super.onBackPressed();
   	 }
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering is attempted only if the receiver was created, and any failure is ignored.
		if(lsr != null) {
			try {
				unregisterReceiver(lsr);
			} catch(Exception e) {
			}
		}
		
		//停止Timer
		if(checkNetworkTimer!=null)checkNetworkTimer.cancel();
	}

	/**
	 * Stores the screen's short side as screenHeight and long side as screenWidth, then logs raw
	 * sizes and the screen size class.
	 */
	private void getScreenInfo() {
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		if(debug)Log.d(TAG, "dm.densityDpi = " + dm.densityDpi);
		
		// Independent of orientation: a 720 by 1280 display stores screenHeight 720 and
		// screenWidth 1280 whichever way it is held.
		sharePref.edit().putInt("screenHeight", Math.min(dm.heightPixels,dm.widthPixels)).commit();
		sharePref.edit().putInt("screenWidth", Math.max(dm.heightPixels,dm.widthPixels)).commit();
		
		if(debug)Log.d(TAG, "dm.widthPixels  = " + dm.widthPixels);
		if(debug)Log.d(TAG, "dm.heightPixels = " + dm.heightPixels);
		
		sharePref.getInt("screenHeight",0);
		sharePref.getInt("screenWidth",0);
		
		
		int width=0;
		int height=0;

		// On API 16 and later the raw size is read by reflection and swapped to match the current
		// orientation; the result is only logged.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
		    Display display = getWindowManager().getDefaultDisplay();
		    try {
		        Method mGetRawH = Display.class.getMethod("getRawHeight");
		        Method mGetRawW = Display.class.getMethod("getRawWidth");
		        height = (Integer) mGetRawH.invoke(display);
		        width = (Integer) mGetRawW.invoke(display);
		    } catch (NoSuchMethodException e) {
		        e.printStackTrace();
		    } catch (IllegalArgumentException e) {
		        e.printStackTrace();
		    } catch (IllegalAccessException e) {
		        e.printStackTrace();
		    } catch (InvocationTargetException e) {
		        e.printStackTrace();
		    }

		    // Portrait forces width to be the smaller side and landscape the larger one.
		    int orientation = getResources().getConfiguration().orientation;
		    if (orientation == Configuration.ORIENTATION_PORTRAIT) { 
		        if (width > height) {
		            int tmp = width;
		            width = height;
		            height = tmp;
		        }
		    } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
		        if (width < height) {
		            int tmp = width;
		            width = height;
		            height = tmp;
		        }
		    }
		    if(debug)Log.d(TAG, "width  = " + width);
		    if(debug)Log.d(TAG, "height = " + height);
		}
		
		Configuration config = getResources().getConfiguration();
		// Configuration.SCREENLAYOUT_SIZE_MASK = 0xf
		Log.d(TAG, "config.screenLayout = " + config.screenLayout);
		// Configuration.SCREENLAYOUT_SIZE_UNDEFINED = 0,  
		Log.d(TAG, "config.SCREENLAYOUT_SIZE_UNDEFINED = " + Configuration.SCREENLAYOUT_SIZE_UNDEFINED);
		// Configuration.SCREENLAYOUT_SIZE_SMALL = 1,
		Log.d(TAG, "config.SCREENLAYOUT_SIZE_SMALL = " + Configuration.SCREENLAYOUT_SIZE_SMALL);
		// Configuration.SCREENLAYOUT_SIZE_NORMAL = 2, 
		Log.d(TAG, "config.SCREENLAYOUT_SIZE_NORMAL = " + Configuration.SCREENLAYOUT_SIZE_NORMAL);
		// Configuration.SCREENLAYOUT_SIZE_LARGE = 3, 
		Log.d(TAG, "config.SCREENLAYOUT_SIZE_LARGE = " + Configuration.SCREENLAYOUT_SIZE_LARGE);
		// Configuration.SCREENLAYOUT_SIZE_XLARGE =  4,  
		Log.d(TAG, "config.SCREENLAYOUT_SIZE_XLARGE = " + Configuration.SCREENLAYOUT_SIZE_XLARGE);
		// Masks screenLayout to its size bits, giving one of the size constants logged above.
		int size = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK; 
		Log.d(TAG, "size = " + size);
	}
}
