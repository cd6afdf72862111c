/*
 * Stand-in for the Baidu location SDK (com.baidu.location): the location client. It hands on to the
 * host's LocationManager (GPS provider): each fix becomes a BDLocation for the registered listeners,
 * at the option's scan span; requestLocation answers with the last known fix. Address parts come from
 * the host's Geocoder where it answers, else stay empty.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LocationClient {
	private final Context context;
	private final LocationManager locationManager;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final LocationListener gpsListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			deliver(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public LocationClient(Context context) {
		this.context = context;
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void start() {
		if (!started) {
			// A scan span below 1000 ms becomes continuous updates here, whereas the SDK gives one
			// fix; the coordinate type the option names is ignored.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					Math.max(option.getScanSpan(), 0), 0, gpsListener, Looper.getMainLooper());
			started = true;
		}
	}

	public void stop() {
		locationManager.removeUpdates(gpsListener);
		started = false;
	}

	public boolean isStarted() {
		return started;
	}

	/**
	 * Delivers synchronously and answers 0 even if start() was never called; the SDK delivers
	 * later and answers 1 when not started.
	 */
	public int requestLocation() {
		Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (last == null) {
			return 1;
		}
		deliver(last);
		return 0;
	}

	private void deliver(Location location) {
		BDLocation fix = toBDLocation(location);
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
			listener.onReceiveLocation(fix);
		}
	}

	private BDLocation toBDLocation(Location location) {
		String district = "";
		String street = "";
		String number = "";
		try {
			if (Geocoder.isPresent()) {
				List<Address> found = new Geocoder(context).getFromLocation(location.getLatitude(),
						location.getLongitude(), 1);
				if (found != null && !found.isEmpty()) {
					Address address = found.get(0);
					district = orEmpty(address.getSubLocality());
					street = orEmpty(address.getThoroughfare());
					number = orEmpty(address.getSubThoroughfare());
				}
			}
		} catch (Exception e) {
			// no geocoder answer: the address stays empty
		}
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(location.getTime()));
		return new BDLocation(location.getLatitude(), location.getLongitude(), BDLocation.TypeGpsLocation,
				location.getSpeed(), location.getBearing(), time, district, street, number);
	}

	private static String orEmpty(String s) {
		return s == null ? "" : s;
	}
}
