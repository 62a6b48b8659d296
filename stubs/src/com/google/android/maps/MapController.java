/*
 * Stand-in for the map renderer's library (not the real one): moves and zooms its MapView.
 */
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		// Jumps at once, where the real controller animates.
		mapView.center = point;
		mapView.invalidate();
	}

	/** Zooms so that spans of this many microdegrees fit in the view. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		mapView.latSpanE6 = latSpanE6;
		mapView.lonSpanE6 = lonSpanE6;
		mapView.invalidate();
	}
}
