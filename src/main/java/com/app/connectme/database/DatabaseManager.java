/*
 * Keeps the app's local SQLite store for chat messages, buddies, favorites, conferences, profile
 * pictures and contact lists, behind one SQLiteOpenHelper subclass. onCreate builds the tables,
 * and onUpgrade adds the later chat and buddy columns plus the GPS status table. Each other method
 * opens a database, runs one insert, update, delete or query with bound arguments, and maps the
 * result to holder objects, strings or counts. Many methods take a DatabaseManager argument and
 * work on that object's database instead of their own, so a caller can pass the shared instance
 * from getInstance. Readers that fetch columns by position depend on the column order fixed in
 * onCreate and onUpgrade.
 */
package com.app.connectme.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import com.app.connectme.app.ConnectMEApplication;
import com.app.connectme.modelclasses.BuddyValueHolder;
import com.app.connectme.modelclasses.ChatValueHolder;
import com.app.connectme.modelclasses.ConferenceHolder;
import com.app.connectme.utils.ConnectMeChatUtils;
import com.app.connectme.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.linphone.Contact;

/**
 * The helper opens the file lazily: the first getWritableDatabase or getReadableDatabase call
 * creates it through onCreate or moves it forward through onUpgrade, depending on the version
 * stored in the file.
 */
public class DatabaseManager extends SQLiteOpenHelper {
	// context
	public Context context;
	/**
	 * Stored in the database file; raising it makes the next open call onUpgrade with the old and
	 * new numbers on devices that already have the file.
	 */
	private static final int DATABASE_VERSION = 4;
	/**
	 * Set by getInstance and closed by deleteDatabase. The constructor is public as well, so other
	 * instances can exist beside this one.
	 */
	private static DatabaseManager mInstance = null;
	/**
	 * Only the buddy count, chat status and buddy query helpers use these constants; the other
	 * methods spell table names inline, so a rename has to change both.
	 */
	private static final String TABLE_BUDDYLIST = "tbl_buddylist";
	private static final String TABLE_CHATLIST = "tbl_chatHistory";
	/**
	 * Column name of the per-buddy count, shared by updateBuddyChatcount and getBuddyChatcount.
	 */
	private static final String chat_count="chat_count";

	// constructor
	public DatabaseManager(Context applicationcontext) {
		// Each instance opens the same file name, so separate instances share one database on
		// disk.
		super(applicationcontext, "wave_messenger.db", null, DATABASE_VERSION);
		// Kept for reading preferences, resolving contacts and deleting the database file.
		this.context = applicationcontext;
	}

	/**
	 * Synchronized so two threads cannot each build an instance. The context from the first call
	 * is kept, and the argument of later calls is ignored.
	 */
	public static synchronized DatabaseManager getInstance(Context ctx) {
		if (mInstance == null)
			mInstance = new DatabaseManager(ctx);
		return mInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		String query;

		// On a new file none of these three tables exists, so the drops do nothing. Where they do
		// exist, the drops clear them before the CREATE statements below rebuild them empty.
		query = "DROP TABLE IF EXISTS 'tbl_callhistory'";
		database.execSQL(query);

		query = "DROP TABLE IF EXISTS 'tbl_profilepic'";
		database.execSQL(query);

		query = "DROP TABLE IF EXISTS 'tbl_profilethum'";
		database.execSQL(query);

		// The call history and missed call tables have the same columns, except that call_cost is
		// REAL here and TEXT in the missed table.
		String CREATE_CALLHISTORY_TABLE = "CREATE TABLE IF NOT EXISTS "
				+ "tbl_callhistory" + " (" + "slno"
				+ " INTEGER PRIMARY KEY, " + "call_id" + " TEXT, "
				+ "call_date" + " DATE, " + "call_time" + " DATE, "
				+ "call_cost" + " REAL, " + "call_duration" + " TEXT, "
				+ "call_destination" + " TEXT, " + "call_answered" + " TEXT, "
				+ "call_fav_name" + " TEXT)";

		String CREATE_MISSEDCALLHISTORY_TABLE = "CREATE TABLE IF NOT EXISTS "
				+ "tbl_missedcallhistory" + " (" + "slno"
				+ " INTEGER PRIMARY KEY, " + "call_id" + " TEXT, "
				+ "call_date" + " DATE, " + "call_time" + " DATE, "
				+ "call_cost" + " TEXT, " + "call_duration" + " TEXT, "
				+ "call_destination" + " TEXT, " + "call_answered" + " TEXT, "
				+ "call_fav_name" + " TEXT)";

		String CREATE_FAVORITES_TABLE = "CREATE TABLE IF NOT EXISTS "
				+ "tbl_favorites" + " (" + "slno"
				+ " INTEGER PRIMARY KEY, " + "fav_contact_name" + " TEXT, "
				+ "fav_contact_number" + " TEXT)";

		// updateImage and getProfileUrl key rows by phone_number. The table has no unique
		// constraint; the update-then-insert in updateImage is what keeps a number from gaining a
		// second row.
		String CREATE_PROFILEPIC_TABLE = "CREATE TABLE IF NOT EXISTS "
				+ "tbl_profilepic" + " (" + "slno"
				+ " INTEGER PRIMARY KEY," + "phone_number" + " TEXT, "
				+ "profile_name" + " TEXT," + "email" + " TEXT, "
				+ "profile_timestamp" + " TEXT," + "pic_url" + " TEXT)";

		String CREATE_PROFILETHUM_TABLE = "CREATE TABLE IF NOT EXISTS "
				+ "tbl_profilethum" + " (" + "slno"
				+ " INTEGER PRIMARY KEY," + "phone_number" + " TEXT,"
				+ "url_thum" + " TEXT)";

		// create phone contacts table
		String CREATE_CONTACTS_TABLE = "CREATE TABLE IF NOT EXISTS "
				+ "tbl_phoneContacts" + " (" + "slno"
				+ " INTEGER PRIMARY KEY, " + "contact_id" + " TEXT, "
				+ "last_modified_date" + " DATE, " + "phone_number" + " TEXT)";

		// create kathi talk contacts table
		String CREATE_KATHITALK_TABLE = "CREATE TABLE IF NOT EXISTS "
				+ "tbl_kathiTalk" + " (" + "slno"
				+ " INTEGER PRIMARY KEY, " + "phone_number" + " TEXT, "
				+ "name" + " TEXT, " + "last_modified_date" + " DATE, " + "thumb_url" + " TEXT,"

				+ "photourl" + " TEXT)";

		// creating conferences table
		String CREATE_CONFERENCES_TABLE = "CREATE TABLE IF NOT EXISTS "
				+ "tbl_conferences" + " (" + "slno"
				+ " INTEGER PRIMARY KEY, " + "name" + " TEXT, "
				+ "description" + " TEXT, " + "date" + " DATE," + "time" + " TEXT, "
				+ "dial_in_number" + " TEXT, " + "pin" + " TEXT, "
				+ "pause" + " TEXT, " + "recurrence" + " TEXT, "
				+ "add_to_calender" + " TEXT, " + "event_id"
				+ " TEXT)";

		String CREATE_DIRECTORY_TABLE = "CREATE TABLE IF NOT EXISTS "
				+ "tbl_directory" + " (" + "slno"
				+ " INTEGER PRIMARY KEY, " + "name" + " TEXT, "
				+ "extension" + " TEXT," + "location" + " TEXT)";

		// Every CDR field is stored as TEXT, including times and the bill amount.
		String CREATE_CDRVALUES_TABLE = "CREATE TABLE IF NOT EXISTS "
				+ "tbl_cdrvalues" + " (" + "slno"
				+ " INTEGER PRIMARY KEY, " + "phonenumber" + " TEXT, "
				+ "stoptime" + " TEXT, " + "sessiontime" + " TEXT ," + "calledstation" + " TEXT, "
				+ "starttime" + " TEXT, " + "sessionbill" + " TEXT, "
				+ "destination" + " TEXT)";

		// getChatHistory, getChatHistoryRange and getChatHistoryRow read this table with select *
		// and fixed positions, so this order is part of their contract: slno 0, chat_date 1,
		// through idOfMessage 19, videoPlaceholder 20 and videourl 21.
		String CREATE_CHAT_TABLE = "CREATE TABLE IF NOT EXISTS "
				+ "tbl_chatHistory" + " (" + "slno"
				+ " INTEGER PRIMARY KEY, " + "chat_date" + " DATE,"
				+ "chat_time" + " DATE," + "chat_from" + " TEXT,"
				+ "chat_to" + " TEXT," + "chat_text" + " TEXT,"
				+ "latitude" + " TEXT," + "longitude" + " TEXT,"
				+ "msg_status" + " TEXT," + "is_incoming_outgoing" + " TEXT,"
				+ "is_read" + " TEXT," + "shared_contact_name" + " TEXT,"
				+ "shared_contact_number" + " TEXT,"
				+ "placeHolderImage" + " TEXT," + "image" + " TEXT,"
				+ "locationSharedImageData" + " TEXT,"
				+ "locationSharedLatitude" + " TEXT,"
				+ "locationSharedLongitude" + " TEXT," + "audioShared"
				+ " TEXT," + "idOfMessage" + " TEXT,"
				+ "videoPlaceholder" + " TEXT," + "videourl"
				+ " TEXT)";

		// insertBuddyDetails and the buddy queries follow this column list. chat_count holds a
		// number as text, such as "0".
		String CREATE_BUDDYLIST_TABLE = "CREATE TABLE IF NOT EXISTS "
				+ "tbl_buddylist" + " (" + "slno"
				+ " INTEGER PRIMARY KEY, " + "buddy_name" + " TEXT,"
				+ "name" + " TEXT," + "number" + " TEXT,"
				+ "recent_chat" + " TEXT," + "date_time" + " DATE,"
				+ "send_status" + " TEXT,"
				+ "chat_count" + " TEXT)";
		
		// The table has no key on buddy, so each insertGpsStatus call adds one more row.
		String CREATE_GPS_STATUS_TABLE = "CREATE TABLE IF NOT EXISTS "
				+ "tbl_gps_status" + " (" + "slno"
				+ " INTEGER PRIMARY KEY, " + "buddy" + " TEXT," 
				+ "gps_status" + " TEXT)";

		// With IF NOT EXISTS on each statement, these calls also succeed over tables that already
		// exist. No table refers to another, so the order of the calls does not matter.
		database.execSQL(CREATE_KATHITALK_TABLE);
		database.execSQL(CREATE_CONTACTS_TABLE);
		database.execSQL(CREATE_CALLHISTORY_TABLE);
		database.execSQL(CREATE_MISSEDCALLHISTORY_TABLE);
		database.execSQL(CREATE_FAVORITES_TABLE);
		database.execSQL(CREATE_PROFILEPIC_TABLE);
		database.execSQL(CREATE_PROFILETHUM_TABLE);
		database.execSQL(CREATE_CHAT_TABLE);
		database.execSQL(CREATE_BUDDYLIST_TABLE);
		database.execSQL(CREATE_CONFERENCES_TABLE);
		database.execSQL(CREATE_DIRECTORY_TABLE);
		database.execSQL(CREATE_CDRVALUES_TABLE);
		database.execSQL(CREATE_GPS_STATUS_TABLE);

	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int version_old,
			int current_version) {

		// The steps do not depend on version_old: an upgrade from any older version runs all of
		// them, and the try blocks let each step fail on its own.
		if (current_version > version_old) {
			// The steps run in order, each on its own: one that fails, for example an ALTER on a
			// column that already exists, is skipped and the later steps still run. The exceptions
			// are dropped, so the upgrade counts as done and will not run again.

				// ALTER TABLE appends columns at the end of the table, in the order they are added
				// here, which is the order onCreate gives them.
				String UPDATE_QUERY = "ALTER TABLE tbl_chatHistory ADD COLUMN videoPlaceholder TEXT";
				try {
					database.execSQL(UPDATE_QUERY);
				} catch (Exception e) {
				}
				UPDATE_QUERY = "ALTER TABLE tbl_chatHistory ADD COLUMN videourl TEXT";
				try {
					database.execSQL(UPDATE_QUERY);
				} catch (Exception e) {
				}
				// Existing buddy rows get null send_status; only chat_count below receives a
				// default.
				UPDATE_QUERY = "ALTER TABLE tbl_buddylist ADD COLUMN send_status TEXT";
				try {
					database.execSQL(UPDATE_QUERY);
				} catch (Exception e) {
				}
				// Rows already there count no unread messages.
				UPDATE_QUERY = "ALTER TABLE tbl_buddylist ADD COLUMN chat_count TEXT DEFAULT '0'";
				try {
					database.execSQL(UPDATE_QUERY);
				} catch (Exception e) {
				}
				
				// This statement must match the one in onCreate. It is not inside a try: IF NOT
				// EXISTS makes it pass when the table is already there, and any other error
				// propagates out of the open call.
				String CREATE_GPS_STATUS_TABLE = "CREATE TABLE IF NOT EXISTS "
						+ "tbl_gps_status" + " (" + "slno"
						+ " INTEGER PRIMARY KEY, " + "buddy" + " TEXT," 
						+ "gps_status" + " TEXT)";
				database.execSQL(CREATE_GPS_STATUS_TABLE);

		}

	}
	
	public void udpateIsReadStatus(String chat_to, String chat_from){
		
	}

	/**
	 * A count query returns exactly one row, so the loop runs once and count becomes the number of
	 * chat rows to chat_to with is_read '0', as text, for example "3" or "0".
	 */
	public String getUnreadMsgCount(String chat_to) {
		String count = "";
		String selectQuery = "select count(is_read) from tbl_chatHistory where is_read = '0' and chat_to=?";
		Cursor cursor = getWritableDatabase().rawQuery(selectQuery,
				new String[] { String.valueOf(chat_to) });
		if (cursor.moveToFirst()) {
			do {
				count = cursor.getString(0);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return count;
	}

	/**
	 * Sets is_read on each row that has the given message id, through the passed manager's
	 * database. Other columns keep their values; an id with no row changes nothing.
	 */
	public void udpateISREAD_DELIVEREDStatusVals(
			DatabaseManager databaseManager, String ID, String status) {
		SQLiteDatabase database = databaseManager.getWritableDatabase();
		ContentValues values;
		values = new ContentValues();
		values.put("is_read", status);

		database.update("tbl_chatHistory", values, "idOfMessage = ?",
				new String[] { String.valueOf(ID) });

	}

	/**
	 * Sets msg_status by message id. This is the same update that updateChatSendingStatus makes
	 * through TABLE_CHATLIST.
	 */
	public void udpateStatusValsForID(DatabaseManager databaseManager,
			String ID, String status) {

		SQLiteDatabase database = databaseManager.getWritableDatabase();
		ContentValues values;
		values = new ContentValues();
		values.put("msg_status", status);

		database.update("tbl_chatHistory", values, "idOfMessage = ?",
				new String[] { String.valueOf(ID) });

	}

	/**
	 * Records a finished download. msg_status is always set, and type chooses the column that
	 * receives the file name, for example "audio" puts it in audioShared. A type other than image,
	 * audio or video updates msg_status only.
	 */
	public void udpateDownloadStatus(DatabaseManager databaseManager,
			String ID, String status, String filename, String type) {

		SQLiteDatabase database = databaseManager.getWritableDatabase();
		ContentValues values;
		values = new ContentValues();
		values.put("msg_status", status);
		if (type.equals("image")) {
			values.put("image", filename);
		} else if (type.equals("audio")) {
			values.put("audioShared", filename);
		} else if (type.equals("video")) {
			values.put("videourl", filename);
		}
		database.update("tbl_chatHistory", values, "idOfMessage = ?",
				new String[] { String.valueOf(ID) });

	}

	/**
	 * Returns pic_url from the first row with the number, or null when the number has no row or
	 * the column is null.
	 */
	public String getProfileUrl(String ph_num) {

		String img = null;
		String selectQuery = "select pic_url from tbl_profilepic where phone_number = ?";
		Cursor cursor = getWritableDatabase().rawQuery(selectQuery,
				new String[] { String.valueOf(ph_num) });
		if (cursor.moveToFirst()) {
			img = cursor.getString(cursor.getColumnIndex("pic_url"));
		}
		cursor.close();

		return img;
	}

	/**
	 * Same lookup as getProfileUrl, for the thumbnail table's url_thum.
	 */
	public String getProfileUrlThumb(String ph_num) {

		String img = null;
		String selectQuery = "select url_thum from tbl_profilethum where phone_number = ?";
		Cursor cursor = getWritableDatabase().rawQuery(selectQuery,
				new String[] { String.valueOf(ph_num) });
		if (cursor.moveToFirst()) {
			img = cursor.getString(cursor.getColumnIndex("url_thum"));
		}
		cursor.close();

		return img;
	}

	/**
	 * Updates the rows for the number, or inserts one when there is none. Returns "success" if a
	 * row changed or was inserted, otherwise "failed".
	 */
	public String updateImage(String number, String name, String mailId,
			String time, String urlpic) throws SQLiteException {
		SQLiteDatabase database = getWritableDatabase();
		String status = "";

		ContentValues cv = new ContentValues();
		cv.put("profile_name", name);
		cv.put("email", mailId);
		cv.put("profile_timestamp", time);
		cv.put("pic_url", urlpic);
		cv.put("phone_number", number);

		// The || short-circuits: insert runs only when the update matched no row. A number that
		// already has rows is rewritten in place, and an insert that returns -1 gives "failed".
		if (database.update("tbl_profilepic", cv, "phone_number=?",
				new String[] { String.valueOf(number) }) > 0
				|| database.insert("tbl_profilepic", null, cv) != -1) {
			status = "success";
		} else
			status = "failed";

		return status;
	}

	/**
	 * Uses the same update-then-insert pattern as updateImage, for the thumbnail table, but
	 * reports "success2" on success, so callers that compare the result must expect that string.
	 */
	public String updateThum(String number, String urlpic)
			throws SQLiteException {
		SQLiteDatabase database = getWritableDatabase();
		String status = "";

		ContentValues cv = new ContentValues();
		cv.put("url_thum", urlpic);
		cv.put("phone_number", number);

		if (database.update("tbl_profilethum", cv, "phone_number=?",
				new String[] { String.valueOf(number) }) > 0
				|| database.insert("tbl_profilethum", null, cv) != -1) {
			status = "success2";
		} else
			status = "failed";

		return status;
	}

	/**
	 * The four tables are emptied before the whole database file is deleted through the context.
	 * This helper and the shared ones close first, so their next use opens a new file.
	 */
	public void deleteDatabase() {

		SQLiteDatabase db = getWritableDatabase();

		db.delete("tbl_callhistory", null, null);
		db.delete("tbl_profilepic", null, null);
		db.delete("tbl_profilethum", null, null);
		db.delete("tbl_kathiTalk", null, null);

		// No connection holds the file once these closes are done, so it can be removed.
		close();
		if (mInstance != null)
			mInstance.close();
		if (ConnectMEApplication.dbManager != null)
			ConnectMEApplication.dbManager.close();
		// The recreated file has no stored version, so the next open runs onCreate and builds the
		// tables again.
		this.context.deleteDatabase("wave_messenger.db");

	}

	// Insert List Of Kathi Talk Contacts to Database
	public long insertKathiTalkContacts(List<Contact> contacts) {
		// Adds one row per contact with its number and picture URLs; name and last_modified_date
		// stay null. The result is the row id of the last insert (-1 if that insert failed), or 0
		// for an empty list, so it reflects only the last contact.
		SQLiteDatabase database = getWritableDatabase();

		long status = 0;

		// creating ContentValues
		ContentValues values;

		// looping through all the values specified in list
		for (int i = 0; i < contacts.size(); i++) {
			// first create new ContentValues, called inside loop
			values = new ContentValues();
			values.put("phone_number", contacts.get(i).getPhoneNumber());
			values.put("thumb_url", contacts.get(i).getThumbURL());
			values.put("photourl", contacts.get(i).getPhotoUrl());

			// now inserting...
			status = database.insert("tbl_kathiTalk", null, values);
		}
		return status;
	}

	/**
	 * Adds rows without checking for existing ones, so calling this twice with the same list
	 * stores each contact twice.
	 */
	public void insertContacts(List<Contact> contacts) {
		SQLiteDatabase database = getWritableDatabase();

		// creating ContentValues
		ContentValues values;

		// looping through all the values specified in list
		for (int i = 0; i < contacts.size(); i++) {
			// first create new ContentValues, called inside loop
			values = new ContentValues();
			values.put("phone_number", contacts.get(i).getPhoneNumber());
			values.put("contact_id", contacts.get(i).getID());
			// now inserting...
			database.insert("tbl_phoneContacts", null, values);
		}
	}

	/**
	 * Lists the numbers in tbl_kathiTalk that also have a name in the phone's contacts, leaving
	 * out the user's own number taken from pref_username_key ("" if unset). distinct folds
	 * repeated rows for a number into one, and each remaining number costs one contacts lookup.
	 */
	public ArrayList<Contact> getKathiTalkContatcs() {
		ArrayList<Contact> contacts = new ArrayList<Contact>();

		String username = PreferenceManager.getDefaultSharedPreferences(context)
				.getString("pref_username_key", "");

		String selectQuery = "select distinct phone_number from tbl_kathiTalk where phone_number !=?";
		Cursor cursor = getWritableDatabase().rawQuery(selectQuery,
				new String[] { String.valueOf(username) });

		if (cursor.moveToFirst()) {
			do {
				Contact contact = new Contact();
				contact.setPhoneNumber(cursor.getString(0));
				
				String name = getContactNameIfExists(contact.getPhoneNumber(),
						this.context.getContentResolver());
				// getContactNameIfExists returns "" for a number with no contact name, so such
				// numbers are left out of the list.
				if (!name.matches("")) {
					contact.setName(name);
					contacts.add(contact);
				}
			} while (cursor.moveToNext());

		}
		cursor.close();
		return contacts;
	}

	/**
	 * Queries the contacts provider's phone lookup for the number and returns the display name of
	 * the first matching row, or "" when nothing matches.
	 */
	public String getContactNameIfExists(String phone_number, ContentResolver cr) {

		String name = "";

		// Uri.encode escapes characters such as '+' or spaces so the number forms a single path
		// segment of the filter URI.
		Uri u = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phone_number));
		String[] projection = { ContactsContract.PhoneLookup.DISPLAY_NAME };

		Cursor c = cr.query(u, projection, null, null, null);

		try {
			if (c.moveToFirst()) {
				int index = c.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
				name = c.getString(index);
			}
		} finally {
			// The finally block closes the cursor even when reading the name throws.
			if (c != null) {
				c.close();
			}

		}
		return name;
	}

	/**
	 * Row ids start at 1, so a successful insert gives "success" and a failed one, which returns
	 * -1, gives "failed". The same number can be stored more than once.
	 */
	public String insertFavorites(String contactname, String contact_number) {
		SQLiteDatabase database = getWritableDatabase();
		String status = "";

		ContentValues values;

		values = new ContentValues();
		values.put("fav_contact_name", contactname);
		values.put("fav_contact_number", contact_number);

		if (database.insert("tbl_favorites", null, values) > 0)
			status = "success";
		else
			status = "failed";

		return status;
	}

	public ArrayList<Contact> getFavoriteContacts() {
		ArrayList<Contact> favContacts = new ArrayList<Contact>();
		try
		{
		// distinct hides repeated name and number pairs. COLLATE NOCASE sorts names without regard
		// to letter case, so "apple" comes before "Banana".
		String selectQuery = "select distinct fav_contact_name, fav_contact_number from tbl_favorites ORDER BY fav_contact_name COLLATE NOCASE";
		Cursor cursor = getWritableDatabase().rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				Contact favorite = new Contact();
				favorite.setName(cursor.getString(0));
				favorite.setPhoneNumber(cursor.getString(1));

				favContacts.add(favorite);

			} while (cursor.moveToNext());
		}

		cursor.close();
		}
		catch(Exception e)
		{
			// Any exception returns the favorites read before it, or an empty list.
			e.printStackTrace();
		}
		return favContacts;

	}

	/**
	 * Removes each favorite row with the number and returns how many were deleted, 0 when none
	 * matched.
	 */
	public int deleteFavorites(String number) {
		SQLiteDatabase database = getWritableDatabase();
		String table_name = "tbl_favorites";
		String where = "fav_contact_number=?";

		return database.delete(table_name, where, new String[] { String.valueOf(number) });
	}

	/**
	 * slno is the id that getConferences hands out. Because it is the primary key, the returned
	 * count is 0 or 1.
	 */
	public int deleteConference(String confID) {
		SQLiteDatabase database = getReadableDatabase();

		String where = "slno = ?";

		int i = database.delete("tbl_conferences", where, new String[] { String.valueOf(confID) });

		return i;
	}

	/**
	 * slno is the primary key, so at most one row matches; the result is null when none does.
	 * Unlike getConferences, this query does not read event_id.
	 */
	public ConferenceHolder getConferencesforId(String id) {
		ConferenceHolder confValue = null;
		String selectQuery = "select slno, name, description, date, time, dial_in_number, pin, pause, recurrence, add_to_calender from tbl_conferences where slno = ?";
		Cursor cursor = getWritableDatabase().rawQuery(selectQuery,
				new String[] { String.valueOf(id) });

		if (cursor.moveToFirst()) {
			do {
				confValue = new ConferenceHolder();
				confValue.setID(cursor.getString(0));
				confValue.setName(cursor.getString(1));
				confValue.setDescription(cursor.getString(2));
				confValue.setDate(cursor.getString(3));
				confValue.setTime(cursor.getString(4));
				confValue.setDialInNumber(cursor.getString(5));
				confValue.setPin(cursor.getString(6));
				confValue.setPause(cursor.getString(7));
				confValue.setRecurrence(cursor.getString(8));
				confValue.setAddToCalender(cursor.getString(9));

			} while (cursor.moveToNext());
		}

		cursor.close();
		return confValue;
	}

	/**
	 * Each holder's ID is the slno that getConferencesforId, updateConference and deleteConference
	 * take.
	 */
	public List<ConferenceHolder> getConferences() {
		// list for conference values
		List<ConferenceHolder> conferenceValues = new ArrayList<ConferenceHolder>();
		// build query

		String selectQuery = "select slno, name, description, date, time, dial_in_number, pin, pause, recurrence, add_to_calender, event_id from tbl_conferences";
		Cursor cursor = getWritableDatabase().rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				ConferenceHolder confValue = new ConferenceHolder();
				confValue.setID(cursor.getString(0));
				confValue.setName(cursor.getString(1));
				confValue.setDescription(cursor.getString(2));
				confValue.setDate(cursor.getString(3));
				confValue.setTime(cursor.getString(4));
				confValue.setDialInNumber(cursor.getString(5));
				confValue.setPin(cursor.getString(6));
				confValue.setPause(cursor.getString(7));
				confValue.setRecurrence(cursor.getString(8));
				confValue.setAddToCalender(cursor.getString(9));
				confValue.setEventID(cursor.getString(10));

				conferenceValues.add(confValue);

			} while (cursor.moveToNext());
		}
		cursor.close();
		return conferenceValues;
	}

	/**
	 * Rewrites every field except event_id for the given slno. Returns the number of rows changed,
	 * 0 when the id is unknown.
	 */
	public long updateConference(ConferenceHolder conference, String id) {
		SQLiteDatabase database = getWritableDatabase();
		ContentValues values;
		values = new ContentValues();
		values.put("name", conference.getName());
		values.put("description", conference.getDescription());
		values.put("date", conference.getDate());
		values.put("time", conference.getTime());
		values.put("dial_in_number", conference.getDialInNumber());
		values.put("pin", conference.getPin());
		values.put("pause", conference.getPause());
		values.put("recurrence", conference.getRecurrence());
		values.put("add_to_calender", conference.getAddToCalender());

		return database.update("tbl_conferences", values, "slno =?",
				new String[] { String.valueOf(id) });
	}

	/**
	 * Returns true when at least one row has the number, and false when none does or the query
	 * throws.
	 */
	public boolean checkIfExistsKathiTalkContatcs(String phone_number) {
		boolean result = false;

		try
		{
		String selectQuery = "select * from tbl_kathiTalk where phone_number=?";
		Cursor cursor = getReadableDatabase().rawQuery(selectQuery,
				new String[] { String.valueOf(phone_number) });

		if (cursor.moveToFirst()) {
			result = true;
		} else {
			result = false;
		}
		cursor.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Each holder becomes a new row, and SQLite assigns its slno. The result is the id of the last
	 * insert, or 0 for an empty list.
	 */
	public long insertConference(List<ConferenceHolder> conference) {
		SQLiteDatabase database = getWritableDatabase();

		long status = 0;

		// creating ContentValues
		ContentValues values;

		// looping through all the values specified in list
		for (int i = 0; i < conference.size(); i++) {

			// first create new ContentValues, called inside loop
			values = new ContentValues();
			values.put("name", conference.get(i).getName());
			values.put("description", conference.get(i).getDescription());
			values.put("date", conference.get(i).getDate());
			values.put("time", conference.get(i).getTime());
			values.put("dial_in_number", conference.get(i).getDialInNumber());
			values.put("pin", conference.get(i).getPin());
			values.put("pause", conference.get(i).getPause());
			values.put("recurrence", conference.get(i).getRecurrence());
			values.put("add_to_calender", conference.get(i).getAddToCalender());
			values.put("event_id", conference.get(i).getEventID());

			// now inserting...
			status = database.insert("tbl_conferences", null, values);
		}
		return status;
	}

	/**
	 * A message is identified by date, time and text together, the same keys deleteChat uses along
	 * with the two users. Two chats equal in all three values count as one here.
	 */
	public boolean checkChatExists(String date, String time, String msz) {
		String selectQuery = "select * from tbl_chatHistory where chat_date = ? and chat_time = ? and chat_text = ?";
		SQLiteDatabase database = getWritableDatabase();

		Cursor cursor = database.rawQuery(selectQuery, new String[] { date,
				time, msz });

		boolean result;

		if (cursor.moveToFirst()) {
			result = true;
		} else {
			result = false;
		}

		cursor.close();

		return result;
	}

	/**
	 * Vector positions: 0 date, 1 time, 2 chat_to, 3 chat_from, 4 text, 5 latitude, 6 longitude, 7
	 * msg_status, 8 direction, 9 is_read, 10 message id. Position 2 is the receiver and 3 the
	 * sender, the reverse of the table's column order. Each element read is converted with
	 * toString, so none of them may be null.
	 */
	public long insertChatData(Vector chatValues) {

		SQLiteDatabase database = getWritableDatabase();

		ContentValues values;
		values = new ContentValues();

		values.put("chat_date", chatValues.get(0).toString());
		values.put("chat_time", chatValues.get(1).toString());
		values.put("chat_to", chatValues.get(2).toString());
		values.put("chat_from", chatValues.get(3).toString());
		values.put("chat_text", chatValues.get(4).toString());
		values.put("latitude", chatValues.get(5).toString());
		values.put("longitude", chatValues.get(6).toString());
		values.put("msg_status", chatValues.get(7).toString());
		values.put("is_incoming_outgoing", chatValues.get(8).toString());
		values.put("is_read", chatValues.get(9).toString());
		values.put("idOfMessage", chatValues.get(10).toString());
		// Each optional group is read whole once its first index exists: size 12 or more reads 11
		// and 12, 14 or more reads 13 and 14, and so on. The sizes that fit are therefore 11, 13,
		// 15, 18, 19 and 21; a 19-element vector fills everything up to audioShared and leaves the
		// video columns null.
		if (chatValues.size() > 11) {
			values.put("shared_contact_name", chatValues.get(11).toString());
			values.put("shared_contact_number", chatValues.get(12).toString());
		}
		if (chatValues.size() > 13) {
			values.put("image", chatValues.get(13).toString());
			values.put("placeHolderImage", chatValues.get(14).toString());
		}
		if (chatValues.size() > 15) {
			values.put("locationSharedImageData", chatValues.get(15).toString());
			values.put("locationSharedLatitude", chatValues.get(16).toString());
			values.put("locationSharedLongitude", chatValues.get(17).toString());
		}
		if (chatValues.size() > 18) {
			values.put("audioShared", chatValues.get(18).toString());
		}

		if (chatValues.size() > 19) {
			values.put("videoPlaceholder", chatValues.get(19).toString());
			values.put("videourl", chatValues.get(20).toString());
		}
		// Returns the new row id, or -1 when the insert fails.
		return database.insert("tbl_chatHistory", null, values);

	}

	/**
	 * Matches on the name column, which for the help row is "connectME Plus@" plus the domain, not
	 * on number, which the update and delete methods key by.
	 */
	public boolean checkBuddyExists(String name) {
		String selectQuery = "select * from tbl_buddylist where name = ?";
		SQLiteDatabase database = getWritableDatabase();

		Cursor cursor = database.rawQuery(selectQuery, new String[] { name });

		boolean result;

		if (cursor.moveToFirst()) {
			result = true;
		} else {
			result = false;
		}

		cursor.close();

		return result;
	}

	/**
	 * Positions: 0 buddy_name, 1 name, 2 number, 3 recent_chat, 4 date_time, 5 send_status, 6
	 * chat_count, so all seven must be present. An empty number writes nothing and returns -1, the
	 * same value a failed insert gives.
	 */
	public long insertBuddyDetails(Vector buddyDetails) {

		if (!buddyDetails.get(2).toString().equals("")) {
			SQLiteDatabase database = getWritableDatabase();
			ContentValues values;
			values = new ContentValues();

			values.put("buddy_name", buddyDetails.get(0).toString());
			values.put("name", buddyDetails.get(1).toString());
			values.put("number", buddyDetails.get(2).toString());
			values.put("recent_chat", buddyDetails.get(3).toString());
			values.put("date_time", buddyDetails.get(4).toString());
			values.put("send_status", buddyDetails.get(5).toString());
			values.put("chat_count", buddyDetails.get(6).toString());
			return database.insert("tbl_buddylist", null, values);
		}
		return -1;
	}
	
	/**
	 * Adds the built-in help row whose buddy_name is "connectME Plus"; getBuddies skips that name
	 * and getHelpDesk returns only it. With domain d, name becomes "connectME Plus@d". Nothing
	 * checks for an existing row, so each call adds another; checkBuddyExists on that name tells a
	 * caller whether one is there.
	 */
	public void insertHelpBuddyDetails(DatabaseManager dbHelper, String XMPPDomain) {

			Double  chat_date =DateTimeUtils.getCurrentDate();
			
			SQLiteDatabase database = dbHelper.getWritableDatabase();
			ContentValues values;
			values = new ContentValues();

			values.put("buddy_name", "connectME Plus");
			values.put("name", "connectME Plus@"+XMPPDomain);
			values.put("number", "connectME Plus");
			values.put("recent_chat", "Welcome to connectME Plus");
			values.put("date_time", ""+chat_date);
			values.put("send_status", "true");
			values.put("chat_count", "0");
			database.insert("tbl_buddylist", null, values);
		

	}


	/**
	 * Rows are found by the number argument, while the number column is set from position 2, so
	 * this can also renumber a buddy. buddy_name (0) and send_status (5) keep their values, but
	 * positions 1 to 4 and 6 must be present.
	 */
	public long updateBuddyDetails(Vector buddyDetails, String number) {

		SQLiteDatabase database = getWritableDatabase();
		ContentValues values;

		values = new ContentValues();

		values.put("name", buddyDetails.get(1).toString());
		values.put("number", buddyDetails.get(2).toString());
		values.put("recent_chat", buddyDetails.get(3).toString());
		values.put("date_time", buddyDetails.get(4).toString());
		values.put("chat_count", buddyDetails.get(6).toString());

		return database.update("tbl_buddylist", values, "number =?", new String[] { String.valueOf(number) });
	}

	/**
	 * Stores the count as text, so 5 becomes "5", in each buddy row with that number.
	 */
	public void updateBuddyChatcount(DatabaseManager dbHelper, String number,int count){
		SQLiteDatabase database=dbHelper.getWritableDatabase();
		ContentValues args=new ContentValues();
		args.put(chat_count,""+count);
		database.update(TABLE_BUDDYLIST, args, "number=?", new String[] { number });
	}
	
	/**
	 * Parses the text count from the first row with the number; a number with no row gives 0. Rows
	 * that existed before the upgrade added chat_count hold the default '0'.
	 */
	public static int getBuddyChatcount(DatabaseManager dbHelper, String number){
		SQLiteDatabase database=dbHelper.getWritableDatabase();
		String query = "SELECT "+chat_count+" FROM "+TABLE_BUDDYLIST+" WHERE number=?";
		int count = 0;
		Cursor cursor = database.rawQuery(query, new String[] { String.valueOf(number) });
		if (cursor.moveToFirst()) {
			count =Integer.parseInt(cursor.getString(cursor.getColumnIndex(chat_count)));
		}
		cursor.close();
		return count;
	}

	/**
	 * Sets msg_status on the chat rows carrying the given message id, through the passed manager's
	 * database.
	 */
	public void updateChatSendingStatus(DatabaseManager dbHelper ,String messageStatus,String idofMessage){

		SQLiteDatabase database= dbHelper.getWritableDatabase();
		ContentValues values;

		values = new ContentValues();


		values.put("msg_status", messageStatus);
		database.update(TABLE_CHATLIST, values, "idOfMessage =?", new String[] { String.valueOf(idofMessage) });
	}

	
	/**
	 * Returns an empty holder when no row has the id, and null only when the query or a read
	 * throws. Positions 0 to 21 follow the column order of tbl_chatHistory set in onCreate.
	 */
	public ChatValueHolder getChatHistoryRow(DatabaseManager dbmanager, String idOfMessage){
	
		
		ChatValueHolder chatValue = new ChatValueHolder();
		try
		{
		String selectQuery = "select * from tbl_chatHistory where idOfMessage =?" ;

		Cursor cursor = dbmanager.getWritableDatabase().rawQuery(selectQuery,
				new String[] { String.valueOf(idOfMessage) });

		
		if (cursor.moveToFirst()) {
				chatValue.setID(cursor.getString(0));
				chatValue.setChatDate(cursor.getString(1));
				chatValue.setChatTime(cursor.getString(2));
				chatValue.setChatFrom(cursor.getString(3));
				chatValue.setChatTo(cursor.getString(4));
				chatValue.setChatText(cursor.getString(5));
				chatValue.setLatitude(cursor.getString(6));
				chatValue.setLongitude(cursor.getString(7));
				chatValue.setMsgStatus(cursor.getString(8));
				chatValue.setIsInOut(cursor.getString(9));
				chatValue.setIsRead(cursor.getString(10));
				chatValue.setContact_name(cursor.getString(11));
				chatValue.setContact_number(cursor.getString(12));
				chatValue.setPlaceHolderImage(cursor.getString(13));
				chatValue.setImage(cursor.getString(14));
				chatValue.setLocationSharedImageData(cursor.getString(15));
				chatValue.setLocationSharedLatitude(cursor.getString(16));
				chatValue.setLocationSharedLongitude(cursor.getString(17));
				chatValue.setAudio(cursor.getString(18));
				chatValue.setId_ofMessage(cursor.getString(19));
				chatValue.setVideoPlaceholder(cursor.getString(20));
				chatValue.setVideoUrl(cursor.getString(21));	
				// A loaded message always starts unselected.
				chatValue.setSelected(false);
		}
		cursor.close();
		}
		catch(Exception e){
			chatValue = null;
		}
		return chatValue;
		
	}
	
	
	
	/**
	 * Deletes one direction of a conversation, the rows sent from from to to; rows sent the other
	 * way stay. Returns true whenever the statement runs, even if it removed nothing.
	 */
	public boolean deleteAllChatHistory(DatabaseManager dbmanager, String from, String to){
		boolean status;

		try{
			SQLiteDatabase database = dbmanager.getWritableDatabase();
			database.execSQL("delete from tbl_chatHistory where chat_from =? AND chat_to = ?",
					new Object[] { String.valueOf(from), String.valueOf(to) });
			status = true;
		}catch(Exception e){
			status = false;
			e.printStackTrace();
			}

		return status;
		
	}
	
	/**
	 * Removes the buddy list rows for the number; chat rows in tbl_chatHistory are left as they
	 * are.
	 */
	public boolean deleteAllBuddyChatHistory(DatabaseManager dbmanager, String number){
		boolean status;
		try{
			SQLiteDatabase database = dbmanager.getWritableDatabase();
			database.execSQL("delete from tbl_buddylist where number =?",
					new Object[] { String.valueOf(number) });	
			status = true;
		}catch(Exception e){
			status = false;
			e.printStackTrace();
			}


		return status;
		
	}
	
		/**
		 * The parameters arrive as to, from but bind as chat_from = from and chat_to = to. The
		 * query has no ORDER BY, so SQLite promises no row order.
		 */
		public List<ChatValueHolder> getChatHistory(DatabaseManager dbmanager, String to, String from) {
		// list for chat values
		List<ChatValueHolder> chatValues = new ArrayList<ChatValueHolder>();
		// build query
		String selectQuery = "select * from tbl_chatHistory where chat_from =? AND chat_to = ?" ;
		Cursor cursor = dbmanager.getWritableDatabase().rawQuery(selectQuery,
				new String[] { String.valueOf(from), String.valueOf(to) });

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				ChatValueHolder chatValue = new ChatValueHolder();
				chatValue.setID(cursor.getString(0));
				chatValue.setChatDate(cursor.getString(1));
				chatValue.setChatTime(cursor.getString(2));
				chatValue.setChatFrom(cursor.getString(3));
				chatValue.setChatTo(cursor.getString(4));
				chatValue.setChatText(cursor.getString(5));
				chatValue.setLatitude(cursor.getString(6));
				chatValue.setLongitude(cursor.getString(7));
				chatValue.setMsgStatus(cursor.getString(8));
				chatValue.setIsInOut(cursor.getString(9));
				chatValue.setIsRead(cursor.getString(10));
				chatValue.setContact_name(cursor.getString(11));
				chatValue.setContact_number(cursor.getString(12));
				chatValue.setPlaceHolderImage(cursor.getString(13));
				chatValue.setImage(cursor.getString(14));
				chatValue.setLocationSharedImageData(cursor.getString(15));
				chatValue.setLocationSharedLatitude(cursor.getString(16));
				chatValue.setLocationSharedLongitude(cursor.getString(17));
				chatValue.setAudio(cursor.getString(18));
				chatValue.setId_ofMessage(cursor.getString(19));
				chatValue.setVideoPlaceholder(cursor.getString(20));
				chatValue.setVideoUrl(cursor.getString(21));	
				chatValues.add(chatValue);

			} while (cursor.moveToNext());
		}
		cursor.close();
		return chatValues;
		
	}
	/**
	 * size is a row offset into the conversation sorted newest chat_date first, and each call
	 * returns at most 20 rows. size 0 gives LIMIT 0,20, the 20 newest; size 20 gives LIMIT 20,20,
	 * rows 21 to 40 counted from the newest. Both branches build the same form, with size written
	 * into the SQL text.
	 */
	public List<ChatValueHolder> getChatHistoryRange(DatabaseManager dbmanager, String to, String from,int size) {
		// list for chat values
		List<ChatValueHolder> chatValues = new ArrayList<ChatValueHolder>();
		// build query
		String selectQuery = "select * from tbl_chatHistory where chat_from =? AND chat_to = ?" ;
		if(size==0){
			selectQuery = "select * from tbl_chatHistory where chat_from =? AND chat_to = ?"+" ORDER BY chat_date DESC LIMIT 0,20";
		}
		else{
			selectQuery = "select * from tbl_chatHistory where chat_from =? AND chat_to = ?"+" ORDER BY chat_date DESC LIMIT "+size+",20";
		}
			
		Cursor cursor = dbmanager.getWritableDatabase().rawQuery(selectQuery,
				new String[] { String.valueOf(from), String.valueOf(to) });

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				ChatValueHolder chatValue = new ChatValueHolder();
				chatValue.setID(cursor.getString(0));
				chatValue.setChatDate(cursor.getString(1));
				chatValue.setChatTime(cursor.getString(2));
				chatValue.setChatFrom(cursor.getString(3));
				chatValue.setChatTo(cursor.getString(4));
				chatValue.setChatText(cursor.getString(5));
				chatValue.setLatitude(cursor.getString(6));
				chatValue.setLongitude(cursor.getString(7));
				chatValue.setMsgStatus(cursor.getString(8));
				chatValue.setIsInOut(cursor.getString(9));
				chatValue.setIsRead(cursor.getString(10));
				chatValue.setContact_name(cursor.getString(11));
				chatValue.setContact_number(cursor.getString(12));
				chatValue.setPlaceHolderImage(cursor.getString(13));
				chatValue.setImage(cursor.getString(14));
				chatValue.setLocationSharedImageData(cursor.getString(15));
				chatValue.setLocationSharedLatitude(cursor.getString(16));
				chatValue.setLocationSharedLongitude(cursor.getString(17));
				chatValue.setAudio(cursor.getString(18));
				chatValue.setId_ofMessage(cursor.getString(19));
				chatValue.setVideoPlaceholder(cursor.getString(20));
				chatValue.setVideoUrl(cursor.getString(21));	
				chatValues.add(chatValue);

			} while (cursor.moveToNext());
		}
		cursor.close();
		// rows come newest first; reverse so the page reads oldest to newest
		ArrayList<ChatValueHolder> list = new ArrayList<ChatValueHolder>(chatValues);
		Collections.reverse(list);
		return 	list;
	}
	/**
	 * get Buddies
	 * 
	 * @return list of buddies
	 */

	public ArrayList<BuddyValueHolder> getBuddies(DatabaseManager dbmamager) {
		// Returns null only if the failure comes before the list exists. Otherwise any exception
		// ends the scan, and the rows added so far are returned.
		ArrayList<BuddyValueHolder> buddyList = null;
		try
		{
		// Select All Query
		String selectQuery = "SELECT  buddy_name, name, number, recent_chat, date_time, send_status,chat_count FROM "
				+ TABLE_BUDDYLIST;
		Cursor cursor = dbmamager.getWritableDatabase()
				.rawQuery(selectQuery, null);

		buddyList = new ArrayList<BuddyValueHolder>();

		if (cursor.moveToFirst()) {
			do {
				
				BuddyValueHolder buddies = new BuddyValueHolder();
				buddies.setBuddyName(cursor.getString(0));
				buddies.setName(cursor.getString(1));
				buddies.setBuddyNumber(cursor.getString(2));
				buddies.setRecentChat(cursor.getString(3));
				// Each row's date_time text is parsed as a long and formatted twice: setDateTime
				// gets the clock time, and setDate below gets the day.
				buddies.setDateTime(ConnectMeChatUtils.convertMillisToDateString(Long.valueOf(cursor.getString(4)),"hh:mm:ss aaa"));
				buddies.setSend_status(cursor.getString(5));
				buddies.setChat_count(cursor.getString(6));
				buddies.setDate(ConnectMeChatUtils.convertMillisToDateString(Long.valueOf(cursor.getString(4)),"dd-MM-yyyy"));
				// The help desk row is left out here; getHelpDesk returns it alone.
				if(!cursor.getString(0).equals("connectME Plus")){
				buddyList.add(buddies);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();

	}
	catch(Exception e){
		e.printStackTrace();
	}
		return buddyList;

	}
	
	/**
	 * Runs the same query as getBuddies but keeps only the "connectME Plus" row, and its date
	 * string includes the time. The null and exception behavior matches getBuddies.
	 */
	public ArrayList<BuddyValueHolder> getHelpDesk(DatabaseManager dbManager ) {
		ArrayList<BuddyValueHolder> buddyList = null;
		try
		{
		// Select All Query
		String selectQuery = "SELECT  buddy_name, name, number, recent_chat, date_time, send_status, chat_count FROM "
				+ TABLE_BUDDYLIST;
		Cursor cursor = dbManager.getWritableDatabase()
				.rawQuery(selectQuery, null);

		buddyList = new ArrayList<BuddyValueHolder>();

		if (cursor.moveToFirst()) {
			do {
				
				BuddyValueHolder buddies = new BuddyValueHolder();
				buddies.setBuddyName(cursor.getString(0));
				buddies.setName(cursor.getString(1));
				buddies.setBuddyNumber(cursor.getString(2));
				buddies.setRecentChat(cursor.getString(3));
				buddies.setDateTime(ConnectMeChatUtils.convertMillisToDateString(Long.valueOf(cursor.getString(4)),"hh:mm:ss aaa"));
				buddies.setSend_status(cursor.getString(5));
				buddies.setChat_count(cursor.getString(6));
				buddies.setDate(ConnectMeChatUtils.convertMillisToDateString(Long.valueOf(cursor.getString(4)), "dd-MM-yyy h:mm:ss a"));
				if(cursor.getString(0).equals("connectME Plus")){
				buddyList.add(buddies);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
	}
	catch(Exception e){
		e.printStackTrace();
	}
		return buddyList;

	}
	/**
	 * Column 5 of tbl_kathiTalk is photourl. ORDER BY slno DESC LIMIT 1 picks the row inserted
	 * last for the number. Returns "" when there is no row or the query throws.
	 */
	public String getPhotoUrlfromDB(String phone_number){
		String photoUrl="";
		try
		{
		String selectQuery = "select * from tbl_kathiTalk where phone_number=? ORDER BY slno DESC LIMIT 1";
		Cursor cursor = getWritableDatabase().rawQuery(selectQuery,
				new String[] { String.valueOf(phone_number) });
		if (cursor.moveToFirst()) {
			
				photoUrl=cursor.getString(5);
			}
		
		cursor.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		return photoUrl;
	}

	/**
	 * Deletes each chat row equal in all five values, so exact duplicates of a message are removed
	 * together. Returns true whenever the statement runs, whatever it removed.
	 */
	public static boolean deleteChat(DatabaseManager dbmamager,
			String chat_text, String userFrom, String userTo,String date,String time) {
		boolean status;

		try
		{
		SQLiteDatabase database = dbmamager.getWritableDatabase();
		database.execSQL("delete from tbl_chatHistory where chat_text = ? AND chat_from = ? AND chat_to = ? AND chat_date = ? AND chat_time = ?",
				new Object[] { String.valueOf(chat_text), String.valueOf(userFrom),
						String.valueOf(userTo), String.valueOf(date), String.valueOf(time) });
		status = true;
		} catch(Exception e){
		status = false;
		e.printStackTrace();
		}

		return status;

	}
	
	/**
	 * Returns gps_status from the final row the cursor yields for the buddy, or "" if there is
	 * none. insertGpsStatus appends rows rather than replacing them, so a buddy can have several.
	 */
	public static String getGpsStatus(DatabaseManager dbmamager,
			String user_name) {
		String gps_stat = "";

		String selectQuery = "select gps_status from tbl_gps_status where buddy = ?";
		Cursor cursor = dbmamager.getWritableDatabase().rawQuery(selectQuery,
				new String[] { String.valueOf(user_name) });
		if (cursor.moveToFirst()) 
		{
			do 
			{
				gps_stat=cursor.getString(0);
			} 
			while (cursor.moveToNext());
	    }
		cursor.close();
	    return gps_stat;
		
	}
	
	/**
	 * Position 0 is the buddy and position 1 the status. Each call appends a row without removing
	 * the buddy's earlier ones.
	 */
	public static void insertGpsStatus(DatabaseManager dbmanager, Vector GpsStatus) {



		SQLiteDatabase database = dbmanager.getWritableDatabase();

		ContentValues values;
		values = new ContentValues();
		
		values.put("buddy", GpsStatus.get(0).toString());
		values.put("gps_status", GpsStatus.get(1).toString());
	
		
		database.insert("tbl_gps_status", null, values);

	}

}
