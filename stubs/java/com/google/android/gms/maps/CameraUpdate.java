// Stand-in for Google Maps Android API: CameraUpdate, a camera move to a target (no zoom: the stand-in has no projection).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
	final LatLng target;

	CameraUpdate(LatLng target) {
		this.target = target;
	}
}
