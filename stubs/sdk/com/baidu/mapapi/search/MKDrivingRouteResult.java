/*
 * Stand-in for the Baidu map SDK: the answer to a driving route search, made of plans.
 */
package com.baidu.mapapi.search;

import java.util.List;

public class MKDrivingRouteResult {
	private final List<MKRoutePlan> plans;

	MKDrivingRouteResult(List<MKRoutePlan> plans) {
		this.plans = plans;
	}

	public MKRoutePlan getPlan(int index) {
		return plans.get(index);
	}
}
