/*
 * Stand-in for the Baidu map SDK's search (a route server that no registry serves): a driving search
 * answers its listener on the main thread with one plan holding one route made of the two nodes it
 * was given, error code 0.
 */
package com.baidu.mapapi.search;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.BMapManager;

import java.util.Collections;

public class MKSearch {
	private MKSearchListener listener;

	public boolean init(BMapManager manager, MKSearchListener listener) {
		this.listener = listener;
		return true;
	}

	public int drivingSearch(String startCity, MKPlanNode start, String endCity, MKPlanNode end) {
		// One straight route between the two nodes, ignoring both cities, whereas the SDK returns
		// road routes.
		MKRoute route = new MKRoute(start.pt, end.pt);
		final MKDrivingRouteResult result = new MKDrivingRouteResult(Collections.singletonList(
				new MKRoutePlan(Collections.singletonList(route))));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onGetDrivingRouteResult(result, 0);
			}
		});
		return 0;
	}
}
