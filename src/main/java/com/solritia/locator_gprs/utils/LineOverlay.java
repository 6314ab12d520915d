/*
 * Builds, once at construction, a list of map points from a batch's SMS logs, turning their
 * lat/lng strings into microdegree GeoPoints. On each non-shadow draw it projects them to screen
 * pixels and strokes one path through them. The points never change afterwards, so new logs need a
 * new overlay.
 */
package com.solritia.locator_gprs.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.db.DBMgr;
import com.solritia.locator_gprs.utils.models.SMSLogsModel;

import java.util.ArrayList;

/**
 * The track line of one alarm batch: the positions of the locator's SMS logs in that batch,
 * joined in time order. The screens add it before the markers, so it lies under them.
 */
public class LineOverlay extends Overlay
{
	private static String TAG = "LineOverlay";
	private boolean debug = false;
	private ArrayList<GeoPoint> trackPoints = new ArrayList<GeoPoint>();
	private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LineOverlay(long locatorId, long batchId, Context context)
	{
		DBMgr myDb = new DBMgr(context);
		try
		{
			// Points join in the order getBatchSMSLogModels returns the logs.
			for (SMSLogsModel oneLogModel : myDb.getBatchSMSLogModels(locatorId, batchId, context))
			{
				// logs without a position add no point
				if (oneLogModel.getLat() == null || "".equals(oneLogModel.getLat()) || "na".equals(oneLogModel.getLat()))
				{
					continue;
				}
				// An unparsable lat or lng, including a null lng, skips only that log.
				try
				{
					// Degrees become integer microdegrees, for example 25.033 gives 25033000.
					trackPoints.add(new GeoPoint((int) (Double.parseDouble(oneLogModel.getLat()) * 1E6),
							(int) (Double.parseDouble(oneLogModel.getLng()) * 1E6)));
				}
				catch (Exception e)
				{
					Log.e(TAG, "LineOverlay position error " + e.toString());
				}
			}
		}
		finally
		{
			// The database closes even when the query throws; that exception still leaves the
			// constructor.
			myDb.close();
		}
		if (debug) Log.d(TAG, "LineOverlay batch " + batchId + " points " + trackPoints.size());
		linePaint.setColor(context.getResources().getColor(R.color.AlarmLineColor));
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(4);
		linePaint.setStrokeJoin(Paint.Join.ROUND);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow)
	{
		// Skipping the shadow pass draws the line once; one point or none has nothing to join.
		if (shadow || trackPoints.size() < 2)
		{
			return;
		}
		Projection projection = mapView.getProjection();
		Point screenPts = new Point();
		Path path = new Path();
		for (int i = 0; i < trackPoints.size(); i++)
		{
			// Projected on every draw because panning or zooming moves the pixels; screenPts is
			// reused for each point.
			projection.toPixels(trackPoints.get(i), screenPts);
			if (i == 0)
				path.moveTo(screenPts.x, screenPts.y);
			else
				path.lineTo(screenPts.x, screenPts.y);
		}
		canvas.drawPath(path, linePaint);
	}
}
