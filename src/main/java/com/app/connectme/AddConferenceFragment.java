/*
 * Edits one conference record. onCreateView fills the form from DatabaseManager when arguments are
 * present, or with the current date and time otherwise. The date, time, calendar box and save
 * button all send their clicks through onClick. Saving checks the name and dial-in number and
 * builds a ConferenceHolder. writeCalendarEvent then inserts, updates or deletes a
 * CalendarContract event. Finally the row is inserted, updated or replaced, depending on whether
 * confID exists and whether the event id changed. eventID carries the stored event id from the
 * arguments into both writeCalendarEvent and that final choice, and getStart is the one parser of
 * the two text fields for the pickers and the event start.
 */
package com.app.connectme;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import com.app.connectme.database.DatabaseManager;
import com.app.connectme.modelclasses.ConferenceHolder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.linphone.FragmentsAvailable;
import org.linphone.LinphoneActivity;

/**
 * The add/edit conference page: the form over a conference's fields, stored in the conferences table,
 * with an optional calendar event whose id is kept as event_id. Opened from the conference list with
 * the arguments "id" and "evt_id" to edit, without arguments to add; saving returns to the list.
 */
public class AddConferenceFragment extends Fragment implements View.OnClickListener {
	// RRULE of each entry of R.array.conference_recurrence_values, null for a single event
	private static final String[] RECURRENCE_RULES = { null, "FREQ=DAILY", "FREQ=WEEKLY", "FREQ=MONTHLY", "FREQ=YEARLY" };
	/**
	 * One hour in milliseconds (60 * 60 * 1000 = 3,600,000). It is added to the start as a single
	 * event's end and matches the "PT1H" duration used for repeating events.
	 */
	private static final long EVENT_LENGTH = 60 * 60 * 1000;

	Context context;
	EditText edtName, edtDescription, edtDate, edtTime, edtDialInNumber, edtPin;
	Spinner spnPause, spnRecurrence;
	CheckBox chkCalendar;
	Button btnSave;
	DatabaseManager dbManager;
	/**
	 * Stays null when adding; saveConference reads that as "insert a new row".
	 */
	String confID;
	/**
	 * Kept non-null ("" means no event) so the length() and equals() calls in saveConference and
	 * writeCalendarEvent also work when adding; getString with a default returns "" for a missing
	 * key.
	 */
	String eventID = "";
	/**
	 * These two patterns are also what getStart parses as "yyyy-MM-dd HH:mm", so they must change
	 * together; Locale.US keeps the digits ASCII.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.add_conference, container, false);
		context = getActivity();
		dbManager = new DatabaseManager(context);
		edtName = (EditText) view.findViewById(R.id.edtConfName);
		edtDescription = (EditText) view.findViewById(R.id.edtConfDescription);
		edtDate = (EditText) view.findViewById(R.id.edtConfDate);
		edtTime = (EditText) view.findViewById(R.id.edtConfTime);
		edtDialInNumber = (EditText) view.findViewById(R.id.edtDialInNumber);
		edtPin = (EditText) view.findViewById(R.id.edtConfPin);
		spnPause = (Spinner) view.findViewById(R.id.spnConfPause);
		spnRecurrence = (Spinner) view.findViewById(R.id.spnConfRecurrence);
		chkCalendar = (CheckBox) view.findViewById(R.id.chkAddToCalendar);
		btnSave = (Button) view.findViewById(R.id.btnSaveConference);
		edtDate.setOnClickListener(this);
		edtTime.setOnClickListener(this);
		chkCalendar.setOnClickListener(this);
		btnSave.setOnClickListener(this);

		// Arguments mean edit mode; the stored id loads the row here and later decides update or
		// delete in saveConference.
		if (getArguments() != null) {
			((LinphoneActivity) context).setTitle(R.string.conference_edit_title);
			confID = getArguments().getString("id");
			eventID = getArguments().getString("evt_id", "");
			ConferenceHolder conference = dbManager.getConferencesforId(confID);
			edtName.setText(conference.getName());
			edtDescription.setText(conference.getDescription());
			edtDate.setText(conference.getDate());
			edtTime.setText(conference.getTime());
			edtDialInNumber.setText(conference.getDialInNumber());
			edtPin.setText(conference.getPin());
			// A stored value no longer in the spinner's list leaves the spinner on its default
			// entry.
			select(spnPause, conference.getPause());
			select(spnRecurrence, conference.getRecurrence());
			// The flag is stored as the text "true" or "false" (saveConference writes
			// String.valueOf of a boolean), so it is compared as a string.
			chkCalendar.setChecked("true".equals(conference.getAddToCalender()));
		} else {
			((LinphoneActivity) context).setTitle(R.string.conference_add_title);
			// A new conference defaults to now, in the same patterns getStart parses back.
			Date now = new Date();
			edtDate.setText(dateFormat.format(now));
			edtTime.setText(timeFormat.format(now));
		}
		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// On leaving, the conference dialer is marked as the current fragment in
		// LinphoneActivity's shared state.
		LinphoneActivity.currentFragment = FragmentsAvailable.CONFERENCE_DIALER;
	}

	private void select(Spinner spinner, String value) {
		// The loop does not stop at the first match, so if the list holds the value twice the last
		// position is selected.
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).equals(value)) {
				spinner.setSelection(i);
			}
		}
	}

	/**
	 * The start of the conference from the date and time fields.
	 */
	private Calendar getStart() {
		Calendar start = Calendar.getInstance();
		try {
			// On a ParseException, start keeps the current time from Calendar.getInstance(), so
			// the pickers and the calendar event fall back to now.
			start.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(edtDate.getText() + " " + edtTime.getText()));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return start;
	}

	/**
	 * Both are needed: writeCalendarEvent queries Calendars and writes Events.
	 */
	private boolean hasCalendarPermission() {
		return context.checkCallingOrSelfPermission(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
				&& context.checkCallingOrSelfPermission(Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED;
	}

	@Override
	public void onClick(View v) {
		// Parsed before a dialog opens so each picker starts on the field's current value, and the
		// listener changes only its own part while keeping the other field's part.
		final Calendar start = getStart();
		if (v == edtDate) {
			new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int month, int day) {
					// DatePicker's month is zero-based like Calendar's, so it is passed through
					// unchanged.
					start.set(year, month, day);
					edtDate.setText(dateFormat.format(start.getTime()));
				}
			}, start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH)).show();
		} else if (v == edtTime) {
			new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hour, int minute) {
					start.set(Calendar.HOUR_OF_DAY, hour);
					start.set(Calendar.MINUTE, minute);
					edtTime.setText(timeFormat.format(start.getTime()));
				}
			}, start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE), true).show();
		} else if (v == chkCalendar) {
			// Asked only when the box becomes ticked; if the user refuses, writeCalendarEvent
			// later finds no permission and leaves the calendar untouched.
			if (chkCalendar.isChecked() && !hasCalendarPermission()) {
				ActivityCompat.requestPermissions(getActivity(), new String[] {
						Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR }, 7);
			}
		} else if (v == btnSave) {
			saveConference();
		}
	}

	public void saveConference() {
		// Whitespace-only input counts as empty, and nothing is saved.
		if (edtName.getText().toString().trim().length() == 0
				|| edtDialInNumber.getText().toString().trim().length() == 0) {
			Toast.makeText(context, R.string.conference_enter_name_number, Toast.LENGTH_SHORT).show();
			return;
		}
		ConferenceHolder conference = new ConferenceHolder();
		conference.setName(edtName.getText().toString().trim());
		conference.setDescription(edtDescription.getText().toString());
		conference.setDate(edtDate.getText().toString());
		conference.setTime(edtTime.getText().toString());
		conference.setDialInNumber(edtDialInNumber.getText().toString().trim());
		conference.setPin(edtPin.getText().toString().trim());
		conference.setPause(spnPause.getSelectedItem().toString());
		conference.setRecurrence(spnRecurrence.getSelectedItem().toString());
		// The calendar is written first because the row stores the resulting event id, and the
		// addToCalender flag is derived from it.
		String newEventID = writeCalendarEvent(conference);
		conference.setEventID(newEventID);
		// For example, an id of "42" gives "true" and "" gives "false". Without permission the old
		// eventID comes back, so the flag follows the existing event.
		conference.setAddToCalender(String.valueOf(newEventID.length() > 0));

		// If the event id is unchanged, a plain update of the existing row is enough.
		if (confID == null) {
			dbManager.insertConference(Collections.singletonList(conference));
		} else if (newEventID.equals(eventID)) {
			dbManager.updateConference(conference, confID);
		} else {
			// updateConference keeps event_id, so a conference whose calendar event changed is stored anew
			dbManager.deleteConference(confID);
			dbManager.insertConference(Collections.singletonList(conference));
		}
		// Goes back to the list that opened this page.
		getFragmentManager().popBackStack();
	}

	/**
	 * Adds, updates or removes the conference's calendar event as the calendar box says and returns
	 * the id of its event ("" for none). Without the calendar permission the calendar is left as it is.
	 */
	private String writeCalendarEvent(ConferenceHolder conference) {
		// Returning the old id makes saveConference see no change and update the row in place.
		if (!hasCalendarPermission()) {
			return eventID;
		}
		ContentResolver cr = context.getContentResolver();
		if (!chkCalendar.isChecked()) {
			// Unticked: any existing event is deleted by its id, and "" reports that there is
			// none.
			if (eventID.length() > 0) {
				cr.delete(ContentUris.withAppendedId(Events.CONTENT_URI, Long.parseLong(eventID)), null, null);
			}
			return "";
		}
		long start = getStart().getTimeInMillis();
		// Position 0 maps to null, which gives a single event with DTEND instead of a rule.
		String rule = RECURRENCE_RULES[spnRecurrence.getSelectedItemPosition()];
		ContentValues values = new ContentValues();
		values.put(Events.TITLE, conference.getName());
		values.put(Events.DESCRIPTION, conference.getDescription());
		values.put(Events.EVENT_LOCATION, conference.getDialInNumber());
		values.put(Events.DTSTART, start);
		values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
		// a repeating event has a duration instead of an end
		values.put(Events.RRULE, rule);
		// The Long cast selects ContentValues.put(String, Long), so a repeating event stores a
		// null DTEND. For example, a start s gives an end of s + 3,600,000.
		values.put(Events.DTEND, rule == null ? (Long) (start + EVENT_LENGTH) : null);
		values.put(Events.DURATION, rule == null ? null : "PT1H");
		// If the stored event still exists it is updated and keeps its id. If no row changed, the
		// event is inserted anew below, its new id differs, and saveConference then replaces the
		// conference row.
		if (eventID.length() > 0 && cr.update(ContentUris.withAppendedId(Events.CONTENT_URI,
				Long.parseLong(eventID)), values, null, null) > 0) {
			return eventID;
		}

		String newEventID = "";
		// The event goes into the first calendar whose access level is at least contributor. If
		// none exists, "" is returned and the conference is saved without an event.
		Cursor cursor = cr.query(Calendars.CONTENT_URI, new String[] { Calendars._ID },
				Calendars.CALENDAR_ACCESS_LEVEL + " >= ?", new String[] { String.valueOf(Calendars.CAL_ACCESS_CONTRIBUTOR) }, null);
		if (cursor.moveToFirst()) {
			values.put(Events.CALENDAR_ID, cursor.getLong(0));
			Uri event = cr.insert(Events.CONTENT_URI, values);
			// The inserted event's URI ends in its numeric id, which is kept as text.
			newEventID = event.getLastPathSegment();
		}
		cursor.close();
		return newEventID;
	}
}
