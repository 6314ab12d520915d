/*
 * Stand-in for Google Maps API v1 (com.google.android.maps, not served by any registry):
 * a plain ViewGroup with a Web Mercator projection that draws its overlays on a blank
 * background (no tiles are fetched) and hands taps on markers to their ItemizedOverlay.
 * Only the members this app calls.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
    static final int TILE = 256;
    static final int MIN_ZOOM = 1;
    static final int MAX_ZOOM = 21;
    private static final double EARTH_CIRCUMFERENCE = 40075016.686;

    GeoPoint center = new GeoPoint(0, 0);
    int zoom = 3;
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public MapView(Context context, String apiKey) {
        this(context, (AttributeSet) null);
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public int getZoomLevel() {
        return zoom;
    }

    /**
     * Does nothing here, so no zoom controls are ever shown, unlike the Maps library.
     */
    public void setBuiltInZoomControls(boolean on) {
    }

    public void displayZoomControls(boolean takeFocus) {
    }

    static double worldSize(int zoom) {
        return (double) TILE * (1 << zoom);
    }

    private double worldX(int lonE6) {
        return (lonE6 / 1E6 + 180) / 360 * worldSize(zoom);
    }

    private double worldY(int latE6) {
        double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, latE6 / 1E6))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize(zoom);
    }

    GeoPoint fromPixels(int x, int y) {
        double wx = worldX(center.getLongitudeE6()) + x - getWidth() / 2.0;
        double wy = worldY(center.getLatitudeE6()) + y - getHeight() / 2.0;
        double lon = wx / worldSize(zoom) * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / worldSize(zoom)))));
        return new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
    }

    public Projection getProjection() {
        return new Projection() {
            public Point toPixels(GeoPoint in, Point out) {
                if (out == null) {
                    out = new Point();
                }
                out.x = (int) Math.round(worldX(in.getLongitudeE6()) - worldX(center.getLongitudeE6()) + getWidth() / 2.0);
                out.y = (int) Math.round(worldY(in.getLatitudeE6()) - worldY(center.getLatitudeE6()) + getHeight() / 2.0);
                return out;
            }

            public float metersToEquatorPixels(float meters) {
                return (float) (meters / (EARTH_CIRCUMFERENCE / worldSize(zoom)));
            }
        };
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xE8, 0xEC, 0xE0));
        long when = getDrawingTime();
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            overlay.draw(canvas, this, true, when);
            overlay.draw(canvas, this, false, when);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event except a finger lift is consumed and does nothing, so dragging never pans
        // this map, unlike the Maps library.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return true;
        }
        for (int i = overlays.size() - 1; i >= 0; i--) {
            if (overlays.get(i) instanceof ItemizedOverlay<?>
                    && ((ItemizedOverlay<?>) overlays.get(i)).tapAt(this, (int) event.getX(), (int) event.getY())) {
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(TILE, widthMeasureSpec), getDefaultSize(TILE, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Point p = new Point();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            if (child.getLayoutParams() instanceof LayoutParams && ((LayoutParams) child.getLayoutParams()).point != null) {
                getProjection().toPixels(((LayoutParams) child.getLayoutParams()).point, p);
                child.layout(p.x - w / 2, p.y - h, p.x + w / 2, p.y);
            } else {
                child.layout(0, 0, w, h);
            }
        }
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public static final int BOTTOM_CENTER = 81;
        public int mode;
        public GeoPoint point;

        /**
         * The alignment argument is ignored and mode stays 0; onLayout always places a child
         * bottom-centre on its point, whereas the Maps library honours the alignment given.
         */
        public LayoutParams(int width, int height, GeoPoint point, int alignment) {
            super(width, height);
            this.point = point;
        }
    }
}
