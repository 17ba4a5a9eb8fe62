package org.linphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.app.connectme.ConnectMEPlus;
import com.app.connectme.RegistrationActivity;
import com.app.connectme.chat.ChatActivity;

import org.linphone.compatibility.Compatibility;

/**
 * The app's first screen decision: registration until the number is verified, then the main screen, or
 * the chat a chat notification was tapped for (above the main screen).
 */
public class LinphoneLauncherActivity extends Activity {
	// filled by the push registration, sent at registration
	public static String gcmRegID = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Compatibility.initPushNotificationService(this);
		// Registration comes first until "isVerified" is set, whatever else is pending.
		if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isVerified", false)) {
			startActivity(new Intent(this, RegistrationActivity.class));
		} else if ("from_chat_push".equals(ConnectMEPlus.isFromChatPush)) {
			openNotifiedChat();
		} else {
			startActivity(new Intent(this, LinphoneActivity.class));
		}
		// The launcher finishes at once, so Back never returns to it.
		finish();
	}

	private void openNotifiedChat() {
		Intent chat = new Intent(this, ChatActivity.class);
		chat.putExtra("user_to", ConnectMEPlus.user_to);
		chat.putExtra("user_from", ConnectMEPlus.user_from);
		chat.putExtra("user_name", ConnectMEPlus.user_name);
		// The main screen is stacked under the chat, so Back from the chat lands on it.
		startActivities(new Intent[] { new Intent(this, LinphoneActivity.class), chat });
	}
}
