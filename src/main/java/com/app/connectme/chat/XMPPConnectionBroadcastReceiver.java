/*
 * Restarts the XMPP connection service when a broadcast arrives while the network is up but the
 * service's static connection exists and is disconnected. A running service is stopped before it
 * is started again.
 */
package com.app.connectme.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.app.connectme.app.ConnectMEApplication;
import com.app.connectme.service.XMPPConnectService;
import com.app.connectme.utils.ChatUtils;

public class XMPPConnectionBroadcastReceiver extends
        BroadcastReceiver {

    Context context;

    public void onReceive(Context context, Intent intent) {
        // Kept in a field because startXMPPConnectionService starts the service through it. That
        // method therefore depends on onReceive having set the field first.
        this.context = context;
        boolean network = ChatUtils.getConnectivityStatusString(context);

        // A null connection skips the restart, as does having no network.
        if (network && XMPPConnectService.connection != null && !XMPPConnectService.connection.isConnected()) {
            Log.e("aa", "noconnection");
            Log.e("aa", "service running " + ChatUtils.isMyServiceRunning(context, XMPPConnectService.class));
            if (ChatUtils.isMyServiceRunning(context, XMPPConnectService.class)) {
                Intent i = new Intent(ConnectMEApplication.getInstance(), XMPPConnectService.class);
                context.stopService(i);
            }
            startXMPPConnectionService();
        }
    }

    public void startXMPPConnectionService() {

        Intent intent = new Intent(ConnectMEApplication.getInstance(), XMPPConnectService.class);
        context.startService(intent);

    }

    private void getXMPPLogin() {


    }


}
