/*
 * Serves contacts queries in tests from a static list in which each row is an id, a name, a photo
 * uri and then any phone numbers. query chooses its answer by the uri path. A phone lookup path
 * gives the names of contacts holding a matching number. A path under /data/phones gives the
 * numbers and name of one contact id. Any other path lists every contact with a has-phone flag.
 * Inserts, updates and deletes change nothing.
 */
package org.linphone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's contacts for tests: contacts (id, name, photo, numbers) answered on the contacts
 * list, the phone numbers of a contact (or of the one picked, data/phones/ID) and the phone lookup by number.
 */
public class FakeContactsProvider extends ContentProvider {
	/**
	 * Static, so rows added here are seen by every instance of the provider and stay until the
	 * list is cleared. Entries from index 3 onward are phone numbers.
	 */
	public static final List<String[]> contacts = new ArrayList<String[]>();

	/** Adds a contact: id, name, photo uri (or null), then its numbers. */
	public static void add(String... contact) {
		contacts.add(contact);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String path = uri.getPath();
		if (path.startsWith("/phone_lookup/")) {
			MatrixCursor c = new MatrixCursor(new String[] { PhoneLookup.DISPLAY_NAME });
			for (String[] contact : contacts) {
				for (int i = 3; i < contact.length; i++) {
					// PhoneNumberUtils.compare ignores separators, so 555-1234 matches 5551234. A
					// contact with two matching numbers gives two rows.
					if (PhoneNumberUtils.compare(contact[i], uri.getLastPathSegment())) {
						c.addRow(new Object[] { contact[1] });
					}
				}
			}
			return c;
		}
		if (path.startsWith("/data/phones")) {
			// The bare path takes the id from the first selection argument, so {"7"} gives 7.
			// /data/phones/7 takes it from the last segment.
			String id = path.equals("/data/phones") ? selectionArgs[0] : uri.getLastPathSegment();
			MatrixCursor c = new MatrixCursor(projection);
			for (String[] contact : contacts) {
				// The id test sits in the loop condition, so contacts with another id add no rows.
				for (int i = 3; i < contact.length && contact[0].equals(id); i++) {
					// MatrixCursor's row builder skips any column the projection did not ask for.
					c.newRow().add(Phone.NUMBER, contact[i]).add(Phone.DISPLAY_NAME, contact[1]);
				}
			}
			return c;
		}
		MatrixCursor c = new MatrixCursor(new String[] { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.PHOTO_URI, Contacts.HAS_PHONE_NUMBER });
		for (String[] contact : contacts) {
			// The flag is "1" only when numbers follow the photo entry: {"1","Alice",null,"1001"}
			// gives "1", and {"2","Bob",null} gives "0".
			c.addRow(new Object[] { contact[0], contact[1], contact[2], contact.length > 3 ? "1" : "0" });
		}
		return c;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
