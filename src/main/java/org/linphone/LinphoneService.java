package org.linphone;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.app.connectme.R;
import com.app.connectme.app.ConnectMEApplication;

/**
 * Keeps the SIP core alive: creates the LinphoneManager, registers the stored SIP account on each start
 * and runs in the foreground.
 */
public class LinphoneService extends Service {
	public static final String START_FOREGROUND_ACTION = "com.marothiatechs.foregroundservice.action.startforeground";
	private static final int NOTIF_ID = 2;

	private static LinphoneService instance;
	private Class<? extends Activity> incomingReceivedActivity = LinphoneActivity.class;

	public static boolean isReady() {
		return instance != null;
	}

	public static LinphoneService instance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The manager is created before instance is set, so isReady() turns true only once the
		// core exists.
		LinphoneManager.createAndStart(this);
		instance = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on every start command, a sticky restart included, so the stored account is
		// registered again each time.
		LinphoneManager.getInstance().registerStoredAccount();
		showNotification();
		// START_STICKY makes the system recreate the service after it has been killed.
		return START_STICKY;
	}

	/**
	 * The activity the service's notification opens from its next showing on.
	 */
	public void setActivityToLaunchOnIncomingReceived(Class<? extends Activity> activity) {
		incomingReceivedActivity = activity;
	}

	private void showNotification() {
		Intent intent = new Intent(this, incomingReceivedActivity);
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(R.drawable.linphone_logo)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getString(R.string.main_service_running))
				.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0))
				.build();
		// The notification's intent uses whichever activity was set before this call.
		startForeground(NOTIF_ID, notification);
	}

	/**
	 * Removes the chat message notification; the next message starts a new one.
	 */
	public void removeMessageNotification() {
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(ConnectMEApplication.messageNotificationId);
		ConnectMEApplication.buildernotification = null;
	}

	/**
	 * Removes the service's own notification.
	 */
	public void removeCustomNotification() {
		stopForeground(true);
	}

	@Override
	public void onDestroy() {
		// Cleared before the manager is destroyed, so isReady() is already false while teardown
		// runs.
		instance = null;
		LinphoneManager.destroy();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
