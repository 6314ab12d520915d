/*
 * Stand-in for Google Maps API v1 (com.google.android.maps, not served by any registry):
 * turns map points into screen pixels. Only the members this app calls.
 */
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
    Point toPixels(GeoPoint in, Point out);

    float metersToEquatorPixels(float meters);
}
