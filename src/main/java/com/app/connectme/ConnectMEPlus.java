/*
 * Holds app-wide constants together with mutable static fields that screens and services read and
 * write. These cover the open chat's number, the last location, conference pin and pause values,
 * and a smiley table that getSmiledText uses to turn codes into images.
 */
package com.app.connectme;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ImageSpan;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * App-wide constants and the state that screens, services and adapters share through static fields.
 */
public class ConnectMEPlus {

	/**
	 * Sent as the "secrettoken" parameter with web service requests, as RegistrationActivity does.
	 */
	public static final String WEBSERVICE_SECRET_TOKEN = "YOUR_WEBSERVICE_SECRET_TOKEN";
	public static final String MY_ACCESS_KEY_ID = "YOUR_AWS_ACCESS_KEY_ID";
	public static final String MY_SECRET_KEY = "YOUR_AWS_SECRET_KEY";
	public static final String BUCKET_NAME = "connectmeplus-media";
	// In metres
	public static final int PEOPLE_NEARBY_RADIUS = 5000;

	public static boolean isRegistered = false;
	/**
	 * The number part of the open chat's JID. ChatActivity sets it in onResume and clears it to ""
	 * in onPause.
	 */
	public static String number_from_chat = "";
	public static String logged_in_user = "";
	public static String logged_in_user_email = "";
	public static String isFromChatPush = "";
	public static String user_to = "";
	public static String user_from = "";
	public static String user_name = "";
	public static String call_to_number = "";

	/**
	 * ChatActivity puts these coordinates into a shared location row and then sets isLocation back
	 * to false.
	 */
	public static double latitude;
	public static double longitude;
	public static boolean isLocation = false;

	public static int shouldItarate = 0;
	public static boolean isFromMyConference = false;
	public static String myConferencePinString = "";
	public static String myConferencePauseString = "";
	public static String conference_pin = "";
	public static String conference_pause = "";

	/**
	 * A LinkedHashMap keeps insertion order, so the codes are scanned in the order they are put.
	 */
	private static final Map<String, Integer> emoticons = new LinkedHashMap<String, Integer>();
	static {
		emoticons.put(":)", R.drawable.emo_smile);
		emoticons.put(":(", R.drawable.emo_sad);
		emoticons.put(";)", R.drawable.emo_wink);
	}

	public ConnectMEPlus() {
	}

	/**
	 * An office extension is a short number of up to five digits, e.g. "1234".
	 */
	public static boolean isExtension(String number) {
		// Only one to five ASCII digits match: "1234" passes, while "123456" and "+1234" fail; a
		// null number throws.
		return number.matches("\\d{1,5}");
	}

	/**
	 * Shows each smiley code in the text as its image.
	 */
	public static Spannable getSmiledText(Context context, String text) {
		Spannable spannable = Spannable.Factory.getInstance().newSpannable(text);
		for (Map.Entry<String, Integer> entry : emoticons.entrySet()) {
			// Each search resumes just after the previous match. For example, ":) hi :)" gets
			// image spans at 0–2 and 6–8.
			int index = text.indexOf(entry.getKey());
			while (index >= 0) {
				spannable.setSpan(new ImageSpan(context, entry.getValue()), index,
						index + entry.getKey().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				index = text.indexOf(entry.getKey(), index + entry.getKey().length());
			}
		}
		return spannable;
	}
}
