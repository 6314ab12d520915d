/*
 * Runs a background service that tracks the device's location and stores the latest fix in the
 * default shared preferences. onCreate registers two listeners, one for the GPS provider and one
 * for the network provider, and onDestroy unregisters them. Both listeners pass fixes to
 * processLocationUpdate, which writes latitude, longitude and accuracy as strings. The shared
 * GPS_STATUS field links them: the GPS listener records its provider status there, and the network
 * listener forwards a fix only while that status says GPS is unavailable. onBind returns null, so
 * the service can only be started.
 */
package com.solritia.locator_gprs.utils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.solritia.locator_gprs.R;

public class LocationService extends Service {
	
	//Debug settings
	private boolean debug = false;
	private String TAG = "LocationService";
	
	
	//GPS settings
	private LocationManager locationMgr = null;
	private SharedPreferences sharePref = null;
	/**
	 * Last status the GPS listener reported. It starts at the int default 0, which equals
	 * LocationProvider.OUT_OF_SERVICE, so network fixes are accepted until GPS reports a status.
	 */
	private int GPS_STATUS ;
	private Context mContext;
	
	// Update intervals in milliseconds, minimum distances in metres
	private int gpsUpdateInterval = 60000;
	private int netUpdateInterval = 60000;
	private float gpsMinDistance = 1;
	/**
	 * A minimum distance of 0 lets network updates arrive on the time interval alone, while GPS
	 * updates also need 1 metre of movement.
	 */
	private float netMinDistance = 0;
	
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		if(debug)
			Log.d(TAG, "In "+TAG+"'s onCreate ... START");

		// The service itself is the context for both the preference lookup and the string resource
		// keys used in processLocationUpdate.
		mContext = this;
		if(debug)
			Log.d(TAG, "In "+TAG+"mContext" + mContext);
		
		sharePref = PreferenceManager.getDefaultSharedPreferences(mContext);
		if(debug)
			Log.d(TAG, "In "+TAG+"sharePref " + sharePref);
		
		// In order to process GPS, we need two things; the GPS manager and the GPS location listener 
		locationMgr = (LocationManager) getSystemService(mContext.LOCATION_SERVICE);
		if(debug)
			Log.d(TAG, "In "+TAG+"locationMgr " + locationMgr);
		
		// Start detecting my current location from GPS and network
		locationMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, gpsUpdateInterval, gpsMinDistance, locationListenerGPS);
		// Both listeners must be registered on the same manager that onDestroy later clears.
		locationMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, netUpdateInterval, netMinDistance, locationListenerNet);
		if(debug)
			Log.d(TAG, "In "+TAG+"locationMgr " + locationMgr);
		
		if(debug)
			Log.d(TAG, "In "+TAG+"GPS_PROVIDER lastknown " + locationMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER));
		if(debug)
			Log.d(TAG, "In "+TAG+"NETWORK_PROVIDER last know n  " + locationMgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
	}
	
	@Override
	public void onStart(Intent pIntent, int pStartId) {
		super.onStart(pIntent, pStartId);

	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if(debug)
			Log.d(TAG, "In "+TAG+"'s onDestroy ... START");
		
		// This guard skips cleanup when locationMgr was never assigned. Removing both listeners
		// stops callbacks into a destroyed service.
		if (this.locationMgr != null) {
			locationMgr.removeUpdates(locationListenerGPS);  
			locationMgr.removeUpdates(locationListenerNet);
		}
		
		if(debug)
			Log.d(TAG, "In "+TAG+"'s onDestroy ... END");
	}
	
    private final LocationListener locationListenerGPS = new LocationListener() {  
        public void onLocationChanged(Location location) {  
			Log.i(TAG, "In " + TAG + "'s locationListenerGPS onLocationChanged status: ");
			// Every GPS fix is stored, whatever GPS_STATUS holds.
			LocationService.this.processLocationUpdate(location);
			
        }  
  
        public void onProviderDisabled(String provider) {  
  
        }  
  
        public void onProviderEnabled(String provider) {  
  
        }  
  
        public void onStatusChanged(String provider, int status, Bundle extras) {  
        	if(debug)
        		Log.i(TAG, "In " + TAG + "'s locationListenerGPS onStatusChanged status: " + status);    
        	// This is the only writer of GPS_STATUS, which the network listener reads.
        	GPS_STATUS =  status;
        }  
    };  
    
    private final LocationListener locationListenerNet = new LocationListener() {  
        // For example, after GPS reports AVAILABLE, network fixes are dropped until GPS reports
        // TEMPORARILY_UNAVAILABLE or OUT_OF_SERVICE.
        public void onLocationChanged(Location location) {  

        	// Network fixes are only used while GPS is not available
        	if(GPS_STATUS == LocationProvider.TEMPORARILY_UNAVAILABLE || GPS_STATUS == LocationProvider.OUT_OF_SERVICE)
				LocationService.this.processLocationUpdate(location);
        }  
  
        public void onProviderDisabled(String provider) {  
  
        }  
  
        public void onProviderEnabled(String provider) {  
  
        }  
  
        public void onStatusChanged(String provider, int status, Bundle extras) {  
        	if(debug)
        		Log.i(TAG, "In " + TAG + "'s locationListenerNet onStatusChanged status: " + status);  
        }  
    };  
	
	/**
	 * Each value is written in its own synchronous commit, so a reader may briefly see a new
	 * latitude paired with the old longitude. Readers must parse the strings back to numbers.
	 */
	private void processLocationUpdate(Location location)
	{
		StringBuilder output = new StringBuilder();
		String provider;
		double latitude=0,longitude=0;
		float accuracy=0;

        provider = location.getProvider();
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        accuracy = location.getAccuracy();
				
        if(debug)
        {
        	output.append("sharePref " + sharePref);
			output.append("provider: " + provider + "\n");
			output.append("latitude: " + latitude + "\n");
			output.append("longitude: " + longitude + "\n");
			output.append("accuracy: " + accuracy + "\n");
			Log.i(TAG, "Output: " + output.toString());
        }
				
		// Concatenating with an empty string stores the number's Java text form, for example 48.85
		// becomes "48.85".
		sharePref.edit().putString(mContext.getString(R.string.myCurrentLocationLat), latitude + "").commit();
		sharePref.edit().putString(mContext.getString(R.string.myCurrentLocationLng), longitude + "").commit();
		sharePref.edit().putString(mContext.getString(R.string.myCurrentLocationAccuracy), accuracy + "").commit();
	}
}
