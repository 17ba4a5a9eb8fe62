package com.app.connectme.utils;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The device's last known position, read once when made: the newest fix of the enabled providers,
 * or 0, 0 when there is none or location access is not granted.
 */
public class GPSTrackerServiceUtils {

	/**
	 * Stays 0 when no enabled provider has a fix or permission is missing, so 0, 0 means
	 * "unknown".
	 */
	public double latitude;
	public double longitude;

	public GPSTrackerServiceUtils(Context context, Activity activity) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		try {
			// Only enabled providers are asked. None enabled leaves the position at 0, 0.
			for (String provider : locationManager.getProviders(true)) {
				Location location = locationManager.getLastKnownLocation(provider);
				// The newest fix by time wins. On a tie the provider listed first is kept.
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			}
		} catch (SecurityException e) {
			// no location permission yet
		}
		if (best != null) {
			latitude = best.getLatitude();
			longitude = best.getLongitude();
		}
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
