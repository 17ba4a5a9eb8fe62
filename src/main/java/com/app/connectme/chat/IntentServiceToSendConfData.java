/*
 * Sends a conference invitation to each ticked contact in the list received through the intent.
 * For each one, sendMessage builds a JSON body with the text from ChatUtils.createConfText, the
 * date, the time and a message id. When GPS sharing is on for that contact it also adds the
 * tracker's coordinates. It sends the body as an XMPP chat message with delivery receipt
 * extensions and then triggers a push through ChatUtils. Only after both calls return without
 * throwing is the message stored as an outgoing chat, a local broadcast sent if the number matches
 * ConnectMEPlus.number_from_chat, and the buddy entry updated.
 */
package com.app.connectme.chat;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.app.connectme.ConnectMEPlus;
import com.app.connectme.app.ConnectMEApplication;
import com.app.connectme.database.DatabaseManager;
import com.app.connectme.service.XMPPConnectService;
import com.app.connectme.utils.ChatUtils;
import com.app.connectme.utils.DateTimeUtils;
import com.app.connectme.utils.GPSTrackerServiceUtils;
import com.app.connectme.utils.WebserviceHelper;

import java.util.ArrayList;
import java.util.Vector;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.Contact;

public class IntentServiceToSendConfData extends IntentService{

	ArrayList<Contact> contactTemp;
	public WebserviceHelper service;
	
	String chat_text="";
	GPSTrackerServiceUtils gpsTracker;

	public IntentServiceToSendConfData() {
		super("");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		// A missing extra leaves the list null, and the loop then throws into the catch below. An
		// exception escaping sendMessage for one contact also stops every contact after it.
		contactTemp = (ArrayList<Contact>) intent.getSerializableExtra("Contact");
		try	{
			for (Contact eachContact : contactTemp) {
				if(eachContact.isSelected()){
					sendMessage(eachContact);
				}
			}
			Log.e("connectME", "finished");
		} catch(Exception e)	{
			e.printStackTrace();
		}
	}
	
	private void sendMessage(Contact eachContact) {
		// A new tracker is made for each contact, and its latitude and longitude fields are read
		// directly further down.
		gpsTracker = new GPSTrackerServiceUtils(ConnectMEApplication.getInstance(), ConnectMEApplication.getInstanceActivity());
		
		String chatMessage = "";
		String idOfMessage = "";
		double chat_date = 0;
		double chat_time = 0;
		String chat_to = "";
		String chat_from = "";
		String chat_text = "";
		double latitude = 0;
		double longitude = 0;

		String entered_text = ChatUtils.createConfText(eachContact.getPhoneNumber());

		try {
			chat_date = DateTimeUtils.getCurrentDate();
			chat_time = DateTimeUtils.getCurrentTime();
			chat_to = eachContact.getPhoneNumber() + ChatUtils.getPrefXmppServer();
			chat_from = ChatUtils.getUserFromPreference();
			chat_text = entered_text;

			// Location sharing is decided per contact: only the stored string "true" sends the
			// tracker's coordinates, and any other value sends 0, 0.
			String setGps = DatabaseManager.getGpsStatus(XMPPConnectService.dbManager, eachContact.getPhoneNumber());
			if (setGps.equals("true")) {

				latitude = gpsTracker.latitude;
				longitude = gpsTracker.longitude;
			} else {
				latitude = 0;
				longitude = 0;
			}

			// The id is built from recipient, sender, date and time as text. It travels in the
			// JSON body, is stored with the chat row and is carried by the broadcast.
			idOfMessage = ChatUtils.idOfMessage(chat_to, chat_from, chat_date + "",
					chat_time + "");

			JSONObject chatdata = new JSONObject();
			chatdata.put("message", chat_text);
			chatdata.put("latitude", latitude);
			chatdata.put("longitude", longitude);
			chatdata.put("date", chat_date);
			chatdata.put("time", chat_time);
			chatdata.put("idOfMessage", idOfMessage);
			chatMessage = chatdata.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (chatMessage != null) {

			// If building the JSON failed, chatMessage is still the empty string, so this check
			// fails and nothing is sent or stored.
			if ((entered_text.trim().length() > 0) && (!entered_text.trim().equals(""))
					&& (!TextUtils.isEmpty(chatMessage.trim()))) {

				try {
					Message msg = new Message(chat_to,
							Message.Type.chat);
					msg.setFrom(XMPPConnectService.connection.getUser());

					msg.setBody(chatMessage);

					// The message both requests a receipt and carries a receipt for its own packet
					// id.
					msg.addExtension(new DeliveryReceiptRequest());
					DeliveryReceiptManager.addDeliveryReceiptRequest(msg);

					msg.addExtension(new DeliveryReceipt(msg
							.getPacketID()));
					XMPPConnectService.connection.sendPacket(msg);
					// The push carries the plain text, not the JSON body. If this call throws, the
					// catch below returns, so the message is treated as unsent even though the
					// packet already went out.
					ChatUtils.sendChatPush(ConnectMEApplication.getInstance(),  chat_text + "", eachContact.getPhoneNumber() + "");
				} catch (SmackException.NotConnectedException e) {
					Log.e("SmackException.NotC",
							" e " + e);
					e.printStackTrace();
					// not sent: nothing is stored or shown as sent
					return;
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}

				// insertChatData reads these values by position, so the order must match its
				// columns. Indexes 0, 1 and 4 are the date, time and text, which the duplicate
				// check below reads back.
				Vector chatValues = new Vector();
				chatValues.add(chat_date);
				chatValues.add(chat_time);
				chatValues.add(chat_to);
				chatValues.add(chat_from);
				chatValues.add(chat_text);
				chatValues.add(latitude);
				chatValues.add(longitude);
				chatValues.add("1");
				chatValues.add("outgoing");
				chatValues.add("1");
				chatValues.add(idOfMessage);
	
				String date = chatValues.get(0).toString();
				String time = chatValues.get(1).toString();
				String chat = chatValues.get(4).toString();
				// A row with the same date, time and text is not stored again. The broadcast and
				// the buddy update below still run.
				if (!XMPPConnectService.dbManager.checkChatExists(date,
						time, chat)) {

					XMPPConnectService.dbManager
							.insertChatData(chatValues);
				}
				if (eachContact.getPhoneNumber().equals(ConnectMEPlus.number_from_chat + "")) {

					Intent msgintent = new Intent("newchatsharing");
					msgintent.putExtra("message", idOfMessage);
					LocalBroadcastManager.getInstance(this).sendBroadcast(msgintent);
				}
				// Runs for every message that was sent, whether or not a new chat row was stored.
				ChatUtils.addbuddyToDB(chat_to, chat_text, chat_date + "", chat_time + "", "true");
			}
		}
	}
}
