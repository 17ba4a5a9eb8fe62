package com.app.connectme.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.app.connectme.R;
import com.app.connectme.app.ConnectMEApplication;
import com.app.connectme.database.DatabaseManager;
import com.app.connectme.modelclasses.ChatValueHolder;
import com.app.connectme.service.XMPPConnectService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.ChatContactsList;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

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
		a = newUser();
		b = newUser();
		signIn(a, "localhost");
		waitFor(() -> XMPPConnectService.connection != null && XMPPConnectService.connection.isAuthenticated());
		peer = new Peer(b);
	}

	@After
	public void stop() throws Exception {
		peer.connection.disconnect();
		ChatTestSupport.tearDown();
	}

	@Test
	public void sendReceiveTickListAndClear() throws Exception {
		DatabaseManager db = ConnectMEApplication.getDBInstance();
		ChatActivity chat = openChat(b, a).get();
		((EditText) chat.findViewById(R.id.edit_chat_message)).setText("hello :)");
		chat.findViewById(R.id.btn_chat_send).performClick();

		JSONObject sent = peer.next("message");
		assertEquals("hello :)", sent.getString("message"));
		String id = sent.getString("idOfMessage");
		assertEquals("1", db.getChatHistoryRow(db, id).getIsRead());
		// The text is also pushed through the web service.
		assertEquals(ChatPush.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

		// B's app confirms the delivery and answers; A confirms B's message in turn.
		peer.send(a, new JSONObject().put("responseStatus", "Received message").put("idOfMessage", id));
		peer.send(a, "b-1", "message", "hi A");
		assertEquals("b-1", peer.next("responseStatus").getString("idOfMessage"));
		waitFor(() -> chat.chatValues.size() == 2 && "2".equals(chat.chatValues.get(0).getIsRead()));
		ChatValueHolder answer = chat.chatValues.get(1);
		assertEquals("hi A", answer.getChatText());
		assertEquals("incoming", answer.getIsInOut());
		assertEquals(2, ((RecyclerView) chat.findViewById(R.id.chat_history)).getAdapter().getItemCount());
		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).size());

		// The conversation list shows B with the last message; a long press clears the conversation.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ChatContactsList list = new ChatContactsList();
		host.getFragmentManager().beginTransaction().add(android.R.id.content, list).commitNow();
		assertEquals(1, ((ListView) host.findViewById(R.id.helpdesk_list)).getAdapter().getCount());
		TextView name = (TextView) row(host, R.id.buddy_list, 0).findViewById(R.id.txt_buddy_name);
		assertEquals(b, name.getText().toString());
		assertEquals("hi A", ((TextView) row(host, R.id.buddy_list, 0).findViewById(R.id.txt_last_chat)).getText().toString());
		row(host, R.id.buddy_list, 0).performLongClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, db.getChatHistory(db, b + "@localhost", a + "@localhost").size());
		assertEquals(0, ((RecyclerView) host.findViewById(R.id.buddy_list)).getAdapter().getItemCount());

		// The new-chat action opens the contacts to chat with.
		host.findViewById(R.id.btn_new_chat).performClick();
		assertEquals("org.linphone.ContactListForChatActivity",
				shadowOf(host).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void incomingMessageTypesAndDeliveryWhileChatClosed() throws Exception {
		DatabaseManager db = ConnectMEApplication.getDBInstance();
		peer.send(a, "img", "image", "http://s3/i.jpg?s=1", "placeHolderImage", "AAAA");
		peer.send(a, "aud", "audiourl", "http://s3/a.3gp?s=1");
		peer.send(a, "vid", "videourl", "http://s3/v.mp4?s=1", "placeHolderImage", "BBBB");
		peer.send(a, "con", "sharedContactName", "Carol", "sharedContactNumber", "555");
		peer.send(a, "loc", "locationSharedImageData", "CCCC", "locationSharedLatitude", 25.2, "locationSharedLongitude", 55.3);
		waitFor(() -> db.getChatHistory(db, b + "@localhost", a + "@localhost").size() == 5);

		ChatValueHolder image = db.getChatHistoryRow(db, "img");
		assertEquals("image", image.getChatText());
		assertEquals("http://s3/i.jpg?s=1", image.getImage());
		assertEquals("AAAA", image.getPlaceHolderImage());
		assertEquals("3", image.getMsgStatus());
		assertEquals("http://s3/a.3gp?s=1", db.getChatHistoryRow(db, "aud").getAudio());
		assertEquals("BBBB", db.getChatHistoryRow(db, "vid").getVideoPlaceholder());
		assertEquals("http://s3/v.mp4?s=1", db.getChatHistoryRow(db, "vid").getVideoUrl());
		assertEquals("Carol", db.getChatHistoryRow(db, "con").getContact_name());
		assertEquals("555", db.getChatHistoryRow(db, "con").getContact_number());
		ChatValueHolder location = db.getChatHistoryRow(db, "loc");
		assertEquals("CCCC", location.getLocationSharedImageData());
		assertEquals("25.2", location.getLocationSharedLatitude());
		// Each one is confirmed to B, and counted as unread for the conversation list.
		for (int i = 0; i < 5; i++) {
			peer.next("responseStatus");
		}
		assertTrue(DatabaseManager.getBuddyChatcount(db, b) > 0);

		// Opening the chat reads them; a delivery confirmation while it is not shown only updates
		// the stored tick.
		ActivityController<ChatActivity> controller = openChat(b, a);
		ChatActivity chat = controller.get();
		assertEquals(0, DatabaseManager.getBuddyChatcount(db, b));
		((EditText) chat.findViewById(R.id.edit_chat_message)).setText("one");
		chat.findViewById(R.id.btn_chat_send).performClick();
		String id = peer.next("message").getString("idOfMessage");
		controller.pause();
		peer.send(a, new JSONObject().put("responseStatus", "Received message").put("idOfMessage", id));
		waitFor(() -> "2".equals(db.getChatHistoryRow(db, id).getIsRead()));
		assertEquals("1", chat.chatValues.get(5).getIsRead());
	}

	@Test
	public void serverUnreachable() throws Exception {
		ChatTestSupport.tearDown();
		signIn(a, "xmpp.unreachable.invalid");
		waitFor(() -> XMPPConnectService.connection != null);
		Thread.sleep(1000);
		ChatActivity chat = openChat(b, a).get();
		((EditText) chat.findViewById(R.id.edit_chat_message)).setText("lost");
		chat.findViewById(R.id.btn_chat_send).performClick();
		assertEquals(app().getString(R.string.chat_no_connection), ShadowToast.getTextOfLatestToast());
		assertTrue(chat.chatValues.isEmpty());
		assertFalse(XMPPConnectService.connection.isConnected());
		// A connectivity change restarts the service instead of failing.
		new XMPPConnectionBroadcastReceiver().onReceive(app(), new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		assertEquals(XMPPConnectService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
	}
}
