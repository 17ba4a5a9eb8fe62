/*
 * Shows a helpdesk number, an image and a searchable list of places with their helpdesk numbers,
 * and places a call to the stored number from a button. The place-to-number pairs come from an
 * in-memory map filled in onCreateView. GetHelpdeskNumbers turns the map into holder objects off
 * the UI thread, then attaches a DialHelpdeskAdapter and installs a search watcher that filters
 * it. The task runs from onCreateView and again from onResume, and onPause cancels one that is
 * still running. The shown number and the dialled number both come from the same preference key.
 */
package com.app.connectme;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.connectme.adapters.DialHelpdeskAdapter;
import com.app.connectme.modelclasses.HelpdeskCountriesHolder;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.linphone.FragmentsAvailable;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.linphone.ui.AddressText;

/**
 * 
 * Fragment used to show Help desk and contact details
 *
 */
public class DialHelpdeskFragment extends Fragment implements View.OnClickListener {
	
	Context context;
	ImageView imgHelp;
	TextView txtNumber;
	Button btnDialHelpdesk;
	/**
	 * Maps place name to number. Because it is a HashMap, the list is shown in hash order, not in
	 * the order the entries were put, and a repeated key would keep only its last number.
	 */
	Map<String, String> helpdeskCountriesMap;
	ListView countryList;
	EditText edtSearch;
	DialHelpdeskAdapter helpdeskAdapter;
	/**
	 * Holds the latest task so that onPause can cancel it.
	 */
	GetHelpdeskNumbers getHelpdeskNumbers;
	/**
	 * Keeps the watcher installed by the last task so that the next task can remove it before
	 * adding its own.
	 */
	TextWatcher searchWatcher;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		((LinphoneActivity) getActivity()).setTitle("Choose country");
		View view = inflater.inflate(R.layout.dial_helpdesk, container, false);
		context = getActivity();
		
		// The map must exist before the task below runs, because the task reads it.
		insertValuesToHashMap();
		
		imgHelp = (ImageView) view.findViewById(R.id.imgHelp);
		txtNumber = (TextView) view.findViewById(R.id.txtNumber);
		countryList = (ListView) view.findViewById(R.id.countryList);
		edtSearch = (EditText) view.findViewById(R.id.edtSearch);
		btnDialHelpdesk = (Button) view.findViewById(R.id.btnCall);
		btnDialHelpdesk.setOnClickListener(this);
		
		// The name gets ".png" appended, so this loads "helpdesk.png" from the assets.
		Bitmap bitmap = getBitmapFromAsset("helpdesk");
		imgHelp.setImageBitmap(bitmap);
		
		
		edtSearch.requestFocus();
		
    	getActivity().getWindow()
    			.setSoftInputMode(
    					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    	// The search box takes focus, but the keyboard is hidden, so it opens only when the user
    	// taps the box.
    	InputMethodManager imgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    	imgr.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
		
		getHelpdeskNumbers = new GetHelpdeskNumbers();
		getHelpdeskNumbers.execute();
		// A missing preference yields "", which shows as a blank number.
		setHelpDeskNumber();
		
		return view;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Detaching sets the activity's static currentFragment to SLIDER_SETTINGS.
		LinphoneActivity.currentFragment = FragmentsAvailable.SLIDER_SETTINGS;
	}

	/**
	 * If the asset cannot be opened, the IOException is printed and the stream stays null, so the
	 * close step is skipped.
	 */
	private Bitmap getBitmapFromAsset(String strName) {
		AssetManager assetManager = context.getAssets();
		InputStream istr = null;
		try {
			istr = assetManager.open(strName + ".png");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		Bitmap bitmap = BitmapFactory.decodeStream(istr);
		try {
			if (istr != null) istr.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	public void setHelpDeskNumber(){
		// The preference key is read from a string resource, with "" as the default.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String dialHelpdesk = prefs.getString(getResources().getString(
				R.string.pref_helpdesk_num), "");
		
		txtNumber.setText(dialHelpdesk);
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		System.out.println("onResume  activated");
		
		((LinphoneActivity) getActivity()).setTitle("Choose country");
		// Clears the menu highlight, then marks the helpdesk entry as selected.
		LinphoneActivity.instance().resetSelection();
		LinphoneActivity.instance().selectMenu(FragmentsAvailable.DIAL_HELPDESK);

		getHelpdeskNumbers = new GetHelpdeskNumbers();
		getHelpdeskNumbers.execute();
		
		edtSearch.requestFocus();
		// Clearing the box fires the watcher from an earlier task, if one exists, and that resets
		// the filter to the full list.
		edtSearch.setText("");

    	getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    	InputMethodManager imgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    	imgr.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// A task is cancelled only while it is RUNNING. AsyncTask then skips onPostExecute, so no
		// adapter or watcher is installed for that run.
		if( getHelpdeskNumbers != null && getHelpdeskNumbers.getStatus() == AsyncTask.Status.RUNNING )
			getHelpdeskNumbers.cancel(true);
		
		// getActivity() returns null once the fragment is detached. setSoftInputMode also replaces
		// the ADJUST_PAN mode set earlier.
		if( getActivity() != null )
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}
	
	public void insertValuesToHashMap(){
	
		helpdeskCountriesMap = new HashMap<String, String>();
		
			helpdeskCountriesMap.put("Australia", "1-800-555-0101");
			helpdeskCountriesMap.put("Belgium", "0800-555-01");
			helpdeskCountriesMap.put("Rio De Janeiro", "(+)55-2155550102");
			helpdeskCountriesMap.put("Sao Paulo", "(+)55-1155550103");
			helpdeskCountriesMap.put("China", "400-555-0104");
			helpdeskCountriesMap.put("France", "0805-555010");
			helpdeskCountriesMap.put("Germany", "0800-555-0105");
			helpdeskCountriesMap.put("Hong Kong", "800-555-010");
			helpdeskCountriesMap.put("Indonesia", "001-803-555-0106");
			helpdeskCountriesMap.put("Italy", "800-555-011");
			helpdeskCountriesMap.put("Japan", "0800-555-0107");
			helpdeskCountriesMap.put("Poland", "0-0-800-555-0108");
			helpdeskCountriesMap.put("Singapore", "800-555-0109");
			helpdeskCountriesMap.put("South Africa", "0-800-555-012");
			helpdeskCountriesMap.put("Switzerland", "0800-555-013");
			helpdeskCountriesMap.put("London", "(+)44-2055550110");
			helpdeskCountriesMap.put("UK", "0-800-555-0111");
			helpdeskCountriesMap.put("USA/Canada", "1-866-555-0112");
	}
	
	/**
	 * Builds a new list with one holder per map entry, in the map's iteration order. It needs
	 * insertValuesToHashMap to have run first, otherwise the map is null and the call throws.
	 */
	public ArrayList<HelpdeskCountriesHolder> getHelpdeskCountriesList(){
		
		ArrayList<HelpdeskCountriesHolder> helpList = new ArrayList<HelpdeskCountriesHolder>();
		
		Iterator it = helpdeskCountriesMap.entrySet().iterator();
	    while (it.hasNext()) {
	    	HelpdeskCountriesHolder countries = new HelpdeskCountriesHolder();
	        Map.Entry pair = (Map.Entry)it.next();
	        countries.setCountry(pair.getKey().toString());
	        countries.setNumber(pair.getValue().toString());
	        helpList.add(countries);
	    }
	    
	    
		return helpList;
	}
	
	
	// Method can be called to dial Helpdesk

	public void dialHelpdesk() {

		try {
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String dialHelpdesk = prefs.getString(getResources().getString(
					R.string.pref_helpdesk_num), "");
			
			// AddressText carries the display name and the number that newOutgoingCall uses.
			LinphoneManager.AddressType addressAct = new AddressText(
					context, null);
			addressAct.setDisplayedName("Helpdesk");
			addressAct.setText(dialHelpdesk);
			// A call is placed only when no call is active. With one call or more in progress, the
			// click does nothing.
			if (LinphoneManager.getLc().getCallsNb() == 0) {
				LinphoneManager.getInstance().newOutgoingCall(addressAct);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onClick(View v) {
		// Only the dial button is routed to this listener.
		if( v == btnDialHelpdesk  )
			dialHelpdesk();
	}
	
	public class GetHelpdeskNumbers extends AsyncTask<ArrayList<String>, Void, ArrayList<String>>{
		
		ArrayList<String> ret;
		List<HelpdeskCountriesHolder> helpdeskList;
		ProgressDialog dialog;

		/**
		 * Each run starts from empty lists. If building the list fails, helpdeskList stays empty
		 * and onPostExecute takes the branch that hides the list.
		 */
		@Override
		protected void onPreExecute() {
			ret = new ArrayList<String>();
			helpdeskList = new ArrayList<HelpdeskCountriesHolder>();

			getActivity().getWindow()
			.setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		}

		@Override
		protected ArrayList<String> doInBackground(ArrayList<String>... passing) {
			try{
				// Runs on a worker thread and only reads the map, which is filled before the task
				// starts.
				helpdeskList = getHelpdeskCountriesList();
			}catch(Exception e){
				e.printStackTrace();
			}
			// The returned list is never filled. Results travel through helpdeskList instead.
			return this.ret;
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			try{			
				getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
				for(int i = 0; i < helpdeskList.size(); i++){
					
				}
				
				// A non-empty list gets a new adapter. An empty one makes the list view invisible
				// instead.
				if (!helpdeskList.isEmpty()) {
					
					helpdeskAdapter = new DialHelpdeskAdapter(
							context, R.layout.conversationlist_item, helpdeskList);
					
					getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
					
					countryList.setAdapter(helpdeskAdapter);
				
				}
				else {
					
					getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
					
					countryList.setVisibility(View.INVISIBLE);
				}
				// Each completed task replaces the watcher of the one before, so one keystroke runs
				// the filter once.
				edtSearch.removeTextChangedListener(searchWatcher);
				edtSearch.addTextChangedListener(searchWatcher = new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						
						
						// Runs on every change with the full current text. For example, typing
						// "Ja" filters by "J" and then by "Ja".
						getActivity().getWindow()
						.setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
						if (count < before) {
						
						}
						if (null != helpdeskAdapter) {
							
							helpdeskAdapter.filterCountries(s.toString());
						}
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
						
					}

					@Override
					public void afterTextChanged(Editable s) {
			
					}
				});
				
			}catch(Exception e){
				e.printStackTrace();
			}
			
		}
		
	}
}
