/*
 * Plain holder for one nearby driver's marker and list row. The coordinates are doubles ready for
 * a map point, while distance and num stay as display strings.
 */
package com.selvovel.model;

/**
 * One driver near the current position, as the map and the list of MyLocationActivity show it.
 */
public class OveritemInfo {
	private double lat;
	private double lon;
	private String name;
	private String driverStatus;
	private String distance;
	private String num;
	private float rating;
	private String driverBH;
	/**
	 * These three flags have no setters and start false.
	 */
	private boolean guest;
	private boolean regular;
	private boolean backToCity;

	public double getLat() {
		return lat;
	}
	public void setLat(double lat) {
		this.lat = lat;
	}
	public double getLon() {
		return lon;
	}
	public void setLon(double lon) {
		this.lon = lon;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDriverStatus() {
		return driverStatus;
	}
	public void setDriverStatus(String driverStatus) {
		this.driverStatus = driverStatus;
	}
	public String getDistance() {
		return distance;
	}
	public void setDistance(String distance) {
		this.distance = distance;
	}
	public String getNum() {
		return num;
	}
	public void setNum(String num) {
		this.num = num;
	}
	public float getRating() {
		return rating;
	}
	public void setRating(float rating) {
		this.rating = rating;
	}
	public String getDriverBH() {
		return driverBH;
	}
	public void setDriverBH(String driverBH) {
		this.driverBH = driverBH;
	}
	public boolean isGuest() {
		return guest;
	}
	public boolean isRegular() {
		return regular;
	}
	public boolean isBackToCity() {
		return backToCity;
	}
}
