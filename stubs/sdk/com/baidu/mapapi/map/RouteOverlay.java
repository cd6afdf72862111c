/*
 * Stand-in for the Baidu map SDK: the overlay showing a route; its spans cover the route's ends.
 */
package com.baidu.mapapi.map;

import android.app.Activity;

import com.baidu.mapapi.search.MKRoute;

public class RouteOverlay extends Overlay {
	private final Activity activity;
	private final MapView mapView;
	private MKRoute route;

	public RouteOverlay(Activity activity, MapView mapView) {
		this.activity = activity;
		this.mapView = mapView;
	}

	public void setData(MKRoute route) {
		this.route = route;
	}

	public int getLatSpanE6() {
		return Math.abs(route.getStart().getLatitudeE6() - route.getEnd().getLatitudeE6());
	}

	public int getLonSpanE6() {
		return Math.abs(route.getStart().getLongitudeE6() - route.getEnd().getLongitudeE6());
	}
}
