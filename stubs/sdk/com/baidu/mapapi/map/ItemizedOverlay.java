/*
 * Stand-in for the Baidu map SDK: an overlay of marked points. A tap on the n-th point calls onTap(n).
 */
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class ItemizedOverlay<T extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private final MapView mapView;
	private final List<T> items = new ArrayList<T>();

	public ItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		this.defaultMarker = defaultMarker;
		this.mapView = mapView;
	}

	public void addItem(T item) {
		items.add(item);
	}

	/**
	 * Nothing here calls it; the SDK does on a marker tap.
	 */
	protected boolean onTap(int index) {
		return false;
	}
}
