/*
 * Robolectric tests of the instant conference invitation. openInvitePage starts the call service
 * and walks from the main screen's More page to AddInstantConference; its invite button leads to
 * InstantConferenceContactSelectActivity, whose share starts a service that runStartedService runs
 * on the test thread to send the invitations over XMPP. VerifiedUser supplies the accounts and
 * contacts, and Peer plays a contact's phone receiving the chat messages.
 * XMPPConnectService.connection and ChatUtils flags are static and carry across screens and tests,
 * so stop disconnects the shared connection after each test.
 */
package com.app.connectme.chat;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.app.connectme.AddInstantConference;
import com.app.connectme.R;
import com.app.connectme.VerifiedUser;
import com.app.connectme.app.ConnectMEApplication;
import com.app.connectme.database.DatabaseManager;
import com.app.connectme.service.XMPPConnectService;
import com.app.connectme.utils.ChatUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.FakeContactsProvider;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.app.connectme.VerifiedUser.assertCall;
import static com.app.connectme.VerifiedUser.waitFor;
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

	@After
	public void stop() throws Exception {
		// Drops the static connection so the next test can't inherit a live login.
		ChatTestSupport.tearDown();
	}

	/** The main screen's More page opens the instant conference page; the call service runs. */
	private static AddInstantConference openInvitePage() {
		// The call service is created and given a start command before the main screen is built;
		// Join later dials through LinphoneManager.
		Robolectric.buildService(LinphoneService.class).create().startCommand(0, 1);
		LinphoneActivity main = Robolectric.buildActivity(LinphoneActivity.class).setup().get();
		// Discards the services the main screen started, so the next started service that
		// runStartedService later takes is the one the share button queued.
		shadowOf(main).clearStartedServices();
		main.findViewById(R.id.menu_more).performClick();
		main.findViewById(R.id.btnDialMenaConf).performClick();
		// The conference page is built from the very intent the More page's conference button
		// queued.
		return Robolectric.buildActivity(AddInstantConference.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	@Test
	public void anInvitationThatCannotBeSentIsNotKeptAsSent() throws Exception {
		ChatTestSupport.setUp();
		// The "971" argument is passed to each VerifiedUser made here; only me connects, so the
		// chat is live when share is pressed.
		VerifiedUser bea = new VerifiedUser("971"), me = new VerifiedUser("971");
		FakeContactsProvider.add("1", "Bea", null, bea.digits);
		VerifiedUser.addAppContacts(bea.digits);
		me.connectChat();
		AddInstantConference screen = openInvitePage();
		screen.findViewById(R.id.btnInviteContacts).performClick();
		InstantConferenceContactSelectActivity pick = Robolectric.buildActivity(InstantConferenceContactSelectActivity.class,
				shadowOf(screen).getNextStartedActivity()).setup().get();
		row(pick, R.id.connectmelist, 0).findViewById(R.id.checkbox_selection).performClick();
		pick.findViewById(R.id.btn_share).performClick();
		// the connection drops before the invitation goes out
		XMPPConnectService.connection.disconnect();
		// Runs the share's service after the connection dropped, so the send has to fail.
		runStartedService();
		DatabaseManager mine = ConnectMEApplication.getDBInstance();
		assertFalse(mine.checkBuddyExists(bea.digits + "@localhost"));
		// Neither a buddy nor a chat row is stored for Bea when her invitation could not go out.
		assertEquals(0, mine.getChatHistory(mine, bea.digits + "@localhost", me.digits + "@localhost").size());
	}

	@Test
	public void invitedContactsGetTheInvitationAndJoin() throws Exception {
		ChatTestSupport.setUp();
		// Set beforehand so the assertion after opening the page shows that arriving from More
		// clears it.
		ChatUtils.CONF_FROM_CHAT_ACTIVITY = true;
		VerifiedUser bea = new VerifiedUser("971"), ben = new VerifiedUser("971"), cal = new VerifiedUser("971");
		VerifiedUser me = new VerifiedUser("971");
		FakeContactsProvider.add("1", "Bea", null, bea.digits);
		FakeContactsProvider.add("2", "Ben", null, ben.digits);
		FakeContactsProvider.add("3", "Cal", null, cal.digits);
		VerifiedUser.addAppContacts(bea.digits, ben.digits, cal.digits);
		// Ben's client is logged in and listening before any invitation is sent.
		Peer benPhone = new Peer(ben.digits);

		AddInstantConference screen = openInvitePage();
		assertFalse(ChatUtils.CONF_FROM_CHAT_ACTIVITY);
		// This is the number Join dials later in the test.
		assertEquals("18005550122", ((TextView) screen.findViewById(R.id.txtConferenceNumber)).getText().toString());
		screen.findViewById(R.id.btnInviteContacts).performClick();
		InstantConferenceContactSelectActivity pick = Robolectric.buildActivity(InstantConferenceContactSelectActivity.class,
				shadowOf(screen).getNextStartedActivity()).setup().get();
		// Row order is not assumed: each row's name is read, and every row but Cal's is ticked.
		for (int i = 0; i < 3; i++) {
			String name = ((TextView) row(pick, R.id.connectmelist, i).findViewById(R.id.textView)).getText().toString();
			if (!name.equals("Cal")) {
				row(pick, R.id.connectmelist, i).findViewById(R.id.checkbox_selection).performClick();
			}
		}
		// Share before the chat has connected sends nothing
		pick.findViewById(R.id.btn_share).performClick();
		assertEquals("No connection is available", ShadowToast.getTextOfLatestToast());
		// The picker stays open, so the ticks survive for the next attempt.
		assertFalse(pick.isFinishing());
		me.connectChat();
		// a search that hides Bea doesn't leave her out
		((EditText) pick.findViewById(R.id.connectmeSearch)).setText("Ben");
		RecyclerView.Adapter shown = ((RecyclerView) pick.findViewById(R.id.connectmelist)).getAdapter();
		// Each round idles the main looper so the filter can publish; a count of 1 means only Ben
		// is shown and Bea is hidden.
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idle();
			return shown.getItemCount() == 1;
		});
		pick.findViewById(R.id.btn_share).performClick();
		// With a connection, share closes the picker.
		assertTrue(pick.isFinishing());
		runStartedService();
		DatabaseManager mine = ConnectMEApplication.getDBInstance();
		assertTrue(mine.checkBuddyExists(bea.digits + "@localhost"));
		// Bea, hidden by the search but ticked, is stored as a buddy; Cal, never ticked, is not.
		assertFalse(mine.checkBuddyExists(cal.digits + "@localhost"));
		assertEquals("Hi " + ben.digits + ", " + me.digits + " is inviting you to join an instant conference",
				benPhone.next("message").getString("message"));
		benPhone.connection.disconnect();
		// I join the conference myself
		screen.findViewById(R.id.btnJoinConference).performClick();
		assertCall("18005550122", "MENA Conference");
		assertTrue(screen.isFinishing());
		// Ends my call so the later zero-call check only sees what tapping the bubble starts.
		LinphoneManager.getLc().terminateAllCalls();

		// Bea's phone: her app signs in, gets the invitation and she taps it in the chat with me
		ChatTestSupport.tearDown();
		// Empties the chat history my side wrote to this device's database, so the wait below
		// counts only the invitation Bea receives.
		new DatabaseManager(app()).getWritableDatabase().delete("tbl_chatHistory", null, null);
		bea.signIn();
		bea.connectChat();
		DatabaseManager db = ConnectMEApplication.getDBInstance();
		// Waits for the invitation to arrive and be stored under the conversation from me to Bea.
		waitFor(() -> db.getChatHistory(db, me.digits + "@localhost", bea.digits + "@localhost").size() == 1);
		ChatActivity chat = openChat(me.digits, bea.digits).get();
		TextView bubble = (TextView) row(chat, R.id.chat_history, 0).findViewById(R.id.message_body);
		assertTrue(bubble.getText().toString().endsWith("Tap anywhere to join conference call"));
		// Opening the chat dials nothing; only tapping the bubble does.
		assertEquals(0, LinphoneManager.getLc().getCallsNb());
		bubble.performClick();
		assertCall("18005550122", "MENA Conference");
	}
}
