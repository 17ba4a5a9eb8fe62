/*
 * Background Android service that keeps an XMPP chat session open, turns incoming chat packets
 * into rows in the local database and notifies the app's screens. Each start reads the account
 * name and server from shared preferences. connectToXMPP then opens a TLS connection on a worker
 * thread, attaches the packet and connection listeners, logs in and publishes a vCard of sharing
 * capabilities. Incoming JSON bodies are routed by their keys to one of the get...FromJSON
 * builders; the resulting positional Vector is stored, acknowledged to the sender with a receipt
 * and summarised into a buddy row by addbuddyToDB. The connection, host and database manager are
 * static, and the service asks AlarmManager to restart it one second after its task is removed or
 * it is destroyed.
 */
package com.app.connectme.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.app.connectme.ConnectMEPlus;
import com.app.connectme.R;
import com.app.connectme.app.ConnectMEApplication;
import com.app.connectme.chat.ServiceProvider;
import com.app.connectme.database.DatabaseManager;
import com.app.connectme.utils.ShowNotification;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Vector;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.json.JSONException;
import org.json.JSONObject;

public class XMPPConnectService extends Service {

	/**
	 * Written from preferences in onStartCommand and read by the connection thread, which uses it
	 * as both host and service name and saves it under "xmpp_host".
	 */
	public static String XMPP_HOST = "";
	int XMPP_PORT = 5222;
	/**
	 * Shared session, replaced by a new instance on each connectToXMPP run; the listener, login,
	 * receipt, presence and vCard methods all dereference it directly.
	 */
	public static XMPPTCPConnection connection;
	/**
	 * Lowercased "user@domain" built in onStartCommand; LoginToXMPP logs in with only the part
	 * before '@', while sendVCard passes the full value.
	 */
	String XMPP_USERNAME = "";
	String XMPP_PASSWORD = "YOUR_XMPP_PASSWORD";
	public static DatabaseManager dbManager;
	String logged_in_user;
	String logged_in_user_email;
	/**
	 * Read from the same preference keys as username and domain; every JSON builder joins them as
	 * "name@domain" into slot 3 of its vector as the receiving account.
	 */
	String xmppLoggedName, xmppLoggedDomain;
	/**
	 * Set by the packet listener on each incoming chat message; msg_from is the full sender
	 * address, including its resource.
	 */
	String msg_from, msg_to;
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e("qq","  onStartCommand ");
		// Both keys default to "", in which case the host is empty and the account becomes just
		// "@".
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		String username = mPref.getString(getString(R.string.connectmeuser),"");
		String domain = mPref.getString(getString(R.string.pref_xmpp_server),"");
		xmppLoggedName = mPref.getString(getString(R.string.connectmeuser),"");
		xmppLoggedDomain = mPref.getString(getString(R.string.pref_xmpp_server),"");

		// The raw user name is also stored under "number" in the private "sharevpn" file; commit
		// writes synchronously, before the connection starts.
		SharedPreferences shareVpn = getSharedPreferences("sharevpn",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = shareVpn.edit();
		editor.putString("number", username);
		editor.commit();

		XMPP_HOST = domain;
		// For a stored name "Abc" and domain "host", this yields "Abc@host", which the next line
		// turns into "abc@host".
		XMPP_USERNAME = username + "@"+domain;
		XMPP_USERNAME = XMPP_USERNAME.toLowerCase();
		Log.e("","XMPP_USERNAME "+XMPP_USERNAME+" ");
		// A new manager is made on every start; the listener reads the static field at call time,
		// so it uses the instance from the most recent start.
		dbManager = new DatabaseManager(getApplicationContext());
		connectToXMPP();
		// START_STICKY asks the system to recreate the service after it is killed; onStartCommand
		// then runs again and opens a fresh connection.
		return START_STICKY;
	}
	@Override
	public IBinder onBind(Intent arg0) {
		// Binding is not supported; other classes reach the session through the static fields.
		return null;
	}



	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		org.linphone.mediastream.Log.i("wave","onTaskRemoved called in xmppservice");
		// Schedule a restart of this service one second from now
		Intent restartServiceIntent = new Intent(getApplicationContext(),this.getClass());
		restartServiceIntent.setPackage(getPackageName());

		// Request code 1 with FLAG_ONE_SHOT; onDestroy builds an equal PendingIntent, and setting
		// an alarm for an equal PendingIntent replaces the earlier one, so the two paths do not
		// queue two restarts. ELAPSED_REALTIME does not wake the device.
		PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
		AlarmManager alarmService = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		alarmService.set(
				AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime() + 1000,
				restartServicePendingIntent);
	}

	@Override
	public synchronized void onDestroy() {
		super.onDestroy();
		// Same one-second restart as onTaskRemoved; any failure while scheduling is only printed,
		// so teardown still completes.
		try {
			// Schedule a restart of this service one second from now
			Intent restartServiceIntent = new Intent(getApplicationContext(),this.getClass());
			restartServiceIntent.setPackage(getPackageName());

			PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
			AlarmManager alarmService = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
			alarmService.set(
					AlarmManager.ELAPSED_REALTIME,
					SystemClock.elapsedRealtime() + 1000,
					restartServicePendingIntent);

		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	/**
	 * Looks up the device contact for phoneNumber and returns the name from the first matching
	 * row, or "" when nothing matches. The number is URL-encoded and appended to the filter URI as
	 * a path segment.
	 */
	public String getContactName(String phoneNumber) {
		ContentResolver cr = getContentResolver();
		Uri uri = android.provider.Contacts.Phones.CONTENT_FILTER_URL;
		String[] projection = new String[]{"name"};
		// Prefer the newer ContactsContract lookup when it is available
		try {
			// Reflection reads the newer PhoneLookup filter URI and its display_name column. If
			// the class or field cannot be loaded, the exception is ignored and the legacy
			// Contacts URI with its name column stays in use. The field is static, so the argument
			// passed to get is not used.
			Class<?> c = Class.forName("android.provider.ContactsContract$PhoneLookup");
			if (c != null) {
				Field f = c.getField("CONTENT_FILTER_URI");

				uri = (Uri) f.get(uri);
				projection = new String[]{"display_name"};
			}
		} catch (Exception e) {

		}
		uri = Uri.withAppendedPath(uri, Uri.encode(phoneNumber));
		Cursor cursor = cr.query(uri, projection, null, null, null);

		String contactName = "";
		if (cursor.moveToFirst()) {
			contactName = cursor.getString(0);
		}

		cursor.close();
		cursor = null;

		return contactName;
	}

	/**
	 * Builds the 11-entry row for a plain text message: 0 date, 1 time, 2 sender without resource,
	 * 3 local account, 4 text, 5 latitude, 6 longitude, 7 "3", 8 "incoming", 9 "0", 10 message id.
	 * On a JSON error the trace is printed and the vector is returned with only the entries added
	 * before the failure.
	 */
	public Vector getMessageFromJSON(String body, String incoming_from) {
		Vector vals = new Vector();

		try {
			JSONObject jsonObject = new JSONObject(body);
			vals.add(jsonObject.getDouble("date"));
			vals.add(jsonObject.getDouble("time"));
			// The sender must be a full address with a '/' resource: "123@host/res" gives
			// "123@host".
			vals.add(incoming_from.substring(0, incoming_from.indexOf("/")));
			org.linphone.mediastream.Log.i("cmpl","cmpl xmpp logged username + dmain >> "+xmppLoggedName+"@"+xmppLoggedDomain);
			vals.add(xmppLoggedName+"@"+xmppLoggedDomain);
			vals.add(jsonObject.getString("message"));
			vals.add(jsonObject.getDouble("latitude"));
			vals.add(jsonObject.getDouble("longitude"));
			vals.add("3");
			vals.add("incoming");
			vals.add("0");
			// optString returns "" for a missing key, so the id slot then holds an empty string.
			if (jsonObject.optString("idOfMessage") != null) {
				vals.add(jsonObject.optString("idOfMessage"));
			} else {
				vals.add("older_version");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return vals;
	}

	/**
	 * Builds an 18-entry row for a shared location. Slots 0–10 follow the text layout with an
	 * empty text at 4, and slots 11–14 are empty. Slots 15–17 hold the shared image data, latitude
	 * and longitude, or three empty strings when locationSharedImageData is absent.
	 */
	public Vector getLocationFromJSON(String body, String incoming_from) {
		Vector vals = new Vector();

		try {
			JSONObject jsonObject = new JSONObject(body);
			vals.add(jsonObject.getDouble("date"));
			vals.add(jsonObject.getDouble("time"));
			vals.add(incoming_from.substring(0, incoming_from.indexOf("/")));

			vals.add(xmppLoggedName+"@"+xmppLoggedDomain);
			vals.add("");
			vals.add(jsonObject.getDouble("latitude"));
			vals.add(jsonObject.getDouble("longitude"));
			vals.add("3");
			vals.add("incoming");
			vals.add("0");
			if (jsonObject.optString("idOfMessage") != null) {
				org.linphone.mediastream.Log.e("","location nokkunnu if>> ");
				vals.add(jsonObject.optString("idOfMessage"));
			} else {
				org.linphone.mediastream.Log.e("","location nokkunnu else>> ");
				vals.add("older_version");
			}
			org.linphone.mediastream.Log.e("","location nokkunnu purathu>> ");
			vals.add("");
			vals.add("");
			vals.add("");
			vals.add("");

			org.linphone.mediastream.Log.e("","location nokkunnu>> "+jsonObject.has("locationSharedImageData"));
			if(jsonObject.has("locationSharedImageData")){
				vals.add(jsonObject.get("locationSharedImageData"));
				vals.add(jsonObject.get("locationSharedLatitude"));
				vals.add(jsonObject.get("locationSharedLongitude"));
			}else{
				vals.add("");
				vals.add("");
				vals.add("");
			}
			org.linphone.mediastream.Log.e("","location>> "+vals.size());

		} catch (JSONException e) {
			e.printStackTrace();
			org.linphone.mediastream.Log.e("","JSONException>> "+e);
		}

		return vals;
	}

	/**
	 * Builds a 21-entry media row. Slot 4 is "location", "image" or "audio", checked in that order
	 * by which key is present. Slots 11–14 are empty and 15–17 carry the location fields. Slot 18
	 * is audiourl or "", and slots 19 and 20 are placeHolderImage and videourl, or two empty
	 * strings when videourl is absent.
	 */
	public Vector getVideoFromJSON(String body, String incoming_from) {
		Vector vals = new Vector();

		try {
			JSONObject jsonObject = new JSONObject(body);
			vals.add(jsonObject.getDouble("date"));
			vals.add(jsonObject.getDouble("time"));
			vals.add(incoming_from.substring(0, incoming_from.indexOf("/")));

			vals.add(xmppLoggedName+"@"+xmppLoggedDomain);
			if(jsonObject.has("locationSharedImageData")) {
				vals.add("location");
			}else if(jsonObject.has("image")){
				vals.add("image");
			}else{
				vals.add("audio");
			}
			vals.add(jsonObject.getDouble("latitude"));
			vals.add(jsonObject.getDouble("longitude"));
			vals.add("3");
			vals.add("incoming");
			vals.add("0");
			if (jsonObject.optString("idOfMessage") != null) {
				vals.add(jsonObject.optString("idOfMessage"));
			} else {
				vals.add("older_version");
			}

			vals.add("");
			vals.add("");
			vals.add("");
			vals.add("");

			if(jsonObject.has("locationSharedImageData")){
				vals.add(jsonObject.get("locationSharedImageData"));
				vals.add(jsonObject.get("locationSharedLatitude"));
				vals.add(jsonObject.get("locationSharedLongitude"));
			}else{
				vals.add("");
				vals.add("");
				vals.add("");
			}
			if(jsonObject.has("audiourl")) {
				vals.add(jsonObject.get("audiourl"));
			}else{
				vals.add("");
			}
			if(jsonObject.has("videourl")) {
				vals.add(jsonObject.get("placeHolderImage"));
				vals.add(jsonObject.get("videourl"));
			}else{
				vals.add("");
				vals.add("");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return vals;
	}

	/**
	 * Same layout as the video builder through slot 17; slot 18 holds audiourl only when that key
	 * exists, giving 18 or 19 entries. The dispatcher calls this only for bodies that have
	 * audiourl, so it gets 19.
	 */
	public Vector getAudioFromJSON(String body, String incoming_from) {
		Vector vals = new Vector();

		try {
			JSONObject jsonObject = new JSONObject(body);
			vals.add(jsonObject.getDouble("date"));
			vals.add(jsonObject.getDouble("time"));
			vals.add(incoming_from.substring(0, incoming_from.indexOf("/")));

			vals.add(xmppLoggedName+"@"+xmppLoggedDomain);
			if(jsonObject.has("locationSharedImageData")) {
				vals.add("location");
			}else if(jsonObject.has("image")){
				vals.add("image");
			}else{
				vals.add("audio");
			}
			vals.add(jsonObject.getDouble("latitude"));
			vals.add(jsonObject.getDouble("longitude"));
			vals.add("3");
			vals.add("incoming");
			vals.add("0");
			if (jsonObject.optString("idOfMessage") != null) {
				vals.add(jsonObject.optString("idOfMessage"));
			} else {
				vals.add("older_version");
			}

			vals.add("");
			vals.add("");
			vals.add("");
			vals.add("");

			if(jsonObject.has("locationSharedImageData")){
				vals.add(jsonObject.get("locationSharedImageData"));
				vals.add(jsonObject.get("locationSharedLatitude"));
				vals.add(jsonObject.get("locationSharedLongitude"));
			}else{
				vals.add("");
				vals.add("");
				vals.add("");
			}
			if(jsonObject.has("audiourl")) {
				vals.add(jsonObject.get("audiourl"));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return vals;
	}

	/**
	 * Builds a 13-entry row: slot 4 is the fixed label "Contact", 10 the message id, and 11 and 12
	 * the shared contact's name and number. getString throws if either is missing, which leaves
	 * the vector at 11 entries.
	 */
	public Vector getContactFromJSON(String body, String incoming_from) {
		Vector vals = new Vector();

		try {
			JSONObject jsonObject = new JSONObject(body);
			vals.add(jsonObject.getDouble("date"));
			vals.add(jsonObject.getDouble("time"));
			vals.add(incoming_from.substring(0, incoming_from.indexOf("/")));

			vals.add(xmppLoggedName+"@"+xmppLoggedDomain);
			vals.add("Contact");
			vals.add(jsonObject.getDouble("latitude"));
			vals.add(jsonObject.getDouble("longitude"));
			vals.add("3");
			vals.add("incoming");
			vals.add("0");
			if (jsonObject.optString("idOfMessage") != null) {
				vals.add(jsonObject.optString("idOfMessage"));
				org.linphone.mediastream.Log.e("","idofmsg in contact one"+jsonObject.optString("idOfMessage"));
			} else {
				org.linphone.mediastream.Log.e("","idofmsg in contact two"+jsonObject.optString("idOfMessage"));
				vals.add("older_version");
			}
			vals.add(jsonObject.getString("sharedContactName"));
			vals.add(jsonObject.getString("sharedContactNumber"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return vals;
	}

	/**
	 * Builds an 18-entry row. Slot 4 is "location" when locationSharedImageData is present and
	 * "image" otherwise. Slots 11 and 12 are empty, 13 is the image data, 14 is placeHolderImage,
	 * and 15–17 are the shared location fields or empty strings.
	 */
	public Vector getImageFromJSON(String body, String incoming_from) {
		Vector vals = new Vector();

		try {
			JSONObject jsonObject = new JSONObject(body);
			vals.add(jsonObject.getDouble("date"));
			vals.add(jsonObject.getDouble("time"));
			vals.add(incoming_from.substring(0, incoming_from.indexOf("/")));

			vals.add(xmppLoggedName+"@"+xmppLoggedDomain);
			if(jsonObject.has("locationSharedImageData")){
				vals.add("location");
			}else{
				vals.add("image");
			}
			vals.add(jsonObject.getDouble("latitude"));
			vals.add(jsonObject.getDouble("longitude"));
			vals.add("3");
			vals.add("incoming");
			vals.add("0");
			if (jsonObject.optString("idOfMessage") != null) {
				vals.add(jsonObject.optString("idOfMessage"));
				org.linphone.mediastream.Log.e("yy7","jsonObject.optString image ");
			} else {
				vals.add("older_version");
			}
			vals.add("");
			vals.add("");
			vals.add(jsonObject.get("image"));
			vals.add(jsonObject.get("placeHolderImage"));

			if(jsonObject.has("locationSharedImageData")){
				vals.add(jsonObject.get("locationSharedImageData"));
				vals.add(jsonObject.get("locationSharedLatitude"));
				vals.add(jsonObject.get("locationSharedLongitude"));
			}else{
				vals.add("");
				vals.add("");
				vals.add("");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return vals;
	}

	/**
	 * Attaches the connection listener unconditionally and the chat listener only on a connected
	 * session; connection must be non-null, because setConnectionListener uses it directly.
	 */
	public void setListeners() {
		setConnectionListener();
		if (connection != null) {
			if (connection.isConnected()) {
				setChatListeners();

			}
		}
	}

	/**
	 * Each call adds another listener to the same connection object.
	 */
	public void setConnectionListener() {
		connection.addConnectionListener(new ConnectionListener() {

			@Override
			public void connected(XMPPConnection arg0) {

			}

			@Override
			public void authenticated(XMPPConnection arg0) {
			}

			@Override
			public void connectionClosed() {

			}

			@Override
			public void connectionClosedOnError(Exception arg0) {
				// After an error close, only connect is called here, with no login, listeners or
				// vCard, and any failure is just printed. Reconnection is also enabled in the
				// configuration; the remaining callbacks only log.
				if (!connection.isConnected()) {
					try {
						connection.connect();
					} catch (SmackException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (XMPPException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void reconnectingIn(int arg0) {
				org.linphone.mediastream.Log.e("connection", "reconnectingIn " + arg0);
			}

			@Override
			public void reconnectionFailed(Exception arg0) {
				org.linphone.mediastream.Log.e("connection", "reconnectionFailed");
			}

			@Override
			public void reconnectionSuccessful() {
				org.linphone.mediastream.Log.e("connection", "reconnectionSuccessful");
			}
		});
	}

	/**
	 * Registers the handler that turns each incoming chat packet into database rows, receipts,
	 * broadcasts and a notification. Null bodies and the plain bodies "Seen", "Not Seen" and
	 * "Received message" are ignored; everything else is parsed as JSON.
	 */
	public void setChatListeners() {
		// Only packets of type chat reach processPacket.
		PacketFilter filter = new MessageTypeFilter(
				Message.Type.chat);

		connection.addPacketListener(new PacketListener() {

			@Override
			public void processPacket(Packet packet) {

				org.linphone.mediastream.Log.e("yy7", " MessageTypeFilter ");
				String response_string = "";

				Message message = (Message) packet;
				String body = message.getBody();
				// Kept in fields, so other methods see the latest sender; the value still carries
				// its resource.
				msg_from = message.getFrom();
				msg_to = message.getTo();
				org.linphone.mediastream.Log.e("yy7", " body " + body);
				org.linphone.mediastream.Log.e("yy7", " msg_from " + msg_from);
				org.linphone.mediastream.Log.e("yy7", " msg_to " + msg_to);

				if (body == null || body.equals("Not Seen")) {

				} else if (body.equals("Seen")) {

				} else if (body.equals("Received message")) {
					org.linphone.mediastream.Log.e("yy7", " body inside");
				} else {
					// A body that is not valid JSON falls into the catch and is dropped after its
					// trace is printed.
					try {
						JSONObject json = new JSONObject(body);
						String response_id = "";

						if (json.optString("idOfMessage") != null)
							response_id = json.optString("idOfMessage");
						else
							response_id = "";

						if (json != null) {
							if (json.has("responseStatus")) {
								response_string = json
										.getString("responseStatus");
							}
						}

						if (json != null) {
							// A responseStatus key marks the receipt a peer sends through its own
							// sentReceivedStatus for a stored message; JSON without it is new
							// content.
							if (json.has("responseStatus")) {
								// Delivery receipt for a message sent earlier
								if (response_string
										.equals("Received message")) {

									if (json.optString("idOfMessage") != null) {
										org.linphone.mediastream.Log.e("yy7", " yes idOfMessage " + json.optString("idOfMessage"));
										// Status "2" is stored for the acknowledged id. If the
										// sender's text before '@' equals
										// ConnectMEPlus.number_from_chat, a local broadcast also
										// carries the id to listeners of
										// update_message_read_status.
										dbManager
												.udpateISREAD_DELIVEREDStatusVals(
														dbManager,
														json.optString(
																"idOfMessage"), "2");

										if (msg_from
												.substring(
														0,
														msg_from.indexOf("@"))
												.equals(""
														+ ConnectMEPlus.number_from_chat)) {
											Intent intent = new Intent(
													"update_message_read_status");
											intent.putExtra(
													"message",
													""
															+ json.optString(
																	"idOfMessage"));
											LocalBroadcastManager
													.getInstance(
															ConnectMEApplication
																	.getInstance())
													.sendBroadcast(intent);
										}
									}
								} else if (response_string.equals("Not Seen")) {

								} else if (response_string.equals("Seen")) {

								}
							} else {
								// The content type is chosen by the first matching key in the
								// order audiourl, image, videourl, sharedContactNumber,
								// locationSharedImageData, else plain text. A body with both image
								// and locationSharedImageData takes the image branch, where
								// getImageFromJSON labels it "location".
								if (json != null) {
									if (json.has("audiourl")) {
										Vector inChat = getAudioFromJSON(body,
												msg_from);
										String date = inChat.get(0).toString();
										String chat_to = inChat.get(2)
												.toString();
										String time = inChat.get(1).toString();
										String idOfMessage = inChat.get(10)
												.toString();
										// Each branch sends the receipt before storing. It inserts
										// only when no row with the same date and time exists,
										// with text also matched on the message. The buddy update
										// and notification run even for a duplicate.
										sentReceivedStatus(chat_to, idOfMessage);
										if (!dbManager.checkChatExists(date,
												time, "")) {
											long idStatus = dbManager
													.insertChatData(inChat);
										}
										addbuddyToDB(chat_to, "audio",
												Double.valueOf(date),
												Double.valueOf(time),
												"" + inChat.get(10));

									} else if (json.has("image")) {
										Vector inChat = getImageFromJSON(body,
												msg_from);
										String date = inChat.get(0).toString();
										String chat_to = inChat.get(2)
												.toString();
										String time = inChat.get(1).toString();

										String chat = inChat.get(10).toString();
										String photo = inChat.get(11)
												.toString();

										String idOfMessage = inChat.get(10)
												.toString();
										sentReceivedStatus(chat_to,
												"" + idOfMessage);
										if (!dbManager.checkChatExists(date,
												time, "")) {
											long idStatus = dbManager
													.insertChatData(inChat);
										}
										// The buddy's preview text is slot 4, which is "image" or
										// "location".
										addbuddyToDB(chat_to, inChat
														.get(4).toString(),
												Double.valueOf(date),
												Double.valueOf(time),
												"" + inChat.get(10));

									} else if (json.has("videourl")) {
										Vector inChat = getVideoFromJSON(body,
												msg_from);
										String date = inChat.get(0).toString();
										String chat_to = inChat.get(2)
												.toString();
										String time = inChat.get(1).toString();

										String idOfMessage = inChat.get(10)
												.toString();
										org.linphone.mediastream.Log.e("yy7", "idOfMessage " + idOfMessage);
										sentReceivedStatus(chat_to, idOfMessage);
										if (!dbManager.checkChatExists(date,
												time, "")) {
											long idStatus = dbManager
													.insertChatData(inChat);
										}
										addbuddyToDB(chat_to, "Video",
												Double.valueOf(date),
												Double.valueOf(time),
												"" + inChat.get(10));

									} else if (json
											.has("sharedContactNumber")) {
										Vector inChat = getContactFromJSON(
												body, msg_from);
										String date = inChat.get(0).toString();
										String chat_to = inChat.get(2)
												.toString();
										String time = inChat.get(1).toString();

										String idOfMessage = inChat.get(10)
												.toString();
										sentReceivedStatus(chat_to, idOfMessage);
										if (!dbManager.checkChatExists(date,
												time, "")) {
											long idStatus = dbManager
													.insertChatData(inChat);
										}
										addbuddyToDB(chat_to, "contact",
												Double.valueOf(date),
												Double.valueOf(time),
												"" + inChat.get(10));

									} else if (json
											.has("locationSharedImageData")) {
										org.linphone.mediastream.Log.e("","messgage body location>> "+body);
										Vector inChat = getLocationFromJSON(
												body, msg_from);
										String date = inChat.get(0).toString();
										String chat_to = inChat.get(2)
												.toString();
										String time = inChat.get(1).toString();

										String idOfMessage = inChat.get(10)
												.toString();
										inChat.get(15).toString();
										inChat.get(16).toString();
										inChat.get(17).toString();

										org.linphone.mediastream.Log.e("yy7", "idOfMessage " + idOfMessage);
										sentReceivedStatus(chat_to, idOfMessage);
										if (!dbManager.checkChatExists(date,
												time, "")) {
											long idStatus = dbManager
													.insertChatData(inChat);
										}
										org.linphone.mediastream.Log.e("a", " chat " + inChat.get(10));
										addbuddyToDB(chat_to, "Location",
												Double.valueOf(date),
												Double.valueOf(time),
												"" + inChat.get(10));

									} else {
										Vector inChat = getMessageFromJSON(
												body, msg_from);
										String date = inChat.get(0).toString();
										String chat_to = inChat.get(2)
												.toString();
										String time = inChat.get(1).toString();
										String chat = inChat.get(4).toString();

										String idOfMessage = inChat.get(10)
												.toString();
										sentReceivedStatus(chat_to, idOfMessage);
										// Plain text is deduplicated on date, time and the message
										// text.
										if (!dbManager.checkChatExists(date,
												time, chat)) {
											long idStatus = dbManager
													.insertChatData(inChat);
										}

										// The message text itself becomes the buddy's preview.
										addbuddyToDB(chat_to, chat,
												Double.valueOf(date),
												Double.valueOf(time),
												"" + inChat.get(10));

									}
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

			}
		}, filter);

	}

	/**
	 * Replies with a JSON receipt, {"responseStatus":"Received message","idOfMessage":id}, sent as
	 * a chat message. The peer's listener matches it and marks its copy with status 2. Any
	 * failure, including a null connection, is printed and ignored.
	 */
	public void sentReceivedStatus(String chat_to, String idOfMessage) {
		try {
			JSONObject jsonResponse = new JSONObject();

			jsonResponse.put("responseStatus", "Received message");
			jsonResponse.put("idOfMessage", "" + idOfMessage);

			if (jsonResponse.toString() != null
					&& jsonResponse.toString().length() > 0) {
				final Message msg = new Message(chat_to, Message.Type.chat);
				msg.setFrom(connection.getUser());
				msg.setBody(jsonResponse.toString());
				connection.sendPacket(msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Creates or updates the conversation row for from, which must be a bare "number@host"
	 * address, then broadcasts and posts a notification. The vector holds 0 display name (the
	 * contact name, or the number), 1 address, 2 number, 3 preview, 4 date, 5 true and 6 count:
	 * "1" for a new buddy, otherwise the stored count plus one, so 4 becomes "5".
	 */
	public void addbuddyToDB(String from, String chat, double dateValue,
			double timeValue, String idOfMessage) {
		Vector buddyValues = new Vector();


		// Each getContactName call runs a contact query, so the name branch queries twice for the
		// same number.
		if(getContactName(from.substring(0, from.indexOf("@"))).equals("")) {

			buddyValues.add(from.substring(0, from.indexOf("@")));

		} else {
			buddyValues.add(getContactName(from.substring(0, from.indexOf("@"))));

		}
		buddyValues.add(from);
		buddyValues.add(from.substring(0, from.indexOf("@")));
		buddyValues.add(chat);
		buddyValues.add(dateValue);
		buddyValues.add(true);

		String dateTime = String.valueOf(dateValue)
				+ String.valueOf(timeValue);

		if (!dbManager.checkBuddyExists(from)) {
			buddyValues.add("1");
			long buddyStatus = dbManager.insertBuddyDetails(buddyValues);
		} else {
			int count = dbManager.getBuddyChatcount(dbManager, ""
					+ from.substring(0, from.indexOf("@")));
			count = count + 1;
			buddyValues.add("" + count);
			long successUpdate = dbManager.updateBuddyDetails(buddyValues,
					from.substring(0, from.indexOf("@")));
		}

		// newchatsharing goes out only when the sender's number equals
		// ConnectMEPlus.number_from_chat, while newbuddyaddedupdateview is sent for every message.
		if (from.substring(0, from.indexOf("@")).equals("" + ConnectMEPlus.number_from_chat)) {

			Intent intent = new Intent("newchatsharing");
			intent.putExtra("message", idOfMessage);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}

		Intent intentdata = new Intent("newbuddyaddedupdateview");
		intentdata.putExtra("message", idOfMessage);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intentdata);

		// The arguments are the preview text, the display name and the full address, in that
		// order.
		ShowNotification getNotification = new ShowNotification();
		getNotification.getNotificationGenaral(
				"" + buddyValues.get(3),
				"" + buddyValues.get(0), "" + buddyValues.get(1));
	}

	/**
	 * Runs only on a connected session and logs in with the part of XMPP_USERNAME before '@'. A
	 * server-assigned user such as "abc@host/res" gives logged_in_user "abc". Both values are
	 * copied into ConnectMEPlus statics and the default preferences, and any failure is printed
	 * and leaves them untouched.
	 */
	public void LoginToXMPP() {
		try {
			if (connection.isConnected()) {
				connection.login(XMPP_USERNAME.substring(0, XMPP_USERNAME.indexOf("@")), XMPP_PASSWORD);
				logged_in_user_email = connection.getUser();
				logged_in_user = logged_in_user_email.substring(0,
						logged_in_user_email.indexOf("@"));
				ConnectMEPlus.logged_in_user_email = logged_in_user_email;
				ConnectMEPlus.logged_in_user = logged_in_user;

				setUserRegistrationDetailsToPreference(logged_in_user_email,
						logged_in_user);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Saves the full and short user names in the default preferences; commit writes synchronously.
	 */
	public void setUserRegistrationDetailsToPreference(
			String xmpp_loggedin_user_email, String xmpp_user) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("xmpp_loggedin_user_email", xmpp_loggedin_user_email);
		editor.putString("xmpp_loggedin_user", xmpp_user);
		editor.commit();
	}

	/**
	 * Sends an available presence with status "online"; a NotConnectedException is printed and
	 * otherwise ignored.
	 */
	public void setUserPresence() {
		Presence presence;
		try {
			presence = new Presence(Presence.Type.available);
			Presence.Mode mode = Presence.Mode.available;
			presence.setMode(mode);
			presence.setStatus("online");

			presence.setFrom(connection.getUser());
			connection.sendPacket(presence);
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		}

	}


	/**
	 * Loads the account's vCard, overwrites the capability fields and saves it back. The load and
	 * save share one try block, so a failed load also skips the save, and every exception is
	 * printed and swallowed.
	 */
	public void sendVCard() {

		VCard vCard = new VCard();
		try {
			vCard.load(connection, XMPP_USERNAME);
			vCard.setField("version", "1.3");
			vCard.setField("contactsharing", "true");
			vCard.setField("locationsharing", "true");
			vCard.setField("imagesharing", "true");
			vCard.setField("audiosharing", "false");
			vCard.setField("audiosharingcompatibility", "true");

			vCard.setField("videosharing", "false");
			vCard.setField("videosharingcompatibility", "true");
			vCard.save(connection);
		} catch (SmackException.NoResponseException e) {
			e.printStackTrace();
		} catch (XMPPException.XMPPErrorException e) {
			e.printStackTrace();
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}


	}

	/**
	 * Runs the whole connect sequence on a new thread, so network work stays off the calling
	 * thread. The steps depend on their order: providers are registered before use, listeners need
	 * a connected session, login needs the connection, and the vCard and saved values come after
	 * login so they use its results.
	 */
	public void connectToXMPP() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				org.linphone.mediastream.Log.e("connectme","XMPP_HOST VALUE >> "+XMPP_HOST);
				try {
					  // The host serves as both server address and service name, on port 5222; TLS
					  // is required and automatic reconnection is on.
					  ConnectionConfiguration config = new ConnectionConfiguration(XMPP_HOST, XMPP_PORT,XMPP_HOST);
					  config.setReconnectionAllowed(true);
					  config.setCompressionEnabled(false);
					  config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
					  config.setSendPresence(true);

					// Registers PLAIN as a supported SASL mechanism at index 0 of the preference
					// order.
					SASLAuthentication.supportSASLMechanism("PLAIN", 0);
					
					 // From Ice Cream Sandwich on, the system CA store is used; older releases use
					 // a BKS file, and the path finally set is cacerts.bks under java.home.
					 if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							config.setKeystoreType("AndroidCAStore");
						} else {
							config.setKeystoreType("BKS");
							String path = System.getProperty("javax.net.ssl.trustStore");
							if (path == null)
							 path = System.getProperty("java.home") + File.separator + "etc"
							 + File.separator + "security" + File.separator
							 + "cacerts.bks";
							config.setKeystorePath(path);
							path = System.getProperty("java.home")
									+ File.separator + "etc" + File.separator
									+ "security" + File.separator + "cacerts.bks";
							config.setKeystorePath(path);
						}
					
					// The delivery-receipt request extension is registered globally before the
					// connection is created, so incoming requests can be parsed.
					ProviderManager.addExtensionProvider("request", new DeliveryReceiptRequest().getNamespace(), new DeliveryReceiptRequest.Provider());
					connection = new XMPPTCPConnection(config);
					ProviderManager pm = new ProviderManager();
					ServiceProvider.Register_Providers(pm);
					org.linphone.mediastream.Log.e("qq2", "connection check "+ connection.isConnected());
					
					connection.connect();
					
					  // If connect returns without a live session, no listeners are attached, and
					  // LoginToXMPP then does nothing.
					  if (connection.isConnected()) {
						  setListeners();
					}
					LoginToXMPP();
					sendVCard();

					// Written after login, so the ConnectMEPlus values are the ones just set; if
					// login failed, they keep whatever they held before.
					SharedPreferences sharedpreferences = getSharedPreferences("loggedin_values",  Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = sharedpreferences.edit();
					edit.putString("logged_in_user_email", ConnectMEPlus.logged_in_user_email);
					edit.putString("logged_in_user", ConnectMEPlus.logged_in_user);
					edit.putString("xmpp_host", XMPP_HOST);
					edit.putString("package_name", getApplicationContext().getPackageName());
					edit.commit();
				} catch (XMPPException ex) {
					ex.printStackTrace();
				} catch (SmackException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// Any failure while starting the thread is ignored.
		try{
			if (t.getState() == Thread.State.NEW && !t.isAlive()) {
				t.start();
			}
		}catch(Exception e){
			
		}

	}
	

}
