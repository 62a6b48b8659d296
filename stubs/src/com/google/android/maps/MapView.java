/*
 * Stand-in for the map renderer's library (not the real one): no tiles, only a plain background
 * with the overlays drawn on it. The view shows the span its MapController was zoomed to, centred
 * where it was told, with a margin; longitude and latitude are scaled alike.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	/** Least span shown, about ten metres, for a route with no extent. */
	private static final int MIN_SPAN_E6 = 100;

	GeoPoint center = new GeoPoint(0, 0);
	int latSpanE6;
	int lonSpanE6;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	/**
	 * Ignored here; the real view shows zoom buttons.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	/**
	 * Ignored here; the real view switches to satellite imagery.
	 */
	public void setSatellite(boolean on) {
	}

	public Projection getProjection() {
		int w = Math.max(getWidth(), 1);
		int h = Math.max(getHeight(), 1);
		final double scale = 0.8 * Math.min(w / (double) Math.max(lonSpanE6, MIN_SPAN_E6),
				h / (double) Math.max(latSpanE6, MIN_SPAN_E6));
		final int cx = w / 2;
		final int cy = h / 2;
		return new Projection() {
			public Point toPixels(GeoPoint in, Point out) {
				if (out == null) {
					out = new Point();
				}
				out.x = cx + (int) Math.round((in.getLongitudeE6() - center.getLongitudeE6()) * scale);
				out.y = cy - (int) Math.round((in.getLatitudeE6() - center.getLatitudeE6()) * scale);
				return out;
			}
		};
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(0xE8, 0xF0, 0xE0));
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			// Each overlay draws once, unshadowed; the real view first also passes shadow true.
			overlay.draw(canvas, this, false);
		}
	}
}
