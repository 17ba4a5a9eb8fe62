/*
 * Forwards each broadcast it receives to GCMNotificationIntentService by setting that service as
 * the intent's component, and starts it as a wakeful service so the device stays awake while the
 * service launches.
 */
package com.app.connectme.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    public static GcmBroadcastReceiver broadcastReceiver;

    /**
     * Returns the static instance and throws a RuntimeException while that field is still null.
     */
    public static GcmBroadcastReceiver getInstance() {
        if (broadcastReceiver == null) {
            throw new RuntimeException("Broadcast Reciever not instanciated");
        }
        return broadcastReceiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName comp;
        Log.i("cmpl", "NOTIFICATION RECEIVED11");
        try {
            comp = new ComponentName(context.getPackageName(),
                    GCMNotificationIntentService.class.getName());

            // Start the service, keeping the device awake while it is launching.
            startWakefulService(context, (intent.setComponent(comp)));
        } catch (Exception e) {

            e.printStackTrace();
        }

    }

}
