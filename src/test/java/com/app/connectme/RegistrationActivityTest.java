/*
 * Drives registration end to end under Robolectric. A country is picked through the country list,
 * a number and email are registered with the local web service, and the verification screen is
 * given the SMS code read back from that service's outbox. Each screen is built from the Intent
 * the screen before it started, so the helpers run in a fixed order: pickCountry, then register,
 * then verification, then validate. All tests read the same default preferences to see what each
 * screen stored. VerifiedUser supplies fresh numbers, outbox reads, waiting, and a user already
 * verified through direct SOAP calls.
 */
package com.app.connectme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.FragmentsAvailable;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneLauncherActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registration and SMS-code verification against the web-service stand-in (stubs/start.sh).
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationActivityTest {

	/**
	 * Default preferences of the test application. RegistrationActivity and VerificationActivity
	 * store the number, account and flags here, and the assertions read them back.
	 */
	SharedPreferences prefs;

	@Before
	public void setUp() {
		// AsyncTasks run at once on the calling thread; their results wait on the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Read once per test from the application context, so it is the same preference file the
		// activities write to.
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@Test
	public void registersVerifiesAndStoresTheAccount() throws Exception {
		// The launcher is built only so that it starts the registration screen and sets gcmRegID.
		// Its next started activity is the Intent RegistrationActivity is built from.
		Activity launcher = Robolectric.buildActivity(LinphoneLauncherActivity.class).setup().get();
		RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class,
				shadowOf(launcher).getNextStartedActivity()).setup().get();
		// the launcher registers the device for push; its token goes with the registration
		VerifiedUser.waitFor(() -> !LinphoneLauncherActivity.gcmRegID.isEmpty());
		// With India picked, the later assertions prefix the number with 91 for the outbox key and
		// with +91 for extras and preferences.
		pickCountry(reg, "India");
		String phone = VerifiedUser.freshNumber();
		Intent verify = register(reg, phone, "a@example.org");
		// The outbox keeps each registration under the country digits followed by the local
		// number, with no plus. For example, 91 followed by the ten fresh digits.
		JSONObject sent = VerifiedUser.outbox().getJSONObject("users").getJSONObject("91" + phone);
		assertEquals("a@example.org", sent.getString("email"));
		assertEquals("ANDROID", sent.getString("device"));
		assertEquals(LinphoneLauncherActivity.gcmRegID, sent.getString("devicetoken"));
		assertEquals(Build.VERSION.RELEASE, sent.getString("osversion"));
		assertEquals("1.0", sent.getString("appversion"));
		assertEquals("Robolectric", sent.getString("modelname"));
		assertEquals(VerificationActivity.class.getName(), verify.getComponent().getClassName());
		assertEquals("+91", verify.getStringExtra("country_code"));
		assertEquals(phone, verify.getStringExtra("phone_num"));
		assertEquals("India", verify.getStringExtra("country_name"));
		assertEquals("a@example.org", verify.getStringExtra("email"));
		// Registration finishes itself once it has started verification. Coming back from
		// verification therefore needs a new RegistrationActivity, as
		// backFromVerificationPrefillsAndRegistersTheSameNumber shows.
		assertTrue(reg.isFinishing());

		VerificationActivity ver = verification(verify);
		assertEquals("+91" + phone, prefs.getString("logged_phone_number", null));
		assertEquals("+91", prefs.getString("logged_phone_code", null));
		// Opening verification already stores the logged number and code. user_number stays unset
		// until a valid code has been accepted.
		assertNull(prefs.getString("user_number", null));

		// the code typed before the countdown ends keeps its Validate button
		((EditText) ver.findViewById(R.id.edtVerifyCode1)).setText(VerifiedUser.smsCode("91" + phone));
		// Eleven seconds of main-looper time run past the countdown, the same span validate()
		// uses.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		ver.findViewById(R.id.btn_varifycode).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After a valid code, the SIP username and chat user are the digits without a plus.
		// user_number keeps the plus form.
		assertEquals("91" + phone, prefs.getString("pref_username_key", null));
		assertEquals("91" + phone, prefs.getString("connectmeuser", null));
		// Only a non-empty value is checked. The default of "" makes a missing key fail this
		// assertion too.
		assertTrue(prefs.getString("pref_passwd_key", "").length() > 0);
		assertEquals("localhost", prefs.getString("pref_domain_key", null));
		assertEquals("localhost", prefs.getString("pref_xmpp_server", null));
		assertTrue(prefs.getBoolean("isVerified", false));
		assertTrue(prefs.getBoolean("isRegistered", false));
		assertEquals("+91" + phone, prefs.getString("user_number", null));
		Intent next = shadowOf(ver).getNextStartedActivity();
		assertEquals(ProfileSetting.class.getName(), next.getComponent().getClassName());
		assertTrue(ver.isFinishing());

		// create() alone is enough for ProfileSetting to start LinphoneActivity and finish.
		Activity profile = Robolectric.buildActivity(ProfileSetting.class, next).create().get();
		Intent main = shadowOf(profile).getNextStartedActivity();
		assertEquals(LinphoneActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(profile.isFinishing());
		Robolectric.buildActivity(LinphoneActivity.class, main).setup();
		// currentFragment is static, so it holds whatever fragment the main screen opened with
		// after this fresh registration.
		assertEquals(FragmentsAvailable.PROFILE, LinphoneActivity.currentFragment);
	}

	@Test
	public void wrongCodeShowsInvalidTokenThenResendGivesANewCode() throws Exception {
		// Built without the launcher, so this test does not wait for a push token.
		RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		pickCountry(reg, "Germany");
		String phone = VerifiedUser.freshNumber();
		VerificationActivity ver = verification(register(reg, phone, "b@example.org"));
		String code = VerifiedUser.smsCode("49" + phone);

		// Makes a wrong code by raising only the sixth digit by one, modulo 10. A code ending in 4
		// becomes one ending in 5, and one ending in 9 becomes one ending in 0. This expects a
		// six-digit code.
		validate(ver, code.substring(0, 5) + (char) ('0' + (code.charAt(5) - '0' + 1) % 10));
		assertEquals("Invalid Token", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(ver.getString(R.string.try_resending), ((TextView) ver.findViewById(R.id.txtMsgText)).getText().toString());
		Button button = (Button) ver.findViewById(R.id.btn_varifycode);
		assertEquals(ver.getString(R.string.resend), button.getText().toString());
		// A wrong code starts no screen and leaves isVerified unset.
		assertNull(shadowOf(ver).getNextStartedActivity());
		assertTrue(!prefs.getBoolean("isVerified", false));

		// In resend mode the same button asks for a new SMS. The outbox then holds the new code,
		// which smsCode reads below.
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		validate(ver, VerifiedUser.smsCode("49" + phone));
		assertTrue(prefs.getBoolean("isVerified", false));
		assertEquals("+49" + phone, prefs.getString("user_number", null));
		assertEquals(ProfileSetting.class.getName(), shadowOf(ver).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void numberAlreadyRegisteredStaysOnTheScreen() throws Exception {
		// Registers and verifies a +33 number through direct SOAP calls, so the number is already
		// known when the screen tries to register it.
		VerifiedUser user = new VerifiedUser("33");
		RegistrationActivity again = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		pickCountry(again, "France");
		// user.digits begins with the two country digits. substring(2) leaves the ten-digit local
		// number the form expects. A null result means no verification screen was started.
		assertNull(register(again, user.digits.substring(2), "c@example.org"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Phone number already registered", shadowOf(dialog).getMessage().toString());
		assertTrue(!again.isFinishing());
	}

	@Test
	public void backFromVerificationPrefillsAndRegistersTheSameNumber() throws Exception {
		// Built by hand so the test can start at verification without registering first. The
		// number is fresh, so registering it later succeeds.
		Intent verify = new Intent(RuntimeEnvironment.getApplication(), VerificationActivity.class)
				.putExtra("country_code", "+44").putExtra("phone_num", VerifiedUser.freshNumber())
				.putExtra("country_name", "United Kingdom").putExtra("email", "d@example.org");
		VerificationActivity ver = verification(verify);
		// Going back from verification starts RegistrationActivity with these extras, which
		// prefill the form.
		ver.onBackPressed();
		Intent back = shadowOf(ver).getNextStartedActivity();

		RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class, back).setup().get();
		assertEquals("United Kingdom", ((TextView) reg.findViewById(R.id.txt_country)).getText().toString());
		assertEquals("+44", ((TextView) reg.findViewById(R.id.txt_country_code)).getText().toString());
		assertEquals(verify.getStringExtra("phone_num"), ((EditText) reg.findViewById(R.id.edt_phone_number)).getText().toString());
		assertEquals("d@example.org", ((EditText) reg.findViewById(R.id.edt_email)).getText().toString());

		// The prefilled form is registered unchanged, so the same four extras must go on to
		// verification again.
		reg.findViewById(R.id.btn_register).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent again = shadowOf(reg).getNextStartedActivity();
		for (String key : new String[] {"country_code", "phone_num", "country_name", "email"}) {
			assertEquals(verify.getStringExtra(key), again.getStringExtra(key));
		}
	}

	@Test
	public void countryPickedInTheListFillsItsCodeAndBothAreNeeded() {
		// A number is typed but no country has been picked.
		RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		((EditText) reg.findViewById(R.id.edt_phone_number)).setText(VerifiedUser.freshNumber());
		reg.findViewById(R.id.btn_register).performClick();
		assertEquals(reg.getString(R.string.reg_missing_number), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(reg).getNextStartedActivity());

		pickCountry(reg, "United States");
		assertEquals("United States", ((TextView) reg.findViewById(R.id.txt_country)).getText().toString());
		assertEquals("+1", ((TextView) reg.findViewById(R.id.txt_country_code)).getText().toString());
		((EditText) reg.findViewById(R.id.edt_phone_number)).setText("");
		reg.findViewById(R.id.btn_register).performClick();
		assertEquals(reg.getString(R.string.reg_missing_number), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(reg).getNextStartedActivity());
	}

	/**
	 * Opens the country list from the registration screen, searches the name and taps the row.
	 */
	void pickCountry(RegistrationActivity reg, String name) {
		reg.findViewById(R.id.txt_country).performClick();
		Intent pick = shadowOf(reg).getNextStartedActivityForResult().intent;
		// startActivityForResult is recorded in both of Robolectric's started lists. Taking the
		// picker from the plain list too keeps register()'s getNextStartedActivity from returning
		// the picker instead of the next screen.
		assertEquals(pick, shadowOf(reg).getNextStartedActivity());
		Activity list = Robolectric.buildActivity(CountryListActivity.class, pick).setup().get();
		// Runs the work the list posted during setup before the search text is set.
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) list.findViewById(R.id.edt_search)).setText(name);
		ListView countries = (ListView) list.findViewById(R.id.lst_countries);
		// getView builds row 0 of the filtered adapter outside the ListView. Clicking its
		// holder_layout selects that country, so the search text must leave the wanted country in
		// first place.
		countries.getAdapter().getView(0, null, countries).findViewById(R.id.holder_layout).performClick();
		assertTrue(list.isFinishing());
		// The list's result code and Intent are handed back to registration by hand, under the
		// request Intent that started the list.
		shadowOf(reg).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
	}

	/**
	 * Types the number and email and taps Register; returns the activity started next, if any.
	 */
	Intent register(RegistrationActivity reg, String phone, String email) {
		((EditText) reg.findViewById(R.id.edt_phone_number)).setText(phone);
		((EditText) reg.findViewById(R.id.edt_email)).setText(email);
		reg.findViewById(R.id.btn_register).performClick();
		// Runs the registration task's result, which is posted to the main looper because setUp
		// makes tasks run inline.
		shadowOf(Looper.getMainLooper()).idle();
		// Null when the screen starts nothing, as when the number is already registered.
		return shadowOf(reg).getNextStartedActivity();
	}

	/**
	 * Opens the verification screen; the permission requests it starts are dropped.
	 */
	VerificationActivity verification(Intent intent) {
		VerificationActivity ver = Robolectric.buildActivity(VerificationActivity.class, intent).setup().get();
		// Also keeps the caller's next getNextStartedActivity from returning those permission
		// screens.
		shadowOf(ver).clearNextStartedActivities();
		return ver;
	}

	/**
	 * Waits out the SMS countdown, types the code and taps the button it turns into Validate.
	 */
	void validate(VerificationActivity ver, String code) {
		// Runs past the SMS countdown. After it ends the button reads Validate, and the assertion
		// below fails if it reads anything else.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		((EditText) ver.findViewById(R.id.edtVerifyCode1)).setText(code);
		Button button = (Button) ver.findViewById(R.id.btn_varifycode);
		assertEquals(ver.getString(R.string.validate_code), button.getText().toString());
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
