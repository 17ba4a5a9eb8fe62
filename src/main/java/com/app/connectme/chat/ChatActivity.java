/*
 * Runs one chat, identified by the user_to and user_from JIDs from the intent extras, over
 * DatabaseManager rows shown in a RecyclerView through ChatHistoryAdapterNew. Text goes out as a
 * JSON body in a Smack chat Message over XMPPConnectService.connection. Attachments picked from
 * the menu grid come back through onActivityResult: images and audio go to upload services, and
 * locations and contacts go through ChatUtils.sendMessageToServer. Every outgoing row is built by
 * newOutgoingRow and then stored and shown by showOutgoingRow. A local broadcast receiver, live
 * from onCreate to onDestroy, refreshes rows by message id, while onResume and onPause set and
 * clear ConnectMEPlus.number_from_chat and reset the unread counters.
 */
package com.app.connectme.chat;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.connectme.ConnectMEPlus;
import com.app.connectme.R;
import com.app.connectme.adapters.ChatHistoryAdapterNew;
import com.app.connectme.adapters.ChatMenuGridAdapter;
import com.app.connectme.app.ConnectMEApplication;
import com.app.connectme.database.DatabaseManager;
import com.app.connectme.modelclasses.ChatValueHolder;
import com.app.connectme.multiuploading.UploadAudioService;
import com.app.connectme.multiuploading.UploadMultipleImageService;
import com.app.connectme.pick.Action;
import com.app.connectme.pick.MainActivity;
import com.app.connectme.service.XMPPConnectService;
import com.app.connectme.utils.AudioRecord;
import com.app.connectme.utils.ChatUtils;
import com.app.connectme.utils.DateTimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.json.JSONObject;
import org.linphone.LocationShareActivity;

/**
 * The conversation with one buddy: its messages, newest at the bottom (older pages load when
 * scrolled to the top), sending text, and the attachment menu for images, voice notes, locations,
 * contacts and an instant conference.
 */
public class ChatActivity extends Activity implements View.OnClickListener {

	/**
	 * Distinguish the four picker results in onActivityResult.
	 */
	private static final int REQUEST_GALLERY = 1;
	private static final int REQUEST_AUDIO = 2;
	private static final int REQUEST_LOCATION = 3;
	private static final int REQUEST_CONTACT = 4;

	/**
	 * user_to must contain "@", since the buddy's number is always taken as the part before it.
	 */
	String user_to, user_from, user_name;
	DatabaseManager dbManager;
	/**
	 * Passed to the adapter. onResume refills it in place, and its size serves as the paging
	 * offset and the position for new rows.
	 */
	List<ChatValueHolder> chatValues = new ArrayList<ChatValueHolder>();
	ChatHistoryAdapterNew adapter;
	RecyclerView recyclerView;
	LinearLayoutManager layoutManager;
	EditText editMessage;
	GridView menuGrid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_screen);

		Bundle extras = getIntent().getExtras();
		user_to = extras.getString("user_to");
		user_from = extras.getString("user_from");
		user_name = extras.getString("user_name");
		dbManager = ConnectMEApplication.getDBInstance();

		((TextView) findViewById(R.id.txt_chat_name)).setText(user_name);
		editMessage = (EditText) findViewById(R.id.edit_chat_message);
		findViewById(R.id.btn_chat_back).setOnClickListener(this);
		findViewById(R.id.btn_chat_send).setOnClickListener(this);
		findViewById(R.id.btn_chat_attach).setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.chat_history);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		adapter = new ChatHistoryAdapterNew(this, chatValues, user_from, user_to);
		recyclerView.setAdapter(adapter);
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView view, int dx, int dy) {
				// An upward scroll with the first row visible loads the next older page, offset by
				// the rows already shown. Rows are inserted at 0 from last to first so their order
				// is kept; for example, [a, b, c] is inserted as c, then b, then a, which leaves
				// a, b, c at the top.
				if (dy < 0 && layoutManager.findFirstVisibleItemPosition() == 0) {
					List<ChatValueHolder> older = dbManager.getChatHistoryRange(dbManager, user_to, user_from, chatValues.size());
					for (int i = older.size() - 1; i >= 0; i--) {
						adapter.insert(0, older.get(i));
					}
				}
			}
		});

		menuGrid = (GridView) findViewById(R.id.chat_menu_grid);
		// Icons and names must have the same length and order, because grid positions 0 to 4 are
		// the cases of onMenuItem.
		List<Integer> menuIcons = Arrays.asList(R.drawable.gallery, R.drawable.chat_menu_audio,
				R.drawable.chat_location, R.drawable.default_icon_contact, R.drawable.call_icon);
		ArrayList<String> menuNames = new ArrayList<String>(Arrays.asList(getString(R.string.chat_menu_gallery),
				getString(R.string.chat_menu_audio), getString(R.string.chat_menu_location),
				getString(R.string.chat_menu_contact), getString(R.string.chat_menu_conference)));
		menuGrid.setAdapter(new ChatMenuGridAdapter(this, menuIcons, menuNames));
		menuGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				menuGrid.setVisibility(View.GONE);
				onMenuItem(position);
			}
		});

		// Every message change is announced with one of these actions, and onReceive reads the
		// message id from the "message" extra.
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "newchatsharing", "update_message_read_status", "download_dataupload",
				"reloading_data", "chat_audio_sharing", "multipleimagesharing", "multipleimagesharing_updateview" }) {
			filter.addAction(action);
		}
		LocalBroadcastManager.getInstance(this).registerReceiver(chatReceiver, filter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// While this chat is shown, XMPPConnectService announces its new messages here.
		ConnectMEPlus.number_from_chat = user_to.substring(0, user_to.indexOf("@"));
		// The buddy's unread count is reset to 0 because the chat is now on screen.
		dbManager.updateBuddyChatcount(dbManager, ConnectMEPlus.number_from_chat, 0);
		chatValues.clear();
		// Reloaded from offset 0 on each resume so rows changed while away appear, then scrolled
		// to the newest.
		chatValues.addAll(dbManager.getChatHistoryRange(dbManager, user_to, user_from, 0));
		adapter.notifyDataSetChanged();
		recyclerView.scrollToPosition(chatValues.size() - 1);

		// The messages are read now: the chat notification starts afresh.
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(ConnectMEApplication.messageNotificationId);
		ConnectMEApplication.buildernotification = null;
		ConnectMEApplication.NOTIFICATION_MESSAGE_COUNT = 0;
		ConnectMEPlus.isFromChatPush = "";
		// This clears every key in ConnectMEApplication.prefs, not only a counter.
		ConnectMEApplication.prefs.edit().clear().commit();
		ChatUtils.setBadge(this, 0);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cleared so no chat counts as open while this screen is paused.
		ConnectMEPlus.number_from_chat = "";
		// Stops a voice note that may still be playing.
		adapter.stopMediaPlayer();
	}

	@Override
	protected void onDestroy() {
		// Matches the registration in onCreate, so rows keep updating even while the activity is
		// paused.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(chatReceiver);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_chat_back) {
			finish();
		} else if (v.getId() == R.id.btn_chat_attach) {
			// Attach toggles the menu grid, and picking an item hides it again.
			menuGrid.setVisibility(menuGrid.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		} else if (v.getId() == R.id.btn_chat_send) {
			sendTextMessage();
		}
	}

	private void onMenuItem(int position) {
		switch (position) {
		case 0:
			Intent gallery = new Intent(this, MainActivity.class);
			gallery.setAction(Action.ACTION_MULTIPLE_PICK);
			startActivityForResult(gallery, REQUEST_GALLERY);
			break;
		case 1:
			startActivityForResult(new Intent(this, AudioRecord.class).putExtra("from", user_from).putExtra("to", user_to),
					REQUEST_AUDIO);
			break;
		case 2:
			startActivityForResult(new Intent(this, LocationShareActivity.class).putExtra("from", user_from)
					.putExtra("to", user_to), REQUEST_LOCATION);
			break;
		case 3:
			startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI),
					REQUEST_CONTACT);
			break;
		case 4:
			// The flag and contact tell InstantConferenceContactSelectActivity which buddy to
			// preselect.
			ChatUtils.CONF_FROM_CHAT_ACTIVITY = true;
			ChatUtils.setConfContact(user_to.substring(0, user_to.indexOf("@")));
			startActivity(new Intent(this, InstantConferenceContactSelectActivity.class));
			break;
		}
	}

	/**
	 * Requires both a network and a live XMPP connection. Otherwise it shows the toast itself, so
	 * callers simply return.
	 */
	private boolean isConnected() {
		if (ChatUtils.isNetworkAvailable(this) && XMPPConnectService.connection != null
				&& XMPPConnectService.connection.isConnected()) {
			return true;
		}
		Toast.makeText(this, R.string.chat_no_connection, Toast.LENGTH_SHORT).show();
		return false;
	}

	private void sendTextMessage() {
		String text = editMessage.getText().toString();
		// Blank text is dropped silently; a missing connection shows isConnected's toast.
		if (text.trim().length() == 0 || !isConnected()) {
			return;
		}
		// The row is built before sending so the JSON body and the stored row share the same date,
		// time and id.
		Vector chatRow = newOutgoingRow(text, "1");
		try {
			JSONObject chatdata = new JSONObject();
			chatdata.put("message", text);
			chatdata.put("latitude", 0);
			chatdata.put("longitude", 0);
			chatdata.put("date", chatRow.get(0));
			chatdata.put("time", chatRow.get(1));
			// The row's id at index 10 goes into the body, and the same id later finds the row
			// again in chatReceiver.
			chatdata.put("idOfMessage", chatRow.get(10));
			Message msg = new Message(user_to, Message.Type.chat);
			msg.setBody(chatdata.toString());
			DeliveryReceiptManager.addDeliveryReceiptRequest(msg);
			XMPPConnectService.connection.sendPacket(msg);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// The push goes to the buddy's number, the JID part before "@".
		ChatUtils.sendChatPush(this, text, user_to.substring(0, user_to.indexOf("@")));
		editMessage.setText("");
		// The row is stored and shown only after a successful send.
		showOutgoingRow(chatRow);
	}

	/** The first eleven values of an outgoing row, as insertChatData reads them, with a new message id. */
	private Vector newOutgoingRow(String text, String msgStatus) {
		// Row indexes: 0 date, 1 time, 2 to, 3 from, 4 text, 5 and 6 zero coordinates, 7 status, 8
		// direction, 9 "1", 10 id. The id is derived from both JIDs and this date and time.
		double chat_date = DateTimeUtils.getCurrentDate();
		double chat_time = DateTimeUtils.getCurrentTime();
		Vector chatRow = new Vector();
		chatRow.add(chat_date);
		chatRow.add(chat_time);
		chatRow.add(user_to);
		chatRow.add(user_from);
		chatRow.add(text);
		chatRow.add(0.0);
		chatRow.add(0.0);
		chatRow.add(msgStatus);
		chatRow.add("outgoing");
		chatRow.add("1");
		chatRow.add(ChatUtils.idOfMessage(user_to, user_from, chat_date + "", chat_time + ""));
		return chatRow;
	}

	/** Stores the row, adds it to the list and updates the buddy's last message. */
	private void showOutgoingRow(Vector chatRow) {
		// Stored first, because the adapter receives the row as read back from the database by its
		// id.
		dbManager.insertChatData(chatRow);
		adapter.insert(chatValues.size(), dbManager.getChatHistoryRow(dbManager, chatRow.get(10).toString()));
		recyclerView.scrollToPosition(chatValues.size() - 1);
		// The buddy's last message is set from the row's text (index 4), date and time.
		ChatUtils.addbuddyToDB(user_to, chatRow.get(4).toString(), chatRow.get(0) + "", chatRow.get(1) + "", "true");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled pickers are ignored.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == REQUEST_GALLERY) {
			Intent upload = new Intent(this, UploadMultipleImageService.class);
			upload.putExtra(UploadMultipleImageService.ARG_FILE_PATH, data.getStringArrayExtra("all_path"));
			upload.putExtra(UploadMultipleImageService.FROM, user_from);
			upload.putExtra(UploadMultipleImageService.TO, user_to);
			upload.putExtra("username", user_name);
			startService(upload);
		} else if (requestCode == REQUEST_AUDIO) {
			String path = data.getStringExtra("urlData");
			String fileName = new File(path).getName();
			Vector chatRow = newOutgoingRow("audio", "2");
			// Eight values pad the row so the file name sits at index 18 (11 + 8 = 19 values).
			chatRow.addAll(Arrays.asList("", "", "", "", "", "", "", fileName));
			showOutgoingRow(chatRow);
			Intent upload = new Intent(this, UploadAudioService.class);
			upload.putExtra(UploadAudioService.ARG_FILE_PATH, path);
			upload.putExtra(UploadAudioService.FROM, user_from);
			upload.putExtra(UploadAudioService.TO, user_to);
			upload.putExtra(UploadAudioService.FILE_NAME, fileName);
			upload.putExtra(UploadAudioService.FILE_idOfMessage, chatRow.get(10).toString());
			// Computed after showOutgoingRow has added the row, so it is that row's position; for
			// example, 20 rows gives "19".
			upload.putExtra(UploadAudioService.FILE_MEMORY, "" + (chatValues.size() - 1));
			startService(upload);
		} else if (requestCode == REQUEST_LOCATION && isConnected()) {
			String image = data.getStringExtra("uri");
			Vector chatRow = newOutgoingRow("Location", "1");
			// Four blanks place the image URI at index 15 and the shared latitude and longitude at
			// 16 and 17.
			chatRow.addAll(Arrays.asList("", "", "", "", image, ConnectMEPlus.latitude, ConnectMEPlus.longitude));
			ChatUtils.sendMessageToServer("location", user_to, data.getStringExtra("filename"), image, chatRow.get(10).toString());
			ConnectMEPlus.isLocation = false;
			showOutgoingRow(chatRow);
		} else if (requestCode == REQUEST_CONTACT && isConnected()) {
			// Only the first row of the picked phone entry is read, giving its name and number.
			Cursor cursor = getContentResolver().query(data.getData(), new String[] {
					ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER },
					null, null, null);
			cursor.moveToFirst();
			String name = cursor.getString(0);
			String number = cursor.getString(1);
			cursor.close();
			Vector chatRow = newOutgoingRow("Contact", "1");
			// The name goes to index 11 and the number to index 12.
			chatRow.addAll(Arrays.asList(name, number));
			ChatUtils.sendMessageToServer("contact", user_to, number, name, chatRow.get(10).toString());
			showOutgoingRow(chatRow);
		}
	}

	/**
	 * A message of this chat was added or changed (received, delivered, uploaded, downloaded): its
	 * row is shown anew, or added at the bottom.
	 */
	private BroadcastReceiver chatReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String idOfMessage = intent.getStringExtra("message");
			ChatValueHolder row = dbManager.getChatHistoryRow(dbManager, idOfMessage);
			// Broadcasts about other chats are ignored, compared by the row's recipient JID.
			if (!user_to.equals(row.getChatTo())) {
				return;
			}
			// A row already shown is updated in place. Otherwise it is appended and scrolled to,
			// and the unread count is reset because it is being seen.
			for (int i = 0; i < chatValues.size(); i++) {
				if (idOfMessage.equals(chatValues.get(i).getId_ofMessage())) {
					adapter.updateRow(i, row);
					return;
				}
			}
			adapter.insert(chatValues.size(), row);
			recyclerView.scrollToPosition(chatValues.size() - 1);
			dbManager.updateBuddyChatcount(dbManager, user_to.substring(0, user_to.indexOf("@")), 0);
		}
	};
}
