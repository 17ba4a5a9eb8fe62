package org.linphone;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.app.connectme.AddConferenceFragment;
import com.app.connectme.ConfigurableConferenceDialer;
import com.app.connectme.ConnectMESettings;
import com.app.connectme.DialHelpdeskFragment;
import com.app.connectme.LoadCiscoDirectoryFragment;
import com.app.connectme.PeopleNearMe;
import com.app.connectme.ProfileInfo;
import com.app.connectme.R;
import com.app.connectme.service.ContactService;
import com.app.connectme.service.FetchContactsService;
import com.app.connectme.service.XMPPConnectService;

/**
 * The main screen: one page at a time above a menu row. Menu pages replace each other; the pages opened
 * from them go on the back stack, so Back returns to the page they were opened from.
 */
public class LinphoneActivity extends Activity implements View.OnClickListener {
	/**
	 * Set in onCreate and cleared in onDestroy. Null means no main screen exists.
	 */
	private static LinphoneActivity instance;
	public static FragmentsAvailable currentFragment;
	public static boolean fetchedContactsOnce = false;

	private View dialer, chat, contacts, profile, more, directory;
	private DialerFragment dialerFragment;

	public static boolean isInstanciated() {
		return instance != null;
	}

	public static LinphoneActivity instance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.linphone_main);
		instance = this;

		dialer = findViewById(R.id.menu_dialer);
		chat = findViewById(R.id.menu_chat);
		contacts = findViewById(R.id.menu_contacts);
		profile = findViewById(R.id.menu_profile);
		more = findViewById(R.id.menu_more);
		directory = findViewById(R.id.menu_directory);
		for (View menu : new View[] { dialer, chat, contacts, profile, more, directory }) {
			menu.setOnClickListener(this);
		}

		// The SIP, XMPP and contact services start only after the number is verified.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isVerified", false)) {
			startService(new Intent(this, LinphoneService.class).setAction(LinphoneService.START_FOREGROUND_ACTION));
			startService(new Intent(this, XMPPConnectService.class));
			startService(new Intent(this, FetchContactsService.class));
			startService(new Intent(this, ContactService.class));
		}

		// The "fragment" extra set to PROFILE opens the profile. Any other value, or none, opens
		// the dialer.
		if (FragmentsAvailable.PROFILE.name().equals(getIntent().getStringExtra("fragment"))) {
			onClick(profile);
		} else {
			goToDialer();
		}
	}

	/**
	 * Once the contacts may be read (FetchContactsService asks with code 5), they are read and matched
	 * as at the start.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A denial or an empty result starts nothing. Contacts stay unread until the permission is
		// asked again.
		if (requestCode == 5 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			startService(new Intent(this, FetchContactsService.class));
			startService(new Intent(this, ContactService.class));
		}
	}

	@Override
	protected void onDestroy() {
		instance = null;
		super.onDestroy();
	}

	/**
	 * Back leaves a page opened from another page first; on a menu page it leaves the app.
	 */
	@Override
	public void onBackPressed() {
		// popBackStackImmediate returns false when nothing is stacked, which is the only case
		// where Back leaves.
		if (!getFragmentManager().popBackStackImmediate()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == dialer) {
			goToDialer();
		} else if (v == chat) {
			displayChatList();
		} else if (v == contacts) {
			displayContacts();
		} else if (v == profile) {
			changeCurrentFragment(FragmentsAvailable.PROFILE, new ProfileInfo());
		} else if (v == more) {
			changeCurrentFragment(FragmentsAvailable.SLIDER_SETTINGS, new ConnectMESettings());
		} else if (v == directory) {
			changeCurrentFragment(FragmentsAvailable.DIRECTORY, new LoadCiscoDirectoryFragment());
		}
	}

	private void displayChatList() {
		changeCurrentFragment(FragmentsAvailable.CHAT_LIST, new ChatContactsList());
	}

	private void displayContacts() {
		changeCurrentFragment(FragmentsAvailable.CONTACTS, new ContactsListFragment());
	}

	/**
	 * Shows the page. A menu page clears the back stack; any other page is put on it.
	 */
	private void changeCurrentFragment(FragmentsAvailable newFragmentType, Fragment newFragment) {
		FragmentManager fm = getFragmentManager();
		// Relies on the enum order: everything up to DIRECTORY counts as a menu page.
		boolean menuPage = newFragmentType.ordinal() <= FragmentsAvailable.DIRECTORY.ordinal();
		if (menuPage) {
			// Empties the whole back stack, so Back from a menu page leaves the app.
			fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		android.app.FragmentTransaction transaction = fm.beginTransaction().replace(R.id.fragmentContainer, newFragment);
		if (!menuPage) {
			// Each entry is named after its page type.
			transaction.addToBackStack(newFragmentType.name());
		}
		setTitle(R.string.app_name);
		// allowing state loss: the favourites are opened from another activity while this one is stopped
		transaction.commitAllowingStateLoss();
		// run now, so the page left (whose onDetach may set currentFragment) is gone before it is set
		fm.executePendingTransactions();
		// Set after the transaction has run, so this value wins over one set by the page left.
		currentFragment = newFragmentType;
		// Clear first so exactly one menu entry stays highlighted.
		resetSelection();
		selectMenu(newFragmentType);
	}

	/**
	 * Highlights the menu entry of the page; the pages opened from More highlight More.
	 */
	public void selectMenu(FragmentsAvailable menuToSelect) {
		switch (menuToSelect) {
		case DIALER:
			dialer.setSelected(true);
			break;
		case CHAT_LIST:
		case FAVORITES:
			chat.setSelected(true);
			break;
		case CONTACTS:
			contacts.setSelected(true);
			break;
		case PROFILE:
			profile.setSelected(true);
			break;
		case DIRECTORY:
			directory.setSelected(true);
			break;
		default:
			more.setSelected(true);
		}
	}

	public void resetSelection() {
		dialer.setSelected(false);
		chat.setSelected(false);
		contacts.setSelected(false);
		profile.setSelected(false);
		more.setSelected(false);
		directory.setSelected(false);
	}

	public void goToDialer() {
		// A new dialer every time. The field keeps it so setAddresGoToDialerAndCall can reach it.
		dialerFragment = new DialerFragment();
		changeCurrentFragment(FragmentsAvailable.DIALER, dialerFragment);
	}

	/**
	 * Shows the dialer filled with the number and name, and calls it unless a call is active.
	 */
	public void setAddresGoToDialerAndCall(String number, String name, Uri photo) {
		// goToDialer runs its transaction at once, which creates the dialer's address field before
		// newOutgoingCall uses it.
		goToDialer();
		dialerFragment.newOutgoingCall(number, name);
	}

	public void displayFavoriteList() {
		changeCurrentFragment(FragmentsAvailable.FAVORITES, new FavoriteListFragment());
	}

	public void addHelpPage() {
		changeCurrentFragment(FragmentsAvailable.HELP, new HelpFragment());
	}

	public void addHelpDeskPage() {
		changeCurrentFragment(FragmentsAvailable.DIAL_HELPDESK, new DialHelpdeskFragment());
	}

	public void addConferencePageBack() {
		changeCurrentFragment(FragmentsAvailable.CONFERENCE_DIALER, new ConfigurableConferenceDialer());
	}

	public void addNearPeoplePage() {
		changeCurrentFragment(FragmentsAvailable.PEOPLE_NEAR_ME, new PeopleNearMe());
	}

	public void addConferencePage() {
		changeCurrentFragment(FragmentsAvailable.ADD_CONFERENCE, new AddConferenceFragment());
	}

	/**
	 * AddConferenceFragment gets id and evt_id as arguments. Without them it is the add page.
	 */
	public void addEditConferencePage(String id, String evt_id) {
		Fragment fragment = new AddConferenceFragment();
		Bundle extras = new Bundle();
		extras.putString("id", id);
		extras.putString("evt_id", evt_id);
		fragment.setArguments(extras);
		changeCurrentFragment(FragmentsAvailable.ADD_CONFERENCE, fragment);
	}
}
