package com.app.connectme;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.app.connectme.utils.WebserviceHelper;

import org.json.JSONObject;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneLauncherActivity;
import org.linphone.LinphoneService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.net.URL;
import java.util.Random;
import java.util.Scanner;

import static org.robolectric.Shadows.shadowOf;

/**
 * A user registered and verified at the web-service stand-in, with the preferences VerificationActivity
 * stores (number +91 or another code and ten new digits, SIP and XMPP account on localhost); open()
 * starts the app from the launcher with the call service running.
 */
class VerifiedUser {
	final String digits;
	final String number;
	LinphoneActivity main;

	VerifiedUser() throws Exception {
		this("91");
	}

	/** A user of that country code (digits) with ten new digits after it. */
	VerifiedUser(String country) throws Exception {
		digits = country + (7000000000L + new Random().nextInt(999999999));
		number = "+" + digits;
		Application app = RuntimeEnvironment.getApplication();
		soap("registerUser", "phonenumber", digits);
		JSONObject account = new JSONObject(soap("validatetoken", "phonenumber", digits, "token", smsCode()));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isVerified", true)
				.putBoolean("isRegistered", true).putString("user_number", number)
				.putString(app.getString(R.string.logged_phone_number), number)
				.putString(app.getString(R.string.logged_phone_code), "+" + country)
				.putString(app.getString(R.string.connectmeuser), digits)
				.putString(app.getString(R.string.connectmepassword), account.getString("sip_pass"))
				.putString(app.getString(R.string.pref_username_key), digits)
				.putString(app.getString(R.string.pref_passwd_key), account.getString("sip_pass"))
				.putString(app.getString(R.string.pref_domain_key), "localhost")
				.putString(app.getString(R.string.pref_xmpp_server), "localhost")
				.putString("xmpp_server", "localhost").putString("sip_server", "localhost").commit();
	}

	LinphoneActivity open() {
		LinphoneLauncherActivity launcher = Robolectric.buildActivity(LinphoneLauncherActivity.class).setup().get();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		main = Robolectric.buildActivity(LinphoneActivity.class, next).setup().get();
		Intent service;
		while (!(service = shadowOf(main).getNextStartedService()).getComponent().getClassName()
				.equals(LinphoneService.class.getName())) {
		}
		Robolectric.buildService(LinphoneService.class, service).create().startCommand(0, 1);
		return main;
	}

	/** Neither mobile data nor Wi-Fi connected. */
	void goOffline() {
		ConnectivityManager net = (ConnectivityManager) main.getSystemService(ConnectivityManager.class);
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
			shadowOf(net).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, true, NetworkInfo.State.DISCONNECTED));
		}
	}

	/** Calls the web service through the app's SOAP client with the secret token and these name/value pairs. */
	static String soap(String method, String... params) {
		Object[][] request = new Object[params.length / 2 + 1][];
		request[0] = new Object[] { "secrettoken", ConnectMEPlus.WEBSERVICE_SECRET_TOKEN };
		for (int i = 0; i < params.length; i += 2) {
			request[i / 2 + 1] = new Object[] { params[i], params[i + 1] };
		}
		WebserviceHelper service = new WebserviceHelper();
		return service.getHttpTransportResponse(service.getNamespace(), service.SOAPACTION + method, method,
				service.getServiceURL(), request, RuntimeEnvironment.getApplication());
	}

	/** What the stand-in holds, GET /outbox. */
	static JSONObject outbox() throws Exception {
		InputStream in = new URL("http://localhost:8480/outbox").openStream();
		String outbox = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		return new JSONObject(outbox);
	}

	private String smsCode() throws Exception {
		return outbox().getJSONObject("sms").getString(digits);
	}
}
