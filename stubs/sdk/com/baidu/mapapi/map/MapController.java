/*
 * Stand-in for the Baidu map SDK: moves and zooms a MapView. It keeps what it was told; there is no
 * map to move.
 */
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {
	private final MapView mapView;
	int zoom = 12;
	private GeoPoint center;
	private int latSpanE6;
	private int lonSpanE6;
	private boolean rotationGestures = true;
	private boolean rotateWithTouchCenter = true;
	private boolean clickable = true;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setRotationGesturesEnabled(boolean enabled) {
		rotationGestures = enabled;
	}

	public void setRotateWithTouchEventCenterEnabled(boolean enabled) {
		rotateWithTouchCenter = enabled;
	}

	public void enableClick(boolean enabled) {
		clickable = enabled;
	}

	public int setZoom(int zoom) {
		this.zoom = zoom;
		mapView.invalidate();
		return zoom;
	}

	public void setCenter(GeoPoint center) {
		this.center = center;
		mapView.invalidate();
	}

	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		this.latSpanE6 = latSpanE6;
		this.lonSpanE6 = lonSpanE6;
		mapView.invalidate();
	}
}
