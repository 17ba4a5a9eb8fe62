package com.app.connectme.chat;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.app.connectme.app.ConnectMEApplication;
import com.app.connectme.database.DatabaseManager;
import com.app.connectme.service.XMPPConnectService;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;
import org.linphone.FakeContactsProvider;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static com.app.connectme.VerifiedUser.waitFor;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers of the chat: a fresh app state, the app's screens and services, and user B as a plain
 * Smack client (users are VerifiedUsers, whose accounts the web-service stand-in makes on the local prosody).
 */
class ChatTestSupport {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The app's database singletons outlive a test's application; the address book starts empty. */
	static void setUp() throws Exception {
		// The static database singletons would otherwise keep the previous test's application and
		// file. mInstance is private, hence the reflection.
		ConnectMEApplication.dbManager = null;
		Field instance = DatabaseManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		// The notification builder is cleared too, since it would otherwise carry over from the
		// previous test.
		ConnectMEApplication.buildernotification = null;
		// Contacts are cleared first so the provider registered for this test's resolver starts
		// empty.
		FakeContactsProvider.contacts.clear();
		Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
	}

	static void tearDown() throws Exception {
		// Tolerates the case with no connection. Nulling the connection makes the next connectChat
		// or service start build a new one.
		if (XMPPConnectService.connection != null) {
			XMPPConnectService.connection.disconnect();
		}
		XMPPConnectService.connection = null;
	}

	static ActivityController<ChatActivity> openChat(String to, String from) {
		// Callers pass bare numbers; the @localhost domain is appended here.
		Intent intent = new Intent(app(), ChatActivity.class).putExtra("user_to", to + "@localhost")
				.putExtra("user_from", from + "@localhost").putExtra("user_status", 1).putExtra("user_name", to);
		return Robolectric.buildActivity(ChatActivity.class, intent).setup();
	}

	/** The view of a chat row, laid out. */
	static View row(Activity activity, int recyclerId, int position) throws Exception {
		RecyclerView list = (RecyclerView) activity.findViewById(recyclerId);
		// Rows off screen have no view holder until scrolled to and laid out, hence the wait.
		list.scrollToPosition(position);
		waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** Runs the next service the app started, on this thread. */
	static void runStartedService() throws Exception {
		// Fails if no service was started. onHandleIntent must be declared on the service class
		// itself, because getDeclaredMethod ignores inherited methods.
		Intent intent = shadowOf(app()).getNextStartedService();
		Class<?> type = Class.forName(intent.getComponent().getClassName());
		Object service = Robolectric.buildService((Class) type, intent).create().get();
		Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, intent);
		// UI work posted by the service runs before the caller's assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** User B: a plain XMPP client. */
	static class Peer {
		final XMPPTCPConnection connection;
		final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<JSONObject>();

		Peer(String user) throws Exception {
			// B connects on port 5222 with TLS disabled, unlike the app.
			ConnectionConfiguration config = new ConnectionConfiguration("localhost", 5222, "localhost");
			config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
			connection = new XMPPTCPConnection(config);
			connection.connect();
			connection.login(user, "YOUR_XMPP_PASSWORD");
			// Only chat-type messages with a body are queued. A body that is not JSON makes the
			// listener throw.
			connection.addPacketListener(packet -> {
				String body = ((Message) packet).getBody();
				if (body != null) {
					try {
						received.add(new JSONObject(body));
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			}, new MessageTypeFilter(Message.Type.chat));
		}

		/** The next message B receives that carries this key. */
		JSONObject next(String key) throws Exception {
			while (true) {
				// Waits up to 60 s for each message and fails on timeout. Messages without the key
				// are dropped, not kept for a later call.
				JSONObject json = received.poll(60, TimeUnit.SECONDS);
				assertNotNull("no message with " + key, json);
				if (json.has(key)) {
					return json;
				}
			}
		}

		void send(String to, JSONObject json) throws Exception {
			Message message = new Message(to + "@localhost", Message.Type.chat);
			message.setBody(json.toString());
			connection.sendPacket(message);
		}

		/** A message as the app writes it: date, time, coordinates, id, plus the given keys. */
		void send(String to, String id, Object... keysAndValues) throws Exception {
			// Date and time are doubles of the current millis, and the coordinates are 0. Given
			// keys are added afterwards and overwrite these defaults.
			JSONObject json = new JSONObject().put("date", (double) System.currentTimeMillis())
					.put("time", (double) System.currentTimeMillis()).put("latitude", 0).put("longitude", 0)
					.put("idOfMessage", id);
			// Arguments alternate key, value. An odd count throws on the last key.
			for (int i = 0; i < keysAndValues.length; i += 2) {
				json.put((String) keysAndValues[i], keysAndValues[i + 1]);
			}
			send(to, json);
		}
	}
}
