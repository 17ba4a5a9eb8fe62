package com.app.connectme.chat;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.app.connectme.R;
import com.app.connectme.app.ConnectMEApplication;
import com.app.connectme.database.DatabaseManager;
import com.app.connectme.service.XMPPConnectService;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: accounts on the local prosody, user A signed in through the app's XMPPConnectService,
 * user B as a plain Smack client, and running the app's services and screens.
 */
class ChatTestSupport {

	static final String PASSWORD = "YOUR_XMPP_PASSWORD";
	static final String PROSODY_CONFIG = "stubs/prosody/prosody.cfg.lua";

	/** A content provider answering every query with rows (none: an empty address book). */
	public static class Rows extends ContentProvider {
		static final List<Object[]> rows = new ArrayList<Object[]>();

		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection == null ? new String[] { "display_name" } : projection);
			for (Object[] row : rows) {
				cursor.addRow(row);
			}
			return cursor;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void setUp() throws Exception {
		// The app's database singletons outlive a test's application.
		ConnectMEApplication.dbManager = null;
		Field instance = DatabaseManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		ConnectMEApplication.buildernotification = null;
		Rows.rows.clear();
		Robolectric.buildContentProvider(Rows.class).create("com.android.contacts");
	}

	static void tearDown() throws Exception {
		if (XMPPConnectService.connection != null) {
			XMPPConnectService.connection.disconnect();
		}
		XMPPConnectService.connection = null;
	}

	/** A new account on the local prosody, named by a fresh number. */
	static String newUser() throws Exception {
		String user = "9715" + (System.nanoTime() % 100000000L);
		ProcessBuilder prosodyctl = new ProcessBuilder("prosodyctl", "--config", PROSODY_CONFIG, "register", user, "localhost",
				PASSWORD).inheritIO();
		prosodyctl.environment().putIfAbsent("STUBS_DATA", new File("stubs/data").getAbsolutePath());
		Process register = prosodyctl.start();
		assertEquals(0, register.waitFor());
		return user;
	}

	/** Signs the app in as user, the way verification leaves the preferences, and starts its XMPP service. */
	static void signIn(String user, String xmppServer) {
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("pref_username_key", user)
				.putString(app().getString(R.string.connectmeuser), user).putString("pref_xmpp_server", xmppServer).commit();
		Robolectric.buildService(XMPPConnectService.class).create().startCommand(0, 1);
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	static ActivityController<ChatActivity> openChat(String to, String from) {
		Intent intent = new Intent(app(), ChatActivity.class).putExtra("user_to", to + "@localhost")
				.putExtra("user_from", from + "@localhost").putExtra("user_status", 1).putExtra("user_name", to);
		return Robolectric.buildActivity(ChatActivity.class, intent).setup();
	}

	/** The view of a chat row, laid out. */
	static View row(Activity activity, int recyclerId, int position) throws Exception {
		RecyclerView list = (RecyclerView) activity.findViewById(recyclerId);
		list.scrollToPosition(position);
		waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** Runs the service the app started last, on this thread. */
	static void runStartedService() throws Exception {
		Intent intent = shadowOf(app()).getNextStartedService();
		Class<?> type = Class.forName(intent.getComponent().getClassName());
		Object service = Robolectric.buildService((Class) type, intent).create().get();
		Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** User B: a plain XMPP client. */
	static class Peer {
		final XMPPTCPConnection connection;
		final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<JSONObject>();

		Peer(String user) throws Exception {
			ConnectionConfiguration config = new ConnectionConfiguration("localhost", 5222, "localhost");
			config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
			connection = new XMPPTCPConnection(config);
			connection.connect();
			connection.login(user, PASSWORD);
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
			JSONObject json = new JSONObject().put("date", (double) System.currentTimeMillis())
					.put("time", (double) System.currentTimeMillis()).put("latitude", 0).put("longitude", 0)
					.put("idOfMessage", id);
			for (int i = 0; i < keysAndValues.length; i += 2) {
				json.put((String) keysAndValues[i], keysAndValues[i + 1]);
			}
			send(to, json);
		}
	}
}
