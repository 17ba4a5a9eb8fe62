/*
 * Inflates the about layout and fills its version line with the installed package's versionName,
 * formatted through the about_version string resource.
 */
package com.app.connectme;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the app name and the version of the installed package.
 */
public class AboutConnectMEPlus extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_connectme);
		try {
			// If the package manager cannot find this package, the version view keeps its layout
			// text and only the stack trace is printed.
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, version));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
