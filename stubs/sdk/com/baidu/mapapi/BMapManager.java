/*
 * Stand-in for the Baidu map SDK's engine manager (a renderer and route server that no registry
 * serves): it accepts any key and holds no engine.
 */
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
	private final Context context;

	public BMapManager(Context context) {
		this.context = context;
	}

	/**
	 * Never calls the listener, unlike the SDK.
	 */
	public boolean init(String key, MKGeneralListener listener) {
		return key != null;
	}

	public void destroy() {
	}
}
