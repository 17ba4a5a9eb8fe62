package com.app.connectme.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import com.app.connectme.ConnectMEPlus;
import com.app.connectme.R;
import com.app.connectme.app.ConnectMEApplication;
import com.app.connectme.chat.ChatPush;
import com.app.connectme.database.DatabaseManager;
import com.app.connectme.service.XMPPConnectService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Vector;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.LinphoneLauncherActivity;
import org.linphone.LinphoneManager;
import org.linphone.ui.AddressText;

/**
 * Static helpers of the chat: the user's own address, buddy rows, message ids, media files and the
 * JSON messages sent over XMPP, notifications and the instant conference started from a chat.
 */
public class ChatUtils {

	public static final String connecctME = "connectME Plus";
	/**
	 * Evaluated once, when the class loads; every media folder sits under this path.
	 */
	private static final String FOLDER = Environment.getExternalStorageDirectory().getAbsolutePath() + "/connectME/";
	public static final String FILENAME_IMAGE = FOLDER + "Images/";
	public static final String FILENAME_AUDIO = FOLDER + "Audio/";
	public static final String FILENAME_VIDEO = FOLDER + "Video/";
	public static final String FILENAME_LOCATION = FOLDER + "Location/";

	/** True while the conference contact screen is opened from a chat, with getConfContact() ticked. */
	public static boolean CONF_FROM_CHAT_ACTIVITY = false;
	/**
	 * Static, so it lasts for the process and is shared by every screen.
	 */
	private static String confContact = "";

	private static final String CONFERENCE_TEXT = "is inviting you to join an instant conference";

	private static SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(ConnectMEApplication.getInstance());
	}

	/** The user's own address, number@xmpp_server. */
	public static String getUserFromPreference() {
		// With no username stored this is just "@" plus the domain.
		return getPreferences().getString("pref_username_key", "") + getPrefXmppServer();
	}

	/** "@" followed by the XMPP domain, to append to a number. */
	public static String getPrefXmppServer() {
		return "@" + getPreferences().getString("pref_xmpp_server", "");
	}

	/**
	 * Adds or updates the buddy row of an outgoing message: a new buddy starts with no unread
	 * messages, a known one keeps its count. The conversation list is then told to reload.
	 */
	public static void addbuddyToDB(String jid, String chat, String date, String time, String sendStatus) {
		DatabaseManager dbManager = ConnectMEApplication.getDBInstance();
		// jid must contain "@"; the part before it is the number, e.g. "123@host" gives "123".
		String number = jid.substring(0, jid.indexOf("@"));
		String name = dbManager.getContactNameIfExists(number, ConnectMEApplication.getInstance().getContentResolver());

		// Values are positional: this order must stay in step with the buddy table's columns, with
		// the unread count last.
		Vector buddyValues = new Vector();
		// A phone-book name is used when there is one, else the number.
		buddyValues.add(name.equals("") ? number : name);
		buddyValues.add(jid);
		buddyValues.add(number);
		buddyValues.add(chat);
		buddyValues.add(date);
		buddyValues.add(sendStatus);
		if (!dbManager.checkBuddyExists(jid)) {
			buddyValues.add("0");
			dbManager.insertBuddyDetails(buddyValues);
		} else {
			// A known buddy keeps its unread count, read back from the database.
			buddyValues.add("" + DatabaseManager.getBuddyChatcount(dbManager, number));
			dbManager.updateBuddyDetails(buddyValues, number);
		}
		LocalBroadcastManager.getInstance(ConnectMEApplication.getInstance()).sendBroadcast(new Intent("newbuddyaddedupdateview"));
	}

	/** Both sides store a message and its delivery status under this id. */
	public static String idOfMessage(String to, String from, String date, String time) {
		// Both sides must pass the same date and time strings, or their ids for one message
		// differ; e.g. from "111", to "222", date "d", time "t" gives "111_222_d_t".
		return from + "_" + to + "_" + date + "_" + time;
	}

	public static boolean isNetworkAvailable(Context context) {
		return new WebserviceHelper().isInternetOn(context);
	}

	public static boolean getConnectivityStatusString(Context context) {
		return isNetworkAvailable(context);
	}

	public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/** Asks launchers that show a count on the app icon to show this one. */
	public static void setBadge(Context context, int count) {
		// Launchers that don't listen for this broadcast ignore it; nothing confirms the count was
		// shown.
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", count);
		intent.putExtra("badge_count_package_name", context.getPackageName());
		intent.putExtra("badge_count_class_name", LinphoneLauncherActivity.class.getName());
		context.sendBroadcast(intent);
	}

	/** The lines of the chat notification shown so far, oldest first. */
	public static ArrayList<String> getNotificationArray() {
		ArrayList<String> messages = new ArrayList<String>();
		try {
			// Stored as a JSON array string. A malformed value is logged, and the lines read up to
			// that point are returned.
			JSONArray array = new JSONArray(ConnectMEApplication.prefs.getString("messages", "[]"));
			for (int i = 0; i < array.length(); i++) {
				messages.add(array.getString(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return messages;
	}

	/** Adds one line to the stored notification lines. */
	public static void saveSharedPreference(String message) {
		// Reads the whole list and writes it back. commit() writes before returning, so the next
		// getNotificationArray() sees the new line.
		ArrayList<String> messages = getNotificationArray();
		messages.add(message);
		ConnectMEApplication.prefs.edit().putString("messages", new JSONArray(messages).toString()).commit();
	}

	public static void sendChatPush(Context context, String text, String number) {
		Intent intent = new Intent(context, ChatPush.class);
		intent.putExtra("chat_text", text);
		intent.putExtra("chat_number", number);
		context.startService(intent);
	}

	/** The invitation sent to a contact; checkIsConferenceText recognises it. */
	public static String createConfText(String phone) {
		// The username stored in preferences is the sender's number. Recognition relies on
		// CONFERENCE_TEXT appearing unchanged in this sentence.
		return "Hi " + phone + ", " + getPreferences().getString("pref_username_key", "") + " " + CONFERENCE_TEXT;
	}

	public static boolean checkIsConferenceText(String text) {
		// Any text containing the phrase counts, wherever it sits.
		return text.contains(CONFERENCE_TEXT);
	}

	public static String getConfContact() {
		return confContact;
	}

	public static void setConfContact(String number) {
		confContact = number;
	}

	/** Dials the conference number stored at verification, unless a call is running. */
	public static void startInstanceConf(Context context) {
		try {
			// Empty if no number was stored.
			String number = PreferenceManager.getDefaultSharedPreferences(context)
					.getString(context.getString(R.string.pref_menaconference_num), "");
			LinphoneManager.AddressType addressAct = new AddressText(context, null);
			addressAct.setDisplayedName("MENA Conference");
			addressAct.setText(number);
			// Dials only when no call is active; otherwise it does nothing, without telling the
			// caller.
			if (LinphoneManager.getLc().getCallsNb() == 0) {
				LinphoneManager.getInstance().newOutgoingCall(addressAct);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A name for a new media file of the two parties, e.g. "image_111_222_5367190217381.jpg"; type
	 * is "image", "audio" or "video".
	 */
	public static String getFileName(String type, String from, String to) {
		// Any type other than "audio" or "video" gets ".jpg".
		String extension = type.equals("audio") ? ".3gp" : type.equals("video") ? ".mp4" : ".jpg";
		// String.valueOf turns null into "null" instead of throwing. nanoTime keeps names apart
		// within one run but is not a clock time.
		return type + "_" + String.valueOf(from).split("@")[0] + "_" + String.valueOf(to).split("@")[0] + "_"
				+ System.nanoTime() + extension;
	}

	/** The last path segment of the URL, without its query. */
	public static String getFileNameFromUrl(String url) {
		String name = url.substring(url.lastIndexOf("/") + 1);
		return name.contains("?") ? name.substring(0, name.indexOf("?")) : name;
	}

	public static void copyFile(File source, File target) throws IOException {
		InputStream in = new FileInputStream(source);
		OutputStream out = new FileOutputStream(target);
		// Copies in 8 KB chunks; the target is created or overwritten.
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		in.close();
		out.close();
	}

	/** A small JPEG of the image, at most 100 px a side, sent as the placeholder of an image. */
	public static byte[] compressImage(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first decode reads only the size and decodes no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// The sample keeps the longer side at 200 px or more before the resize. E.g. 4000x3000
		// gives 20, which the decoder rounds down to 16, i.e. 250 px wide, then resized to 100x75.
		options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / 200);
		options.inJustDecodeBounds = false;
		Bitmap bitmap = getResizedBitmap(BitmapFactory.decodeFile(path, options), 100);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 50 keeps the placeholder small enough to carry inside a message.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
		return out.toByteArray();
	}

	public static String BitMapToString(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
		// Base64.DEFAULT breaks lines every 76 characters, so readers must accept newlines.
		return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
	}

	/** Scales the image so its longer side is maxSize, keeping its proportions. */
	public static Bitmap getResizedBitmap(Bitmap image, int maxSize) {
		int width = image.getWidth();
		int height = image.getHeight();
		if (width > height) {
			// Integer math: 400x300 at 100 gives 100x75. The floor of 1 stops a very thin image
			// reaching 0. A square image takes the else branch and becomes maxSize on both sides.
			height = Math.max(1, height * maxSize / width);
			width = maxSize;
		} else {
			width = Math.max(1, width * maxSize / height);
			height = maxSize;
		}
		return Bitmap.createScaledBitmap(image, width, height, true);
	}

	/** Scales the image to newHeight dp, keeping its proportions. */
	public static Bitmap scaleDownBitmap(Bitmap photo, int newHeight, Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		// dp to px: 100 dp at density 2.0 is 200 px; the width follows the image's aspect ratio.
		int height = (int) (newHeight * density);
		int width = (int) (height * photo.getWidth() / (double) photo.getHeight());
		return Bitmap.createScaledBitmap(photo, width, height, true);
	}

	/**
	 * Sends a media message to toJid as the JSON XMPPConnectService reads: type "image" (url and
	 * placeholder), "audio" (url), "video" (url and placeholder), "location" (placeholder is the map
	 * image, at ConnectMEPlus.latitude/longitude) or "contact" (placeholder is the name, url the
	 * number).
	 */
	public static void sendMessageToServer(String type, String toJid, String url, String placeholder, String idOfMessage) {
		try {
			JSONObject chatdata = new JSONObject();
			chatdata.put("message", type);
			// Always sent as 0. A location message carries its position in the locationShared keys
			// instead.
			chatdata.put("latitude", 0);
			chatdata.put("longitude", 0);
			chatdata.put("date", DateTimeUtils.getCurrentDate());
			chatdata.put("time", DateTimeUtils.getCurrentTime());
			chatdata.put("idOfMessage", idOfMessage);
			if (type.equals("image")) {
				chatdata.put("image", url);
				chatdata.put("placeHolderImage", placeholder);
			} else if (type.equals("audio")) {
				chatdata.put("audiourl", url);
			} else if (type.equals("video")) {
				chatdata.put("videourl", url);
				chatdata.put("placeHolderImage", placeholder);
			} else if (type.equals("location")) {
				chatdata.put("locationSharedImageData", placeholder);
				chatdata.put("locationSharedLatitude", ConnectMEPlus.latitude);
				chatdata.put("locationSharedLongitude", ConnectMEPlus.longitude);
			} else if (type.equals("contact")) {
				chatdata.put("sharedContactName", placeholder);
				chatdata.put("sharedContactNumber", url);
			}
			Message msg = new Message(toJid, Message.Type.chat);
			msg.setBody(chatdata.toString());
			// Asks the receiver for a delivery receipt, parsed by the providers ServiceProvider
			// registers.
			DeliveryReceiptManager.addDeliveryReceiptRequest(msg);
			// If the connection is null or sending fails, the exception is only logged and the
			// message is not retried.
			XMPPConnectService.connection.sendPacket(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
