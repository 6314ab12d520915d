package com.solritia.locator_gprs.utils;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

/**
 * MyItemizedOverlay for a whole batch of positions: addOverlay only collects, and populateNow()
 * is called once after the last one.
 */
public class EfficientItemizedOverlay extends MyItemizedOverlay
{
	public EfficientItemizedOverlay(Drawable defaultMarker, MapView mapView, boolean mode, int markerType, int bubbleType,
			boolean moreInfoBubble, String photoPath, long locatorId, float accuracy)
	{
		super(defaultMarker, mapView, mode, markerType, bubbleType, moreInfoBubble, photoPath, locatorId, accuracy);
	}

	@Override
	public void addOverlay(OverlayItem overlay, String accuracy, GeoPoint point, boolean showMarker)
	{
		addItem(overlay, accuracy, point, showMarker);
	}

	public void populateNow()
	{
		populate();
	}
}
