/*
 * Reads two video call switches, both off by default, from the app's default shared preferences
 * through one lazily made instance, looking the preferences up afresh on each read.
 */
package org.linphone;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.app.connectme.app.ConnectMEApplication;

/**
 * The call settings, kept in the default preferences; video is off unless set.
 */
public class LinphonePreferences {
	private static LinphonePreferences instance;

	/**
	 * Synchronized, so two threads asking first at once cannot make two instances.
	 */
	public static synchronized LinphonePreferences instance() {
		if (instance == null) {
			instance = new LinphonePreferences();
		}
		return instance;
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(ConnectMEApplication.getInstance());
	}

	public boolean shouldInitiateVideoCall() {
		return prefs().getBoolean("pref_video_initiate_call", false);
	}

	public boolean shouldAutomaticallyAcceptVideoRequests() {
		return prefs().getBoolean("pref_video_automatically_accept_video", false);
	}
}
