/*
 * Resolves SMS-reported and device positions into coordinates and readable addresses. Addresses
 * come either from the platform Geocoder or from a remote service reached through HttpClientAgent
 * at the LLS_URL resource plus "LGS". On that service, a "process" parameter of 1, 2 or 3 selects
 * the coordinate, single-cell or multi-cell lookup. Cell replies are text fields joined by "___";
 * JSONLocationInfo and JSONLocationInfoNew split them and write the results back into the
 * SMSLogsModel they were given. The five-argument getAddress either starts LocationRelatedTask at
 * once or parks the request in the temporary DBMgr table, depending on the shared
 * SMS_PROCESSING_STATUS preference, network state and alert type.
 */
package com.solritia.locator_gprs.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.db.DBMgr;
import com.solritia.locator_gprs.utils.models.GeoPointModel;
import com.solritia.locator_gprs.utils.models.LocatorModel;
import com.solritia.locator_gprs.utils.models.SMSLogsModel;
import com.solritia.locator_gprs.utils.models.TmpSMSLogModel;
import com.solritia.locator_gprs.utils.receivers.TmpSMSBactchTimeOutReceiver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * All helpers are static except GeoPointToString and getMyLocation, which need an instance of the
 * class.
 */
public class MapUtils {
	
	/**
	 * Log tag for the geocoder, location and queueing messages; the HTTP helpers log under the
	 * literal "MapUtils" instead.
	 */
	public static String TAG = "LocatorMapUtils";
	
	/**
	 * Gates only the address-count log in getAddress(Context, SMSLogsModel); every other log call
	 * runs regardless of this flag.
	 */
	public static boolean debug = true;	// 是否顯示debug訊息
	/**
	 * Being static, this keeps the last Context handed to the five-argument getAddress before it
	 * starts LocationRelatedTask, and it stays referenced after that call returns.
	 */
	public static Context mapUtilsApplicationContext = null; 
	private static final int WHICHSERVICE = 2; 
	
	
	/**
	 * Despite its name, this sends the same coordinate request as getAddressFromServer (process
	 * "1", same 300-character cap) and reads only oneEM's lat and lng, not its cell fields.
	 */
	public static String getAddressByMultiCellIdFromServer(Context mContext, SMSLogsModel oneEM) {
		String tmpString = "";
    	HttpClientAgent hca = new HttpClientAgent(mContext.getString(R.string.LLS_URL)+"LGS");
		// 送到 server 端的 language 需要再調整成 client 端的語系
		// 支援語系有 en / zh-Hant (en / zh_tw)
    	
    	Log.d("MapUtils", "getAddressFromServer Locale.getDisplayLanguage().toString() : " + Locale.getDefault().getDisplayLanguage().toString()); // Chinese
    	Log.d("MapUtils", "getAddressFromServer Locale.getDefault().toString() : " + Locale.getDefault().getDisplayLanguage().toString());
    	Log.d("MapUtils", "getAddressFromServer Locale.getDefault().toString() : " + Locale.getDefault().toString()); // zh_TW
    	Log.d("MapUtils", "getAddressFromServer Locale.getDisplayCountry().toString() : " + Locale.getDefault().getDisplayCountry().toString()); // Taiwan
    	Log.d("MapUtils", "getAddressFromServer Locale.getDisplayName().toString() : " + Locale.getDefault().getDisplayName().toString()); // 中文或中文(台灣)
    	Log.d("MapUtils", "getAddressFromServer smsLog.getLat() : " + oneEM.getLat());
    	Log.d("MapUtils", "getAddressFromServer smsLog.getLng(): " + oneEM.getLng());
        
        
        // The server gets "en" unless the default locale string contains "zh", in which case that
        // string goes out as is: en_US sends "en", zh_TW sends "zh_TW".
        String oneL = "en";
	    if (Locale.getDefault().toString().indexOf("zh") >=0) {
	        oneL = Locale.getDefault().toString();
	    }
    	hca.addParams("language", oneL);
    	hca.addParams("lat", oneEM.getLat());
    	hca.addParams("lng", oneEM.getLng());
    	// "1" marks the coordinate request; getCellIdAddressFromServer sends "2" and
    	// getAddressByMultiCellIdsFromServer sends "3" to the same endpoint.
    	hca.addParams("process", "1");
		try {
			hca.doHttp();
			tmpString = hca.getHttpResponse();
			// A reply over 300 characters is dropped, so a 301-character body returns "" just as
			// when doHttp throws and tmpString keeps its initial "".
			if (tmpString.length() > 300) { tmpString = "";}
		} catch (Exception e) {
			Log.e("MapUtils", " getAddressFromServer error in address"+e.toString());
		}
		Log.d("MapUtils", "language tmpString "+tmpString );
		return tmpString;		
	}

	/**
	 * Reverse-geocodes oneEM's lat and lng through the server. JSONLocationInfo calls this after
	 * averaging several cells, so the returned address matches the averaged point rather than any
	 * single cell.
	 */
	public static String getAddressFromServer(Context mContext, SMSLogsModel oneEM) {
		String tmpString = "";
    	HttpClientAgent hca = new HttpClientAgent(mContext.getString(R.string.LLS_URL)+"LGS");
		// 送到 server 端的 language 需要再調整成 client 端的語系
		// 支援語系有 en / zh-Hant (en / zh_tw)
    	
    	Log.d("MapUtils", "getAddressFromServer Locale.getDisplayLanguage().toString() : " + Locale.getDefault().getDisplayLanguage().toString()); // Chinese
    	Log.d("MapUtils", "getAddressFromServer Locale.getDefault().toString() : " + Locale.getDefault().getDisplayLanguage().toString());
    	Log.d("MapUtils", "getAddressFromServer Locale.getDefault().toString() : " + Locale.getDefault().toString()); // zh_TW
    	Log.d("MapUtils", "getAddressFromServer Locale.getDisplayCountry().toString() : " + Locale.getDefault().getDisplayCountry().toString()); // Taiwan
    	Log.d("MapUtils", "getAddressFromServer Locale.getDisplayName().toString() : " + Locale.getDefault().getDisplayName().toString()); // 中文或中文(台灣)
    	Log.d("MapUtils", "getAddressFromServer smsLog.getLat() : " + oneEM.getLat());
    	Log.d("MapUtils", "getAddressFromServer smsLog.getLng(): " + oneEM.getLng());
        
        
        String oneL = "en";
	    if (Locale.getDefault().toString().indexOf("zh") >=0) {
	        oneL = Locale.getDefault().toString();
	    }
    	hca.addParams("language", oneL);
    	hca.addParams("lat", oneEM.getLat());
    	hca.addParams("lng", oneEM.getLng());
    	hca.addParams("process", "1");
		try {
			hca.doHttp();
			tmpString = hca.getHttpResponse();
			if (tmpString.length() > 300) { tmpString = "";}
		} catch (Exception e) {
			Log.e("MapUtils", " getAddressFromServer error in address"+e.toString());
		}
		Log.d("MapUtils", "language tmpString "+tmpString );
		return tmpString;		
	}
	/**
	 * Same request as getAddressFromServer, but it takes the coordinates as plain strings for
	 * callers that hold no SMSLogsModel. The reply is logged before the 300-character cap is
	 * applied.
	 */
	public static String getAddressFromServerLLOnly(Context mContext, String lat, String lng) {
		String tmpString = "";
    	HttpClientAgent hca = new HttpClientAgent(mContext.getString(R.string.LLS_URL)+"LGS");
		// 送到 server 端的 language 需要再調整成 client 端的語系
		// 支援語系有 en / zh-Hant (en / zh_tw)
    	
    	Log.d("MapUtils", "getAddressFromServerLLOnly Locale.getDisplayLanguage().toString() : " + Locale.getDefault().getDisplayLanguage().toString()); // Chinese
    	Log.d("MapUtils", "getAddressFromServerLLOnly Locale.getDefault().toString() : " + Locale.getDefault().toString()); // zh_TW
    	Log.d("MapUtils", "getAddressFromServer Locale.getDisplayCountry().toString() : " + Locale.getDefault().getDisplayCountry().toString()); // Taiwan
    	Log.d("MapUtils", "getAddressFromServer Locale.getDisplayName().toString() : " + Locale.getDefault().getDisplayName().toString()); // 中文或中文(台灣)
    	Log.d("MapUtils", "getAddressFromServerLLOnly smsLog.getLat() : " + lat);
    	Log.d("MapUtils", "getAddressFromServerLLOnly smsLog.getLng(): " + lng);
        
        
        String oneL = "en";
	    if (Locale.getDefault().toString().indexOf("zh") >=0) {
	        oneL = Locale.getDefault().toString();
	    }
    	hca.addParams("language", oneL);
    	hca.addParams("lat", lat);
    	hca.addParams("lng", lng);
    	hca.addParams("process", "1");
		try {
			hca.doHttp();
			tmpString = hca.getHttpResponse();
			Log.d("MapUtils", "language tmpString "+tmpString );
			if (tmpString.length() > 300) { tmpString = "";}
		} catch (Exception e) {
			Log.e("MapUtils", " getAddressFromServerLLOnly error in address"+e.toString());
		}
		Log.d("MapUtils", "language tmpString "+tmpString );
		return tmpString;		
	}
	 
	
	/**
	 * Turns the microdegree integers of a GeoPoint into "lat,lng": latitudeE6 25033964 and
	 * longitudeE6 121564468 become "25.033964,121.564468". A null point yields "".
	 */
	public String  GeoPointToString(GeoPoint gp) {
		String strReturn = "";
		try {
			if (gp!=null) {
					double geoLatitude = gp.getLatitudeE6()/1E6;
					double geoLongitude = gp.getLongitudeE6()/1E6;
				  strReturn = String.valueOf(geoLatitude)+","+String.valueOf(geoLongitude);
			}
		} catch(Exception e) {
				e.printStackTrace();
		}
		return strReturn;
	}
	
	/**
	 * Routes a received SMS position in one of three ways. It starts LocationRelatedTask now when
	 * no batch is running and there is a network, or when the alert type is 1 or 2. If a batch is
	 * running, it queues a row in the temporary table. Otherwise it queues the row and also sets
	 * an alarm to retry later.
	 */
	public static void getAddress(Context mContext, SMSLogsModel oneEM, LocatorModel oneLM, long smsLogDbId, int alertType) {
		Log.d(TAG, "Start getAddress smsLogDbId "+smsLogDbId);
		Log.d(TAG, "Start getAddress alertType "+alertType);
		Log.d(TAG, "Start getAddress getName "+oneLM.getName());
		
		Log.d(TAG, "Start getAddress oneEM "+oneEM.getSid());
		
		SharedPreferences sharePref = PreferenceManager.getDefaultSharedPreferences(mContext);
		Log.d(TAG, "Start getAddress sharePref "+sharePref);
		
		// While SMS_PROCESSING_STATUS is true, another batch is being resolved, so this request is
		// only stored and no task or alarm is started here.
		boolean  gettingSMSAdressTaskWorking = sharePref.getBoolean("SMS_PROCESSING_STATUS", false);
		Log.d(TAG, "Start getAddress gettingSMSAdressTaskWorking "+gettingSMSAdressTaskWorking);
		// Service Is Busy for process SMS
		if (gettingSMSAdressTaskWorking) {
			//Insert to TMP DB
			DBMgr tmpDB = new DBMgr(mContext);
			try {
				//Create following data object for using later
				TmpSMSLogModel tsm = new TmpSMSLogModel();
				// The queued row carries no raw message: time is -1 and data and sender are empty.
				// Whatever replays it has only smsLogDbId, the locator id and alertType to work
				// from.
				tsm.setSmsTimeMillis(-1);
				tsm.setData("");
				tsm.setFromAddress("");
				tsm.setAlertType(alertType);
				tsm.setSmsLogId(smsLogDbId);
				tsm.setLocatorId(oneLM.get_id());
				//Insert to TmpDB
				tmpDB.insertTmpLogModel(tsm);
			} catch (Exception e) {
				Log.e(TAG, "error getting Address"+e.toString());
			} finally {
				// Closing in finally releases the database even when the insert throws; the
				// exception itself is only logged.
				tmpDB.close();
			}			
			// Try to process it later or process previous one first...
		} else {
			ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
			// Both a non-null active network and isAvailable are required, since
			// getActiveNetworkInfo returns null when no network is active.
			if((activeNetInfo != null) && 
			(activeNetInfo.isAvailable())) {
				// The context is stored in the static field and then passed to execute, so the
				// task receives it as its first parameter, followed by the models, the log id and
				// the alert type.
				mapUtilsApplicationContext = mContext;
				LocationRelatedTask lrt = new LocationRelatedTask();
				lrt.execute(mapUtilsApplicationContext, oneEM, oneLM, smsLogDbId, alertType);					
			} else {
				// 高階無網路,在判斷 alertType
					if (alertType==1 || alertType==2) { 
						// Without a network, alert types 1 and 2 still start the task immediately;
						// every other type is queued and retried by the alarm below.
						mapUtilsApplicationContext = mContext;
						LocationRelatedTask lrt = new LocationRelatedTask();
						lrt.execute(mapUtilsApplicationContext, oneEM, oneLM, smsLogDbId, alertType);					
					} else {
							DBMgr tmpDB = new DBMgr(mContext);
							try {
								//Create following data object for using later
								TmpSMSLogModel tsm = new TmpSMSLogModel();
								tsm.setSmsTimeMillis(-1);
								tsm.setData("");
								tsm.setFromAddress("");
								tsm.setAlertType(alertType);
								tsm.setSmsLogId(smsLogDbId);
								tsm.setLocatorId(oneLM.get_id());
								//Insert to TmpDB
								tmpDB.insertTmpLogModel(tsm);
								// The retry fires two minutes ahead, e.g. queued at 10:00:30 it
								// fires at 10:02:30. RTC_WAKEUP wakes the device to broadcast to
								// TmpSMSBactchTimeOutReceiver.
								Calendar tmpCal = Calendar.getInstance();
								tmpCal.add(Calendar.MINUTE, 2);
	
								Intent intent = new Intent(mContext, TmpSMSBactchTimeOutReceiver.class);
								// The request code is random in 0–99. getBroadcast returns the
								// existing PendingIntent for an equal intent and code, and
								// AlarmManager.set then replaces that earlier alarm. Differing
								// codes therefore usually keep earlier queued alarms pending.
								PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext,
												(int) (Math.random() * 100), intent, PendingIntent.FLAG_ONE_SHOT);
			
								AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
								alarmManager.set(AlarmManager.RTC_WAKEUP, tmpCal.getTimeInMillis(),pendingIntent);
							} catch (Exception e) {
								Log.e(TAG, "error getting Address"+e.toString());
							} finally {
								tmpDB.close();
							}
					}
			}//activeNetInfo != null  -< no network
		} //gettingSMSAdressTaskWorking
	}
	
	//for Address query service 
	public static String getAddress(Context mContext, SMSLogsModel oneEM) {
		// Reverse-geocodes oneEM's lat and lng with the platform Geocoder in the default locale,
		// asking for one result. It returns a single address string, or "" when nothing usable
		// comes back.
		String tmpAddr = "";
		
		int retryCnt = 0;
		List<Address> myList = null;
		Geocoder myLocation = new Geocoder(mContext, Locale.getDefault());
		try {
			myList = myLocation.getFromLocation(Double.parseDouble(oneEM.getLat()), Double.parseDouble(oneEM.getLng()), 1);  
		} catch (Exception e) {
			Log.e(TAG, "First Try Map failed "+e.toString());
			Log.e(TAG, "First Try Map failed "+oneEM.getLat());
			Log.e(TAG, "First Try Map failed "+oneEM.getLng());
		  // Retries only when the first call throws, including a NumberFormatException from lat or
		  // lng. There are up to three more attempts, each after a 5-second sleep, so the caller
		  // can block about 15 seconds. A first call that returns null without throwing is not
		  // retried.
		  while (retryCnt<3) {
			  try {
					Thread.sleep(5000);
					Geocoder myLocation1 = new Geocoder(mContext, Locale.getDefault());
					myList = myLocation1.getFromLocation(Double.parseDouble(oneEM.getLat()), Double.parseDouble(oneEM.getLng()), 1);  
					if (myList==null) {
						retryCnt++;
					} else {
							break;
					}
				} catch (Exception e1) {
					Log.i(TAG, "GPS Map retrying "+retryCnt);
					Log.i(TAG, "GPS Map retrying "+e1.getMessage());
					retryCnt++;
				}
		  	}
		}
		Log.i(TAG, "myList" +myList );
		if (myList != null) {
				if (debug) {
						Log.i(TAG, "addressLists" +myList.size());
				}
				int i9 = 0;
				for(Iterator<Address> oneItr = myList.iterator();oneItr.hasNext();) {
						Address oneAdd = oneItr.next();
						if (oneAdd != null) {
								Log.i(TAG, "addressLists" +"oneAdd.describeContents()"+oneAdd.describeContents());
								Log.i(TAG, "addressLists" +"getFeatureName()"+oneAdd.getFeatureName());
								Log.i(TAG, "addressLists" +"getAdminArea()"+oneAdd.getAdminArea());
								Log.i(TAG, "addressLists" +"oneAdd.getCountryName()"+oneAdd.getCountryName());
								Log.i(TAG, "addressLists" +"getSubAdminArea()"+oneAdd.getSubAdminArea());
								Log.i(TAG, "addressLists" +"getThoroughfare()"+oneAdd.getThoroughfare());
								Log.i(TAG, "addressLists" +"getAdminArea()"+oneAdd.getAdminArea());
								Log.i(TAG, "addressLists" +"getAddressLine()"+oneAdd.getAddressLine(0));
								
								// Joins every address line with no separator: "12 Main St" and
								// "Springfield" give "12 Main StSpringfield". The first address
								// that yields non-empty text ends the outer loop.
								for (i9=0;i9 <= oneAdd.getMaxAddressLineIndex();i9++) {
										tmpAddr = tmpAddr + oneAdd.getAddressLine(i9);
										Log.i(TAG, "addressLists" +"getAddressLine() "+i9 +"  "+ oneAdd.getAddressLine(i9));
								}
								if (!"".equals(tmpAddr)) {
									break;
								}
								try {
									tmpAddr = oneAdd.getAddressLine(0);
								}catch(Exception e) {}
								
	
						}
				}//for Look inside address list
		}
		return tmpAddr;			
		
	}	
	
	// 解析  CellID 這一部分
	public GeoPointModel getMyLocation(Context mContext) {
		// Returns the first cached fix from any location provider, flagged as GPS. If none exists,
		// it returns a cell-based model whose coordinates come from the cell lookup in the private
		// JSONLocationInfo, or stay at -1 when that lookup finds nothing.
		GeoPointModel gpm = null;
		// -1 doubles as the no-fix marker tested after the loop, so a fix at exactly latitude -1
		// would also be treated as missing.
		double myLat = -1, myLng= -1;
		LocationManager lManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
		ArrayList<String> allProvider = (ArrayList<String>)lManager.getAllProviders();
		// Use the first provider that has a last known location
		for (int i=0;i<allProvider.size();i++) {
			String oneProvider = allProvider.get(i);
			Log.i(TAG, "LocationManager "+oneProvider);
			LocationProvider lp = lManager.getProvider(oneProvider);
			Log.i(TAG, "LocationManager lp.getName()"+lp.getName());
			// Providers are tried in getAllProviders order, and no fresh fix is requested. Only
			// the cached last-known location is read, which can be null per provider.
			Location oneLocation =  lManager.getLastKnownLocation(oneProvider);
			//在某些情況下,getLastKnownLocation 會返回Null
			if (oneLocation == null) {
				Log.i(TAG, "LocationManager oneProvider is null "+oneProvider);
				continue;
			}
			// The extras bundle is only logged; nothing from it reaches the result.
			Bundle oneb = oneLocation.getExtras();
			if (oneb != null) {
				for (String oneKey: oneb.keySet()) {
					Log.i(TAG,oneKey+"..."+oneb.get(oneKey));
				}
			}
			myLat = oneLocation.getLatitude();
			myLng = oneLocation.getLongitude();
			gpm = new GeoPointModel();
			gpm.setLat(myLat);
			gpm.setLng(myLng);
			gpm.setGPS(true);
			Log.i(TAG, "LocationManager oneLocation.getLatitude() "+ oneLocation.getLatitude());
			Log.i(TAG, "LocationManager oneLocation.getLongitude() "+  oneLocation.getLongitude());
			Log.i(TAG, "LocationManager oneLocation .getAccuracy( "+ oneLocation .getAccuracy());
			break;
		}
		Log.i(TAG, "DummyActivity finally processed "+myLat);
		// No provider had a cached fix, so the model starts at -1/-1 with GPS false and is filled
		// from cell data instead.
		if (myLat == -1) {
			gpm = new GeoPointModel();
			gpm.setLat(myLat);
			gpm.setLng(myLng);
			gpm.setGPS(false);
			TelephonyManager tmm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
			CellLocation cellLoc = tmm.getCellLocation();
			// Cell id and lac are set only for a GsmCellLocation; for any other or a null cell
			// location they keep GeoPointModel's defaults.
			if (cellLoc instanceof GsmCellLocation) {
				GsmCellLocation gsmLoc = (GsmCellLocation) cellLoc;
				gpm.setCellid(gsmLoc.getCid());
				gpm.setLac(gsmLoc.getLac());
			}
			// Push to location Map,  Push to external Server
			String networkOperator = tmm.getNetworkOperator();
			if (networkOperator != null && networkOperator.length() > 0) {
				try {
					// The operator string is the three-digit country code followed by the network
					// code, e.g. "31026" gives MCC "310" and MNC "26". A string shorter than three
					// characters throws here and is only logged.
					String mcc= networkOperator.substring(0,3);
					String mnc= networkOperator.substring(3);
					gpm.setMCC(mcc);
					gpm.setMNC(mnc);
				} catch(Exception e) {
					Log.e(TAG, "getting country code error");
				}
			}
			// The return value is ignored on purpose, since the private JSONLocationInfo updates
			// gpm in place and returns the same object.
			JSONLocationInfo(mContext, gpm);
		}
		return gpm;
	}
	
	/**
	 * Appends mcc, mnc, cellid and lac to the query URL without encoding and has OpenCellIdRequest
	 * fetch it through createIS. Callers read the outcome via getMyLat and getMyLng. Note the
	 * argument order: MNC comes before MCC.
	 */
	public static OpenCellIdRequest useOpenCellId(Context mContext, String oneMNC, String oneMCC, String oneLac, String oneCellId) {
		OpenCellIdRequest ocr = new OpenCellIdRequest(mContext);
		StringBuffer url = new StringBuffer("http://www.opencellid.org/cell/get?key=YOUR_OPENCELLID_KEY");
		url.append("&mcc="+oneMCC);
		url.append("&mnc="+oneMNC);
		
		url.append("&cellid="+oneCellId);
		url.append("&lac="+oneLac);
		ocr.createIS(url.toString());
		
		return ocr;
	}
	
	// new method to get cell_id information based on multiple cell_id.
	// we get more than 2 cell_id information for improving location accuracy.
	private static String getAddressByMultiCellIdsFromServer(Context mContext, SMSLogsModel oneEM) {
		// Sends the serving cell plus up to three neighbours in one request (process "3") and
		// returns the raw reply. It returns "" when the reply is null, longer than 600 characters,
		// or when building or sending the request throws.
		String tmpData = "";
		try {
		  String tmpString = "";
			HttpClientAgent hca = new HttpClientAgent(mContext.getString(R.string.LLS_URL)+"LGS");
			// 送到 server 端的 language 需要再調整成 client 端的語系
			// 支援語系有 en / zh-Hant (en / zh_tw)
			
			Log.d("MapUtils", "getAddressByMultiCellIdsFromServer oneCellId : " + oneEM.getCellid()); 
			Log.d("MapUtils", "getAddressByMultiCellIdsFromServer oneLac : " + oneEM.getLac());
			Log.d("MapUtils", "getAddressByMultiCellIdsFromServer oneMCC : " + oneEM.getMcc());
			Log.d("MapUtils", "getAddressByMultiCellIdsFromServer oneMNC : " + oneEM.getMnc());
			
		    String oneL = "en";
		    StringBuffer newData = new StringBuffer();
		    if (Locale.getDefault().toString().indexOf("zh") >=0) {
		        oneL = Locale.getDefault().toString();
		    }
		    // cell 1 ; lac 1 ; cell 2 ; lac 2 ; cell 3 ; lac 3
		    if (oneEM.getCellid1() != null && !"".equals(oneEM.getCellid1())) {
		    	// otherCellInfo alternates cell id and lac, separated by ";". Neighbours (101, 7)
		    	// and (202, 8) give "101;7;202;8". If neighbour 1 is empty but neighbour 2 is set,
		    	// the string starts with ";".
		    	newData.append(oneEM.getCellid1()+";"+oneEM.getLac1());
		    }
		    if (oneEM.getCellid2() != null && !"".equals(oneEM.getCellid2())) {
		    	newData.append(";"+oneEM.getCellid2()+";"+ oneEM.getLac2());
		    }
		    if (oneEM.getCellid3() != null && !"".equals(oneEM.getCellid3())) {
		    	newData.append(";"+oneEM.getCellid3()+";"+oneEM.getLac3());
		    }
			hca.addParams("language", oneL);
			hca.addParams("cellId", oneEM.getCellid());
			hca.addParams("lac", oneEM.getLac());
			hca.addParams("mcc", oneEM.getMcc());
			hca.addParams("mnc", oneEM.getMnc());
			// The parameter is left out entirely when no neighbour cell id is set, so the server
			// then sees only the serving cell.
			if (newData.length() > 0) {
					hca.addParams("otherCellInfo", newData.toString());
			}
			hca.addParams("process", "3");
			
			Log.d("MapUtils", "getAddressByMultiCellIdsFromServer newData : " + newData.toString());
			  try {
				hca.doHttp();
				tmpString = hca.getHttpResponse();
				Log.d("MapUtils", "getAddressByMultiCellIdsFromServer  tmpString "+tmpString );
				if (tmpString != null) {
					if (tmpString.length() > 600) { tmpString = "";}	// too large data 
				} else {
					tmpString = "";
				}
				Log.d("MapUtils", "getAddressByMultiCellIdsFromServer final from server : "+tmpString );
			  } catch (Exception e) {
				Log.e("MapUtils", " error in address getAddressByMultiCellIdsFromServer "+e.toString());
			  }			
			  return tmpString;
		} catch(Exception e) {
			Log.e(TAG, "error in getAddressByMultiCellIdsFromServer "+e.toString());
			return tmpData;
		}
	}
	
	/**
	 * Resolves oneEM's cells with a single multi-cell request and writes address, lat, lng and
	 * accuracy into oneEM. It also records in the CellIDNoData preference whether a batch run
	 * found nothing. It returns the same oneEM it was given.
	 */
	public static SMSLogsModel JSONLocationInfoNew(Context mContext, SMSLogsModel oneEM) {
		SharedPreferences sharePref = PreferenceManager.getDefaultSharedPreferences(mContext);	
		try {
			Log.d(TAG, " JSONLocationInfoNew start");
			String data = getAddressByMultiCellIdsFromServer(mContext, oneEM);
			Log.d(TAG, " JSONLocationInfoNew data "+data);
			String lat = "";
			String lng = "";
			String acc = "";
			String oneAddress="";
			if (data != null && !"".equals(data)) {
				// The reply needs at least four "___"-separated fields: "Main
				// St___25.0___121.5___800" gives address "Main St", lat "25.0", lng "121.5" and
				// accuracy "800". Shorter replies leave oneEM untouched.
				if (data.indexOf("___") >= 0) {
					String fData[] = data.split("___");
					if (fData.length > 3) {
							oneAddress = fData[0];
							lat = fData[1];
							lng = fData[2];
							acc = fData[3];
							oneEM.setAddress(oneAddress);
							oneEM.setLat(lat);
							oneEM.setLng(lng);
							oneEM.setAccuracy(acc);
					}
				}
			}
			Log.d(TAG, " JSONLocationInfoNew oneEM.getAddress("+oneEM.getAddress());
			
			// if SMS processing is working
			if (sharePref.getBoolean("SMS_PROCESSING_STATUS", false) == true) {
					// CellIDNoData is touched only while an SMS batch is running: it is reset to
					// false here and set to true below if no address resulted.
					sharePref.edit().putBoolean("CellIDNoData", false).commit();
			}

		
			// This reads oneEM's address, so an address already present before the call counts
			// even when the reply did not parse. An empty one clears the coordinates and sets
			// accuracy to "0".
			if (oneEM.getAddress()==null || oneEM.getAddress().equals("")) {
					Log.d(TAG, " JSONLocationInfoNew using openCellId("+oneEM.getAddress());
					oneEM.setLat("");
					oneEM.setLng("");
					oneEM.setAccuracy("0");
					oneEM.setAddress("");
					// if SMS processing is working
					if (sharePref.getBoolean("SMS_PROCESSING_STATUS", false) == true) {
						sharePref.edit().putBoolean("CellIDNoData", true).commit();
					}
			}
		} catch (Exception e) {
			Log.e(TAG, "error in JSONLocationInfo "+e.toString());
			// On an exception the location fields are cleared the same way, but CellIDNoData is
			// not set to true here.
			oneEM.setLat("");
			oneEM.setLng("");
			oneEM.setAccuracy("0");
			oneEM.setAddress("");
		}
		return oneEM;
	}
	
	/**
	 * Queries the serving cell and up to three neighbours one by one and averages their
	 * coordinates and accuracy when neighbour 1 answered. It then fetches a fresh address for the
	 * averaged point. The results are written into oneEM, which is returned.
	 */
	public static SMSLogsModel JSONLocationInfo(Context mContext, SMSLogsModel oneEM) {
		try {
			Log.d(TAG, " getCellIdAddressFromServer start");
			// Each neighbour with a non-empty cell id is queried after a 3-second pause, so three
			// neighbours add at least 9 seconds of sleep on the calling thread.
			String data = getCellIdAddressFromServer(mContext, oneEM.getMnc(), oneEM.getMcc(), oneEM.getLac(), oneEM.getCellid() );
			String data1="", data2="", data3="";
			String lat = "";
			String lng = "";
			String acc = "";
			String lat1 = "";
			String lng1 = "";
			String acc1 = "";
			String lat2 = "";
			String lng2 = "";
			String acc2 = "";
			String lat3 = "";
			String lng3 = "";
			String acc3 = "";
			String oneAddress="";
			Log.d(TAG, " getCellIdAddressFromServer start "+data);
			Log.d(TAG, " getCellIdAddressFromServer start "+data);
			Log.d(TAG, " getCellIdAddressFromServer start "+data);
			if (oneEM.getCellid1() != null && !"".equals(oneEM.getCellid1())) {
				Thread.sleep(3000);
				data1= getCellIdAddressFromServer(mContext, oneEM.getMnc1(), oneEM.getMcc1(), oneEM.getLac1(), oneEM.getCellid1() );
			}
			if (oneEM.getCellid2() != null && !"".equals(oneEM.getCellid2())) {
				Thread.sleep(3000);
				data2= getCellIdAddressFromServer(mContext, oneEM.getMnc2(), oneEM.getMcc2(), oneEM.getLac2(), oneEM.getCellid2() );
			}	
			if (oneEM.getCellid3() != null && !"".equals(oneEM.getCellid3())) {
				Thread.sleep(3000);
				data3= getCellIdAddressFromServer(mContext, oneEM.getMnc3(), oneEM.getMcc3(), oneEM.getLac3(), oneEM.getCellid3() );
			}	
			
			Log.d(TAG, " getCellIdAddressFromServer start data1 "+data1);
			Log.d(TAG, " getCellIdAddressFromServer start data2 "+data2);
			Log.d(TAG, " getCellIdAddressFromServer start data3 "+data3);
			//Get Multi Cell_id information
			if (data1 != null && !"".equals(data1)) {
				// Averaging needs neighbour 1. With neighbours 1 and 2, the primary and both
				// neighbours are averaged, plus neighbour 3 if it answered; with neighbour 1
				// alone, only the primary and neighbour 1 are averaged. If neighbour 1 returned
				// nothing, the primary reply is used alone even when neighbour 2 answered.
				if (data2 != null && !"".equals(data2)) {
					//more than 2 cell_id's info. We have data information
					if (data.indexOf("___") >= 0) {
						String fData[] = data.split("___");
						if (fData.length > 3) {
								oneAddress = fData[0];
								lat = fData[1];
								lng = fData[2];
								acc = fData[3];
						}
					}
					// Neighbour 1's address overwrites the primary one here, but oneAddress is
					// replaced again by the lookup at the averaged point.
					if (data1.indexOf("___") >= 0) {						
						String fData1[] = data1.split("___");
						if (fData1.length > 3) {
								oneAddress = fData1[0];
								lat1 = fData1[1];
								lng1 = fData1[2];
								acc1 = fData1[3];
						}
					}
					if (data2.indexOf("___") >= 0) {
						String fData2[] = data2.split("___");		
						if (fData2.length > 3) {
								lat2 = fData2[1];
								lng2 = fData2[2];
								acc2 = fData2[3];
						}
					}					
					// Every reply in use must have parsed. An empty lat, lng or acc makes
					// Float.parseFloat throw, the outer catch only logs, and oneEM keeps the
					// values it had before the call.
					float oneLat = Float.parseFloat(lat);	
					float oneLat1 = Float.parseFloat(lat1);
					float oneLat2 = Float.parseFloat(lat2);
					float oneLng = Float.parseFloat(lng);
					float oneLng1 = Float.parseFloat(lng1);
					float oneLng2 = Float.parseFloat(lng2);
					float oneAcc = Float.parseFloat(acc);
					float oneAcc1 = Float.parseFloat(acc1);
					float oneAcc2 = Float.parseFloat(acc2);
					float finaLlat, finaLlng;
					//more than 3 cell_id's info. We have data information
					if (data3 != null && !"".equals(data3)) {
						if (data3.indexOf("___") >= 0) {
							String fData3[] = data3.split("___");	
							if (fData3.length > 3) {
									lat3 = fData3[1];
									lng3 = fData3[2];
									acc3 = fData3[3];
							}
						}
						
						float oneLat3 = Float.parseFloat(lat3);
						float oneLng3 = Float.parseFloat(lng3);
						float oneAcc3 = Float.parseFloat(acc3);
						//4 cell ids for calc
						Log.d(TAG, " getCellIdAddressFromServer 4 CellIds lat "+oneLat+".."+oneLat1+",,"+oneLat2);
						// This is a plain arithmetic mean: latitudes 25.0, 25.2, 25.4 and 25.6
						// give 25.3, and longitude and accuracy are averaged the same way.
						finaLlat = (oneLat + oneLat1 + oneLat2 + oneLat3) / 4;
						Log.d(TAG, " getCellIdAddressFromServer 4 CellIds finalLat "+finaLlat);
	
						Log.d(TAG, " getCellIdAddressFromServer 4 CellIds lng "+oneLng+".."+oneLng1+",,"+oneLng2);
						finaLlng = (oneLng + oneLng1 + oneLng2 + oneLng3) / 4;
						Log.d(TAG, " getCellIdAddressFromServer 4 CellIds finalLng "+finaLlng);
						
						float acc0 = (oneAcc + oneAcc1 + oneAcc2  + oneAcc3) / 4;
						oneEM.setLat(String.valueOf(finaLlat));
						oneEM.setLng(String.valueOf(finaLlng));
						// lat and lng are set on oneEM first because getAddressFromServer reads
						// them from oneEM to look up the averaged point.
						oneAddress = getAddressFromServer(mContext, oneEM);
						oneEM.setAddress(oneAddress);
						oneEM.setAccuracy(acc0);
						Log.d(TAG, " getCellIdAddressFromServer 4 CellIds "+oneEM.getLat()+".."+oneEM.getLng()+".."+oneEM.getAddress());					
					} else {
							//3 cell ids for calc
							Log.d(TAG, " getCellIdAddressFromServer 3 CellIds lat "+oneLat+".."+oneLat1+",,"+oneLat2);
							// With three cells, latitudes 25.0, 25.2 and 25.4 give 25.2;
							// accuracies 600, 900 and 1200 give 900.
							finaLlat = (oneLat + oneLat1 + oneLat2) / 3;
							Log.d(TAG, " getCellIdAddressFromServer 3 CellIds finalLat "+finaLlat);
		
							Log.d(TAG, " getCellIdAddressFromServer 3 CellIds lng "+oneLng+".."+oneLng1+",,"+oneLng2);
							finaLlng = (oneLng + oneLng1 + oneLng2) / 3;
							Log.d(TAG, " getCellIdAddressFromServer 3 CellIds finalLng "+finaLlng);
							
							float acc0 = (oneAcc+oneAcc1+oneAcc2) / 3;
							oneEM.setLat(String.valueOf(finaLlat));
							oneEM.setLng(String.valueOf(finaLlng));
							oneAddress = getAddressFromServer(mContext, oneEM);
							oneEM.setAddress(oneAddress);
							oneEM.setAccuracy(acc0);
							Log.d(TAG, " getCellIdAddressFromServer 3 CellIds "+oneEM.getLat()+".."+oneEM.getLng()+".."+oneEM.getAddress());
					}					
				} else {
					//only 2 cell_id's info . We have data-1 information only
					if (data.indexOf("___") >= 0) {
						String fData[] = data.split("___");		
						if (fData.length > 3) {
								oneAddress = fData[0];
								lat = fData[1];
								lng = fData[2];
								acc = fData[3];
						}
					}
					if (data1.indexOf("___") >= 0) {
						String fData1[] = data1.split("___");
						if (fData1.length > 3) {
							lat1 = fData1[1];
							lng1 = fData1[2];
							acc1 = fData1[3];
						}
					}					
					// Two-cell case: latitudes 25.0 and 25.4 give 25.2, and accuracies 800 and
					// 1200 give 1000. The primary reply must also parse here, or the parse throws.
					float oneLat = Float.parseFloat(lat);
					float oneLng = Float.parseFloat(lng);
					float oneLat1 = Float.parseFloat(lat1);
					float oneLng1 = Float.parseFloat(lng1);
					float oneAcc = Float.parseFloat(acc);
					float oneAcc1 = Float.parseFloat(acc1);
					Log.d(TAG, " getCellIdAddressFromServer 2 CellIds lat "+oneLat+".."+oneLat1);
					Log.d(TAG, " getCellIdAddressFromServer 2 CellIds lng "+oneLng+".."+oneLng1);
					
					float acc0 = (oneAcc+oneAcc1) / 2;
					float finalLat = (oneLat + oneLat1)/2;
					float finalLng = (oneLng + oneLng1)/2;
					Log.d(TAG, " getCellIdAddressFromServer 2 CellIds finalLat "+finalLat);
					Log.d(TAG, " getCellIdAddressFromServer 2 CellIds finalLng "+finalLng);
					oneEM.setLat(String.valueOf(finalLat));
					oneEM.setLng(String.valueOf(finalLng));
					oneAddress = getAddressFromServer(mContext, oneEM);
					oneEM.setAddress(oneAddress);
					oneEM.setAccuracy(acc0);
					Log.d(TAG, " getCellIdAddressFromServer 2 CellIds "+oneEM.getLat()+".."+oneEM.getLng()+".."+oneEM.getAddress());					
				}
			} else {
					// The fallback copies the primary reply as is into address, lat, lng and
					// accuracy; an empty or unparsable reply leaves oneEM unchanged.
					if (data!=null && !"".equals(data) ) {
							if (data.indexOf("___") >= 0) {
								String fData[] = data.split("___");			
								if (fData.length > 3) {
											oneAddress = fData[0];
											lat = fData[1];
											lng = fData[2];
											acc = fData[3];
											oneEM.setAddress(oneAddress);
											oneEM.setLat(lat);
											oneEM.setLng(lng);
											oneEM.setAccuracy(acc);
								}
							}
					}
			}
		} catch (Exception e) {
			// Errors are only logged, and oneEM is returned with whatever fields were set before
			// the failure.
			try {
				Log.e(TAG, "error in JSONLocationInfo "+e.toString());
			} catch(Exception e1) {}
		}
		return oneEM;
	}
	
	
	/**
	 * Looks up one cell (process "2") and returns the raw reply that callers split on "___". It
	 * returns "" when the reply is null, over 500 characters, or the request throws. The cell id
	 * is sent under the parameter name "celId".
	 */
	private static String getCellIdAddressFromServer(Context mContext, String oneMNC , String oneMCC , String oneLac , String oneCellId ) {
		String tmpData = "";
		try {
			 String tmpString = "";
			 
				HttpClientAgent hca = new HttpClientAgent(mContext.getString(R.string.LLS_URL)+"LGS");
				// 送到 server 端的 language 需要再調整成 client 端的語系
				// 支援語系有 en / zh-Hant (en / zh_tw)
		    	
		    	Log.d("MapUtils", "getCellIdAddressFromServer oneCellId : " + oneCellId); 
		    	Log.d("MapUtils", "getCellIdAddressFromServer oneLac : " + oneLac);
		    	Log.d("MapUtils", "getCellIdAddressFromServer oneMCC : " + oneMCC);
		    	Log.d("MapUtils", "getCellIdAddressFromServer oneMNC : " + oneMNC);
		    	
		        String oneL = "en";
			    if (Locale.getDefault().toString().indexOf("zh") >=0) {
			        oneL = Locale.getDefault().toString();
			    }
		    	hca.addParams("language", oneL);
		    	hca.addParams("celId", oneCellId);
		    	hca.addParams("lac", oneLac);
		    	hca.addParams("mcc", oneMCC);
		    	hca.addParams("mnc", oneMNC);
		    	hca.addParams("process", "2");
				  try {
					hca.doHttp();
					tmpString = hca.getHttpResponse();
					Log.d("MapUtils", "getCellIdAddressFromServer  tmpString "+tmpString );
					if (tmpString != null) {
							if (tmpString.length() > 500) { tmpString = "";}
					}else {
						tmpString = "";
					}
				  } catch (Exception e) {
					Log.e("MapUtils", " error in address getCellIdAddressFromServer "+e.toString());
				  }
				  return tmpString;
			} catch(Exception e) {
				Log.e(TAG, "error in getCellIdAddressFromServer "+e.toString());
				return tmpData;
			}
	}
	
	/**
	 * Fills gpm's lat and lng from the cell lookup when getMyLat is non-empty and keeps GPS false.
	 * Any exception, including a non-numeric coordinate, is swallowed, and gpm is returned with
	 * whatever was set before the failure.
	 */
	private static GeoPointModel JSONLocationInfo(Context mContext, GeoPointModel gpm) {
		try {
			Log.i(TAG, "JSON Process getCellId " + gpm.getCellid());
			Log.i(TAG, "JSON Process getMcc " + gpm.getMCC());
			Log.i(TAG, "JSON Process getMnc " + gpm.getMNC());
			Log.i(TAG, "JSON Process getLac " + gpm.getLac());
			// Lac and cell id are converted with String.valueOf for the URL, and MNC is passed
			// before MCC to match useOpenCellId's parameter order.
			OpenCellIdRequest ocr = useOpenCellId(mContext, gpm.getMNC(), gpm.getMCC(), String.valueOf(gpm.getLac()), String.valueOf(gpm.getCellid()) );
			if (!ocr.getMyLat().equals("")) {
					gpm.setLat(Double.parseDouble(ocr.getMyLat()));
					gpm.setLng(Double.parseDouble(ocr.getMyLng()));
					gpm.setGPS(false);
			}
		} catch (Exception e) {
		}
		return gpm;
	}
   
	
	
}
