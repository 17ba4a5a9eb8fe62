/*
 * Drives the conference pages of the main screen through their views under Robolectric and checks
 * what lands in the app's database, in a fake calendar provider and in the SIP core's calls. Each
 * test starts on the More page as a verified user. Helpers fill and save the add/edit form, find
 * list rows by their shown name and confirm dialogs. Most actions are followed by idling the main
 * looper, and AsyncTasks run inline, so posted work and database or calendar writes are done
 * before the assertions.
 */
package com.app.connectme;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.app.connectme.adapters.ConferenceAdapter;
import com.app.connectme.database.DatabaseManager;
import com.app.connectme.modelclasses.ConferenceHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.FragmentsAvailable;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneCall;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static com.app.connectme.VerifiedUser.assertCall;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The conference calls list reached from More: adding, editing, searching, deleting and dialling
 * conferences, with their calendar events.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceTest {
	/**
	 * The main activity opened for the verified user; every view lookup goes through it.
	 */
	LinphoneActivity main;
	/**
	 * Read back with event(id), which gives null once the event has been deleted.
	 */
	FakeCalendarProvider calendar;
	/**
	 * A second DatabaseManager on the same context, used to seed conferences and to read what the
	 * pages stored.
	 */
	DatabaseManager db;

	@Before
	public void setUp() throws Exception {
		// Runs AsyncTasks on the calling thread, so a save or a delete has finished when the click
		// returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		main = new VerifiedUser().open();
		// Registered under CalendarContract.AUTHORITY, so the app's calendar writes reach this
		// fake.
		calendar = Robolectric.buildContentProvider(FakeCalendarProvider.class).create(CalendarContract.AUTHORITY).get();
		// Granted up front; the last calendar test denies them again to check the permission
		// request.
		shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
		db = new DatabaseManager(main);
		// A static field, so its value could outlive a test; it is reset here so each test starts
		// from the same value.
		ConnectMEPlus.isFromMyConference = false;
		// btnCCD and btnDialHelpdesk are on More, so every test starts there.
		main.findViewById(R.id.menu_more).performClick();
	}

	@Test
	public void addsEditsSearchesDeletesAndDialsConferences() throws Exception {
		main.findViewById(R.id.btnCCD).performClick();
		assertEquals("My Conference Calls", main.getTitle().toString());
		main.findViewById(R.id.newContact).performClick();
		assertEquals(FragmentsAvailable.ADD_CONFERENCE, LinphoneActivity.currentFragment);
		assertEquals("Add Conference", main.getTitle().toString());
		// "3" and "Weekly" must be entries of their spinners; select() leaves a spinner as it was
		// when the value is missing.
		fill("Weekly sync", "Status of the week", "2030-05-06", "09:30", "555 0100", "4321", "3", "Weekly", true);
		save();
		main.findViewById(R.id.newContact).performClick();
		fill("Board call", "", "2030-06-01", "14:00", "020 7946 0000", "99", "0", "Never", false);
		save();
		// The test takes the database's order as insertion order, so rows.get(0) is the weekly
		// conference.
		assertEquals(2, list().getCount());

		List<ConferenceHolder> rows = db.getConferences();
		ConferenceHolder weekly = rows.get(0), board = rows.get(1);
		assertArrayEquals(new String[] { "Weekly sync", "Status of the week", "2030-05-06", "09:30", "555 0100", "4321", "3", "Weekly", "true" },
				fields(weekly));
		assertArrayEquals(new String[] { "Board call", "", "2030-06-01", "14:00", "020 7946 0000", "99", "0", "Never", "false" }, fields(board));
		// Saved with the calendar box unticked, so no event id is stored.
		assertEquals("", board.getEventID());
		// The weekly event has a start, an RRULE and a one-hour ISO 8601 duration instead of an
		// end time.
		ContentValues event = calendar.event(weekly.getEventID());
		assertEquals("Weekly sync", event.getAsString("title"));
		assertEquals("555 0100", event.getAsString("eventLocation"));
		assertEquals(3, (int) event.getAsInteger("calendar_id"));
		// The expected start is 09:30 parsed in the JVM's default time zone.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse("2030-05-06 09:30").getTime(), (long) event.getAsLong("dtstart"));
		assertEquals("FREQ=WEEKLY", event.getAsString("rrule"));
		assertEquals("PT1H", event.getAsString("duration"));
		assertNull(event.get("dtend"));

		// the edit page opens filled in; the renamed conference keeps its row and its event
		row("Weekly sync").findViewById(R.id.holder).performClick();
		assertEquals("Edit Conference", main.getTitle().toString());
		assertEquals("Weekly sync", text(R.id.edtConfName));
		assertEquals("4321", text(R.id.edtConfPin));
		// The spinner items are Strings, so the selected item is compared with "3" by equals.
		assertEquals("3", ((Spinner) main.findViewById(R.id.spnConfPause)).getSelectedItem());
		assertEquals("Weekly", ((Spinner) main.findViewById(R.id.spnConfRecurrence)).getSelectedItem());
		assertTrue(((CheckBox) main.findViewById(R.id.chkAddToCalendar)).isChecked());
		((EditText) main.findViewById(R.id.edtConfName)).setText("Weekly team sync");
		save();
		ConferenceHolder edited = db.getConferences().get(0);
		// The same ID and event ID show that the edit updated the stored row and its event in
		// place.
		assertEquals(weekly.getID(), edited.getID());
		assertEquals("Weekly team sync", edited.getName());
		assertEquals(weekly.getEventID(), edited.getEventID());
		assertEquals("Weekly team sync", calendar.event(weekly.getEventID()).getAsString("title"));

		EditText search = (EditText) main.findViewById(R.id.edtSearch);
		// "BOARD" finds "Board call", so the search ignores case.
		search.setText("BOARD");
		assertEquals(1, list().getCount());
		assertEquals("Board call", name(0));
		search.setText("sync");
		assertEquals("Weekly team sync", name(0));
		search.setText("");
		assertEquals(2, list().getCount());

		// A long click asks for confirmation; confirming removes both the row and its calendar
		// event.
		row("Weekly team sync").findViewById(R.id.holder).performLongClick();
		confirm();
		assertEquals(1, db.getConferences().size());
		assertNull(calendar.event(weekly.getEventID()));
		assertEquals(1, list().getCount());
		// the page's search has lost the deleted row
		search.setText("weekly");
		assertEquals(0, list().getCount());
		search.setText("board");
		assertEquals("Board call", name(0));
		row("Board call").findViewById(R.id.btnCall).performClick();
		// "020 7946 0000" is dialled with its spaces dropped and a star in front: *02079460000,
		// under the conference's name.
		assertCall("*02079460000", "Board call");
	}

	@Test
	public void theSearchFiltersTheConferencesLastGivenToTheList() {
		db.insertConference(Arrays.asList(conference("Ext", "12345", "1")));
		main.findViewById(R.id.btnCCD).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Inserted after the page loaded its list, so the row only shows once updateVals hands the
		// new list to the adapter.
		db.insertConference(Arrays.asList(conference("Six", "123 456", "2")));
		((ConferenceAdapter) list()).updateVals(db.getConferences());
		((EditText) main.findViewById(R.id.edtSearch)).setText("six");
		assertEquals(1, list().getCount());
		assertEquals("Six", name(0));
	}

	@Test
	public void thePinIsSentOnTheConnectedConferenceCallAfterItsPause() {
		ConferenceHolder bridge = conference("Bridge", "4455", "1");
		// PIN 301 replaces the helper's 1111.
		bridge.setPin("301");
		db.insertConference(Arrays.asList(bridge));
		main.findViewById(R.id.btnCCD).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		row("Bridge").findViewById(R.id.btnCall).performClick();
		LinphoneCall call = LinphoneManager.getLc().getCalls()[0];
		shadowOf(Looper.getMainLooper()).idle();
		// Nothing has been sent yet once the call has started; the pause is "1", so after one
		// second "301" has gone out as DTMF.
		assertEquals("", call.getSentDtmfs());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("301", call.getSentDtmfs());

		// a call from the dialer gets none
		LinphoneManager.getLc().terminateAllCalls();
		main.setAddresGoToDialerAndCall("5551234", "Ann", null);
		call = LinphoneManager.getLc().getCalls()[0];
		// Ten seconds is past the longest pause these tests use, and the dialer call has still
		// sent no digits.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("", call.getSentDtmfs());
	}

	@Test
	public void extensionsAndAppContactsAreDialledAsTheyAreOtherNumbersWithAStar() {
		// Makes 919876543210 an app contact, so Mate's number is dialled without a star.
		VerifiedUser.addAppContacts("919876543210");
		db.insertConference(Arrays.asList(conference("Ext", "12345", "1"), conference("Six", "123 456", "2"),
				conference("Mate", "91 9876 543210", "10")));
		main.findViewById(R.id.btnCCD).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Expected results: "12345" is dialled as typed; "123 456" loses its space and gains a
		// star; "91 9876 543210" loses its spaces but gets no star because it is an app contact.
		String[][] expected = { { "Ext", "12345", "1" }, { "Six", "*123456", "2" }, { "Mate", "919876543210", "10" } };
		for (String[] each : expected) {
			row(each[0]).findViewById(R.id.btnCall).performClick();
			assertCall(each[1], each[0]);
			// Each call leaves the conference's pause string in ConnectMEPlus.conference_pause.
			assertEquals(each[2], ConnectMEPlus.conference_pause);
			LinphoneManager.getLc().terminateAllCalls();
		}

		// a running call is not interrupted; without the SIP account nothing is dialled
		row("Ext").findViewById(R.id.btnCall).performClick();
		row("Six").findViewById(R.id.btnCall).performClick();
		// The number is still Ext's 12345, not Six's *123456.
		assertCall("12345", "Ext");
		LinphoneManager.getLc().terminateAllCalls();
		ConnectMEPlus.isRegistered = false;
		row("Six").findViewById(R.id.btnCall).performClick();
		assertEquals(0, LinphoneManager.getLc().getCallsNb());
		// Compared with the string resource, so the check holds in any locale.
		assertEquals(main.getString(R.string.not_registered_dialog), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void calendarEntryFollowsTheBoxRecurrenceAndPermission() throws Exception {
		main.findViewById(R.id.btnCCD).performClick();
		main.findViewById(R.id.newContact).performClick();
		// name and dial-in number are needed
		fill("", "", "2030-01-02", "08:15", "5550100", "", "0", "Daily", true);
		save();
		// An empty name stops the save with a toast, and nothing is stored.
		assertEquals(main.getString(R.string.conference_enter_name_number), ShadowToast.getTextOfLatestToast());
		assertEquals(0, db.getConferences().size());
		fill("No event", "", "2030-01-02", "08:15", "5550100", "", "0", "Daily", false);
		save();

		// adding the calendar entry on edit stores the conference anew with its event
		row("No event").findViewById(R.id.holder).performClick();
		((CheckBox) main.findViewById(R.id.chkAddToCalendar)).setChecked(true);
		save();
		ConferenceHolder stored = db.getConferences().get(0);
		// The calendar flag is stored as the text "true" or "false".
		assertEquals("true", stored.getAddToCalender());
		ContentValues event = calendar.event(stored.getEventID());
		// Daily maps to FREQ=DAILY, as Weekly mapped to FREQ=WEEKLY.
		assertEquals("FREQ=DAILY", event.getAsString("rrule"));

		// a single event has an end instead
		row("No event").findViewById(R.id.holder).performClick();
		select(R.id.spnConfRecurrence, "Never");
		save();
		event = calendar.event(stored.getEventID());
		assertNull(event.get("rrule"));
		assertNull(event.get("duration"));
		// A single event's end is its start plus 60*60*1000 = 3600000 ms, the same hour that
		// recurring events give as PT1H.
		assertEquals(event.getAsLong("dtstart") + 60 * 60 * 1000, (long) event.getAsLong("dtend"));
		// Changing the recurrence keeps the same event id.
		assertEquals(stored.getEventID(), db.getConferences().get(0).getEventID());

		// unticking the box removes the event
		row("No event").findViewById(R.id.holder).performClick();
		((CheckBox) main.findViewById(R.id.chkAddToCalendar)).setChecked(false);
		save();
		assertNull(calendar.event(stored.getEventID()));
		// Unticking also clears the stored event id to "".
		assertEquals("", db.getConferences().get(0).getEventID());
		assertEquals("false", db.getConferences().get(0).getAddToCalender());

		// without the calendar permission, ticking the box asks for it and saving leaves the calendar alone
		shadowOf(main.getApplication()).denyPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
		row("No event").findViewById(R.id.holder).performClick();
		// performClick rather than setChecked, so the box's click handler runs and asks for both
		// calendar permissions.
		main.findViewById(R.id.chkAddToCalendar).performClick();
		assertArrayEquals(new String[] { Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR },
				shadowOf(main).getLastRequestedPermission().requestedPermissions);
		save();
		// With the permissions denied, the saved conference stays unmarked for the calendar.
		assertEquals("false", db.getConferences().get(0).getAddToCalender());
	}

	@Test
	public void dialsTheHelpdeskAndCountryHelpdesksFoundBySearch() {
		main.findViewById(R.id.btnDialHelpdesk).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(FragmentsAvailable.DIAL_HELPDESK, LinphoneActivity.currentFragment);
		// The page shows the main helpdesk number.
		assertEquals("18005550111", text(R.id.txtNumber));
		ListView countries = (ListView) main.findViewById(R.id.countryList);
		// The full country list has 18 rows, and clearing the search brings all 18 back.
		assertEquals(18, countries.getAdapter().getCount());

		EditText search = (EditText) main.findViewById(R.id.edtSearch);
		// Each entry gives the search text, the shown country, the dialled number and the call's
		// display name. "usa" and "SAO" check case-insensitive matching. "(+)55-1155550103" is
		// dialled as *551155550103.
		String[][] dialled = { { "usa", "USA/Canada", "*18665550112", "1-866-555-0112" },
				{ "SAO", "Sao Paulo", "*551155550103", "(+)55-1155550103" } };
		for (String[] each : dialled) {
			search.setText(each[0]);
			assertEquals(1, countries.getAdapter().getCount());
			View row = countries.getAdapter().getView(0, null, countries);
			assertEquals(each[1], ((TextView) row.findViewById(R.id.txtCountry)).getText().toString());
			// The row's image must have decoded into a bitmap.
			assertNotNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.imgHelp)).getDrawable()).getBitmap());
			row.findViewById(R.id.btnCall).performClick();
			assertCall(each[2], each[3]);
			LinphoneManager.getLc().terminateAllCalls();
		}
		search.setText("");
		assertEquals(18, countries.getAdapter().getCount());

		main.findViewById(R.id.btnCall).performClick();
		// The page's own call button dials the main number without a star, under the name
		// Helpdesk.
		assertCall("18005550111", "Helpdesk");
	}

	/**
	 * Sets every form field; date and time are typed as yyyy-MM-dd and HH:mm text.
	 */
	private void fill(String name, String description, String date, String time, String number, String pin, String pause,
			String recurrence, boolean toCalendar) {
		((EditText) main.findViewById(R.id.edtConfName)).setText(name);
		((EditText) main.findViewById(R.id.edtConfDescription)).setText(description);
		((EditText) main.findViewById(R.id.edtConfDate)).setText(date);
		((EditText) main.findViewById(R.id.edtConfTime)).setText(time);
		((EditText) main.findViewById(R.id.edtDialInNumber)).setText(number);
		((EditText) main.findViewById(R.id.edtConfPin)).setText(pin);
		select(R.id.spnConfPause, pause);
		select(R.id.spnConfRecurrence, recurrence);
		((CheckBox) main.findViewById(R.id.chkAddToCalendar)).setChecked(toCalendar);
	}

	/**
	 * The last matching item wins; a value the spinner lacks changes nothing and raises no error.
	 */
	private void select(int spinnerId, String value) {
		Spinner spinner = (Spinner) main.findViewById(spinnerId);
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).equals(value)) {
				spinner.setSelection(i);
			}
		}
	}

	/**
	 * Idles the main looper so the save and the page shown after it have finished.
	 */
	private void save() {
		main.findViewById(R.id.btnSaveConference).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Needs a dialog to be open; it presses that dialog's positive button.
	 */
	private void confirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private ListAdapter list() {
		return ((ListView) main.findViewById(R.id.lstConference)).getAdapter();
	}

	/**
	 * Builds the row view for the position without recycling, only to read its shown name.
	 */
	private String name(int position) {
		ListView view = (ListView) main.findViewById(R.id.lstConference);
		return ((TextView) list().getView(position, null, view).findViewById(R.id.txtConfName)).getText().toString();
	}

	/**
	 * Returns the first row whose shown name matches exactly; performClick on this detached view
	 * still runs its listeners.
	 */
	private View row(String name) {
		ListView view = (ListView) main.findViewById(R.id.lstConference);
		for (int i = 0; i < list().getCount(); i++) {
			if (name(i).equals(name)) {
				return list().getView(i, null, view);
			}
		}
		// Fails the test and names the conference that is missing.
		throw new AssertionError("no conference " + name);
	}

	/**
	 * Same order as the expected arrays in the first test.
	 */
	private static String[] fields(ConferenceHolder c) {
		return new String[] { c.getName(), c.getDescription(), c.getDate(), c.getTime(), c.getDialInNumber(), c.getPin(),
				c.getPause(), c.getRecurrence(), c.getAddToCalender() };
	}

	/**
	 * The PIN defaults to 1111; description, date, time, recurrence and calendar flag are left
	 * unset.
	 */
	private static ConferenceHolder conference(String name, String number, String pause) {
		ConferenceHolder c = new ConferenceHolder();
		c.setName(name);
		c.setDialInNumber(number);
		c.setPin("1111");
		c.setPause(pause);
		return c;
	}
}
