// Stand-in for Google Cloud Messaging's GoogleCloudMessaging: only the scope name a push token is asked for.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

	public static final String INSTANCE_ID_SCOPE = "GCM";
}
