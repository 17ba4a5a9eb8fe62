package com.app.connectme;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.app.connectme.database.DatabaseManager;
import com.app.connectme.service.ContactService;
import com.app.connectme.service.FetchContactsService;
import com.app.connectme.service.XMPPConnectService;
import com.app.connectme.utils.Endpoints;
import com.app.connectme.utils.WebserviceHelper;

import org.json.JSONObject;
import org.linphone.Contact;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneLauncherActivity;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A user registered and verified at the web-service stand-in (which also makes the XMPP account), with
 * the preferences VerificationActivity stores (number +91 or another code and ten new digits, SIP and
 * XMPP account on localhost, the service numbers); open() starts the app from the launcher with the call
 * service running. Also the helpers the tests share: new numbers, SOAP calls, the stand-in's outbox,
 * waiting, app contacts and the call placed.
 */
public class VerifiedUser {
	/**
	 * Last value handed out by freshNumber; read and written only under the class lock.
	 */
	private static long lastNumber;
	final String country;
	public final String digits;
	/**
	 * digits "917123456789" gives number "+917123456789".
	 */
	public final String number;
	final JSONObject account;
	public LinphoneActivity main;

	public VerifiedUser() throws Exception {
		this("91");
	}

	/** A user of that country code (digits) with ten new digits after it; the device is now theirs. */
	public VerifiedUser(String country) throws Exception {
		this.country = country;
		digits = country + freshNumber();
		number = "+" + digits;
		// Order matters: registerUser makes the server record an SMS code, which validatetoken
		// must send back.
		soap("registerUser", "phonenumber", digits);
		// The reply holds sip_pass, act_number, helpdesk and menaconference, which signIn stores.
		account = new JSONObject(soap("validatetoken", "phonenumber", digits, "token", smsCode(digits)));
		// Overwrites the preferences, so the last user built is the one the app runs as.
		signIn();
	}

	/** Stores what verification stores for this user. */
	public void signIn() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// commit rather than apply, so the values are written before any screen started next reads
		// them.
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
				.putString(app.getString(R.string.pref_actNumber), account.getString("act_number"))
				.putString(app.getString(R.string.pref_helpdesk_num), account.getString("helpdesk"))
				.putString(app.getString(R.string.pref_menaconference_num), account.getString("menaconference"))
				.putString("xmpp_server", "localhost").putString("sip_server", "localhost").commit();
	}

	/** Opens the app from the launcher and runs the call service the main screen starts with the others. */
	public LinphoneActivity open() {
		LinphoneLauncherActivity launcher = Robolectric.buildActivity(LinphoneLauncherActivity.class).setup().get();
		assertTrue(launcher.isFinishing());
		// Drops the launcher's services so the loop below sees only those of the main screen.
		shadowOf(launcher).clearStartedServices();
		main = Robolectric.buildActivity(LinphoneActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
		List<Intent> started = new ArrayList<Intent>();
		List<String> names = new ArrayList<String>();
		for (Intent service; (service = shadowOf(main).getNextStartedService()) != null; ) {
			started.add(service);
			names.add(service.getComponent().getClassName());
		}
		// Exactly these four in this order; started.get(0) below relies on LinphoneService coming
		// first.
		assertEquals(Arrays.asList(LinphoneService.class.getName(), XMPPConnectService.class.getName(),
				FetchContactsService.class.getName(), ContactService.class.getName()), names);
		// Robolectric runs no started service by itself; this runs its onCreate and onStartCommand
		// with start id 1.
		LinphoneService service = Robolectric.buildService(LinphoneService.class, started.get(0)).create().startCommand(0, 1).get();
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		return main;
	}

	/** Starts the app's XMPP service and waits until it is logged in. */
	public void connectChat() throws Exception {
		Robolectric.buildService(XMPPConnectService.class).create().startCommand(0, 1);
		// connection is static and polled from the test thread while the service logs in.
		waitFor(() -> XMPPConnectService.connection != null && XMPPConnectService.connection.isAuthenticated());
	}

	/** Neither mobile data nor Wi-Fi connected. */
	public void goOffline() {
		ConnectivityManager net = (ConnectivityManager) main.getSystemService(ConnectivityManager.class);
		// Both types are set, so a check of either sees no connection.
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
			shadowOf(net).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, true, NetworkInfo.State.DISCONNECTED));
		}
	}

	/** Ten digits no earlier run used: the clock in milliseconds, counting on where two are asked at once. */
	public static synchronized String freshNumber() {
		// max keeps two calls in one millisecond apart. Clock 1700000000123: 1700000000123 %
		// 3000000000 = 2000000123, giving 9000000123. Results always fall in
		// 7000000000..9999999999 and recur only after 3000000000 ms, about 35 days.
		lastNumber = Math.max(lastNumber + 1, System.currentTimeMillis());
		return String.valueOf(7000000000L + lastNumber % 3000000000L);
	}

	/** Calls the web service through the app's SOAP client with the secret token and these name/value pairs. */
	public static String soap(String method, String... params) {
		// params are name/value pairs; an odd count fails at params[i + 1]. Slot 0 is the secret
		// token and pair i goes to slot i / 2 + 1, so 4 params fill 3 slots.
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
	public static JSONObject outbox() throws Exception {
		try (InputStream in = new URL(Endpoints.of("https://ws.voip.example/outbox")).openStream()) {
			// The "\\A" delimiter makes next() return the whole body; an empty body throws
			// NoSuchElementException.
			return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		}
	}

	/** The last code the stand-in "sent" by SMS to the number (digits). */
	public static String smsCode(String digits) throws Exception {
		// getString throws if no code has been recorded for those digits.
		return outbox().getJSONObject("sms").getString(digits);
	}

	/** Waits up to a minute for the condition, running the main looper meanwhile. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Sleeping lets network threads progress; the 50 ms idle then runs what they posted to
			// the main looper.
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		// One more idle runs what the change that met the condition posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** Stores these numbers as the contacts who use the app, as the contact sync does. */
	public static void addAppContacts(String... numbers) {
		List<Contact> contacts = new ArrayList<Contact>();
		for (String number : numbers) {
			Contact contact = new Contact();
			contact.setPhoneNumber(number);
			contacts.add(contact);
		}
		new DatabaseManager(RuntimeEnvironment.getApplication()).insertKathiTalkContacts(contacts);
	}

	/** Exactly one call is up, to number at the SIP domain, shown with that name. */
	public static void assertCall(String number, String name) {
		LinphoneCall[] calls = LinphoneManager.getLc().getCalls();
		// More than one call, or none, fails here.
		assertEquals(1, calls.length);
		LinphoneAddress address = calls[0].getRemoteAddress();
		assertEquals(number, address.getUserName());
		assertEquals("localhost", address.getDomain());
		assertEquals(name, address.getDisplayName());
	}
}
