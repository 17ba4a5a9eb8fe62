/*
 * Clicks each row of the More page and checks the activity it starts, the page it opens or the
 * dialog it shows. Started intents are read from the activity's shadow. Each click idles the main
 * looper and returns the next started intent, or null when the row starts none. The 3G test also
 * checks that the stored switch survives leaving More and coming back.
 */
package com.app.connectme;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.FragmentsAvailable;
import org.linphone.LinphoneActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.Scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The More page: what each row starts or opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectMESettingsTest {
	/**
	 * Supplies the number and digits that the expected values are built from.
	 */
	VerifiedUser user;
	LinphoneActivity main;
	/**
	 * The same default preferences the app writes, used to check stored values and remove keys.
	 */
	SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		user = new VerifiedUser();
		main = user.open();
		main.findViewById(R.id.menu_more).performClick();
		prefs = PreferenceManager.getDefaultSharedPreferences(main);
	}

	@Test
	public void eachRowStartsWhatItNames() throws Exception {
		assertEquals(DeactivateActivity.class.getName(), click(R.id.btnDeactivate).getComponent().getClassName());

		Intent feedback = click(R.id.btnGiveFeedback);
		assertEquals(Intent.ACTION_VIEW, feedback.getAction());
		assertEquals("market://details?id=com.app.connectme", feedback.getDataString());
		// Compared as an exact set of flags, so any extra flag fails.
		assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET, feedback.getFlags());

		Intent mail = click(R.id.btnSendMail);
		assertEquals("mailto:?subject=connectMEPlus&body=", mail.getDataString());
		assertArrayEquals(new String[] { "helpdesk@mail.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("connectMEPlus", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		// the device details go to the mail app through the app's own provider, not shared storage
		assertEquals("content", attachment.getScheme());
		// Without this grant the mail app could not read the content URI.
		assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertFalse(new File(Environment.getExternalStorageDirectory(), "mail.json").exists());
		// Reads the whole attachment: with the \A delimiter, next() returns everything up to the
		// end of the stream.
		JSONObject device = new JSONObject(new Scanner(main.getContentResolver().openInputStream(attachment), "UTF-8").useDelimiter("\\A").next());
		assertEquals("Android", device.getString("os"));
		assertEquals(Build.VERSION.RELEASE, device.getString("osVersion"));
		assertEquals("+91", device.getString("countryCode"));
		assertEquals(user.number, device.getString("UserPhoneNumber"));
		assertEquals("1.0", device.getString("appVersion"));

		// Builds About from the intent that the row started, then reads its labels.
		AboutConnectMEPlus about = Robolectric.buildActivity(AboutConnectMEPlus.class, click(R.id.btnAbout)).setup().get();
		assertEquals("ConnectMe Plus", ((TextView) about.findViewById(R.id.about_app_name)).getText().toString());
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());

		// rows that open a page of the main screen; Back returns to More
		int[] rows = { R.id.btnDialHelpdesk, R.id.btnCCD };
		FragmentsAvailable[] pages = { FragmentsAvailable.DIAL_HELPDESK, FragmentsAvailable.CONFERENCE_DIALER };
		for (int i = 0; i < rows.length; i++) {
			// These rows swap the page inside the main screen and start no activity, so click
			// returns null.
			assertNull(click(rows[i]));
			assertEquals(pages[i], LinphoneActivity.currentFragment);
			main.onBackPressed();
			shadowOf(Looper.getMainLooper()).idle();
			// SLIDER_SETTINGS is More, the page setUp opened.
			assertEquals(FragmentsAvailable.SLIDER_SETTINGS, LinphoneActivity.currentFragment);
		}

		// no deactivation during a call
		main.setAddresGoToDialerAndCall("1001", "Alice", null);
		main.findViewById(R.id.menu_more).performClick();
		// While the call is up, the Deactivate row starts nothing.
		assertNull(click(R.id.btnDeactivate));
	}

	@Test
	public void vpnRowOpensTheInstalledAppWithTheUserOrItsStorePage() {
		// Without the app installed, the row opens its store page.
		Intent store = click(R.id.btnVpn);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=org.connectme.vpn", store.getDataString());

		PackageInfo vpn = new PackageInfo();
		vpn.packageName = "org.connectme.vpn";
		vpn.applicationInfo = new ApplicationInfo();
		vpn.applicationInfo.packageName = vpn.packageName;
		// Once a package with this name is installed, the row launches that app directly.
		shadowOf(main.getPackageManager()).installPackage(vpn);
		Intent launch = click(R.id.btnVpn);
		assertEquals(Intent.ACTION_SEND, launch.getAction());
		assertEquals("org.strongswan.android.ui.MainActivity", launch.getComponent().getClassName());
		assertEquals("org.connectme.vpn", launch.getComponent().getPackageName());
		// The user's digits go in EXTRA_TEXT.
		assertEquals(user.digits, launch.getStringExtra(Intent.EXTRA_TEXT));

		prefs.edit().remove(main.getString(R.string.connectmeuser)).commit();
		// With the user key removed from preferences, the row starts nothing.
		assertNull(click(R.id.btnVpn));
	}

	@Test
	public void peopleNearMeOpensOnlyWithGpsOnAndOtherwiseOffersTheLocationSettings() {
		// Runs AsyncTasks on the calling thread, so any that the click starts have finished before
		// the checks.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		LocationManager location = (LocationManager) main.getSystemService(LocationManager.class);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// With GPS off, the row starts no activity and shows a dialog instead.
		assertNull(click(R.id.btnPeopleNearMe));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Your GPS is disabled! Would you like to enable it in settings now?", shadowOf(ask).getMessage().toString());
		// Declining closes the dialog, and the next click asks again.
		press(ask, AlertDialog.BUTTON_NEGATIVE);
		assertNull(click(R.id.btnPeopleNearMe));
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
		// Accepting opens the location settings and leaves the main screen on More.
		assertEquals(FragmentsAvailable.SLIDER_SETTINGS, LinphoneActivity.currentFragment);

		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		click(R.id.btnPeopleNearMe);
		assertEquals(FragmentsAvailable.PEOPLE_NEAR_ME, LinphoneActivity.currentFragment);
	}

	@Test
	public void threeGIsOnOnlyOnceAllowed() {
		String is3G = main.getString(R.string.is3G);
		ToggleButton toggle = (ToggleButton) main.findViewById(R.id.btn_toggle_3g);
		toggle.performClick();
		// The click alone does not switch it on; it stays off until the dialog is answered.
		assertFalse(toggle.isChecked());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("connectMEPlus would like to access your 3G", shadowOf(ask).getMessage().toString());
		press(ask, AlertDialog.BUTTON_POSITIVE);
		assertTrue(toggle.isChecked());
		// Default false here, so the check passes only if true was actually stored.
		assertTrue(prefs.getBoolean(is3G, false));
		// Rebuilds More, so the toggle's state must come from the stored value.
		toggle = reopen();
		assertTrue(toggle.isChecked());

		// Switching off asks nothing and takes effect at once.
		toggle.performClick();
		assertFalse(toggle.isChecked());
		// Default true here, so the check passes only if false was actually stored.
		assertFalse(prefs.getBoolean(is3G, true));
		toggle = reopen();
		assertFalse(toggle.isChecked());

		toggle.performClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		// Declining leaves the toggle and the stored value off.
		assertFalse(toggle.isChecked());
		assertFalse(prefs.getBoolean(is3G, true));
	}

	/**
	 * Goes to the dialer and back so the More views are made anew, then returns the new toggle
	 * rather than the old reference.
	 */
	private ToggleButton reopen() {
		main.findViewById(R.id.menu_dialer).performClick();
		main.findViewById(R.id.menu_more).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return (ToggleButton) main.findViewById(R.id.btn_toggle_3g);
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * getNextStartedActivity takes the intent off the queue, so each started intent is seen by
	 * exactly one click.
	 */
	private Intent click(int row) {
		main.findViewById(row).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(main).getNextStartedActivity();
	}
}
