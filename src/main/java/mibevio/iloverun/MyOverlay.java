/*
 * Draws one straight blue line on a map between two geographic points. Each draw converts both
 * points to screen pixels, so the line follows the map as it pans and zooms. A segment whose
 * either point is null draws nothing.
 */
package mibevio.iloverun;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

/**
 * One segment of a run's route on the map, from gp1 to gp2. map.java passes mode 1 for the start,
 * which has no second point and draws nothing, 2 for a middle segment and 3 for the last one.
 */
public class MyOverlay extends Overlay {
	private GeoPoint gp1;
	private GeoPoint gp2;

	/**
	 * mode is accepted but never stored, so every segment draws the same way.
	 */
	public MyOverlay(GeoPoint gp1, GeoPoint gp2, int mode) {
		this.gp1 = gp1;
		this.gp2 = gp2;
	}

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
		if (gp1 == null || gp2 == null) {
			return;
		}
		// The projection belongs to the current view state, so pixel positions are recomputed on
		// every draw rather than cached.
		Projection projection = mapView.getProjection();
		Point p1 = new Point();
		Point p2 = new Point();
		projection.toPixels(gp1, p1);
		projection.toPixels(gp2, p2);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.BLUE);
		paint.setStrokeWidth(4);
		canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paint);
	}
}
