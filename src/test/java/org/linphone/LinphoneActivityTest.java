package org.linphone;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Button;

import com.app.connectme.ConnectMEPlus;
import com.app.connectme.ConnectMESettings;
import com.app.connectme.R;
import com.app.connectme.service.ContactService;
import com.app.connectme.service.FetchContactsService;
import com.app.connectme.service.XMPPConnectService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCallLog;
import org.linphone.ui.AddressText;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen reached from the launcher, its menu, and calls placed through the SIP core.
 */
@RunWith(RobolectricTestRunner.class)
public class LinphoneActivityTest {
	private static final int[] MENU = { R.id.menu_dialer, R.id.menu_chat, R.id.menu_contacts, R.id.menu_profile,
			R.id.menu_more, R.id.menu_directory };

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ConnectMEPlus.isFromChatPush = "";
	}

	@Test
	public void verifiedUserDialsFromTheDialerAndFromACallingRow() {
		LinphoneActivity main = openMainScreen("secret");
		assertTrue(ConnectMEPlus.isRegistered);
		assertEquals(FragmentsAvailable.DIALER, LinphoneActivity.currentFragment);

		((AddressText) main.findViewById(R.id.address)).setText("5551234");
		Button call = (Button) main.findViewById(R.id.call);
		call.performClick();
		assertEquals(1, LinphoneManager.getLc().getCallsNb());
		assertCalled(LinphoneManager.getLc().getCalls()[0].getRemoteAddress(), "5551234", null);
		assertEquals("Hang up", call.getText().toString());
		call.performClick();
		assertEquals(0, LinphoneManager.getLc().getCallsNb());
		assertEquals("Call", call.getText().toString());

		// the call icon of a contact (and the helpdesk and directory rows) calls through the dialer
		main.setAddresGoToDialerAndCall("18005550100", "Helpdesk", null);
		assertEquals("18005550100", ((AddressText) main.findViewById(R.id.address)).getText().toString());
		assertEquals("Hang up", ((Button) main.findViewById(R.id.call)).getText().toString());
		LinphoneCallLog[] log = LinphoneManager.getLc().getCallLogs();
		assertEquals(2, log.length);
		assertCalled(log[1].getTo(), "18005550100", "Helpdesk");
		assertCalled(LinphoneManager.getLc().getCalls()[0].getRemoteAddress(), "18005550100", "Helpdesk");
	}

	@Test
	public void aCallIsPlacedOnlyWhileNoCallIsActiveAndTheNameGoesWithItsCall() {
		LinphoneActivity main = openMainScreen("secret");
		main.setAddresGoToDialerAndCall("1001", "Alice", null);
		main.setAddresGoToDialerAndCall("1002", "Bob", null);
		assertEquals(1, LinphoneManager.getLc().getCallLogs().length);
		assertCalled(LinphoneManager.getLc().getCalls()[0].getRemoteAddress(), "1001", "Alice");

		Button call = (Button) main.findViewById(R.id.call);
		call.performClick();
		((AddressText) main.findViewById(R.id.address)).setText("1003");
		call.performClick();
		assertCalled(LinphoneManager.getLc().getCalls()[0].getRemoteAddress(), "1003", null);
	}

	@Test
	public void anIncompleteAccountIsNotRegisteredAndPlacesNoCall() {
		LinphoneActivity main = openMainScreen("");
		assertFalse(ConnectMEPlus.isRegistered);
		((AddressText) main.findViewById(R.id.address)).setText("5551234");
		main.findViewById(R.id.call).performClick();
		assertEquals(0, LinphoneManager.getLc().getCallLogs().length);

		openMainScreen("secret");
		assertTrue(ConnectMEPlus.isRegistered);
		// deactivation clears the account
		LinphoneManager.getLc().clearProxyConfigs();
		assertFalse(ConnectMEPlus.isRegistered);
	}

	@Test
	public void anUnverifiedUserStartsNoService() {
		LinphoneActivity main = Robolectric.buildActivity(LinphoneActivity.class).setup().get();
		assertNull(shadowOf(main).getNextStartedService());
	}

	@Test
	public void menuHighlightsItsPageAndBackLeavesAPageOpenedFromMore() {
		LinphoneActivity main = openMainScreen("secret");
		assertSelected(main, R.id.menu_dialer);

		main.findViewById(R.id.menu_more).performClick();
		assertSelected(main, R.id.menu_more);
		assertEquals(FragmentsAvailable.SLIDER_SETTINGS, LinphoneActivity.currentFragment);
		main.findViewById(R.id.btnHelp).performClick();
		assertEquals(FragmentsAvailable.HELP, LinphoneActivity.currentFragment);
		assertEquals("Help", main.getTitle().toString());
		assertSelected(main, R.id.menu_more);

		main.onBackPressed();
		assertEquals(FragmentsAvailable.SLIDER_SETTINGS, LinphoneActivity.currentFragment);
		assertTrue(main.getFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof ConnectMESettings);
		assertSelected(main, R.id.menu_more);

		main.addHelpPage();
		main.findViewById(R.id.menu_dialer).performClick();
		assertSelected(main, R.id.menu_dialer);
		assertEquals(FragmentsAvailable.DIALER, LinphoneActivity.currentFragment);
		assertEquals(0, main.getFragmentManager().getBackStackEntryCount());
	}

	/**
	 * Verifies the user with the SIP account stored at verification, opens the app from the launcher and runs
	 * the call service the main screen starts.
	 */
	private LinphoneActivity openMainScreen(String sipPassword) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isVerified", true)
				.putString(app.getString(R.string.pref_username_key), "15550001")
				.putString(app.getString(R.string.pref_passwd_key), sipPassword)
				.putString(app.getString(R.string.pref_domain_key), "localhost").commit();
		LinphoneLauncherActivity launcher = Robolectric.buildActivity(LinphoneLauncherActivity.class).setup().get();
		assertTrue(launcher.isFinishing());
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(LinphoneActivity.class.getName(), next.getComponent().getClassName());
		LinphoneActivity main = Robolectric.buildActivity(LinphoneActivity.class, next).setup().get();

		List<String> started = new ArrayList<String>();
		Intent linphoneService = null;
		for (Intent service; (service = shadowOf(main).getNextStartedService()) != null; ) {
			started.add(service.getComponent().getClassName());
			if (service.getComponent().getClassName().equals(LinphoneService.class.getName())) {
				linphoneService = service;
			}
		}
		assertEquals(Arrays.asList(LinphoneService.class.getName(), XMPPConnectService.class.getName(),
				FetchContactsService.class.getName(), ContactService.class.getName()), started);
		LinphoneService service = Robolectric.buildService(LinphoneService.class, linphoneService).create().startCommand(0, 1).get();
		assertTrue(LinphoneService.isReady());
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		return main;
	}

	private static void assertCalled(LinphoneAddress address, String number, String name) {
		assertEquals(number, address.getUserName());
		assertEquals("localhost", address.getDomain());
		assertEquals(name, address.getDisplayName());
	}

	private static void assertSelected(LinphoneActivity main, int menuId) {
		for (int id : MENU) {
			assertEquals(id == menuId, main.findViewById(id).isSelected());
		}
	}
}
