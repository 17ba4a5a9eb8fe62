/*
 * Robolectric tests of the main screen, opened through VerifiedUser unless a test wants an
 * unverified start. They check registration, the dialer's call button switching between Call and
 * Hang up, calls placed by name, and an account without a password. They also check the menu
 * highlight and the back stack of pages opened from More. Results are read from static state:
 * ConnectMEPlus.isRegistered, LinphoneActivity.currentFragment, and the call count and logs of
 * LinphoneManager's core.
 */
package org.linphone;

import android.app.Application;
import android.preference.PreferenceManager;
import android.widget.Button;

import com.app.connectme.ConnectMEPlus;
import com.app.connectme.ConnectMESettings;
import com.app.connectme.R;
import com.app.connectme.VerifiedUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.ui.AddressText;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.app.connectme.VerifiedUser.assertCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen reached from the launcher, its menu, and calls placed through the SIP core.
 */
@RunWith(RobolectricTestRunner.class)
public class LinphoneActivityTest {
	/**
	 * Every menu button. assertSelected expects exactly the one it is given to be selected.
	 */
	private static final int[] MENU = { R.id.menu_dialer, R.id.menu_chat, R.id.menu_contacts, R.id.menu_profile,
			R.id.menu_more, R.id.menu_directory };

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Static and also set by the launcher tests, so it is cleared here to keep a chat-push
		// route from leaking into these tests.
		ConnectMEPlus.isFromChatPush = "";
	}

	@Test
	public void verifiedUserDialsFromTheDialer() throws Exception {
		LinphoneActivity main = new VerifiedUser().open();
		assertTrue(ConnectMEPlus.isRegistered);
		assertEquals(FragmentsAvailable.DIALER, LinphoneActivity.currentFragment);

		((AddressText) main.findViewById(R.id.address)).setText("5551234");
		Button call = (Button) main.findViewById(R.id.call);
		call.performClick();
		// A null name means the call carries no display name.
		assertCall("5551234", null);
		assertEquals("Hang up", call.getText().toString());
		// A second click while the call runs hangs it up, which leaves no calls and turns the
		// label back to Call.
		call.performClick();
		assertEquals(0, LinphoneManager.getLc().getCallsNb());
		assertEquals("Call", call.getText().toString());
	}

	@Test
	public void aCallIsPlacedOnlyWhileNoCallIsActiveAndTheNameGoesWithItsCall() throws Exception {
		// the call icon of a contact (and the helpdesk and directory rows) calls through the dialer
		LinphoneActivity main = new VerifiedUser().open();
		main.setAddresGoToDialerAndCall("1001", "Alice", null);
		// Placed while 1001 is still active, so it must be dropped. The single log and assertCall
		// show that the active call is still 1001 with the name Alice, not Bob.
		main.setAddresGoToDialerAndCall("1002", "Bob", null);
		assertEquals(1, LinphoneManager.getLc().getCallLogs().length);
		assertCall("1001", "Alice");
		Button call = (Button) main.findViewById(R.id.call);
		assertEquals("Hang up", call.getText().toString());

		// Hangs up first so the next click can place 1003.
		call.performClick();
		((AddressText) main.findViewById(R.id.address)).setText("1003");
		call.performClick();
		assertCall("1003", null);
	}

	@Test
	public void anIncompleteAccountIsNotRegisteredAndPlacesNoCall() throws Exception {
		VerifiedUser user = new VerifiedUser();
		// The password is blanked before open, so the account is incomplete when the activity
		// starts.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.pref_passwd_key), "").commit();
		LinphoneActivity main = user.open();
		assertFalse(ConnectMEPlus.isRegistered);
		((AddressText) main.findViewById(R.id.address)).setText("5551234");
		main.findViewById(R.id.call).performClick();
		// No log means the click placed no call at all.
		assertEquals(0, LinphoneManager.getLc().getCallLogs().length);
	}

	@Test
	public void anUnverifiedUserStartsNoService() {
		// Built directly without VerifiedUser, so the install counts as unverified.
		LinphoneActivity main = Robolectric.buildActivity(LinphoneActivity.class).setup().get();
		assertNull(shadowOf(main).getNextStartedService());
	}

	@Test
	public void menuHighlightsItsPageAndBackLeavesAPageOpenedFromMore() throws Exception {
		LinphoneActivity main = new VerifiedUser().open();
		assertSelected(main, R.id.menu_dialer);

		main.findViewById(R.id.menu_more).performClick();
		assertSelected(main, R.id.menu_more);
		assertEquals(FragmentsAvailable.SLIDER_SETTINGS, LinphoneActivity.currentFragment);
		// Help is opened from the More page, so More stays highlighted while Help is shown.
		main.findViewById(R.id.btnHelp).performClick();
		assertEquals(FragmentsAvailable.HELP, LinphoneActivity.currentFragment);
		assertEquals("Help", main.getTitle().toString());
		assertSelected(main, R.id.menu_more);

		// Back pops Help and returns to the settings page, which the fragment container must now
		// hold.
		main.onBackPressed();
		assertEquals(FragmentsAvailable.SLIDER_SETTINGS, LinphoneActivity.currentFragment);
		assertTrue(main.getFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof ConnectMESettings);
		assertSelected(main, R.id.menu_more);

		// Pushes Help again, so a menu click has a back stack entry to drop; going to the dialer
		// must leave zero entries.
		main.addHelpPage();
		main.findViewById(R.id.menu_dialer).performClick();
		assertSelected(main, R.id.menu_dialer);
		assertEquals(FragmentsAvailable.DIALER, LinphoneActivity.currentFragment);
		assertEquals(0, main.getFragmentManager().getBackStackEntryCount());
	}

	/**
	 * For each menu id, the button must be selected if and only if its id is menuId.
	 */
	private static void assertSelected(LinphoneActivity main, int menuId) {
		for (int id : MENU) {
			assertEquals(id == menuId, main.findViewById(id).isSelected());
		}
	}
}
