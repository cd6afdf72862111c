/*
 * Stand-in for the Baidu map SDK: the overlay marking one's own position.
 */
package com.baidu.mapapi.map;

public class MyLocationOverlay extends Overlay {
	private final MapView mapView;
	private LocationData data;

	public MyLocationOverlay(MapView mapView) {
		this.mapView = mapView;
	}

	public void setData(LocationData data) {
		this.data = data;
	}

	/** Called when the mark is tapped; true when handled. */
	protected boolean dispatchTap() {
		// Never called here; the SDK calls it on taps.
		return false;
	}
}
