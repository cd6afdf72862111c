/*
 * Callback pair that reports whether charge-rule initialisation succeeded or failed.
 */
package com.selvovel.dao;

public interface OnInitChargeruleListener {
	
	public void onSuccess();
	
	public void onError();
	
}
