package com.app.connectme.chat;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.PhoneLookup;
import android.widget.TextView;

import com.app.connectme.AddInstantConference;
import com.app.connectme.R;
import com.app.connectme.app.ConnectMEApplication;
import com.app.connectme.database.DatabaseManager;
import com.app.connectme.service.XMPPConnectService;
import com.app.connectme.utils.ChatUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.Contact;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.linphone.core.LinphoneAddress;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.app.connectme.chat.ChatTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The instant conference from More: contacts picked get an invitation by chat over the local prosody,
 * and tapping the invitation in the chat of an invited contact dials the conference.
 */
@RunWith(RobolectricTestRunner.class)
public class InstantConferenceTest {

	/** The address book: a name for each number in names. */
	public static class Names extends ContentProvider {
		static final Map<String, String> names = new HashMap<String, String>();

		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { PhoneLookup.DISPLAY_NAME });
			if (names.containsKey(uri.getLastPathSegment())) {
				c.addRow(new Object[] { names.get(uri.getLastPathSegment()) });
			}
			return c;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@After
	public void stop() throws Exception {
		ChatTestSupport.tearDown();
	}

	@Test
	public void invitedContactsGetTheInvitationAndTappingItJoins() throws Exception {
		ConnectMEApplication.dbManager = null;
		ChatUtils.CONF_FROM_CHAT_ACTIVITY = true;
		Robolectric.buildContentProvider(Names.class).create("com.android.contacts");
		String me = newUser(), bea = newUser(), ben = newUser(), cal = newUser();
		Names.names.put(bea, "Bea");
		Names.names.put(ben, "Ben");
		Names.names.put(cal, "Cal");
		List<Contact> contacts = new ArrayList<Contact>();
		for (String number : new String[] { bea, ben, cal }) {
			Contact contact = new Contact();
			contact.setPhoneNumber(number);
			contacts.add(contact);
		}
		DatabaseManager.getInstance(app()).insertKathiTalkContacts(contacts);
		// the SIP account and conference number verification stores
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("pref_passwd_key", "secret")
				.putString("pref_domain_key", "localhost").putString(app().getString(R.string.pref_menaconference_num), "18005550122")
				.commit();
		signIn(me, "localhost");
		waitFor(() -> XMPPConnectService.connection != null && XMPPConnectService.connection.isAuthenticated());
		Robolectric.buildService(LinphoneService.class).create().startCommand(0, 1);
		Peer benPhone = new Peer(ben);

		LinphoneActivity main = Robolectric.buildActivity(LinphoneActivity.class).setup().get();
		main.findViewById(R.id.menu_more).performClick();
		main.findViewById(R.id.btnDialMenaConf).performClick();
		assertEquals(false, ChatUtils.CONF_FROM_CHAT_ACTIVITY);
		AddInstantConference screen = Robolectric.buildActivity(AddInstantConference.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals("18005550122", ((TextView) screen.findViewById(R.id.txtConferenceNumber)).getText().toString());
		screen.findViewById(R.id.btnInviteContacts).performClick();
		InstantConferenceContactSelectActivity pick = Robolectric.buildActivity(InstantConferenceContactSelectActivity.class,
				shadowOf(screen).getNextStartedActivity()).setup().get();
		for (int i = 0; i < 3; i++) {
			String name = ((TextView) row(pick, R.id.connectmelist, i).findViewById(R.id.textView)).getText().toString();
			if (!name.equals("Cal")) {
				row(pick, R.id.connectmelist, i).findViewById(R.id.checkbox_selection).performClick();
			}
		}
		pick.findViewById(R.id.btn_share).performClick();
		assertTrue(pick.isFinishing());
		runStartedService();
		DatabaseManager mine = ConnectMEApplication.getDBInstance();
		assertTrue(mine.checkBuddyExists(bea + "@localhost"));
		assertFalse(mine.checkBuddyExists(cal + "@localhost"));

		JSONObject invitation = benPhone.next("message");
		assertTrue(ChatUtils.checkIsConferenceText(invitation.getString("message")));
		assertEquals(ChatUtils.createConfText(ben), invitation.getString("message"));
		benPhone.connection.disconnect();

		// Bea's phone: her app signs in, gets the invitation and she taps it in the chat with me
		ChatTestSupport.tearDown();
		new DatabaseManager(app()).getWritableDatabase().delete("tbl_chatHistory", null, null);
		signIn(bea, "localhost");
		DatabaseManager db = ConnectMEApplication.getDBInstance();
		waitFor(() -> db.getChatHistory(db, me + "@localhost", bea + "@localhost").size() == 1);
		ChatActivity chat = openChat(me, bea).get();
		TextView bubble = (TextView) row(chat, R.id.chat_history, 0).findViewById(R.id.message_body);
		assertTrue(bubble.getText().toString().endsWith("Tap anywhere to join conference call"));
		assertEquals(0, LinphoneManager.getLc().getCallsNb());
		bubble.performClick();
		LinphoneAddress called = LinphoneManager.getLc().getCalls()[0].getRemoteAddress();
		assertEquals("18005550122", called.getUserName());
		assertEquals("MENA Conference", called.getDisplayName());
	}
}
