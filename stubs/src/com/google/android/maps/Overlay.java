/*
 * Stand-in for the map renderer's library (not the real one): something MapView draws over its
 * plain background.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}
}
