package org.linphone.compatibility;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;

import com.app.connectme.gcm.Config;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.linphone.LinphoneLauncherActivity;

public class Compatibility {

	/**
	 * The phone numbers the phone's contacts hold for the contact, as written there.
	 */
	public static List<String> extractContactNumbersAndAddresses(String contactId, ContentResolver cr) {
		List<String> list = new ArrayList<String>();
		// The contact id is bound through "?" rather than joined into the selection text.
		Cursor c = cr.query(Phone.CONTENT_URI, new String[] { Phone.NUMBER }, Phone.CONTACT_ID + " = ?", new String[] { contactId }, null);
		while (c.moveToNext()) {
			list.add(c.getString(c.getColumnIndex(Phone.NUMBER)));
		}
		c.close();
		return list;
	}

	/**
	 * Registers the device for push on a background thread; the token lands in
	 * LinphoneLauncherActivity.gcmRegID, which the registration sends as the device token.
	 */
	public static void initPushNotificationService(final Context context) {
		// getToken blocks on the network, so it runs off the caller's thread. The caller returns
		// before gcmRegID is set.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					LinphoneLauncherActivity.gcmRegID = InstanceID.getInstance(context)
							.getToken(Config.GOOGLE_PROJECT_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
				} catch (IOException e) {
					Log.e("cmpl", "push registration failed", e);
				}
			}
		}).start();
	}
}
