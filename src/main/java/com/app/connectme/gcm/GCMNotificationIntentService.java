/*
 * Handles an incoming GCM push: it makes sure LinphoneService is running, wakes the screen if it
 * is off, and posts a high-priority notification when the message text contains "calling".
 * onMessageReceived stores the push bundle in the extras field first, and showLocalNotification
 * reads it back from there. Only call messages produce a notification; any other text is received
 * without visible effect.
 */
package com.app.connectme.gcm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import com.app.connectme.R;
import com.google.android.gms.gcm.GcmListenerService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.linphone.LinphoneActivity;
import org.linphone.LinphoneService;

public class GCMNotificationIntentService extends GcmListenerService {
    public static final String TAG = "GCMNotificationIntentService";
    private NotificationManager mNotificationManager;
    public boolean userRegistered;
    String last_name = "";
    /**
     * Holds the current push bundle between onMessageReceived and showLocalNotification, so it
     * must be assigned before the notification is built.
     */
    Bundle extras;
    Map notifHashMap;
    /**
     * Fixed notification IDs, so a new notification with the same ID replaces the earlier one
     * instead of stacking.
     */
    public static int CHAT_NOTIFICATION_ID = 0;
    public static int CALLING_NOTIFICATION_ID = 1;
    public static int MISSEDCALL_NOTIFICATION_ID = 2;
    public static boolean silentmode = false;
    Notification.Builder builder;
    int user_status;

    @Override
    public void onMessageReceived(String from, Bundle data) {

        notifHashMap = new HashMap();
        extras = data;
        String messageType = extras.getString(Config.MESSAGE_KEY);
        mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Starts LinphoneService with a foreground action when it is not ready yet, before any
        // notification is considered, so a call push can bring up the calling stack.
        if (!LinphoneService.isReady()) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClass(getApplicationContext(), LinphoneService.class);
            intent.setAction("com.marothiatechs.foregroundservice.action.startforeground");
            startService(intent);
        }

        // An empty bundle skips both the screen wake-up and the notification.
        if (!extras.isEmpty()) {

            wakeUpScreen();

            // The null check guards showLocalNotification, which calls contains on this text; a
            // push without the message key is ignored here.
            if (extras.get(Config.MESSAGE_KEY) != null) {
                showLocalNotification(messageType);
            }
        }
    }

    /**
     * Returns true only when the top running task belongs to a different package; an empty task
     * list gives false.
     */
    public static boolean isApplicationSentToBackground(final Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Acquires a screen wake lock and a CPU wake lock only while the screen is off. Both use a
     * 10000 ms timeout, so they release themselves after 10 seconds, and ON_AFTER_RELEASE keeps
     * the screen lit briefly after that.
     */
    public void wakeUpScreen() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean screenOn = pm.isScreenOn();

        if (screenOn == false) {
            @SuppressWarnings("deprecation")
            PowerManager.WakeLock wl = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE), "MyLock");
            wl.acquire(10000);
            PowerManager.WakeLock wl_cpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyCpuLock");
            wl_cpu.acquire(10000);
        }
    }

    private void showLocalNotification(String msg) {

        Log.i("cmpl", "NOTIFICATION RECEIVED to show local notification");

        Log.i("cmpl", "NOTIFICATION RECEIVED LinphoneService.isReady() >> " + LinphoneService.isReady());
        // Only messages whose text contains "calling" get a notification; for example "Alex
        // calling" matches, while "hello" posts nothing.
        if (msg.contains("calling")) {

            // The second setContentText replaces the first, so the body shows the raw message text
            // rather than the "Tap to accept call." variant.
            Notification.Builder mBuilder = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.linphone_logo)
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setContentText(extras.get(Config.MESSAGE_KEY) + ". Tap to accept call.")
                    .setStyle(new Notification.BigTextStyle().bigText(msg))
                    .setTicker(extras.get(Config.MESSAGE_KEY).toString())
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setContentText(msg);
            Intent i = new Intent(this, LinphoneActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and
            // refreshes its extras instead of creating another.
            PendingIntent incomingCallPendingIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(incomingCallPendingIntent);
            mBuilder.setAutoCancel(true);
            mBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
            Notification call_notification = mBuilder.build();
            // Posted under CALLING_NOTIFICATION_ID, so a newer call notification replaces it.
            call_notification.flags |= Notification.FLAG_AUTO_CANCEL;
            mNotificationManager.notify(CALLING_NOTIFICATION_ID, call_notification);
        }

    }
}
