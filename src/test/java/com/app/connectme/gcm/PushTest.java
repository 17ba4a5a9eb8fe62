/*
 * Robolectric tests of push handling. deliver sends a push-receive broadcast limited to the app's
 * package, idles the looper so the receiver runs, checks it started GCMNotificationIntentService,
 * runs that service, and returns the next service it started, or null. setUp stops a running call
 * service first, so a push has to start it. The tests then read the notification manager through
 * its shadow.
 */
package com.app.connectme.gcm;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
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
		// The push text travels under Config.MESSAGE_KEY, the extra the receiving service reads.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("from", "sender").putExtra(Config.MESSAGE_KEY, message);
		app.sendBroadcast(push);
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GCMNotificationIntentService.class.getName(), started.getComponent().getClassName());
		// startCommand drives the service through onStartCommand as the system would.
		Robolectric.buildService(GCMNotificationIntentService.class, started).create().startCommand(0, 1);
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void callingPushWakesTheCallServiceAndPostsTheCallNotification() {
		// The text holds "calling" in lower case.
		Intent service = deliver("+4477001 calling");

		assertEquals(LinphoneService.class.getName(), service.getComponent().getClassName());
		Notification call = notifications.getNotification(GCMNotificationIntentService.CALLING_NOTIFICATION_ID);
		assertEquals("+4477001 calling", shadowOf(call).getContentText());
		// Tapping the notification opens the main LinphoneActivity.
		assertEquals("org.linphone.LinphoneActivity", shadowOf(call.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void otherPushesPostNothing() {
		// "calling" is looked for as written
		deliver("Calling");
		// With "Calling" capitalised, no notification at all is posted.
		assertEquals(0, notifications.size());
	}
}
