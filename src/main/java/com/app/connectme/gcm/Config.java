/*
 * Constant keys and settings read by the GCM push-handling code, such as the bundle key for the
 * message text.
 */
package com.app.connectme.gcm;

public interface Config {

    String APP_SERVER_URL = "";

    String GOOGLE_PROJECT_ID = "YOUR_GOOGLE_PROJECT_ID";
    /**
     * Bundle key under which an incoming push carries its message text; the notification service
     * reads it both to pick the message and to decide whether to show anything.
     */
    String MESSAGE_KEY = "m";
    String XMPP_KEY = "x";
}
