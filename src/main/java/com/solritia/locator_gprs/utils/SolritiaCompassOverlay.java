/*
 * Draws the user's position on a MapView: a rotated marker when MyLocationOverlay reports an
 * orientation, otherwise a blue point with an accuracy circle. Position and accuracy are read as
 * strings from the default shared preferences on every frame, so whatever stores those keys drives
 * the marker. The constructor falls back to MapUtils when no latitude is stored. It also folds the
 * given point and the current position into a latitude/longitude bounding box, which the getters
 * turn into a center and spans for framing the map. draw picks the path each frame, and the
 * hasCompass flag set by drawCompass sends later NaN frames through drawCompass.
 */
package com.solritia.locator_gprs.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.utils.models.GeoPointModel;

public class SolritiaCompassOverlay extends MyLocationOverlay {

	private GeoPointModel gpm = null;
	/**
	 * Last known position in microdegrees. The constructor sets it, and so does each drawing pass
	 * when a latitude is stored. When none is stored, the previous value is drawn again.
	 */
	private GeoPoint gp = null;
	private String TAG = "SolritiaCompassOverlay";
	private SharedPreferences sharePref = null;
	private Context mContext;
	private MapView mapView;
	/**
	 * Gates every Log.d call. The Log.e in draw's catch runs regardless.
	 */
	private boolean debug = false;
	private Paint myOuter = new Paint();
	private Paint paint = new Paint();
	
	private GeoPoint l1Gp;
	
	/**
	 * Start at the opposite extremes so the first convertCenter call sets both min and max to that
	 * point.
	 */
	private int minLat = Integer.MAX_VALUE;
    private int maxLat = Integer.MIN_VALUE;
    private int minLon = Integer.MAX_VALUE;
    private int maxLon = Integer.MIN_VALUE;
    private GeoPoint centerPoint ;
    
    /**
     * Set once drawCompass has run and never cleared here. After that, a NaN orientation in draw
     * goes through drawCompass, which draws the unrotated blue point.
     */
    private boolean hasCompass = false;
    

	/**
	 * l1Gp must not be null, since its coordinates seed the bounding box before anything else.
	 */
	public SolritiaCompassOverlay(Context context, MapView mapView, GeoPoint l1Gp) {
		super(context, mapView);
		mContext = context;
		this.mapView = mapView;
		this.l1Gp = l1Gp;
		sharePref = PreferenceManager.getDefaultSharedPreferences(mContext);
		if (debug)
					Log.d(TAG, "SolritiaCOmpass staryt gpm sharePref " + sharePref);
		// "-999" marks a missing position. Only the latitude is checked for it later, so the
		// longitude is parsed whenever a latitude exists.
		String myCurrentLat = sharePref.getString(
				mContext.getString(R.string.myCurrentLocationLat), "-999");
		String myCurrentLng = sharePref.getString(
				mContext.getString(R.string.myCurrentLocationLng), "-999");
		String accuracy = sharePref.getString(
				mContext.getString(R.string.myCurrentLocationAccuracy), "0");
		if (debug)
			Log.d(TAG, "SolritiaCOmpass staryt gpm myCurrentLat " + myCurrentLat);
		if (debug)
			Log.d(TAG, "SolritiaCOmpass staryt gpm myCurrentLng " + myCurrentLng);
		if (debug)
			Log.d(TAG, "SolritiaCOmpass staryt gpm accuracy " + accuracy);
		convertCenter(l1Gp.getLatitudeE6(),l1Gp.getLongitudeE6());
		if (debug)
			Log.d(TAG, "SolritiaCOmpass staryt gpm accuracy convertCenter center");
		if (debug)
			Log.d(TAG, "SolritiaCOmpass staryt gpm accuracy convertCenter center" + myCurrentLat.equals("-999"));
		if (!myCurrentLat.equals("-999")) {
			// Degrees become microdegrees by multiplying by a million and truncating. For example,
			// "12.5" gives 12,500,000.
			gp = new GeoPoint((int) (Double.parseDouble(myCurrentLat) * 1000000),
					(int) (Double.parseDouble(myCurrentLng) * 1000000));

		} else {
			MapUtils mu = new MapUtils();
			// If this also returns null, gp stays null and the bounding box holds only l1Gp.
			gpm = mu.getMyLocation(mContext);
			
			if (debug)
				Log.d(TAG, "SolritiaCOmpass staryt gpm " + gpm);
			if (gpm != null) {
				if (debug)
					Log.d(TAG, "SolritiaCOmpass staryt gpm getLat " + gpm.getLat());
				if (debug)
					Log.d(TAG, "SolritiaCOmpass staryt gpm getLng " + gpm.getLng());
				gp = new GeoPoint((int) (gpm.getLat() * 1000000),
						(int) (gpm.getLng() * 1000000));
			}

		}
		if (gp != null)
			convertCenter(gp.getLatitudeE6(),gp.getLongitudeE6());
		myOuter.setColor(mContext.getResources().getColor(R.color.GSMBorderLightGreenColor));
	    myOuter.setStyle(Paint.Style.STROKE);
	    myOuter.setStrokeWidth(2);
	    // setColor replaces the alpha too, so the translucency must be set after it. Alpha 20 out
	    // of 255 leaves the fill mostly transparent.
	    paint.setColor(mContext.getResources().getColor(R.color.GSMFillLightGreenColor));
	    paint.setStyle(Paint.Style.FILL);
	    paint.setAlpha(20);
		if (debug)
			Log.d(TAG, "SolritiaCOmpass staryt gpm painted converted");
		
	}
	
	 /**
	  * Span in microdegrees. It is never negative, because the constructor always adds at least
	  * one point.
	  */
	 public int getZoomGeoPointLat() {
	        return maxLat - minLat;
	    }
	public int getZoomGeoPointLng() {
        return maxLon - minLon;
    }
	/**
	 * Widens the bounding box to include the point. A point already inside leaves it unchanged.
	 */
	private void convertCenter(int lat, int lon) {
        maxLat = Math.max(lat, maxLat);
        minLat = Math.min(lat, minLat);
        maxLon = Math.max(lon, maxLon);
        minLon = Math.min(lon, minLon);
    }
	
	/**
	 * Midpoint of the box. For example, latitudes 40,000,000 and 41,000,000 give 40,500,000.
	 */
	public GeoPoint getCenterGeoPoint() {
		centerPoint = new GeoPoint((maxLat + minLat) / 2, (maxLon + minLon) / 2);

        return centerPoint ;
    }
	
	public int[] getCenterZoom() {
		
		// Same spans as the two getters. Math.abs changes nothing here because max is at least min
		// once a point is added.
		int zooms[] = new int[]{Math.abs(maxLat - minLat)  ,Math.abs(maxLon - minLon)  };

        return zooms ;
    }
	
	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow,long when) {

		if (debug)
			Log.d(TAG, "SolritiaNoCompassOverlay drawCompass start canvas "+getOrientation());
		// A NaN orientation means no heading is available for this frame.
		if(Float.isNaN(getOrientation())){	
			// hasCompass is tested before and after this call. Because drawCompass sets the flag,
			// at most one of the two branches runs in a frame.
			if(hasCompass) drawCompass(canvas, Float.NaN);
			if(!hasCompass){ // Donot draw compass
			// Lets MyLocationOverlay draw its own content first; the blue point is then drawn on
			// top.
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
								
				
				// Refresh gp from preferences. Without a stored latitude, the previous gp is used.
				if (!myCurrentLat.equals("-999")) {
					gp = new GeoPoint(
								(int) (Double.parseDouble(myCurrentLat) * 1000000),
								(int) (Double.parseDouble(myCurrentLng) * 1000000));
				} 
			
				if (debug)
					Log.d(TAG, "SolritiaNoCompassOverlay drawCompass start");

				Point screenPts = new Point();
				mapView.getProjection().toPixels(gp, screenPts);
				
				// Shifts the bitmap up and left by half its size plus 15 and 12 pixels. For
				// example, a 40×40 bitmap at (100,200) is drawn from (65,168).
				canvas.drawBitmap(bmp, screenPts.x-(bmp.getWidth()+30)/2, screenPts.y-(bmp.getHeight()+24)/2, null);
					 float myAcc = Float.parseFloat(accuracy);
	                 if (myAcc > 0) {

	                    // Converts the accuracy in meters into pixels at the current zoom. It is
	                    // capped at 1500 so a poor fix cannot fill the canvas.
	                    float radius = mapView.getProjection().metersToEquatorPixels(myAcc);
	                    if (radius>1500) radius = 1500;
	                        // Outline and fill share one center: half a bitmap up and left of the
	                        // projected point, so (80,180) in the 40×40 example.
	                        canvas.drawCircle(screenPts.x-(bmp.getWidth())/2, screenPts.y-(bmp.getHeight())/2, radius, myOuter);
		                    canvas.drawCircle(screenPts.x-(bmp.getWidth())/2, screenPts.y-(bmp.getHeight())/2, radius, paint);
	                    }

	
			} catch (Exception e) {
				Log.e(TAG, "SolritiaNoCompassOverlay staryt error" + e.toString());
			}
		
			}
		}else{			
			drawCompass ( canvas, getOrientation()) ;
		}
		
		// Returning true asks the map to redraw again, so the position keeps refreshing.
		return true;
	}
	
	
	/**
	 * Overrides MyLocationOverlay's compass hook. draw calls it with the orientation, or with NaN
	 * once hasCompass is set.
	 */
	protected void drawCompass (Canvas canvas, float bearing) {
		hasCompass = true;
		if (debug)
			Log.d(TAG, "SolritiaCOmpass drawCompass  called ??????  ");
		String myCurrentLat = sharePref.getString(
				mContext.getString(R.string.myCurrentLocationLat), "-999");
		String myCurrentLng = sharePref.getString(
				mContext.getString(R.string.myCurrentLocationLng), "-999");
		String accuracy = sharePref.getString(
				mContext.getString(R.string.myCurrentLocationAccuracy), "0");
		
		// This marker is used only in the rotated branch. The NaN branch and the catch replace it
		// with the blue point.
		Bitmap bmp= BitmapFactory.decodeResource(mContext.getResources(), R.drawable.object_me);
		if (debug)
			Log.d(TAG, "SolritiaCOmpass drawCompass start canvas "+canvas);
		if (debug)
			Log.d(TAG, "SolritiaCOmpass drawCompass start bearing "+bearing);
		try {
							
			
			if (!myCurrentLat.equals("-999")) {
				gp = new GeoPoint(
							(int) (Double.parseDouble(myCurrentLat) * 1000000),
							(int) (Double.parseDouble(myCurrentLng) * 1000000));
			} 
		
			if (debug)
				Log.d(TAG, "SolritiaCOmpass drawCompass start");
			// A NaN bearing draws exactly what the no-compass path in draw draws.
			if(Float.isNaN(bearing)){			
				
					 Point screenPts = new Point();
				            mapView.getProjection().toPixels(gp, screenPts);
							
							bmp= BitmapFactory.decodeResource(mContext.getResources(), R.drawable.object_point_blue);
							canvas.drawBitmap(bmp, screenPts.x-(bmp.getWidth()+30)/2, screenPts.y-(bmp.getHeight()+24)/2, null);
		                	float myAcc = Float.parseFloat(accuracy);
		                    if (myAcc > 0) {

		                        float radius = mapView.getProjection().metersToEquatorPixels(myAcc);
		                        if (radius>1500) radius = 1500;
		                        canvas.drawCircle(screenPts.x-(bmp.getWidth())/2, screenPts.y-(bmp.getHeight())/2, radius, myOuter);
			                    canvas.drawCircle(screenPts.x-(bmp.getWidth())/2, screenPts.y-(bmp.getHeight())/2, radius, paint);
		                    }

					}else{
					Matrix matrix  = new Matrix();
			        // Rotation is about the bitmap's own origin. createBitmap then returns a copy
			        // sized to the rotated bounds, which for non-right angles is larger than the
			        // source.
			        matrix.postRotate(bearing);
			        if (debug)
						Log.d(TAG, "SolritiaCOmpass drawCompass postrotat "+bearing);
					// Keeps the unrotated size so the accuracy circle stays put while the marker's
					// bounds change with the bearing.
					int bmpW = bmp.getWidth(), bmpH = bmp.getHeight();
					bmp = Bitmap.createBitmap(bmp,
				    		 0,0, bmp.getWidth(), bmp.getHeight(),matrix,
				       		 true ); 		
			
					Point screenPts = new Point();
			            
			            mapView.getProjection().toPixels(gp, screenPts);
			          if (debug)
						Log.d(TAG, "SolritiaCOmpass staryt gpm screenPts.x "+screenPts.x);
			          if (debug)
							Log.d(TAG, "SolritiaCOmpass staryt gpm screenPts.y "+screenPts.y);
			            // Centers the rotated bitmap on the point, then shifts it a further 34
			            // pixels left and 24 up.
			            canvas.drawBitmap(bmp, screenPts.x-(bmp.getWidth())/2-34, screenPts.y-(bmp.getHeight())/2-24, null);
			                float myAcc = Float.parseFloat(accuracy);
			                if (myAcc > 0) {

			                    float radius = mapView.getProjection().metersToEquatorPixels(myAcc);
			                    if (radius>1500) radius = 1500;
			                        canvas.drawCircle(screenPts.x-(bmpW)/2, screenPts.y-(bmpH)/2, radius, myOuter);
				                    canvas.drawCircle(screenPts.x-(bmpW)/2, screenPts.y-(bmpH)/2, radius, paint);
			                    }
			        }

			
		} catch (Exception e) {
			// Any failure above falls back to the blue point and accuracy circle. Errors thrown
			// inside this block are not caught here.
			if (!myCurrentLat.equals("-999")) {
				gp = new GeoPoint(
							(int) (Double.parseDouble(myCurrentLat) * 1000000),
							(int) (Double.parseDouble(myCurrentLng) * 1000000));
			} 
			if (debug)
				Log.d(TAG, "SolritiaCOmpass staryt error" + e.toString());
			
			Point screenPts = new Point();
            mapView.getProjection().toPixels(gp, screenPts);
						
						bmp= BitmapFactory.decodeResource(mContext.getResources(), R.drawable.object_point_blue);
						canvas.drawBitmap(bmp, screenPts.x-(bmp.getWidth()+30)/2, screenPts.y-(bmp.getHeight()+24)/2, null);
	                	float myAcc = Float.parseFloat(accuracy);
	                    if (myAcc > 0) {

	                        float radius = mapView.getProjection().metersToEquatorPixels(myAcc);
	                        if (radius>1500) radius = 1500;
	                        canvas.drawCircle(screenPts.x-(bmp.getWidth())/2, screenPts.y-(bmp.getHeight())/2, radius, myOuter);
		                    canvas.drawCircle(screenPts.x-(bmp.getWidth())/2, screenPts.y-(bmp.getHeight())/2, radius, paint);
	                    }
		}

	}

	
}
