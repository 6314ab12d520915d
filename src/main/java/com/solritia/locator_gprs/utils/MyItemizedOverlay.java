package com.solritia.locator_gprs.utils;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.solritia.locator_gprs.R;

import java.util.ArrayList;

/**
 * One marker per SMS-log position of a locator, with its accuracy circle and the balloon of
 * BalloonItemizedOverlay. It keeps the bounding box of all positions for centring and zooming,
 * and the current item for the previous/next buttons. Each addOverlay populates at once.
 */
public class MyItemizedOverlay extends BalloonItemizedOverlay<OverlayItem>
{
	private static String TAG = "MyItemizedOverlay";
	private boolean debug = false;
	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	private ArrayList<Float> accuracies = new ArrayList<Float>();
	private ArrayList<Boolean> showMarkers = new ArrayList<Boolean>();
	/** Marker with an accuracy circle, and the small one for a position without accuracy. */
	private Drawable pointMarker;
	private Drawable smallMarker;
	private Paint myOuter = new Paint();
	private Paint paint = new Paint();
	private float maxAccuracy = 0;

	private int minLat = Integer.MAX_VALUE;
	private int maxLat = Integer.MIN_VALUE;
	private int minLon = Integer.MAX_VALUE;
	private int maxLon = Integer.MIN_VALUE;

	/**
	 * markerType picks the icon and circle colour as SingleMapOverlay does: 2 alarm (red), 1
	 * security (orange), else standby (green with a light blue circle). bubbleType, moreInfoBubble,
	 * photoPath, locatorId and accuracy go to the balloon. mode is true on alarm and track layers;
	 * the drawing does not depend on it.
	 */
	public MyItemizedOverlay(Drawable defaultMarker, MapView mapView, boolean mode, int markerType, int bubbleType,
			boolean moreInfoBubble, String photoPath, long locatorId, float accuracy)
	{
		super(boundCenterBottom(defaultMarker), mapView, markerType, bubbleType, moreInfoBubble, photoPath, locatorId, accuracy);
		if (debug) Log.d(TAG, "MyItemizedOverlay mode " + mode + " markerType " + markerType + " bubbleType " + bubbleType);
		Resources res = mapView.getContext().getResources();
		if (markerType == 2)
		{
			pointMarker = res.getDrawable(R.drawable.object_point_red);
			smallMarker = res.getDrawable(R.drawable.object_alarm_s);
			myOuter.setColor(res.getColor(R.color.GSMBorderAlarmColor));
			paint.setColor(res.getColor(R.color.GSMFillAlarmColor));
		}
		else if (markerType == 1)
		{
			pointMarker = res.getDrawable(R.drawable.object_point_orange);
			smallMarker = res.getDrawable(R.drawable.object_security_s);
			myOuter.setColor(res.getColor(R.color.GSMBorderSecurityColor));
			paint.setColor(res.getColor(R.color.GSMFillSecurityColor));
		}
		else
		{
			pointMarker = res.getDrawable(R.drawable.object_point_green);
			smallMarker = res.getDrawable(R.drawable.object_standby_s);
			myOuter.setColor(res.getColor(R.color.GSMBorderLightBlueColor));
			paint.setColor(res.getColor(R.color.GSMFillLightBlueColor));
		}
		boundCenterBottom(pointMarker);
		boundCenterBottom(smallMarker);
		myOuter.setStyle(Paint.Style.STROKE);
		myOuter.setStrokeWidth(2);
		paint.setStyle(Paint.Style.FILL);
		paint.setAlpha(20);
		// an overlay that was never populated must not be drawn or tapped
		populate();
	}

	/**
	 * Adds one position. accuracy is in metres ("0", empty or not a number: no circle); a
	 * repeated position is added with showMarker false, so it can be focused but draws nothing.
	 */
	public void addOverlay(OverlayItem overlay, String accuracy, GeoPoint point, boolean showMarker)
	{
		addItem(overlay, accuracy, point, showMarker);
		populate();
	}

	protected void addItem(OverlayItem overlay, String accuracy, GeoPoint point, boolean showMarker)
	{
		float oneAccuracy = 0;
		try
		{
			oneAccuracy = Float.parseFloat(accuracy);
		}
		catch (Exception e)
		{
			if (debug) Log.d(TAG, "addItem accuracy " + accuracy);
		}
		if (oneAccuracy > maxAccuracy)
		{
			maxAccuracy = oneAccuracy;
		}
		mOverlays.add(overlay);
		accuracies.add(oneAccuracy);
		showMarkers.add(showMarker);
		convertCenter(point.getLatitudeE6(), point.getLongitudeE6());
	}

	/** Widens the bounding box, as SolritiaCompassOverlay does. */
	private void convertCenter(int lat, int lon)
	{
		maxLat = Math.max(lat, maxLat);
		minLat = Math.min(lat, minLat);
		maxLon = Math.max(lon, maxLon);
		minLon = Math.min(lon, minLon);
	}

	@Override
	protected OverlayItem createItem(int i)
	{
		return mOverlays.get(i);
	}

	@Override
	public int size()
	{
		return mOverlays.size();
	}

	/** Drops the items; clearOverlay also forgets the bounding box and repopulates. */
	public void clear()
	{
		mOverlays.clear();
		accuracies.clear();
		showMarkers.clear();
	}

	public void clearOverlay()
	{
		clear();
		maxAccuracy = 0;
		minLat = Integer.MAX_VALUE;
		maxLat = Integer.MIN_VALUE;
		minLon = Integer.MAX_VALUE;
		maxLon = Integer.MIN_VALUE;
		populate();
	}

	public ArrayList<OverlayItem> getAllOverlays()
	{
		return mOverlays;
	}

	/** Middle of the bounding box of all positions. */
	public GeoPoint getCenterGeoPoint()
	{
		return new GeoPoint((maxLat + minLat) / 2, (maxLon + minLon) / 2);
	}

	/** {latitude span, longitude span} in microdegrees, for MapController.zoomToSpan. */
	public int[] getCenterZoom()
	{
		return new int[]{Math.abs(maxLat - minLat), Math.abs(maxLon - minLon)};
	}

	/** {minLat, maxLat, minLon, maxLon} of all positions, in microdegrees. */
	public int[] getMyCalculateZooms()
	{
		return new int[]{minLat, maxLat, minLon, maxLon};
	}

	/**
	 * Zoom level that shows all positions: the level the screens take from the largest accuracy
	 * (over 1500 m 14, over 1000 m 15, over 500 m 16, else 17), lowered until the bounding box
	 * fits the map.
	 */
	public int getAllLayersFinalZoom()
	{
		int zoom = 17;
		if (maxAccuracy > 1500)
			zoom = 14;
		else if (maxAccuracy > 1000)
			zoom = 15;
		else if (maxAccuracy > 500)
			zoom = 16;
		if (mOverlays.size() > 1)
		{
			MapView mapView = getMapView();
			// before its first layout the map is taken as big as the screen
			int width = mapView.getWidth() > 0 ? mapView.getWidth() : mapView.getResources().getDisplayMetrics().widthPixels;
			int height = mapView.getHeight() > 0 ? mapView.getHeight() : mapView.getResources().getDisplayMetrics().heightPixels;
			Point topLeft = mapView.getProjection().toPixels(new GeoPoint(maxLat, minLon), null);
			Point bottomRight = mapView.getProjection().toPixels(new GeoPoint(minLat, maxLon), null);
			// each zoom level doubles the box's size in pixels
			double scale = Math.pow(2, zoom - mapView.getZoomLevel());
			while (zoom > 1 && ((bottomRight.x - topLeft.x) * scale > width || (bottomRight.y - topLeft.y) * scale > height))
			{
				zoom--;
				scale /= 2;
			}
		}
		if (debug) Log.d(TAG, "getAllLayersFinalZoom " + zoom);
		return zoom;
	}

	/** Index of the focused item, which the previous/next buttons step from. */
	public int getCurrentPosition()
	{
		return getCurrentFocusedIndex();
	}

	public void setCurrentlyClickedItem(int position)
	{
		setCurrentFocusedIndex(position);
		setLastFocusedIndex(position);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow)
	{
		if (shadow)
		{
			return;
		}
		Projection projection = mapView.getProjection();
		Point screenPts = new Point();
		for (int i = 0; i < mOverlays.size(); i++)
		{
			if (!showMarkers.get(i))
			{
				continue;
			}
			projection.toPixels(mOverlays.get(i).getPoint(), screenPts);
			float accuracy = accuracies.get(i);
			Drawable marker = smallMarker;
			if (accuracy > 0)
			{
				// the circle goes under the marker, centred on the position
				float radius = projection.metersToEquatorPixels(accuracy);
				canvas.drawCircle(screenPts.x, screenPts.y, radius, paint);
				canvas.drawCircle(screenPts.x, screenPts.y, radius, myOuter);
				marker = pointMarker;
			}
			canvas.save();
			canvas.translate(screenPts.x, screenPts.y);
			marker.draw(canvas);
			canvas.restore();
		}
	}
}
