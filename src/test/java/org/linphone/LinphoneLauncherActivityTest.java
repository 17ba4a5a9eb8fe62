/*
 * Tests where the launcher sends the user, driven by the isVerified preference and the static
 * ConnectMEPlus push fields. Without verification it goes to registration. A verified user goes to
 * the main screen. A single-chat push also opens ChatActivity above it, with the chat's addresses
 * and name as extras. launch builds the launcher and checks that it finishes. It then returns the
 * intents the launcher started, in start order.
 */
package org.linphone;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.app.connectme.ConnectMEPlus;
import com.app.connectme.RegistrationActivity;
import com.app.connectme.chat.ChatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The first screen: registration, the main screen, or the chat a notification was tapped for.
 */
@RunWith(RobolectricTestRunner.class)
public class LinphoneLauncherActivityTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Static and shared with other tests, so each test starts with no push pending.
		ConnectMEPlus.isFromChatPush = "";
	}

	@Test
	public void aNewInstallRegistersAndAVerifiedUserGoesToTheMainScreen() {
		// The preferences are still empty here, so isVerified is missing and counts as not
		// verified.
		assertEquals(RegistrationActivity.class.getName(), launch().get(0).getComponent().getClassName());

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isVerified", true).commit();
		List<Intent> started = launch();
		// Exactly one start: a plain launch opens no chat.
		assertEquals(1, started.size());
		assertEquals(LinphoneActivity.class.getName(), started.get(0).getComponent().getClassName());

		// a notification for several chats opens no particular chat
		ConnectMEPlus.isFromChatPush = "from_multiple_chat_push";
		assertEquals(LinphoneActivity.class.getName(), launch().get(0).getComponent().getClassName());
	}

	@Test
	public void aTappedChatNotificationOpensThatChatAboveTheMainScreen() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isVerified", true).commit();
		ConnectMEPlus.isFromChatPush = "from_chat_push";
		ConnectMEPlus.user_to = "15550002@localhost";
		ConnectMEPlus.user_from = "15550001@localhost";
		ConnectMEPlus.user_name = "Bob";
		List<Intent> started = launch();
		// The main screen comes first and the chat second, so the chat sits on top.
		assertEquals(2, started.size());
		assertEquals(LinphoneActivity.class.getName(), started.get(0).getComponent().getClassName());
		Intent chat = started.get(1);
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		// Each extra is copied from the matching static ConnectMEPlus field set above.
		assertEquals("15550002@localhost", chat.getStringExtra("user_to"));
		assertEquals("15550001@localhost", chat.getStringExtra("user_from"));
		assertEquals("Bob", chat.getStringExtra("user_name"));

		// an unverified install registers first, whatever the notification
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isVerified", false).commit();
		assertEquals(RegistrationActivity.class.getName(), launch().get(0).getComponent().getClassName());
	}

	/** Opens the launcher and returns the activities it started, in order. */
	private List<Intent> launch() {
		LinphoneLauncherActivity launcher = Robolectric.buildActivity(LinphoneLauncherActivity.class).setup().get();
		// The launcher only forwards, so it must finish itself.
		assertTrue(launcher.isFinishing());
		List<Intent> started = new ArrayList<Intent>();
		// Robolectric hands out the last started activity first
		for (Intent next; (next = shadowOf(launcher).getNextStartedActivity()) != null; ) {
			// Inserting at 0 undoes the reversed order. If A then B were started, B comes back
			// first and the list goes from [B] to [A, B].
			started.add(0, next);
		}
		return started;
	}
}
