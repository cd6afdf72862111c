/*
 * Default IGPSCallback that only prints the latitude and longitude of a received fix, or the
 * failure text, to standard output.
 */
package com.selvovel.gps;

import android.location.Location;

/**
 * gps定位回调 
 * 代码写到使用则实现其方法
 *
 */
public class GPSCallback implements IGPSCallback {

	@Override
	public void gpsCallback(Location location) {
		// location must be non-null; its getters are called without a check.
		System.out.println("***gpsCallback in!");
		System.out.println("***gpsCallback Latitude:" +location.getLatitude());
		System.out.println("***gpsCallback Longitude:" +location.getLongitude());
	}

	/**
	 * gps失败的异常情况
	 * 
	 * @param type
	 */
	@Override
	public void failCallBack(String type) {
		System.out.println("***GPSCallback:" + type);
	}
	
}
