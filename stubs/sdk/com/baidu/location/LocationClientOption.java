/*
 * Stand-in for the Baidu location SDK (com.baidu.location): the options a LocationClient runs with.
 * Only the scan span changes what the stand-in does (how often fixes are handed on).
 */
package com.baidu.location;

public class LocationClientOption {
	private String coorType;
	private boolean openGps;
	private int priority;
	private int scanSpan;
	private String addrType;

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setAddrType(String addrType) {
		this.addrType = addrType;
	}

	int getScanSpan() {
		return scanSpan;
	}
}
