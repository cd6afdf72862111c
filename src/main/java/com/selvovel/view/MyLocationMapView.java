/*
 * A MapView subclass that adds no behaviour; its constructors only forward, so the view can be
 * created in code or inflated from XML with or without a style.
 */
package com.selvovel.view;

import android.content.Context;
import android.util.AttributeSet;

import com.baidu.mapapi.map.MapView;

/**
 * The map of the My location tab (activity_mylocation).
 */
public class MyLocationMapView extends MapView {

	public MyLocationMapView(Context context) {
		super(context);
	}

	public MyLocationMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyLocationMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
