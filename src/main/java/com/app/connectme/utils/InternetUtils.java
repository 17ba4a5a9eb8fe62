/*
 * Keeps a context and hands it to WebserviceHelper's isInternetOn check on each call.
 */
package com.app.connectme.utils;

import android.content.Context;

public class InternetUtils {
	Context context;

	public InternetUtils(Context context) {
		this.context = context;
	}

	public boolean isConnectedToInternet() {
		return new WebserviceHelper().isInternetOn(context);
	}
}
