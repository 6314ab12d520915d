/*
 * Stand-in for Google Maps API v1 (com.google.android.maps, not served by any registry):
 * the Activity that hosts a MapView. Only the members this app overrides.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
    protected abstract boolean isRouteDisplayed();
}
