/*
 * Runs deactivation through the real More-page flow for a user opened by VerifiedUser, then checks
 * where the account lived: the registered flag, the chat connection, the preferences, the message
 * database, an avatar file on external storage, and the profiles and registered lists read back
 * through VerifiedUser.outbox. setUp makes AsyncTask work run inline, so a click followed by
 * idling the main looper finishes the whole background chain before any assertion. openDeactivate
 * reaches the screen the way a user does, by capturing the intent the main screen starts. The
 * offline case checks the reverse: an error toast, nothing removed, and Back still leaving.
 */
package com.app.connectme;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.app.connectme.database.DatabaseManager;
import com.app.connectme.service.XMPPConnectService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneLauncherActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Deactivation from the More page: the account goes from the web service, the chat server, the SIP
 * core and the device, and the app starts again at registration.
 */
@RunWith(RobolectricTestRunner.class)
public class DeactivateActivityTest {
	/**
	 * setUp recreates these for each test; prefs are the default shared preferences of the opened
	 * main screen, which the first test expects to be emptied.
	 */
	VerifiedUser user;
	LinphoneActivity main;
	SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		// Runs every AsyncTask on the calling thread, so the web-service calls behind a click are
		// done by the time the looper is idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		user = new VerifiedUser();
		main = user.open();
		prefs = PreferenceManager.getDefaultSharedPreferences(main);
	}

	@Test
	public void deactivationWipesTheAccountAndRestartsAtRegistration() throws Exception {
		// Gives each store that deactivation should clear something to clear: a profile on the web
		// service, a live chat connection, a favourite row in the local database and an avatar
		// file in the wave folder.
		VerifiedUser.soap("addprofile", "phonenumber", user.digits, "firstname", "Ann");
		user.connectChat();
		new DatabaseManager(main).insertFavorites("Bo", "1002");
		File wave = new File(Environment.getExternalStorageDirectory(), "wave");
		wave.mkdirs();
		File avatar = new File(wave, "15550001");
		assertTrue(avatar.createNewFile());

		DeactivateActivity screen = openDeactivate();
		screen.findViewById(R.id.deactivate_button).performClick();
		// Idling delivers the posted results of the deactivation steps, including the restart,
		// before anything is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ConnectMEPlus.isRegistered);
		assertFalse(XMPPConnectService.connection.isConnected());
		assertTrue(prefs.getAll().isEmpty());
		assertFalse(main.getDatabasePath("wave_messenger.db").exists());
		assertFalse(avatar.exists());
		JSONObject outbox = VerifiedUser.outbox();
		assertFalse(outbox.getJSONObject("profiles").has(user.digits));
		assertFalse(outbox.getJSONArray("registered").toString().contains(user.digits));
		// Back no longer leaves the screen once deactivation began
		screen.onBackPressed();
		assertFalse(screen.isFinishing());

		Intent restart = shadowOf(screen).getNextStartedActivity();
		assertEquals(LinphoneLauncherActivity.class.getName(), restart.getComponent().getClassName());
		// Masking with both flags ignores any other bits the restart intent carries, so only
		// NEW_TASK and CLEAR_TASK have to be set.
		int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
		assertEquals(flags, restart.getFlags() & flags);
		// Launching the captured intent shows where a wiped device lands: the launcher forwards to
		// registration.
		LinphoneLauncherActivity launcher = Robolectric.buildActivity(LinphoneLauncherActivity.class, restart).setup().get();
		assertEquals(RegistrationActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withoutNetworkNothingIsTouchedAndBackLeaves() throws Exception {
		user.goOffline();
		DeactivateActivity screen = openDeactivate();
		screen.findViewById(R.id.deactivate_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Internet connection unavailable. Please try later", ShadowToast.getTextOfLatestToast());
		assertTrue(ConnectMEPlus.isRegistered);
		// The stored number and the verified entry on the service show that nothing local or
		// remote was removed while offline.
		assertEquals(user.number, prefs.getString("user_number", null));
		assertTrue(VerifiedUser.outbox().getJSONArray("verified").toString().contains(user.digits));
		assertNull(shadowOf(screen).getNextStartedActivity());
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
	}

	/**
	 * Goes through the More menu and builds the activity from the intent the main screen started,
	 * so the screen gets whatever extras the app passes.
	 */
	private DeactivateActivity openDeactivate() {
		main.findViewById(R.id.menu_more).performClick();
		main.findViewById(R.id.btnDeactivate).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(DeactivateActivity.class, intent).setup().get();
	}
}
