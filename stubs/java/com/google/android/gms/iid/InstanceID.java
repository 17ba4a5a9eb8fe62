// Stand-in for Google Play services' InstanceID: hands out a push token made on this device and kept in its preferences, one per sender and scope.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

	private final SharedPreferences prefs;

	private InstanceID(Context context) {
		prefs = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context.getApplicationContext());
	}

	/**
	 * This stub makes the token on the device and never throws; the real one asks Google's
	 * servers.
	 */
	public String getToken(String authorizedEntity, String scope) throws IOException {
		String key = authorizedEntity + "|" + scope;
		String token = prefs.getString(key, null);
		if (token == null) {
			token = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString(key, token).commit();
		}
		return token;
	}
}
