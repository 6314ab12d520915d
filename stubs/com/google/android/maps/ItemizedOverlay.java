/*
 * Stand-in for Google Maps API v1 (com.google.android.maps, not served by any registry):
 * an overlay of items with their marker; a tap on a marker calls onTap(index).
 * Only the members this app calls or overrides.
 */
package com.google.android.maps;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final Drawable defaultMarker;
    private List<Item> items = new ArrayList<Item>();
    private int lastFocusedIndex = -1;

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    protected final void populate() {
        List<Item> made = new ArrayList<Item>();
        for (int i = 0; i < size(); i++) {
            made.add(createItem(i));
        }
        items = made;
    }

    public final Item getItem(int position) {
        return items.get(position);
    }

    protected boolean onTap(int index) {
        return false;
    }

    /**
     * A null item leaves the last focused index unchanged here, whereas the Maps library's
     * setFocus(null) clears the focus.
     */
    public void setFocus(Item item) {
        if (item != null && items.indexOf(item) >= 0) {
            lastFocusedIndex = items.indexOf(item);
        }
    }

    public int getLastFocusedIndex() {
        return lastFocusedIndex;
    }

    protected void setLastFocusedIndex(int index) {
        lastFocusedIndex = index;
    }

    protected static Drawable boundCenterBottom(Drawable marker) {
        int w = marker.getIntrinsicWidth(), h = marker.getIntrinsicHeight();
        marker.setBounds(-w / 2, -h, w - w / 2, 0);
        return marker;
    }

    boolean tapAt(MapView mapView, int x, int y) {
        Point p = new Point();
        Rect bounds = defaultMarker == null ? new Rect(-10, -10, 10, 10) : defaultMarker.getBounds();
        for (int i = items.size() - 1; i >= 0; i--) {
            mapView.getProjection().toPixels(items.get(i).getPoint(), p);
            if (bounds.contains(x - p.x, y - p.y)) {
                return onTap(i);
            }
        }
        return false;
    }
}
