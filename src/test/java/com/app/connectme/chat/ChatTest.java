package com.app.connectme.chat;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.app.connectme.ConnectMEPlus;
import com.app.connectme.R;
import com.app.connectme.VerifiedUser;
import com.app.connectme.app.ConnectMEApplication;
import com.app.connectme.database.DatabaseManager;
import com.app.connectme.modelclasses.ChatValueHolder;
import com.app.connectme.service.XMPPConnectService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.ContactListForChatActivity;
import org.linphone.FakeContactsProvider;
import org.linphone.FragmentsAvailable;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneLauncherActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.app.connectme.VerifiedUser.waitFor;
import static com.app.connectme.chat.ChatTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Text chat between two users on the local prosody: A through the app, B as a plain XMPP client. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	private String a, b;
	private Peer peer;

	@Before
	public void start() throws Exception {
		ChatTestSupport.setUp();
		// B's account is made first; A is the user whose connection the app holds after
		// connectChat.
		b = new VerifiedUser("971").digits;
		VerifiedUser me = new VerifiedUser("971");
		a = me.digits;
		me.connectChat();
		peer = new Peer(b);
	}

	@After
	public void stop() throws Exception {
		peer.connection.disconnect();
		ChatTestSupport.tearDown();
	}

	@Test
	public void newChatSendReceiveTickListAndClear() throws Exception {
		DatabaseManager db = ConnectMEApplication.getDBInstance();
		// the app signs in over TLS only
		assertTrue(XMPPConnectService.connection.isSecureConnection());
		VerifiedUser.addAppContacts(b);
		FakeContactsProvider.add("1", "Bo", null, b);
		// The chat page stays open below the chats and follows them; the helpdesk conversation is there once.
		LinphoneActivity main = Robolectric.buildActivity(LinphoneActivity.class).setup().get();
		// Services started while opening the main screen are dropped, so the next started service
		// checked is the chat push.
		shadowOf(main).clearStartedServices();
		main.findViewById(R.id.menu_chat).performClick();
		// The second tap on the chat tab must leave the chat list shown and must not add a second
		// helpdesk row.
		main.findViewById(R.id.menu_chat).performClick();
		assertEquals(FragmentsAvailable.CHAT_LIST, LinphoneActivity.currentFragment);
		assertEquals(1, ((ListView) main.findViewById(R.id.helpdesk_list)).getAdapter().getCount());

		// The new-chat action lists the contacts who use the app; tapping one opens the chat.
		main.findViewById(R.id.btn_new_chat).performClick();
		ContactListForChatActivity contacts = Robolectric.buildActivity(ContactListForChatActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		row(contacts, R.id.connectmelist, 0).performClick();
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(contacts).getNextStartedActivity()).setup().get();
		((EditText) chat.findViewById(R.id.edit_chat_message)).setText("hello :)");
		chat.findViewById(R.id.btn_chat_send).performClick();

		// Receipts and other JSON without a message key are skipped.
		JSONObject sent = peer.next("message");
		assertEquals("hello :)", sent.getString("message"));
		String id = sent.getString("idOfMessage");
		// A "1" marks a message that is sent but not yet confirmed. B's receipt below turns it
		// into "2".
		assertEquals("1", db.getChatHistoryRow(db, id).getIsRead());
		// The text is also pushed to B's number through the web service.
		Intent push = shadowOf(app()).getNextStartedService();
		// Robolectric records started services without running them, so the push service is run
		// here.
		Robolectric.buildIntentService(ChatPush.class, push).create().handleIntent();
		JSONArray pushes = VerifiedUser.outbox().getJSONArray("pushes");
		JSONObject pushed = null;
		// The outbox may hold pushes from other users, so the last one sent from A is kept.
		for (int i = 0; i < pushes.length(); i++) {
			pushed = a.equals(pushes.getJSONObject(i).getString("from")) ? pushes.getJSONObject(i) : pushed;
		}
		assertEquals(b, pushed.getString("to"));
		assertEquals("hello :)", pushed.getString("text"));

		// B's app confirms the delivery and answers; A confirms B's message in turn.
		peer.send(a, new JSONObject().put("responseStatus", "Received message").put("idOfMessage", id));
		// B's own message gets id b-1, and A must answer with a responseStatus carrying that id.
		peer.send(a, "b-1", "message", "hi A");
		assertEquals("b-1", peer.next("responseStatus").getString("idOfMessage"));
		// The notification, posted last, opens this chat through the launcher.
		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Wait until both messages are listed, A's own message shows the delivered tick "2", and
		// exactly one notification is posted.
		waitFor(() -> chat.chatValues.size() == 2 && "2".equals(chat.chatValues.get(0).getIsRead())
				&& shadowOf(notifications).size() == 1);
		ChatValueHolder answer = chat.chatValues.get(1);
		assertEquals("hi A", answer.getChatText());
		assertEquals("incoming", answer.getIsInOut());
		assertEquals(2, ((RecyclerView) chat.findViewById(R.id.chat_history)).getAdapter().getItemCount());
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals(LinphoneLauncherActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals("from_chat_push", ConnectMEPlus.isFromChatPush);
		assertEquals(b + "@localhost", ConnectMEPlus.user_to);

		// The chat page shows B with the last message; a tap opens the chat, a long press clears it.
		RecyclerView buddies = (RecyclerView) main.findViewById(R.id.buddy_list);
		assertEquals(1, buddies.getAdapter().getItemCount());
		assertEquals("Bo", ((TextView) row(main, R.id.buddy_list, 0).findViewById(R.id.txt_buddy_name)).getText().toString());
		assertEquals("hi A", ((TextView) row(main, R.id.buddy_list, 0).findViewById(R.id.txt_last_chat)).getText().toString());
		row(main, R.id.buddy_list, 0).performClick();
		Intent again = shadowOf(main).getNextStartedActivity();
		assertEquals(b + "@localhost", again.getStringExtra("user_to"));
		assertEquals(a + "@localhost", again.getStringExtra("user_from"));
		row(main, R.id.buddy_list, 0).performLongClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Deleting the conversation and refreshing the list run on the main looper, so both must
		// be drained before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, db.getChatHistory(db, b + "@localhost", a + "@localhost").size());
		assertEquals(0, buddies.getAdapter().getItemCount());

		// The contacts' favourites button shows the favourites on the main screen.
		contacts.findViewById(R.id.add_favorite).performClick();
		assertEquals(FragmentsAvailable.FAVORITES, LinphoneActivity.currentFragment);
	}

	@Test
	public void incomingLocationIsStoredUnreadAndDeliveryWhileChatClosed() throws Exception {
		DatabaseManager db = ConnectMEApplication.getDBInstance();
		// Both messages arrive while no chat screen is open, so they count as unread.
		peer.send(a, "hi", "message", "hi");
		// The coordinates are sent as JSON numbers and read back as the text "25.2" and "55.3".
		peer.send(a, "loc", "locationSharedImageData", "CCCC", "locationSharedLatitude", 25.2, "locationSharedLongitude", 55.3);
		// each is counted as unread for the conversation list and confirmed to B
		waitFor(() -> db.getChatHistory(db, b + "@localhost", a + "@localhost").size() == 2
				&& DatabaseManager.getBuddyChatcount(db, b) == 2);
		// Confirmations reach B in the order the messages were received.
		assertEquals("hi", peer.next("responseStatus").getString("idOfMessage"));
		assertEquals("loc", peer.next("responseStatus").getString("idOfMessage"));
		ChatValueHolder location = db.getChatHistoryRow(db, "loc");
		assertEquals("CCCC", location.getLocationSharedImageData());
		assertEquals("25.2", location.getLocationSharedLatitude());
		assertEquals("55.3", location.getLocationSharedLongitude());

		// Opening the chat reads them; a delivery confirmation while it is not shown only updates
		// the stored tick.
		ActivityController<ChatActivity> controller = openChat(b, a);
		ChatActivity chat = controller.get();
		// Opening the chat marks its messages read, which brings the unread count back to 0.
		assertEquals(0, DatabaseManager.getBuddyChatcount(db, b));
		((EditText) chat.findViewById(R.id.edit_chat_message)).setText("one");
		chat.findViewById(R.id.btn_chat_send).performClick();
		String id = peer.next("message").getString("idOfMessage");
		// Pausing hides the chat. The receipt then updates only the database row, while the row in
		// memory (index 2, after the two received ones) keeps "1".
		controller.pause();
		peer.send(a, new JSONObject().put("responseStatus", "Received message").put("idOfMessage", id));
		waitFor(() -> "2".equals(db.getChatHistoryRow(db, id).getIsRead()));
		assertEquals("1", chat.chatValues.get(2).getIsRead());
	}

	@Test
	public void serverUnreachable() throws Exception {
		// This drops the connection made in start, so the service builds a new one from the
		// preference.
		ChatTestSupport.tearDown();
		// The .invalid top-level domain is reserved and never resolves, so connecting fails.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("pref_xmpp_server", "xmpp.unreachable.invalid").commit();
		Robolectric.buildService(XMPPConnectService.class).create().startCommand(0, 1);
		// The connection object exists even though it never connects.
		waitFor(() -> XMPPConnectService.connection != null);
		ChatActivity chat = openChat(b, a).get();
		((EditText) chat.findViewById(R.id.edit_chat_message)).setText("lost");
		chat.findViewById(R.id.btn_chat_send).performClick();
		assertEquals(app().getString(R.string.chat_no_connection), ShadowToast.getTextOfLatestToast());
		// A send that fails adds no row to the chat.
		assertTrue(chat.chatValues.isEmpty());
		assertFalse(XMPPConnectService.connection.isConnected());
		// A connectivity change restarts the service instead of failing.
		new XMPPConnectionBroadcastReceiver().onReceive(app(), new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		assertEquals(XMPPConnectService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
	}
}
