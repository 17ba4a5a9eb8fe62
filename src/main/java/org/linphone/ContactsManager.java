package org.linphone;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.linphone.compatibility.Compatibility;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneFriend;

/**
 * Holds the phone's contacts that have a phone number, sorted by name, and has the SIP engine
 * watch the presence of each of their numbers.
 */
public class ContactsManager {
	private static ContactsManager instance;
	private ContentResolver contentResolver;
	private boolean hasContactsAccess = false;
	private List<LinphoneContact> contacts = new ArrayList<LinphoneContact>();

	/**
	 * Created lazily on first use. Synchronized so two threads can't each create one.
	 */
	public static synchronized ContactsManager getInstance() {
		if (instance == null) {
			instance = new ContactsManager();
		}
		return instance;
	}

	public List<LinphoneContact> getContacts() {
		return contacts;
	}

	public void enableContactsAccess() {
		hasContactsAccess = true;
	}

	public void initializeContactManager(Context context, ContentResolver contentResolver) {
		this.contentResolver = contentResolver;
	}

	/**
	 * The app has no account authenticator, so no sync account of its own: this sets up as
	 * initializeContactManager does.
	 */
	public void initializeSyncAccount(Context context, ContentResolver contentResolver) {
		initializeContactManager(context, contentResolver);
	}

	/**
	 * Presence shows only while the SIP engine watches some contact.
	 */
	public boolean isContactPresenceDisabled() {
		// Needs LinphoneManager to exist, because getLc does not check for it.
		return LinphoneManager.getLc().getFriendList().length == 0;
	}

	/**
	 * Reads the contacts again; does nothing before contacts access is enabled and a content
	 * resolver is given.
	 */
	public synchronized void fetchContacts() {
		// Until both are set, the current list is kept unchanged.
		if (!hasContactsAccess || contentResolver == null) {
			return;
		}
		List<LinphoneContact> list = new ArrayList<LinphoneContact>();
		Cursor c = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		while (c.moveToNext()) {
			// Contacts without any phone number are left out.
			if (c.getInt(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {
				String photo = c.getString(c.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
				// A missing photo becomes a null Uri, which LinphoneContact.hasPhoto reports as
				// false.
				list.add(new LinphoneContact(c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)),
						photo != null ? Uri.parse(photo) : null,
						Compatibility.extractContactNumbersAndAddresses(c.getString(c.getColumnIndex(ContactsContract.Contacts._ID)), contentResolver)));
			}
		}
		c.close();
		// Case is ignored, so "alice" sorts before "Bob".
		Collections.sort(list, new Comparator<LinphoneContact>() {
			@Override
			public int compare(LinphoneContact a, LinphoneContact b) {
				return a.getFullName().compareToIgnoreCase(b.getFullName());
			}
		});
		// The whole list is swapped at once. Readers never see a half-built list, and holders of
		// the old list keep it.
		contacts = list;
		// Without a running SIP core, presence is set up on a later fetch instead.
		if (LinphoneManager.isInstanciated()) {
			watchPresence(LinphoneManager.getLc());
		}
	}

	/**
	 * Has the SIP engine watch each number not watched yet, as a friend at number@domain of the SIP
	 * account; without an account nothing is watched.
	 */
	private void watchPresence(LinphoneCore lc) {
		// Seeded with the friends already watched, so fetching again adds no duplicates.
		Set<String> watched = new HashSet<String>();
		for (LinphoneFriend friend : lc.getFriendList()) {
			watched.add(friend.getAddress().getUserName());
		}
		for (LinphoneContact contact : contacts) {
			for (String number : contact.getNumbers()) {
				// Only digits are kept, so "+1 (555) 010-2030" is interpreted as "15550102030".
				LinphoneAddress address = lc.interpretUrl(number.replaceAll("[^0-9]", ""));
				// add returns false for a user name already seen, so a number shared by two
				// contacts is watched once.
				if (address != null && watched.add(address.getUserName())) {
					lc.addFriend(new LinphoneFriend(address));
				}
			}
		}
	}
}
