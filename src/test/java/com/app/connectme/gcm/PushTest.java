package com.app.connectme.gcm;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.app.connectme.R;
import com.app.connectme.chat.ChatPush;
import com.app.connectme.utils.ChatUtils;
import com.app.connectme.utils.Endpoints;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneLauncherActivity;
import org.linphone.LinphoneService;
import org.linphone.compatibility.Compatibility;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	Application app;
	ShadowNotificationManager notifications;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// the app's process is idle: no call service yet
		if (LinphoneService.isReady()) {
			LinphoneService.instance().onDestroy();
		}
	}

	/** Delivers a push as Google's service does: a RECEIVE broadcast, then the service the receiver starts. */
	private Intent deliver(String message) {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("from", "sender").putExtra(Config.MESSAGE_KEY, message);
		app.sendBroadcast(push);
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GCMNotificationIntentService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(GCMNotificationIntentService.class, started).create().startCommand(0, 1);
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void callingPushWakesTheCallServiceAndPostsTheCallNotification() {
		Intent service = deliver("+4477001 calling");

		assertEquals(LinphoneService.class.getName(), service.getComponent().getClassName());
		Notification call = notifications.getNotification(GCMNotificationIntentService.CALLING_NOTIFICATION_ID);
		assertEquals("+4477001 calling", shadowOf(call).getContentText());
		assertEquals("org.linphone.LinphoneActivity", shadowOf(call.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void otherPushesPostNothing() {
		deliver("Calling");
		deliver("hello");
		assertEquals(0, notifications.size());
	}

	@Test
	public void sentChatPushReachesTheWebService() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.connectmeuser), "447700900009").commit();
		String text = "Hi & <bye> " + System.nanoTime();
		ChatUtils.sendChatPush(app, text, "447700900008");
		Robolectric.buildIntentService(ChatPush.class, shadowOf(app).getNextStartedService()).create().handleIntent();

		InputStream in = new URL(Endpoints.of("https://ws.voip.example/outbox")).openStream();
		JSONArray pushes = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray("pushes");
		in.close();
		JSONObject push = pushes.getJSONObject(pushes.length() - 1);
		assertEquals(text, push.getString("text"));
		assertEquals("447700900008", push.getString("to"));
		assertEquals("447700900009", push.getString("from"));
	}

	@Test
	public void deviceRegistersForPush() throws Exception {
		LinphoneLauncherActivity.gcmRegID = "";
		Compatibility.initPushNotificationService(app);
		for (int i = 0; i < 100 && LinphoneLauncherActivity.gcmRegID.isEmpty(); i++) {
			Thread.sleep(20);
		}
		assertTrue(LinphoneLauncherActivity.gcmRegID.length() > 0);
	}
}
