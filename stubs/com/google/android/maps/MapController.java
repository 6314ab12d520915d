/*
 * Stand-in for Google Maps API v1 (com.google.android.maps, not served by any registry):
 * moves and zooms a MapView. Only the members this app calls.
 */
package com.google.android.maps;

import android.graphics.Point;

public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void animateTo(GeoPoint point) {
        setCenter(point);
    }

    public void setCenter(GeoPoint point) {
        mapView.center = point;
        mapView.requestLayout();
        mapView.invalidate();
    }

    public int setZoom(int zoomLevel) {
        mapView.zoom = Math.max(MapView.MIN_ZOOM, Math.min(MapView.MAX_ZOOM, zoomLevel));
        mapView.requestLayout();
        mapView.invalidate();
        return mapView.zoom;
    }

    /** Picks the closest zoom at which the span fits the view. */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        int zoom = MapView.MAX_ZOOM;
        while (zoom > MapView.MIN_ZOOM && !fits(zoom, latSpanE6, lonSpanE6)) {
            zoom--;
        }
        setZoom(zoom);
    }

    private boolean fits(int zoom, int latSpanE6, int lonSpanE6) {
        double world = MapView.worldSize(zoom);
        int width = mapView.getWidth() > 0 ? mapView.getWidth() : MapView.TILE;
        int height = mapView.getHeight() > 0 ? mapView.getHeight() : MapView.TILE;
        return Math.abs(lonSpanE6) / 1E6 / 360 * world <= width
                && Math.abs(latSpanE6) / 1E6 / 180 * world <= height;
    }

    public void scrollBy(int x, int y) {
        Point c = new Point();
        mapView.getProjection().toPixels(mapView.center, c);
        mapView.center = mapView.fromPixels(c.x + x, c.y + y);
        mapView.requestLayout();
        mapView.invalidate();
    }
}
