/*
 * Stand-in for Google Maps API v1 (com.google.android.maps, not served by any registry):
 * an overlay that follows the phone's orientation sensor.
 * Only the members this app calls or overrides.
 */
package com.google.android.maps;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class MyLocationOverlay extends Overlay implements SensorEventListener {
    private final SensorManager sensors;
    private boolean compassEnabled;
    private float orientation = Float.NaN;

    public MyLocationOverlay(Context context, MapView mapView) {
        sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public boolean enableCompass() {
        Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        compassEnabled = sensor != null && sensors.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        return compassEnabled;
    }

    public void disableCompass() {
        sensors.unregisterListener(this);
        compassEnabled = false;
        orientation = Float.NaN;
    }

    public boolean isCompassEnabled() {
        return compassEnabled;
    }

    public float getOrientation() {
        return orientation;
    }

    public void onSensorChanged(SensorEvent event) {
        orientation = event.values[0];
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
