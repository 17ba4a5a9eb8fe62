/*
 * Robolectric tests of the chat screen and the gallery that use only the app's local database.
 * Each test resets the database singletons through ChatTestSupport.setUp, writes rows through
 * DatabaseManager, then opens ChatActivity or the gallery's MainActivity and checks what it loads,
 * shows or starts. store and announce together act out an arriving message: the row goes into the
 * database first, then a local broadcast names its id to the open chat. One test writes an
 * old-schema database file by hand and checks that DatabaseManager upgrades it when it opens it.
 */
package com.app.connectme.chat;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.app.connectme.FakeMediaProvider;
import com.app.connectme.R;
import com.app.connectme.app.ConnectMEApplication;
import com.app.connectme.database.DatabaseManager;
import com.app.connectme.modelclasses.ChatValueHolder;
import com.app.connectme.pick.MainActivity;
import com.app.connectme.utils.ChatUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import static com.app.connectme.chat.ChatTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat screen's own rules, without servers: paging, which rows it shows, its menu; the gallery and map screens. */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {

	/**
	 * The singleton fetched after the reset in start, so rows written here land in the same
	 * manager the opened activities read.
	 */
	private DatabaseManager db;

	@Before
	public void start() throws Exception {
		// Clears DatabaseManager's static instance and the application's cached manager; it must
		// run before getDBInstance, or db could be a manager held over from an earlier test's
		// application.
		ChatTestSupport.setUp();
		db = ConnectMEApplication.getDBInstance();
	}

	/**
	 * The vector is positional: the date fills the first two slots and the id is passed twice, so
	 * a stored row reads back with its id as chat text. For example, store("222", "m3", 1000003)
	 * gives a row whose getChatText is "m3".
	 */
	private void store(String to, String id, double date) {
		db.insertChatData(new Vector<Object>(Arrays.asList(date, date, to + "@localhost", "111@localhost", id, 0.0, 0.0, "1",
				"outgoing", "1", id)));
	}

	/**
	 * The looper is idled after the broadcast so the activity's receiver has run before the caller
	 * asserts on chatValues.
	 */
	private void announce(ChatActivity chat, String id) {
		LocalBroadcastManager.getInstance(chat).sendBroadcast(new Intent("multipleimagesharing").putExtra("message", id));
		shadowOf(chat.getMainLooper()).idle();
	}

	@Test
	public void pagesOlderMessagesAndShowsOnlyItsOwnRows() throws Exception {
		// 25 rows with rising dates are five more than the 20 the first load holds, so scrolling
		// up has exactly one older batch to fetch.
		for (int i = 0; i < 25; i++) {
			store("222", "m" + i, 1000000 + i);
		}
		ChatActivity chat = openChat("222", "111").get();
		// The first load keeps the newest 20 by date, m5 to m24, oldest first, so index 0 is m5.
		assertEquals(20, chat.chatValues.size());
		assertEquals("m5", chat.chatValues.get(0).getChatText());
		((RecyclerView) chat.findViewById(R.id.chat_history)).scrollBy(0, -100000);
		// Scrolling far past the top makes the screen load the older rows: all 25 are now held and
		// m0 comes first.
		assertEquals(25, chat.chatValues.size());
		assertEquals("m0", chat.chatValues.get(0).getChatText());

		store("333", "other", 2000000);
		// A row addressed to 333 is announced in the chat with 222; the size staying at 25 shows
		// the screen adds no rows from other conversations.
		announce(chat, "other");
		assertEquals(25, chat.chatValues.size());
		store("222", "mine", 2000000);
		announce(chat, "mine");
		// A row of this conversation is appended after the existing 25, at index 25.
		assertEquals("mine", chat.chatValues.get(25).getChatText());
	}

	@Test
	public void anOlderDatabaseIsUpgradedToReadVideosAndCountBuddies() {
		// an older version's file: no video columns, buddies with a send status but no unread count
		File file = app().getDatabasePath("wave_messenger.db");
		// The databases directory may not exist yet in a fresh Robolectric run, and
		// openOrCreateDatabase needs it.
		file.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		old.execSQL("CREATE TABLE tbl_chatHistory (slno INTEGER PRIMARY KEY, chat_date DATE, chat_time DATE, chat_from TEXT,"
				+ " chat_to TEXT, chat_text TEXT, latitude TEXT, longitude TEXT, msg_status TEXT, is_incoming_outgoing TEXT,"
				+ " is_read TEXT, shared_contact_name TEXT, shared_contact_number TEXT, placeHolderImage TEXT, image TEXT,"
				+ " locationSharedImageData TEXT, locationSharedLatitude TEXT, locationSharedLongitude TEXT, audioShared TEXT,"
				+ " idOfMessage TEXT)");
		old.execSQL("CREATE TABLE tbl_buddylist (slno INTEGER PRIMARY KEY, buddy_name TEXT, name TEXT, number TEXT,"
				+ " recent_chat TEXT, date_time DATE, send_status TEXT)");
		old.execSQL("INSERT INTO tbl_buddylist (buddy_name, name, number, recent_chat, date_time, send_status)"
				+ " VALUES ('222', '222@localhost', '222', 'hi', 1000000, 'true')");
		// The file is stamped with version 3 so that opening it through DatabaseManager goes
		// through upgrading rather than creating.
		old.setVersion(3);
		// Closed so the app's helper is the only one holding the file when it opens it.
		old.close();

		// The buddy row written before the upgrade must be readable for its count, and gives 0.
		assertEquals(0, DatabaseManager.getBuddyChatcount(db, "222"));
		// 21 positional values: the last two fill the video placeholder and video URL, which the
		// hand-written table had no columns for.
		db.insertChatData(new Vector<Object>(Arrays.asList(1.0, 1.0, "222@localhost", "111@localhost", "", 0.0, 0.0, "1",
				"outgoing", "1", "v", "", "", "", "", "", "", "", "", "still.png", "clip.mp4")));
		assertEquals("still.png", db.getChatHistoryRow(db, "v").getVideoPlaceholder());
		assertEquals("clip.mp4", db.getChatHistoryRow(db, "v").getVideoUrl());
	}

	@Test
	public void theSharedHelperWritesToTheNewFileOnceTheDatabaseIsDeleted() {
		store("222", "old", 1000000);
		// A separate manager deletes the file while db, the singleton, stays in use; the following
		// store goes through that singleton.
		new DatabaseManager(app()).deleteDatabase();
		store("222", "new", 2000000);
		DatabaseManager file = new DatabaseManager(app());
		List<ChatValueHolder> rows = file.getChatHistory(file, "222@localhost", "111@localhost");
		// A fresh manager sees only the row written after the delete, so the singleton wrote to
		// the recreated file and the old row is gone.
		assertEquals(1, rows.size());
		assertEquals("new", rows.get(0).getChatText());
	}

	@Test
	public void aRowShowsItsOwnLocationAndAnOutgoingRowFillsTheWidth() throws Exception {
		store("222", "plain", 1000000);
		store("222", "greenwich", 1000001);
		// Only the greenwich row gets a latitude, set by raw SQL.
		db.getWritableDatabase().execSQL("UPDATE tbl_chatHistory SET latitude = ? WHERE idOfMessage = ?", new Object[] { "51.5", "greenwich" });
		RecyclerView list = (RecyclerView) openChat("222", "111").get().findViewById(R.id.chat_history);
		View plain = list.findViewHolderForAdapterPosition(0).itemView;
		assertEquals(View.GONE, plain.findViewById(R.id.indicator_location).getVisibility());
		// Row 0 hides the location indicator and row 1 shows it, so each row reads its own row's
		// latitude.
		assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.indicator_location).getVisibility());
		// The outgoing row's view spans the list's full width.
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, plain.getLayoutParams().width);
	}

	@Test
	public void conferenceFromTheMenuPicksTheBuddy() {
		ChatActivity chat = openChat("222", "111").get();
		chat.findViewById(R.id.btn_chat_attach).performClick();
		((GridView) chat.findViewById(R.id.chat_menu_grid)).performItemClick(null, 4, 4);
		// Position 4 of the attach menu grid is the conference entry: it sets the static flag,
		// records 222 as the conference contact and starts the contact picker.
		assertTrue(ChatUtils.CONF_FROM_CHAT_ACTIVITY);
		assertEquals("222", ChatUtils.getConfContact());
		assertEquals(InstantConferenceContactSelectActivity.class.getName(),
				shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void galleryReturnsTheTickedImages() throws Exception {
		// Registers FakeMediaProvider under the MediaStore authority so the gallery's media query
		// reads its two rows.
		FakeMediaProvider media = Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
		media.add(4, 3);
		media.add(4, 3);
		ActivityController<MainActivity> gallery = Robolectric.buildActivity(MainActivity.class).setup();
		GridView grid = (GridView) gallery.get().findViewById(R.id.gallery_grid);
		// Ticks grid position 1 only.
		grid.performItemClick(null, 1, 1);
		gallery.get().findViewById(R.id.btn_gallery_ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(gallery.get()).getResultCode());
		// The ticked item is the provider row keyed 2, so the result holds just that row's path
		// under "all_path".
		assertArrayEquals(new String[] { media.rows.get(2L).getPath() },
				shadowOf(gallery.get()).getResultIntent().getStringArrayExtra("all_path"));
	}
}
