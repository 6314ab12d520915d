/*
 * Draws the user's position on a MapView as a blue point with a translucent accuracy circle,
 * without a heading marker. The constructor builds a latitude/longitude bounding box from a given
 * point and the current position (taken from shared preferences, else MapUtils), which the center
 * and span getters report. draw re-reads the stored position and accuracy on every frame and keeps
 * the last parsed point in gp.
 */
package com.solritia.locator_gprs.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.utils.models.GeoPointModel;

public class SolritiaNoCompassOverlay extends Overlay {

	private GeoPointModel gpm = null;
	/**
	 * Last parsed position in microdegrees. It is reused unchanged on frames where no latitude is
	 * stored.
	 */
	private GeoPoint gp = null;
	private String TAG = "SolritiaNoCompassOverlay";
	private SharedPreferences sharePref = null;
	private Context mContext;
	private MapView mapView;
	private boolean debug = false;
	private Paint myOuter = new Paint();
	private Paint paint = new Paint();
	
	private GeoPoint l1Gp;
	
	/**
	 * Extreme starting values, so the first added point becomes both minimum and maximum.
	 */
	private int minLat = Integer.MAX_VALUE;
    private int maxLat = Integer.MIN_VALUE;
    private int minLon = Integer.MAX_VALUE;
    private int maxLon = Integer.MIN_VALUE;
    private GeoPoint centerPoint ;
    

	/**
	 * The constructor reads l1Gp first, so the box always contains at least that point.
	 */
	public SolritiaNoCompassOverlay(Context context, MapView mapView, GeoPoint l1Gp) {
		mContext = context;
		this.mapView = mapView;
		this.l1Gp = l1Gp;
		sharePref = PreferenceManager.getDefaultSharedPreferences(mContext);
		if (debug)
					Log.d(TAG, "SolritiaNoCompassOverlay staryt gpm sharePref " + sharePref);
		String myCurrentLat = sharePref.getString(
				mContext.getString(R.string.myCurrentLocationLat), "-999");
		String myCurrentLng = sharePref.getString(
				mContext.getString(R.string.myCurrentLocationLng), "-999");
		String accuracy = sharePref.getString(
				mContext.getString(R.string.myCurrentLocationAccuracy), "0");
		if (debug)
			Log.d(TAG, "SolritiaNoCompassOverlay staryt gpm myCurrentLat " + myCurrentLat);
		if (debug)
			Log.d(TAG, "SolritiaNoCompassOverlay staryt gpm myCurrentLng " + myCurrentLng);
		if (debug)
			Log.d(TAG, "SolritiaNoCompassOverlay staryt gpm accuracy " + accuracy);
		convertCenter(l1Gp.getLatitudeE6(),l1Gp.getLongitudeE6());
		
		// Only the latitude is compared with the "-999" sentinel. A stored latitude with a missing
		// longitude reaches Double.parseDouble.
		if (!myCurrentLat.equals("-999")) {
			gp = new GeoPoint((int) (Double.parseDouble(myCurrentLat) * 1000000),
					(int) (Double.parseDouble(myCurrentLng) * 1000000));

		} else {
			MapUtils mu = new MapUtils();
			gpm = mu.getMyLocation(mContext);
			
			if (debug)
				Log.d(TAG, "SolritiaNoCompassOverlay staryt gpm " + gpm);
			if (gpm != null) {
				if (debug)
					Log.d(TAG, "SolritiaNoCompassOverlay staryt gpm getLat " + gpm.getLat());
				if (debug)
					Log.d(TAG, "SolritiaNoCompassOverlay staryt gpm getLng " + gpm.getLng());
				gp = new GeoPoint((int) (gpm.getLat() * 1000000),
						(int) (gpm.getLng() * 1000000));
			}

		}
		// When neither preferences nor MapUtils supply a position, the box keeps only l1Gp and its
		// spans are zero.
		if (gp != null)
			convertCenter(gp.getLatitudeE6(),gp.getLongitudeE6());
		myOuter.setColor(mContext.getResources().getColor(R.color.GSMBorderLightGreenColor));
	    myOuter.setStyle(Paint.Style.STROKE);
	    myOuter.setStrokeWidth(2);
	    paint.setColor(mContext.getResources().getColor(R.color.GSMFillLightGreenColor));
	    paint.setStyle(Paint.Style.FILL);
	    // Applied after setColor, which would otherwise overwrite it.
	    paint.setAlpha(20);
		
	}
	
	 public int getZoomGeoPointLat() {
	        return maxLat - minLat;
	    }
	public int getZoomGeoPointLng() {
        return maxLon - minLon;
    }
	private void convertCenter(int lat, int lon) {
        maxLat = Math.max(lat, maxLat);
        minLat = Math.min(lat, minLat);
        maxLon = Math.max(lon, maxLon);
        minLon = Math.min(lon, minLon);
    }
	
	/**
	 * Halves the summed bounds. For example, longitudes 2,000,000 and 3,000,000 give 2,500,000.
	 */
	public GeoPoint getCenterGeoPoint() {
		centerPoint = new GeoPoint((maxLat + minLat) / 2, (maxLon + minLon) / 2);

        return centerPoint ;
    }
	
	public int[] getCenterZoom() {
		
		int zooms[] = new int[]{Math.abs(maxLat - minLat)  ,Math.abs(maxLon - minLon)  };

        return zooms ;
    }
	
	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow,long when) {
		// Lets the base Overlay draw first, then paints the marker over it.
		super.draw(canvas, mapView, shadow);

		String myCurrentLat = sharePref.getString(
				mContext.getString(R.string.myCurrentLocationLat), "-999");
		String myCurrentLng = sharePref.getString(
				mContext.getString(R.string.myCurrentLocationLng), "-999");
		String accuracy = sharePref.getString(
				mContext.getString(R.string.myCurrentLocationAccuracy), "0");
		
		Bitmap bmp= BitmapFactory.decodeResource(mContext.getResources(), R.drawable.object_point_blue);
		if (debug)
			Log.d(TAG, "SolritiaNoCompassOverlay drawCompass start canvas "+canvas);
		try {
							
			
			if (!myCurrentLat.equals("-999")) {
				gp = new GeoPoint(
							(int) (Double.parseDouble(myCurrentLat) * 1000000),
							(int) (Double.parseDouble(myCurrentLng) * 1000000));
			} 
		
			if (debug)
				Log.d(TAG, "SolritiaNoCompassOverlay drawCompass start");

			Point screenPts = new Point();
			mapView.getProjection().toPixels(gp, screenPts);
				
				// Offsets the bitmap by half its size plus 15 and 12 pixels up and left. A 40×40
				// bitmap at (100,200) starts at (65,168).
				canvas.drawBitmap(bmp, screenPts.x-(bmp.getWidth()+30)/2, screenPts.y-(bmp.getHeight()+24)/2, null);
					 float myAcc = Float.parseFloat(accuracy);
	                 if (myAcc > 0) {

	                    float radius = mapView.getProjection().metersToEquatorPixels(myAcc);
	                    // Accuracy meters become pixels at the current zoom, capped at 1500.
	                    if (radius>1500) radius = 1500;
	                        canvas.drawCircle(screenPts.x-(bmp.getWidth())/2, screenPts.y-(bmp.getHeight())/2, radius, myOuter);
		                    canvas.drawCircle(screenPts.x-(bmp.getWidth())/2, screenPts.y-(bmp.getHeight())/2, radius, paint);
	                    }

			
		} catch (Exception e) {
			// A failure here skips the rest of this frame's marker. It is logged even when debug
			// is off.
			Log.e(TAG, "SolritiaNoCompassOverlay staryt error" + e.toString());
		}
		
		
		// True asks the map to draw again promptly, so changes in preferences show up.
		return true;
	}
	
	

	
}
