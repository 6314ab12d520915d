/*
 * Registers this device with a remote account server, looks up existing accounts, updates a stored
 * device id and reports an authorization code, parsing each JSON reply and copying the returned
 * uid, phone number and device id into the default SharedPreferences under resource-named keys.
 * Every request URL is the server-domain string resource joined to an action-path resource.
 * registerAccount is the central path: when the server says the phone, data or device is already
 * registered, it calls getAccount to refresh the stored values and then re-registers, calls
 * updateUserInfo or returns the looked-up status. Each public method reassigns sharePref, and
 * getAccount fills the lacs_ fields that registerAccount reads afterwards. Failures are caught and
 * logged, and the method returns its -1 default.
 */
package com.solritia.locator_gprs.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.utils.models.GeoPointModel;

import org.json.JSONObject;

/**
 * Holds per-instance state shared across calls, so one instance should not run two of these
 * methods at once when a caller depends on the lacs_ fields or status.
 */
public class RegistrationUtils {
	private String TAG="RegistrationUtils";
	/**
	 * Gates every Log.d and most Log.e calls. Logged values include phone numbers, device ids,
	 * uids and raw server responses.
	 */
	private boolean debug=true;
	/**
	 * Reassigned from the context at the start of each public method. registerAccount reads it
	 * again after getAccount has written to it.
	 */
	private SharedPreferences sharePref = null;

	public final String DEVICEID="deviceId";
	public final String AUTHCODE="authCode";
	public final String UID="uid";
	public final String RESULT="result";

	/**
	 * Compared with the string status of a registration reply: "0" means newly registered, and
	 * "1", "2" and "3" start the lookup-and-retry branch.
	 */
	public final String  STATUS_OK="0";
	public final String  STATUS_PHONE_NO_REGISTERED="1";
	public final String  STATUS_DEVICE_REGISTERED="2";
	public final String  STATUS_DATA_REGISTERED="3";

	/**
	 * Values returned by getAccount and registerAccount. Some are remapped from the server's
	 * per-account status, as traced in getAccount.
	 */
	public final int ACCOUNT_STATUS_UNKNOWN_ERROR=-9;
	public final int ACCOUNT_STATUS_DIFFERENT_SYSTEM=-4;
	public final int ACCOUNT_STATUS_INVALID_AUTH_CODE=-3;
	public final int ACCOUNT_STATUS_INVALID_PHONE_NO=-2;
	public final int ACCOUNT_STATUS_INVALID_UID=-1;
	public final int ACCOUNT_STATUS_OK=0;
	public final int ACCOUNT_STATUS_AUTH_WAITING=1;
	public final int ACCOUNT_STATUS_AUTH_COMPLETED=2;
	public final int ACCOUNT_STATUS_AUTH_ACK_WAITING=3;
	public final int ACCOUNT_STATUS_PAYMENT_REQUIRED=10;

	public final String PARAM_PLATFORMTYPE = "platformType";
	public final String PARAM_PHONENO = "phoneNo";
	public final String PARAM_DEVICEID = "deviceId";
	public final String PARAM_COUNTRYCODE = "countryCode";
	public final String PARAM_LAT = "latitude";
	public final String PARAM_LONG = "longitude";
	public final String PARAM_PROJECTID = "projectId";
	public final String PARAM_UID = "uid";
	public final String PARAM_STATUS = "status";
	public final String PARAM_COUNT = "count";
	public final String PARAM_RESULT = "result";
	public final String PARAM_AUTH_CODE = "authCode";

	/**
	 * Overwritten by registerAccount, updateUserInfo and receiveAuthStatus with the last reply's
	 * status string.
	 */
	private String status="";
	/**
	 * Filled by getAccount or a successful registerAccount. registerAccount compares lacs_REG_ID
	 * right after getAccount sets it.
	 */
	private String lacs_UID="";
	private String lacs_PHONE_NO="";
	private String lacs_REG_ID="";

	
	/**
	 * Returns 1 on a fresh registration, which is numerically the same as
	 * ACCOUNT_STATUS_AUTH_WAITING. Otherwise it returns a status from the getAccount branch, the
	 * result of a recursive re-registration, or -1 on an empty reply, an unknown status or any
	 * exception. A null uid throws at uid.equals and ends in -1.
	 */
	public int registerAccount(String phoneNo, String reg_Id, String uid, Context mContext){
		int rtnCode=-1;
		 try {
			 
				sharePref = PreferenceManager
						.getDefaultSharedPreferences(mContext);

			    TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

			    if(debug)  Log.d(TAG, "registerAccount tm.getSimCountryIso() " + tm.getSimCountryIso());
				if(debug) Log.d(TAG, "registerAccount tm.getNetworkCountryIso()  = " + tm.getNetworkCountryIso());
     	 		// Falls back to "TW" only if a TelephonyManager call throws. If both the SIM and
     	 		// network lookups return null, the value stays null and is sent as such.
     	 		String mySIMCountryISO = "TW";
    	 	    try{
    	 	    	mySIMCountryISO = tm.getSimCountryIso();
    	 	    	if (mySIMCountryISO == null)
    	 	    		mySIMCountryISO = tm.getNetworkCountryIso();
    	 	    	
    	 	    	if (mySIMCountryISO != null)
    	 	    		mySIMCountryISO=mySIMCountryISO.toUpperCase();
    	 	    }catch(Exception e){
    	 	    	mySIMCountryISO = "TW";
    	 	    }

			    
    			MapUtils mu= new MapUtils();
    			// A null location would throw at gpm.getLng below, which the outer catch turns
    			// into -1.
    			GeoPointModel gpm =mu.getMyLocation(mContext);

			    
		        if(debug) Log.d(TAG, "registerAccount SolritiaRegistrationServerDomain ..." + mContext.getString(R.string.SolritiaRegistrationServerDomain));
	        	if(debug) Log.d(TAG, "registerAccount SolritiaRegistrationServerUrlActionRegistration ..." + mContext.getString(R.string.RegistrationActionUrl));

				// The two resources are joined as-is with no separator added, so any slash must
				// already be in one of them.
				String url = 
				mContext.getString(R.string.SolritiaRegistrationServerDomain) + 
						mContext.getString(R.string.RegistrationActionUrl);
				HttpClientAgent hca = new HttpClientAgent(url);
    	     	// The platform type "A" is what getAccount later checks. A looked-up record with
    	     	// another platform type makes getAccount return -4, which leads back here.
    	     	hca.addParams(PARAM_PLATFORMTYPE, "A");
    	     	hca.addParams(PARAM_PHONENO, phoneNo);
    	     	hca.addParams(PARAM_DEVICEID, reg_Id);
    	     	
    	     	hca.addParams(PARAM_COUNTRYCODE, mySIMCountryISO);
    	     	hca.addParams(PARAM_LONG, String.valueOf(gpm.getLng()));
    	     	hca.addParams(PARAM_LAT, String.valueOf(gpm.getLat()));
    	     	hca.addParams(PARAM_PROJECTID, mContext.getString(R.string.SolritiaProjectId));
    	     	// The uid is omitted when empty. The recursive calls below pass a stored uid so
    	     	// the server can match the existing account.
    	     	if (!uid.equals("")){
        	     	hca.addParams(PARAM_UID, uid);
    	     	}

    	     	if(debug) Log.d(TAG, " registerAccount phoneNo..." + phoneNo);
    	     	if(debug) Log.d(TAG, " registerAccount deviceId..." + reg_Id);
    	     	if(debug) Log.d(TAG, " registerAccount countryCode..." + mySIMCountryISO);
    	     	if(debug) Log.d(TAG, " registerAccount longitude..." + String.valueOf(gpm.getLng()));
    	     	if(debug) Log.d(TAG, " registerAccount latitude..." + String.valueOf(gpm.getLat()));
    	     	if(debug) Log.d(TAG, " registerAccount projectId..." + mContext.getString(R.string.SolritiaProjectId));
    	     	if(debug) Log.d(TAG, " registerAccount uid..." + uid);
    	     	// doHttp must run before getHttpResponse is read.
    	     	hca.doHttp();
				String resp = hca.getHttpResponse();
				// A null or empty reply skips JSON parsing and returns -1.
				if (resp == null || ("").equals(resp)) return rtnCode;
		    	if(debug) Log.d(TAG, " registerAccount resp ..." + resp);
	        	JSONObject json = new JSONObject(resp);

	        	// If the status key is absent, nothing is stored and the method returns -1.
	        	if (json.opt(PARAM_STATUS) != null){
		    		status = json.getString(PARAM_STATUS);
		    		 
		        	if(debug) Log.d(TAG, " registerAccount status ..." + status);
		        	if(debug) Log.d(TAG, " registerAccount status STATUS_OK..." + STATUS_OK);
		        	if (status != null && status.equals(STATUS_OK)){
		    	 		// Here the result must be a single JSON object, whereas getAccount expects
		    	 		// an array.
		    	 		if (json.optJSONObject(PARAM_RESULT) != null){
		    	 			JSONObject oneResult= json.getJSONObject(PARAM_RESULT);
		    	        	if(debug) Log.d(TAG, " registerAccount oneResult ..." + oneResult);
		    	        	if (oneResult != null){
		    	        		lacs_UID = oneResult.getString(PARAM_UID);
		    	        		lacs_PHONE_NO = oneResult.getString(PARAM_PHONENO);
		    	        		lacs_REG_ID = oneResult.getString(PARAM_DEVICEID);
		    	        		if(debug) Log.d(TAG, " registerAccount lacs_UID ..." + lacs_UID);
		    	        		if(debug) Log.d(TAG, " registerAccount lacs_PHONE_NO ..." + lacs_PHONE_NO);
			    	 			if(debug) Log.d(TAG, " registerAccount lacs_REG_ID ..." + lacs_REG_ID);
			    	 			
			    	 			// Each value is written in its own synchronous commit, so the
			    	 			// three keys are saved one after another.
			    	 			sharePref.edit().putString(mContext.getString(R.string.Solritia_LACS_UID), lacs_UID)
								.commit();
			    	 			sharePref.edit().putString(mContext.getString(R.string.Solritia_LACS_PHONE_NO), lacs_PHONE_NO)
								.commit();
			    	 			sharePref.edit().putString(mContext.getString(R.string.Solritia_LACS_REG_ID), lacs_REG_ID)
								.commit();
			    	 		
			    	 			rtnCode=1;
		    	        	}else{
		    	 	    		if(debug) Log.e(TAG, " registration Status ok but No Data???...");
		    	        	}
		    	 		}else{
		    	 			if(debug) Log.e(TAG, " registration Status ok but No Data???...");
		    	 		}
		    		}else if (status != null && (status.equals(STATUS_PHONE_NO_REGISTERED)||status.equals(STATUS_DATA_REGISTERED)||status.equals(STATUS_DEVICE_REGISTERED))){
		    			if(debug) Log.d(TAG, " registerAccount getAccount ..." + status);
		    			int lacs_Status = -1;
		    			if(debug) Log.d(TAG, " registerAccount lacs_Status ..." + lacs_Status);
		    			
		    			// For "2", the account is looked up by device id alone. For example, if
		    			// getAccount stores uid "u1", the method re-registers with uid "u1" and
		    			// returns that call's result.
		    			if (status.equals(STATUS_DEVICE_REGISTERED)){
		    				getAccount("","",reg_Id,mContext);
		    				// This reads whatever uid is stored. If the lookup stored nothing, it
		    				// can still hold a uid from an earlier call.
		    				String lacsUid = sharePref.getString(mContext.getString(R.string.Solritia_LACS_UID), "");
		    				if (!"".equals(lacsUid))
		    					rtnCode=registerAccount(phoneNo,reg_Id,lacsUid,mContext);
		    				else
		    					rtnCode=-1;
		    			}else{
			    			// For "1" and "3", the account is looked up by phone number only.
			    			lacs_Status = getAccount(phoneNo,"","",mContext);
			    			if (lacs_Status==ACCOUNT_STATUS_AUTH_WAITING)
			    			{
					    			if (debug) Log.d(TAG, " registerAccount redoRegistration ...");
					    			sharePref.getString(mContext.getString(R.string.Solritia_LACS_UID), "");
					    			
					    			rtnCode = ACCOUNT_STATUS_AUTH_WAITING;
			    			}else if (lacs_Status==ACCOUNT_STATUS_OK){
				    			
	    		 	    			//need to check if registration ID is changed!!
	    		 	    			String lacsUid = sharePref.getString(mContext.getString(R.string.Solritia_LACS_UID), "");
	    		  		    		if (debug) Log.d(TAG, " lacs_REG_ID ..." + lacs_REG_ID);
	    		  		    		if (debug) Log.d(TAG, " reg_Id "+reg_Id );
	    		  		    		// lacs_REG_ID was just set by getAccount. A mismatch with the
	    		  		    		// caller's device id sends the new id to the server through
	    		  		    		// updateUserInfo.
	    		  		    		if (!lacs_REG_ID.equals(reg_Id))
	    		  		    		{
	    		  		    			rtnCode = updateUserInfo(lacsUid, reg_Id,mContext);	  
	    		  		    		}
	    		  		    		// Whatever updateUserInfo returned, this branch reports
	    		  		    		// ACCOUNT_STATUS_OK.
	    		  		    		rtnCode = ACCOUNT_STATUS_OK;
			    			}else if (lacs_Status==ACCOUNT_STATUS_DIFFERENT_SYSTEM){
			    				// A -4 from getAccount triggers a re-registration that carries the
			    				// uid getAccount just stored.
			    				rtnCode = registerAccount(phoneNo,reg_Id,sharePref.getString(mContext.getString(R.string.Solritia_LACS_UID), ""),mContext);
			    			}else{
			    				// Any other looked-up status is passed through unchanged, for
			    				// example 3, 10 or -1.
			    				rtnCode = lacs_Status;
			    			}
		    			}
		    		}else{
		    			// An unrecognized status string leaves rtnCode at -1.
		    			if(debug) Log.e(TAG, " registration Status ???..." + status);
		    		}	        		
	        	}
		} catch (Exception ce) {
			 // Catches network, JSON and null errors alike. Nothing after rtnCode is set can
			 // throw, so an exception always yields -1.
			 Log.e(TAG, "registerAccount performRegister " + ce.toString());
		}
		  
		return rtnCode;
		
	}

	/**
	 * Sends only the non-empty arguments as query parameters. It stores the first returned
	 * account's uid, phone number and device id before it evaluates that account's status. A null
	 * argument throws at equals and returns -1.
	 */
	public Integer getAccount(String phoneNo, String uid, String reg_Id, Context mContext){
		int rtnStatus=-1;
		
		try{
			
			sharePref = PreferenceManager.getDefaultSharedPreferences(mContext);
	
		        if(debug) Log.d(TAG, " getAccount SolritiaRegistrationServerDomain ..." + mContext.getString(R.string.SolritiaRegistrationServerDomain));
	        	if(debug) Log.d(TAG, " getAccount GetAccountActionUrl ..." + mContext.getString(R.string.GetAccountActionUrl));
    
				String url = 
						mContext.getString(R.string.SolritiaRegistrationServerDomain) + 
						mContext.getString(R.string.GetAccountActionUrl);
     			HttpClientAgent hca = new HttpClientAgent(url);
	     	 	
	     	 	hca.addParams(PARAM_PROJECTID, mContext.getString(R.string.SolritiaProjectId));
				if (!phoneNo.equals("")){
			        hca.addParams(PARAM_PHONENO, phoneNo);
				}
				if (!uid.equals("")){
				 	hca.addParams(PARAM_UID, uid);
				}
				if (!reg_Id.equals("")){
				 	hca.addParams(PARAM_DEVICEID, reg_Id);
				}

    			hca.doHttp();
    	     	if(debug) Log.d(TAG, " getAccount phoneNo..." + phoneNo);
    	     	if(debug) Log.d(TAG, " getAccount uid..." + uid);
    	     	if(debug) Log.d(TAG, " getAccount projectId..." + mContext.getString(R.string.SolritiaProjectId));

	        	String tmpString = hca.getHttpResponse();
				if (tmpString == null || ("").equals(tmpString)) return rtnStatus;

	    		if(debug)  Log.d(TAG, " getAccount tmpString ..." + tmpString);
	    		JSONObject json = new JSONObject(tmpString);
	    		JSONObject oneResult;
	    		// A missing count key leaves -1. A non-numeric count throws NumberFormatException,
	    		// which is caught and also returns -1.
	    		if (json.opt(PARAM_COUNT) != null){
		    		String count = json.getString(PARAM_COUNT);
		    		int retCount = Integer.parseInt(count);
		    		if(debug) Log.d(TAG, " getAccount count ..." +count );
		    		if (retCount>0){
			    		if (json.optJSONArray(PARAM_RESULT) != null){
		    				// Only the first element of the result array is read, even when the
		    				// count is above one.
		    				oneResult = json.getJSONArray(PARAM_RESULT).getJSONObject(0);
			        		if(debug) Log.d(TAG, " getAccount oneResult ..." + oneResult);
							if (oneResult != null){
								lacs_UID = oneResult.getString(PARAM_UID);
			    	    		lacs_PHONE_NO = oneResult.getString(PARAM_PHONENO);
			    	    		lacs_REG_ID = oneResult.getString(PARAM_DEVICEID);
			    	    		// These writes happen before the status is read, so they persist
			    	    		// even if the getInt below throws.
			    	    		sharePref.edit()
			    	 			.putString(mContext.getString(R.string.Solritia_LACS_UID), lacs_UID)
							.commit();
			    	 			sharePref.edit()
			    	 			.putString(mContext.getString(R.string.Solritia_LACS_PHONE_NO), lacs_PHONE_NO)
							.commit();
			    	 			sharePref.edit()
			    	 			.putString(mContext.getString(R.string.Solritia_LACS_REG_ID), lacs_REG_ID)
							.commit();
			    	 		
								if(debug) Log.d(TAG, " getAccount result lacs_UID ..." + lacs_UID);
								if(debug) Log.d(TAG, " getAccount result lacs_PHONE_NO ..." + lacs_PHONE_NO);
								if(debug) Log.d(TAG, " getAccount result lacs_REG_ID ..." + lacs_REG_ID);

			    	    		
								if (oneResult.opt(PARAM_STATUS) != null){
									if(debug) Log.d(TAG, " getAccount result PARAM_STATUS ...");
							    	if(debug) Log.d(TAG, " getAccount result PARAM_STATUS ..." + oneResult.getInt(PARAM_STATUS));
								}
								// getInt throws when the account has no status, and that case ends
								// in -1.
								rtnStatus = oneResult.getInt(PARAM_STATUS);
								// Server codes -3 and -2 are reported as 1, the auth-waiting
								// value. For example, an account with status -2 returns 1.
								if (rtnStatus==ACCOUNT_STATUS_INVALID_AUTH_CODE||rtnStatus==ACCOUNT_STATUS_INVALID_PHONE_NO)
									rtnStatus=1;
								
								
								// An auth-completed account (2) is reported as OK (0).
								if (rtnStatus==2)
									rtnStatus=0;
								
				    	    	// The platform check overrides the mapped status. For example,
				    	    	// status 2 maps to 0, and then a platformType of "B" makes the
				    	    	// result -4. If platformType is missing, getString throws, and the
				    	    	// catch returns the already-mapped status.
				    	    	String platformType =oneResult.getString(PARAM_PLATFORMTYPE);
				    	    	if (!platformType.equals("A"))
				    	    		rtnStatus=-4;//register again
							}
			    		}
		    		}else rtnStatus=-1;//no data
	    		}

    		
		}catch(Exception ce){
			 Log.e(TAG, "getAccount performRegister " + ce.toString());
		}
		  
		return rtnStatus;
		
	}
		

	/**
	 * Sends the uid, new device id, country code, location and project id. It returns 0 only when
	 * the reply's status equals "success" and -1 in every other case. Unlike registerAccount, it
	 * sends no phone number or platform type.
	 */
	public int updateUserInfo(String uid,String reg_Id, Context mContext){
		int rtnCode=-1;
		
		 try {
			 
				sharePref = PreferenceManager
						.getDefaultSharedPreferences(mContext);

			    TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			        				

			    if(debug)  Log.d(TAG, "registerAccount tm.getSimCountryIso() " + tm.getSimCountryIso());
				if(debug) Log.d(TAG, "registerAccount tm.getNetworkCountryIso()  = " + tm.getNetworkCountryIso());
     	 		// Uses the same country-code fallback as registerAccount: "TW" only on an
     	 		// exception, with null left as is.
     	 		String mySIMCountryISO = "TW";
    	 	    try{
    	 	    	mySIMCountryISO = tm.getSimCountryIso();
    	 	    	if (mySIMCountryISO == null)
    	 	    		mySIMCountryISO = tm.getNetworkCountryIso();
    	 	    	
    	 	    	if (mySIMCountryISO != null)
    	 	    		mySIMCountryISO=mySIMCountryISO.toUpperCase();
    	 	    }catch(Exception e){
    	 	    	mySIMCountryISO = "TW";
    	 	    }

			    
    			MapUtils mu= new MapUtils();
    			GeoPointModel gpm =mu.getMyLocation(mContext);

			    
		        if(debug) Log.d(TAG, "updateUserInfo SolritiaRegistrationServerDomain ..." + mContext.getString(R.string.SolritiaRegistrationServerDomain));
	        	if(debug) Log.d(TAG, "updateUserInfo SolritiaRegistrationServerUrlActionRegistration ..." + mContext.getString(R.string.UpdateUserInfoUrl));

				String url = 
				mContext.getString(R.string.SolritiaRegistrationServerDomain) + 
						mContext.getString(R.string.UpdateUserInfoUrl);
				HttpClientAgent hca = new HttpClientAgent(url);

    	     	hca.addParams(PARAM_DEVICEID, reg_Id);
    	     	hca.addParams(PARAM_UID, uid);
    	     	
    	     	hca.addParams(PARAM_COUNTRYCODE, mySIMCountryISO);
    	     	hca.addParams(PARAM_LONG, String.valueOf(gpm.getLng()));
    	     	hca.addParams(PARAM_LAT, String.valueOf(gpm.getLat()));
    	     	hca.addParams(PARAM_PROJECTID, mContext.getString(R.string.SolritiaProjectId));
    	     	
    	     	hca.doHttp();
    	     	
    	     	if(debug) Log.d(TAG, " updateUserInfo deviceId..." + reg_Id);
    	     	if(debug) Log.d(TAG, " updateUserInfo uid..." + uid);
	        	String tmpString = hca.getHttpResponse();
	        	
				if (tmpString == null || ("").equals(tmpString)) return rtnCode;

	    		if(debug) Log.d(TAG, " updateUserInfo tmpString ..." + tmpString);
	        	JSONObject json = new JSONObject(tmpString);
	        	// A reply without a status key writes nothing and returns -1.
	        	if (json.opt(PARAM_STATUS) != null){
		    		status = json.getString(PARAM_STATUS);
		    		 
		        	if(debug) Log.d(TAG, " updateUserInfo status ..." + status);
		        	// Only on "success" is the stored device id replaced with reg_Id. The
		        	// lacs_REG_ID field is not changed here.
		        	if (status != null && status.equals("success")){
		        		sharePref.edit()
			 			.putString(mContext.getString(R.string.Solritia_LACS_REG_ID), reg_Id)
						.commit();
		
		        		rtnCode=0;
		    	    }else{
		        		Log.e(TAG, "updateUserInfo  reg_Id " + reg_Id);
		        		rtnCode=-1;
		        	}
	        	}
		} catch (Exception ce) {
			Log.e(TAG, "updateUserInfo " + ce.toString());
		}
		  
		return rtnCode;
		
	}

	/**
	 * Sends the uid and auth code and records the outcome in the Solritia_LACS_STATUS preference:
	 * "0" on "success", "1" for any other status string. It returns 0 or -1 to match.
	 */
	public int receiveAuthStatus(String authCode,String uid, Context mContext){
		int rtnCode=-1;
		
		 try {
			 
				sharePref = PreferenceManager
						.getDefaultSharedPreferences(mContext);

			        				
		        if(debug) Log.d(TAG, "receiveAuthStatus SolritiaRegistrationServerDomain ..." + mContext.getString(R.string.SolritiaRegistrationServerDomain));
	        	if(debug) Log.d(TAG, "receiveAuthStatus SolritiaRegistrationServerUrlActionRegistration ..." + mContext.getString(R.string.ReceiveAuthStatusActionUrl));

				String url = 
				mContext.getString(R.string.SolritiaRegistrationServerDomain) + 
						mContext.getString(R.string.ReceiveAuthStatusActionUrl);
				HttpClientAgent hca = new HttpClientAgent(url);

    	     	hca.addParams(PARAM_UID, uid);
    	     	hca.addParams(PARAM_AUTH_CODE, authCode);
    	     	
    	     	hca.doHttp();
    	     	

    	     	if(debug) Log.d(TAG, " receiveAuthStatus uid..." + uid);
    	     	// The auth code itself is kept out of the log, and a placeholder is written
    	     	// instead.
    	     	if(debug) Log.d(TAG, " receiveAuthStatus authCode...<hidden>");
	        	String resp = hca.getHttpResponse();

				if (resp == null || ("").equals(resp)) return rtnCode;

	    		if(debug) Log.d(TAG, " receiveAuthStatus tmpString ..." + resp);
	        	JSONObject json = new JSONObject(resp);
	        	// When the reply has no status key, the stored status is left as it was and -1 is
	        	// returned.
	        	if (json.opt(PARAM_STATUS) != null){
		    		status = json.getString(PARAM_STATUS);
		    		 
		        	if(debug) Log.d(TAG, " receiveAuthStatus status ..." + status);
		        	if (status != null && status.equals("success")){
		        		sharePref.edit()
			 			.putString(mContext.getString(R.string.Solritia_LACS_STATUS), "0")
						.commit();
		
		        		rtnCode=0;
		    	    }else{
		        		sharePref.edit()
			 			.putString(mContext.getString(R.string.Solritia_LACS_STATUS), "1")
						.commit();
		        		Log.e(TAG, "receiveAuthStatus status " + status);
		        		rtnCode=-1;
		        	}
	        	}
	    		
		} catch (Exception ce) {
			// Exceptions from the request or the JSON parsing end here and return -1, without
			// changing the stored status.
			Log.e(TAG, "receiveAuthStatus " + ce.toString());
		}
		  
		return rtnCode;
		
	}


}
