package com.app.connectme;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * The phone's calendar for tests: the calendars and events tables of the calendar provider in an
 * in-memory database, with a read-only calendar 2 and the user's own calendar 3. A URI ending in
 * an id (events/ID) selects that row.
 */
public class FakeCalendarProvider extends ContentProvider {
	SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// With a null path the database lives only in memory, so each provider instance starts
		// with just the two calendars below.
		db = SQLiteDatabase.create(null);
		db.execSQL("create table calendars (_id integer primary key, calendar_access_level integer)");
		// 200 and 700 are the calendar provider's read and owner access levels.
		db.execSQL("insert into calendars values (2, 200), (3, 700)");
		db.execSQL("create table events (_id integer primary key, calendar_id integer, title text, description text,"
				+ " eventLocation text, dtstart integer, dtend integer, duration text, rrule text, eventTimezone text)");
		return true;
	}

	/** One event's columns, or null when there is no such event. */
	ContentValues event(String id) {
		// The id is bound as an argument, not spliced into the query.
		Cursor c = db.query("events", null, "_id = ?", new String[] { id }, null, null, null);
		ContentValues values = null;
		if (c.moveToFirst()) {
			values = new ContentValues();
			android.database.DatabaseUtils.cursorRowToContentValues(c, values);
		}
		c.close();
		return values;
	}

	/**
	 * "events/7" gives "_id = 7" and the caller's selection is dropped; a bare table URI keeps the
	 * selection. parseLong throws on a non-numeric last segment, so only a number reaches the SQL.
	 */
	private static String where(Uri uri, String selection) {
		return uri.getPathSegments().size() > 1 ? "_id = " + Long.parseLong(uri.getLastPathSegment()) : selection;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The first path segment is the table name, so only URIs naming calendars or events work.
		return db.query(uri.getPathSegments().get(0), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// insert returns -1 on failure, which then ends the returned URI.
		return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(uri.getPathSegments().get(0), values, where(uri, selection), selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete(uri.getPathSegments().get(0), where(uri, selection), selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
