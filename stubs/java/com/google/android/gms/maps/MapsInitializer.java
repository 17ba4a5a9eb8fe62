// Stand-in for Google Maps Android API: MapsInitializer; the plain map needs no set-up.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {

	/**
	 * Always SUCCESS here; Google Maps gives an error code when Google Play services is
	 * unavailable.
	 */
	public static int initialize(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
