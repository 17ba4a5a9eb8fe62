/*
 * Shows a searchable list of countries loaded through CountryDatabaseUtils, with a progress dialog
 * over each load. onCreate wires the search box to the adapter's filter and starts a load.
 * onResume then clears the box and starts another, so on first launch two loads run one after the
 * other. Each load fills the shared countryList field on a worker thread, and its onPostExecute
 * builds a fresh adapter from that field on the UI thread.
 */
package com.app.connectme;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;

import com.app.connectme.adapters.CountryListAdapter;
import com.app.connectme.modelclasses.CountryValueHolder;
import com.app.connectme.utils.CountryDatabaseUtils;

import java.util.ArrayList;
import java.util.List;

public class CountryListActivity extends Activity{
	
	public static String countryName = "";
	EditText edtSearch;
	ListView lstCountryList;
	CountryDatabaseUtils dbHelper;
	List<CountryValueHolder> countryList;
	CountryListAdapter countrylistAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_countrylist);
		setTitle(getResources().getString(R.string.choose_country));

		dbHelper = new CountryDatabaseUtils(this);
		countryList = new ArrayList<CountryValueHolder>();

		lstCountryList = (ListView) findViewById(R.id.lst_countries);
		edtSearch = (EditText) findViewById(R.id.edt_search);
		// Filtering happens only after an edit is complete. Until the first load has produced an
		// adapter, typed text is not applied to any list.
		edtSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s != null) {
					if (countrylistAdapter != null) {
						countrylistAdapter.filterCountry(s
								.toString());
					}
				}
			}
		});

		SetCountryValues setCountryValues = new SetCountryValues();
		setCountryValues.execute();
	}

	/**
	 * Sets or clears only the translucent-status bit, leaving every other window flag as it was.
	 * For example, on = true ORs the bit in, and on = false ANDs with its complement.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setTranslucentStatus(boolean on) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.registration, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clearing the box fires afterTextChanged, which resets the current adapter's filter to
		// the full list before the reload replaces the adapter.
		edtSearch.setText("");
		SetCountryValues setCountryValues = new SetCountryValues();
		setCountryValues.execute();
	}

	class SetCountryValues extends
			AsyncTask<ArrayList<String>, Void, ArrayList<String>> {
		ArrayList<String> ret;
		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			// onPreExecute already runs on the UI thread, so this runnable runs at once and the
			// dialog exists before the load starts and before onPostExecute dismisses it.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressDialog = new ProgressDialog(CountryListActivity.this);
					progressDialog.setTitle("");
					progressDialog.setMessage("Loading. Please wait ..");
					progressDialog.show();
				}
			});
		}

		@Override
		protected ArrayList<String> doInBackground(
				ArrayList<String>... passing) {
			// The loaded list travels through the activity field, not through the task's result.
			// onPostExecute ignores its argument and reads countryList directly.
			countryList = dbHelper.getCountryValues();
			return this.ret;
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			// An empty or null result leaves the previous adapter in place, but the dialog is
			// still dismissed, unless the screen was closed or rotated meanwhile and its window
			// is gone with it.
			if (null != countryList && !countryList.isEmpty()) {
				countrylistAdapter = new CountryListAdapter(
						CountryListActivity.this, R.layout.countrylist_item,
						countryList);
				lstCountryList.setAdapter(countrylistAdapter);
			}
			if (!isFinishing() && !isChangingConfigurations())
				progressDialog.dismiss();
		}
	}
}
