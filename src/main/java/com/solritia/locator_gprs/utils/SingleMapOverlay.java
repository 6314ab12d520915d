/*
 * Places a single locator position on a MapView as the only overlay, and draws a status icon with
 * an optional accuracy circle around it. The constructor does all the map setup once: it parses
 * the coordinate strings, centers and zooms the map by accuracy, then replaces every existing
 * overlay with itself. draw runs on each map redraw. It projects the stored GeoPoint to screen
 * pixels and picks the icon and circle colors from the three flags and from whether accuracy is
 * zero. The point, accuracy and flags are set only in the constructor and are only read
 * afterwards.
 */
package com.solritia.locator_gprs.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.solritia.locator_gprs.R;

import java.util.List;

public class SingleMapOverlay extends Overlay {
     
    /* each overlay instance will have a GeoPoint*/
    private GeoPoint p;
    /**
     * Accuracy radius in meters. Zero means no radius is known, which switches draw to the small
     * status icons and skips the circle.
     */
    private float accuracy = 0;
    private boolean alarmFlag = false;
    private boolean realAlarm = false;
    /**
     * When true, draw shows the security on/off icon chosen by alarmFlag instead of the point
     * icons. The circle colors below do not look at it.
     */
    private boolean displayDialog = false;
    private Context mContext;
    private MapController mc;
     
    /* our overlay instances should know their GeoPoint
     * The GeoPoint consists of latitude and longitude
     */
    public SingleMapOverlay(Context context, MapView mapView, String oneLat, String oneLng, 
                        float accuracy,boolean alarmFlag,boolean displayDialog,boolean realAlarm) {
        this.displayDialog = displayDialog;
        this.mContext = context;
        this.alarmFlag = alarmFlag;
        this.accuracy =  accuracy;
        this.realAlarm = realAlarm;
        String[] coordinates = { oneLat,oneLng };
        // Both strings must hold decimal degrees. Double.parseDouble throws for malformed or null
        // input, so construction fails before the map is touched.
        double lat = Double.parseDouble(coordinates[0]);
        double lng = Double.parseDouble(coordinates[1]);


        // GeoPoint holds microdegrees as ints, so a latitude of 48.8566 becomes 48856600. The cast
        // truncates toward zero and drops anything finer than 1E-6 degrees.
        p = new GeoPoint((int)(lat*1E6),(int)(lng*1E6));
         
         // Animate to a point slightly north of the target first
         GeoPoint tmpGP = new GeoPoint((int)((lat+ 0.0001 ) *1E6),(int)(lng *1E6));

         mc = mapView.getController();
         mc.animateTo(tmpGP);
         
        mapView.displayZoomControls(true);
        
        //Fix marker to center  => update zoom control & center position
		if (accuracy > 1500){
			// Zoom steps from 14 to 17 as the accuracy radius shrinks. For example, 1200 m fails
			// the > 1500 test, passes > 1000 and gets 15, while 500 or less, including 0, gets 17.
			mc.setZoom(14);
		} else if (accuracy > 1000){
			mc.setZoom(15);
		} else if (accuracy > 500){
			mc.setZoom(16);
		} else {
			mc.setZoom(17);
		}

		// The last animateTo and setCenter target the exact point, so the map ends centered on p
		// after the earlier move to the offset point.
		mc.animateTo(p);
		mc.setCenter(p);

        /* mapView has a list of Overlays
         * Try to get a reference to this list
         * and add this instance of MapOverlay to this list
         */
        List<Overlay> listOfOverlays = mapView.getOverlays();
         
        // Clearing first makes this the map's only overlay, so each new instance drops the
        // previous marker and any other overlays.
        listOfOverlays.clear();
        listOfOverlays.add(this);
         
    }
     
    /* By implementing the draw method, we can determine
     * what our overlay will draw onto the canvas.
     */
    @Override
    public boolean draw(Canvas canvas, MapView mapView,
                boolean shadow, long when){
        super.draw(canvas, mapView, shadow);  
         
        
        Point screenPts = new Point();
        Paint paint = new Paint();
        Bitmap bmp = null;
          
        /* First, we use a Paint object to customize our drawing
         */
         
        paint.setStrokeWidth(1);
        // paint starts as an opaque white stroke for the icons. The circle code later recolors it
        // and turns it into the translucent fill.
        paint.setARGB(255, 255, 255, 255);
        paint.setStyle(Paint.Style.STROKE);
         
        Paint paintText = new Paint();
        paintText.setARGB(255, 0, 0, 255);
        paintText.setTextSize(16);
        paintText.setStyle(Paint.Style.STROKE);
         
        canvas.drawText("", screenPts.x, screenPts.y, paintText);
         
        /* Converting the GeoPoint to a Point
         * => translates Longitude/Latitude to x/y pixel coordinate
         * the Point can be used to draw our bitmap
         */
        mapView.getProjection().toPixels(p, screenPts);
         
      
        // Icon choice follows a fixed order: displayDialog, then realAlarm, then alarmFlag, then
        // the normal state. Within the last three, a nonzero accuracy picks the point icon and
        // zero picks the small status icon.
        if (this.displayDialog){
            Paint AlarmCirclePaint = new Paint();            
            AlarmCirclePaint.setStrokeWidth(1);
            AlarmCirclePaint.setARGB(255, 255, 255, 255);
            AlarmCirclePaint.setStyle(Paint.Style.STROKE);
            Bitmap alarmBmp = null;
            if (alarmFlag){
            	alarmBmp= BitmapFactory.decodeResource(mContext.getResources(), R.drawable.locator_security_on);
            	
                 
            } else {
            	alarmBmp= BitmapFactory.decodeResource(mContext.getResources(), R.drawable.locator_security_off);
                 
            }
            // Subtracting half the bitmap size centers the icon on the projected point instead of
            // hanging it from its top-left corner.
            canvas.drawBitmap(alarmBmp, screenPts.x - alarmBmp.getWidth()/2, screenPts.y - alarmBmp.getHeight()/2, AlarmCirclePaint);
            // bmp is assigned on every branch because the circle code below needs its size.
            bmp = alarmBmp;
            
        } else if (this.realAlarm){                
            if (accuracy != 0){
                bmp= BitmapFactory.decodeResource(mContext.getResources(), R.drawable.object_point_red);
                canvas.drawBitmap(bmp, screenPts.x - bmp.getWidth()/2, screenPts.y - bmp.getHeight()/2, paint);
            	
            } else {
                bmp= BitmapFactory.decodeResource(mContext.getResources(), R.drawable.object_alarm_s);
                canvas.drawBitmap(bmp, screenPts.x - bmp.getWidth()/2, screenPts.y - bmp.getHeight()/2, paint);
            	
               }
            
        } else if (alarmFlag){
        	if (accuracy != 0){
                bmp= BitmapFactory.decodeResource(mContext.getResources(), R.drawable.object_point_orange);
                canvas.drawBitmap(bmp, screenPts.x - bmp.getWidth()/2, screenPts.y - bmp.getHeight()/2, paint);
            	
            } else {
                bmp= BitmapFactory.decodeResource(mContext.getResources(), R.drawable.object_security_s);
                canvas.drawBitmap(bmp, screenPts.x - bmp.getWidth()/2, screenPts.y - bmp.getHeight()/2, paint);
            	
               }
            
        } else {                
            if (accuracy != 0){
                bmp= BitmapFactory.decodeResource(mContext.getResources(), R.drawable.object_point_green);
                canvas.drawBitmap(bmp, screenPts.x - bmp.getWidth()/2, screenPts.y - bmp.getHeight()/2, paint);
            	
            } else {
                bmp= BitmapFactory.decodeResource(mContext.getResources(), R.drawable.object_standby_s);
                canvas.drawBitmap(bmp, screenPts.x - bmp.getWidth()/2, screenPts.y - bmp.getHeight()/2, paint);
            	
               }
            }
        // metersToEquatorPixels converts the radius at the current zoom, so the circle rescales
        // when the user zooms.
        if (accuracy != 0){
            float myAccurancy = mapView.getProjection().metersToEquatorPixels(accuracy);
            Paint myOuter = new Paint();                    
            //choice color by realAlarm & alarmFlag
            if (this.realAlarm){
                myOuter.setColor(mContext.getResources().getColor(R.color.GSMBorderAlarmColor));
                paint.setColor(mContext.getResources().getColor(R.color.GSMFillAlarmColor));
            } else if (this.alarmFlag){
                myOuter.setColor(mContext.getResources().getColor(R.color.GSMBorderSecurityColor));
                paint.setColor(mContext.getResources().getColor(R.color.GSMFillSecurityColor));
            } else {
                myOuter.setColor(mContext.getResources().getColor(R.color.GSMBorderLightBlueColor));
                paint.setColor(mContext.getResources().getColor(R.color.GSMFillLightBlueColor));
                
            }
            // The outline uses its own 2-pixel stroke Paint in the border color, while paint is
            // reused for the fill.
            myOuter.setStyle(Paint.Style.STROKE);
            myOuter.setStrokeWidth(2);
              // The center is set from the icon's top-left corner plus fixed offsets. For a 48 by
              // 20 pixel icon, x - 24 + 24 and y - 10 + 10 land exactly on the projected point.
              canvas.drawCircle(  screenPts.x - bmp.getWidth()/2 + 24, 
                                  screenPts.y - bmp.getHeight()/2 + 10, 
                                  myAccurancy, myOuter);
              paint.setStyle(Paint.Style.FILL);
              // setAlpha must follow setColor because setColor replaces the alpha with the color's
              // own. 20 out of 255 gives a faint fill that leaves the map visible beneath.
              paint.setAlpha(20);
              canvas.drawCircle(  screenPts.x - bmp.getWidth()/2 + 24, 
                                  screenPts.y - bmp.getHeight()/2 + 10, 
                                    myAccurancy, paint);
         }         
        // Returning true asks the map to call draw again right away.
        return true;
    }   
     
}
