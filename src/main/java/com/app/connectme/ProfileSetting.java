package com.app.connectme;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.linphone.FragmentsAvailable;
import org.linphone.LinphoneActivity;

/**
 * Shown after a successful validation: opens the main screen on the profile page.
 */
public class ProfileSetting extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, LinphoneActivity.class);
		// The page is passed as the enum's name, "PROFILE", under "fragment". finish then keeps
		// this screen off the back stack.
		intent.putExtra("fragment", FragmentsAvailable.PROFILE.name());
		startActivity(intent);
		finish();
	}
}
