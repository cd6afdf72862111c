package com.selvovel.gps;

import android.location.Location;

/**
 * GPS 处理后的回调接口
 *
 */
public interface IGPSCallback {
	/**超时*/
	public static final String ERROR_OUTTIME = "GPS超時退出";
	
	/**硬件关闭*/
	public static final String ERROR_CLOSE = "GPS硬件關閉";
	
	/**无信号*/
	public static final String ERROR_NO_SIGNAL = "GPS無信號";
	
	/**
	 * GPS回调方法。
	 * @param location
	 */	
	public void gpsCallback(Location location);

	/**
	 * 定位失败的回调方法.
	 * @param error ERROR值或Exception的描述字符串.
	 */
	public void failCallBack(String error);	
	
}
