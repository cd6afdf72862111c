/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which no registry serves: one fix, as the
 * app reads it. LocationClient fills it from the host's LocationManager and Geocoder.
 */
package com.baidu.location;

public class BDLocation {
	/** A fix from the GPS receiver. */
	public static final int TypeGpsLocation = 61;
	/** A fix from the network (cell or wifi). */
	public static final int TypeNetWorkLocation = 161;

	private final double latitude;
	private final double longitude;
	private final int locType;
	private final float speed;
	private final float derect;
	private final String time;
	private final String district;
	private final String street;
	private final String streetNumber;

	public BDLocation(double latitude, double longitude, int locType, float speed, float derect,
			String time, String district, String street, String streetNumber) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.locType = locType;
		this.speed = speed;
		this.derect = derect;
		this.time = time;
		this.district = district;
		this.street = street;
		this.streetNumber = streetNumber;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public int getLocType() {
		return locType;
	}

	public float getSpeed() {
		return speed;
	}

	public float getDerect() {
		return derect;
	}

	public String getTime() {
		return time;
	}

	public String getDistrict() {
		return district;
	}

	public String getStreet() {
		return street;
	}

	public String getStreetNumber() {
		return streetNumber;
	}
}
