/*
 * Stand-in for the Baidu map SDK: the engine's status callback.
 */
package com.baidu.mapapi;

public interface MKGeneralListener {
	void onGetNetworkState(int iError);

	void onGetPermissionState(int iError);
}
