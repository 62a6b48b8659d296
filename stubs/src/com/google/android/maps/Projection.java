/*
 * Stand-in for the map renderer's library (not the real one): turns GeoPoints into the MapView's
 * pixels.
 */
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

	Point toPixels(GeoPoint in, Point out);
}
