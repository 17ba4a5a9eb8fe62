/*
 * Lists the user's saved conference calls, loaded from a local database on a background task, with
 * a search box that filters the list through the adapter. A fresh load starts from onCreateView,
 * from onResume and after a delete, and onPause cancels any load still running. Each task's
 * onPreExecute replaces the shared dbManager, and its onPostExecute replaces confAdapter, so the
 * task that finishes last decides what is shown. Deleting a conference removes both its database
 * row and its calendar event, then reloads the list.
 */
package com.app.connectme;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Events;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.app.connectme.adapters.ConferenceAdapter;
import com.app.connectme.database.DatabaseManager;
import com.app.connectme.modelclasses.ConferenceHolder;
import com.getbase.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import org.linphone.FragmentsAvailable;
import org.linphone.LinphoneActivity;

public class ConfigurableConferenceDialer extends Fragment implements
		View.OnClickListener {
	EditText edtSearch;
	/**
	 * Static and assigned in onCreateView; the tasks, the delete dialog and deleteCalenderEntry
	 * all read it, so they depend on onCreateView having run first.
	 */
	static Context context;
	public static ListView lstConference;
	TextView txtNoVal;
	DatabaseManager dbManager;
	ConferenceAdapter confAdapter;
	GetAllConferences getAllConference;
	UpdateAllConferences updateAllConference;
	/**
	 * Holds the watcher currently attached to edtSearch, so the next load can remove it before
	 * adding a new one; without that, every reload would stack another watcher that filters again.
	 */
	TextWatcher searchWatcher;
	SharedPreferences preferences;
	private FloatingActionButton newConference;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_ccm, container, false);
		context = getActivity();
		((LinphoneActivity) context).setTitle("My Conference Calls");
		setHasOptionsMenu(true);
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		edtSearch = (EditText) view.findViewById(R.id.edtSearch);
		// Focus goes to the search box, and the keyboard is hidden further down, so the field is
		// ready without covering the list.
		edtSearch.requestFocus();
		lstConference = (ListView) view.findViewById(R.id.lstConference);
		newConference = (FloatingActionButton) view
				.findViewById(R.id.newContact);
		newConference.setSize(FloatingActionButton.SIZE_MINI);
		newConference.setStrokeVisible(true);
		newConference.setOnClickListener(this);
		txtNoVal = (TextView) view.findViewById(R.id.txt_result);
		
		if (getActivity()!=null){
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);}
		
		 if (getActivity() != null) {
	            // Remove keyboard
	    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
	     }
		
		// onResume also calls this, so showing the fragment for the first time starts two loads.
		getConferencesAndDisplay();
		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// On detach the shared current-fragment marker is set to SLIDER_SETTINGS.
		LinphoneActivity.currentFragment = FragmentsAvailable.SLIDER_SETTINGS;

	}

	/**
	 * A new task is built on every call because an AsyncTask instance can be executed only once; a
	 * second execute throws IllegalStateException.
	 */
	public void getConferencesAndDisplay() {
		getAllConference = new GetAllConferences();
		getAllConference.execute();
	}

	public void updateConferencesAndDisplay() {
		updateAllConference = new UpdateAllConferences();
		updateAllConference.execute();
	}

	@Override
	public void onResume() {
		super.onResume();
		ConnectMEPlus.shouldItarate = 0;
		((LinphoneActivity) context).setTitle("My Conference Calls");
		try {
			if (LinphoneActivity.isInstanciated()) {
				LinphoneActivity.instance().resetSelection();
				LinphoneActivity.instance().selectMenu(
						FragmentsAvailable.CONFERENCE_DIALER);
			}
			getConferencesAndDisplay();
			// The null check covers only setText; any exception from requestFocus or from the
			// calls above is caught and ignored.
			if (edtSearch != null)
				edtSearch.setText("");
			edtSearch.requestFocus();
		} catch (Exception e) {

		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Only RUNNING tasks are cancelled; a cancelled task gets onCancelled instead of
		// onPostExecute, so it does not touch the views after the pause.
		if (getAllConference != null
				&& getAllConference.getStatus() == AsyncTask.Status.RUNNING) {
			getAllConference.cancel(true);
		}

		if (updateAllConference != null
				&& updateAllConference.getStatus() == AsyncTask.Status.RUNNING) {
			updateAllConference.cancel(true);
		}
		
		if (getActivity()!=null){
			getActivity().getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);}
		
		

	}

	/**
	 * Deletes rows of the calendar provider's events table whose _id equals eventid, and returns
	 * how many rows went, 0 if none matched.
	 */
	public int deleteCalenderEntry(String eventid) {
		int val = context
				.getContentResolver()
				.delete(Events.CONTENT_URI,
						"_id=? ", new String[] { eventid });
		return val;
	}

	public void showDeleteConfirmDialog(final String confID,
			final String eventID) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("Do you want to delete this conference?");
		builder.setCancelable(true);
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The database row goes first, then the calendar event, then the list is reloaded
				// so the removed entry disappears.
				dbManager.deleteConference(confID);
				deleteCalenderEntry(eventID);
				getConferencesAndDisplay();
			}
		});
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	public void loadAddConferencePage() {
		LinphoneActivity.instance().addConferencePage();
	}

	@Override
	public void onClick(View v) {
		if (v == newConference) {
			loadAddConferencePage();
		}
	}

	/**
	 * Re-reads the conferences and passes them to a new adapter through updateVals; when the list
	 * is empty, nothing is changed.
	 */
	public class UpdateAllConferences extends
			AsyncTask<ArrayList<String>, Void, ArrayList<String>> {

		ProgressDialog dialog;
		ArrayList<String> ret;
		List<ConferenceHolder> conferList;

		@Override
		protected void onPreExecute() {
			ret = new ArrayList<String>();
			conferList = new ArrayList<ConferenceHolder>();
			dbManager = new DatabaseManager(context);
		}

		@Override
		protected ArrayList<String> doInBackground(
				ArrayList<String>... passing) {
			conferList = dbManager.getConferences();
			return ret;
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			try {
				if (!(conferList.isEmpty())) {
					confAdapter = new ConferenceAdapter(context,
							R.layout.conversationlist_item, conferList);
					confAdapter.updateVals(conferList);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public class GetAllConferences extends
			AsyncTask<ArrayList<String>, Void, ArrayList<String>> {

		ProgressDialog dialog;
		ArrayList<String> ret;
		List<ConferenceHolder> confList;

		@Override
		protected void onPreExecute() {
			ret = new ArrayList<String>();
			confList = new ArrayList<ConferenceHolder>();
			// Built on the UI thread before doInBackground uses it on the worker thread; this
			// overwrites the shared field each time a load starts.
			dbManager = new DatabaseManager(context);
		}

		@Override
		protected ArrayList<String> doInBackground(
				ArrayList<String>... passing) {
			try {
				// If the query throws, confList stays the empty list made in onPreExecute, so
				// onPostExecute takes the empty branch.
				confList = dbManager.getConferences();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// ret is always empty; the result carries no data, and onPostExecute reads confList
			// instead.
			return ret;
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			try {
				if (!(confList.isEmpty())) {
					confAdapter = new ConferenceAdapter(context,
							R.layout.conversationlist_item, confList);
					lstConference.setAdapter(confAdapter);
				} else {
					// INVISIBLE hides the rows but keeps the list's space in the layout.
					lstConference.setVisibility(View.INVISIBLE);
				}
				edtSearch.removeTextChangedListener(searchWatcher);
				edtSearch.addTextChangedListener(searchWatcher = new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						if (count < before)
							if (confAdapter != null) {
							}
						// Filters with the whole current text on every change, reading confAdapter
						// at call time, so it always uses the newest adapter.
						if (confAdapter != null)
							confAdapter.filterConferences(s.toString());
					}

					@Override
					public void beforeTextChanged(CharSequence arg0,
							int arg1, int arg2, int arg3) {

					}

					@Override
					public void afterTextChanged(Editable s) {

					}
				});

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
