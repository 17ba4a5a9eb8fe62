/*
 * Shows a searchable directory and places calls from it. Each keystroke whose text has no space
 * builds a search URL with callUrl and starts a JSONAsyncTask. That task downloads JSON in the
 * background, turns the hits into CallCisco entries and then either installs a fresh
 * CallCiscoAdapter on the list or hides the list when nothing was found. Tapping any part of a row
 * asks for confirmation in callToNumber and then dials through LinphoneManager. Request errors are
 * printed and leave the results empty. A parse error stops collecting further hits.
 */
package com.app.connectme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import com.app.connectme.database.DatabaseManager;
import com.app.connectme.modelclasses.CallCisco;
import com.app.connectme.utils.Endpoints;
import com.app.connectme.utils.InternetUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.FragmentsAvailable;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.linphone.mediastream.Log;
import org.linphone.ui.AddressText;

public class LoadCiscoDirectoryFragment extends Fragment{

	/**
	 * Last URL built by callUrl. The background task requests this value when it runs.
	 */
	String URL;
	CallCiscoAdapter adapter;
	/**
	 * Cleared on every text change and replaced by the task's own list in onPostExecute. The
	 * current adapter holds this same list object, so clearing it also empties what the adapter
	 * holds.
	 */
	ArrayList<CallCisco> callList;
	private ListView callCiscoList;
	Context context;
	EditText search;
	/**
	 * Reader over the response body, closed in doInBackground's finally block.
	 */
	BufferedReader in;
	String result = null;
    /**
     * Scratch fields overwritten for each hit in the parse loop. Only directorytype starts as an
     * empty string; the others start null.
     */
    String response,name,office,number,directorytype ="";
    InternetUtils net;
    /**
     * Row view last handled by the adapter's getView.
     */
    View v;
    String url;
    
	@Override

	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		final View view = inflater.inflate(
				R.layout.activity_addciscodirectory, container, false);

		context = getActivity();

		((LinphoneActivity) context).setTitle("Cisco Directory");
		setHasOptionsMenu(true);
		net = new InternetUtils(context);

		callList = new ArrayList<CallCisco>();

       // Hidden until a search returns at least one hit.
       callCiscoList = (ListView) view.findViewById(R.id.ciscoList);		
       callCiscoList.setVisibility(View.INVISIBLE);
		
		search = (EditText) view.findViewById(R.id.edtSearch);
		search.requestFocus();

		InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Keeps the keyboard closed at start even though the search box has focus.
		inputMethodManager.hideSoftInputFromWindow(search.getWindowToken(), 0);

		if (getActivity() != null) {

			// ADJUST_PAN pans the window instead of resizing it when the keyboard opens. The same
			// mode is reapplied throughout this class.
			getActivity().getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		}

		search.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				search.requestFocus();

				if (getActivity() != null) {

					getActivity()
							.getWindow()
							.setSoftInputMode(
									WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

				}

			}

		});

		search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				getActivity()
						.getWindow()
						.setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

				// Deleting characters (fewer inserted than replaced) or emptying the box clears
				// the current results.
				if (count < before)

					callList.clear();

				if (count == 0)

					callList.clear();

				String searchText = s.toString();

				// Text with a space starts no search, and the results stay cleared by
				// beforeTextChanged.
				if (searchText.contains(" ")) {

					// do nothing.

				} else {

				    callList.clear();

					if (net.isConnectedToInternet()) {

						// Example: typing ann searches the value ann in the name field.
						URL = callUrl(searchText,"name");
						
						// A new task starts on each keystroke and earlier ones keep running, so
						// whichever finishes last sets the list.
						JSONAsyncTask ciscoTask = new JSONAsyncTask();
				
						ciscoTask.execute(URL);
						
					} else {
						
						Toast.makeText(context,
								"Please check your internet connection.",
								Toast.LENGTH_LONG).show();

					}

				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

				// Runs before every edit, so the list is emptied even when onTextChanged starts no
				// search.
				callList.clear();

			}

			@Override
			public void afterTextChanged(Editable s) {

			}

		});

		return view;

	}

	/**
	 * Adapter over CallCisco rows with a case-insensitive filter on name or extension. contacts is
	 * the list on screen, and origContactList is the list given at construction.
	 */
	public class CallCiscoAdapter extends BaseAdapter implements Filterable {
		private Filter contactsFilter;
		public DatabaseManager dbManager;
		List<CallCisco> contacts;
		Context context;
		private List<CallCisco> origContactList;
		String contactExist = "";

		/**
		 * Both lists start as the caller's list object itself, so later changes to callList show
		 * through here.
		 */
		public CallCiscoAdapter(List<CallCisco> callList, Context context) {

			contacts = callList;
			this.context = context;
			origContactList = callList;

		}

		/**
		 * The filter is created on first request and then reused.
		 */
		public Filter getFilter() {

			if (contactsFilter == null) {

				contactsFilter = new ContactsFilter();

			}

			return contactsFilter;

		}

		@Override
		public int getCount() {

			return contacts.size();

		}

		@Override
		public Object getItem(int position) {

			return contacts.get(position);

		}

		@Override
		public long getItemId(int position) {

			return position;

		}

		/**
		 * Restores the unfiltered list but does not call notifyDataSetChanged, so the caller must
		 * refresh the view.
		 */
		public void resetData() {

			contacts = origContactList;

		}
 
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Reuses the recycled row when one is given. The row is also stored in the fragment's
			// v field.
			v = convertView;

			try {

				final CallCisco callCisco= (CallCisco) getItem(position);

				dbManager = new DatabaseManager(context);
				
			if (getActivity() != null) {

					getActivity()
							.getWindow()
							.setSoftInputMode(
									WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

				}

				// Check if an existing view is being reused, otherwise inflate
				// the view
				if (v == null) {

					LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.item_ciscodirectory, null);

				}

		TextView name = (TextView) v.findViewById(R.id.txt_name);

				name.setText(callCisco.getName());

				TextView extn = (TextView) v.findViewById(R.id.txt_ext);

				extn.setText(callCisco.getExtension());

				TextView office = (TextView) v.findViewById(R.id.loc);

				office.setText(callCisco.getOffice());

				Button btnCall = (Button) v.findViewById(R.id.btn_fav);

				// The button, the three holder areas, the name and the extension all ask to call
				// the same extension, passed through ProfileInfo.removePlusSymbol.
				btnCall.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						callToNumber(ProfileInfo
								.removePlusSymbol(callCisco.getExtension()));
					}

				});

				LinearLayout layHolder = (LinearLayout) v.findViewById(R.id.holder);
				LinearLayout layHolder1 = (LinearLayout) v.findViewById(R.id.holder1);
				LinearLayout layHolder2 = (LinearLayout) v.findViewById(R.id.holder2);

				layHolder.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						callToNumber(ProfileInfo.removePlusSymbol(callCisco.getExtension()));
					}

				});
				layHolder1.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						callToNumber(ProfileInfo.removePlusSymbol(callCisco.getExtension()));
					}

				});

				layHolder2.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						callToNumber(ProfileInfo.removePlusSymbol(callCisco.getExtension()));
					}

				});

				name.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						callToNumber(ProfileInfo.removePlusSymbol(callCisco.getExtension()));
					}

				});

				extn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						callToNumber(ProfileInfo.removePlusSymbol(callCisco.getExtension()));
					}

				});

			} catch (IndexOutOfBoundsException e) {

				// An out-of-range position prints the trace and returns convertView unchanged,
				// which may be null.
				e.printStackTrace();

			}

			return v;

		}
		
		
		/**
		 * Runs the adapter's name-or-extension match and swaps the shown list.
		 */
		private class ContactsFilter extends Filter {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {

				FilterResults results = new FilterResults();

				// A null or empty query restores the full original list.
				if (constraint == null || constraint.length() == 0) {

					results.values = origContactList;

					results.count = origContactList.size();

				} else {

					List<CallCisco> nContactList = new ArrayList<CallCisco>();

					// Filters the list currently shown, not the original, so each narrower query
					// works on the previous result. Example: the query an keeps the name Dana,
					// because DANA contains AN.
					for (CallCisco p : contacts) { 

						if (p.getName().toUpperCase()
								.contains(constraint.toString().toUpperCase()) || p.getExtension().toUpperCase()
								.contains(constraint.toString().toUpperCase())) 

							nContactList.add(p); 

					}

					results.values = nContactList;

					results.count = nContactList.size();

				}

				return results;

			}

			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {

				// The shown list is swapped first, and the redraw is then posted to the UI thread.
				contacts = (List<CallCisco>) results.values;

				((Activity) context).runOnUiThread(new Runnable() {

					@Override
					public void run() {

						if (getActivity() != null) {

							getActivity()
									.getWindow()
									.setSoftInputMode(
											WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

						}

						notifyDataSetChanged();

					}

				});

			}

		}

	} 
	
	/**
	 * Fetches directory hits for the URL field into its own list, which becomes callList in
	 * onPostExecute. The list view only changes in onPostExecute.
	 */
	class JSONAsyncTask extends AsyncTask<String, Void, Boolean> {

		/**
		 * Filled only by this task, so results from overlapping tasks never mix. It is cleared
		 * before each parse.
		 */
		ArrayList<CallCisco> found = new ArrayList<CallCisco>();

		@Override
		protected void onPreExecute() {

			// Removes the old results from the screen before the request starts.
			callCiscoList.setAdapter(null);
			callCiscoList.setVisibility(View.INVISIBLE);
			callCiscoList.invalidate();
			callList.clear();

			getActivity()
					.getWindow()
					.setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

			super.onPreExecute();

		}

		@Override
		protected Boolean doInBackground(String... params) {

			DefaultHttpClient httpclient = new DefaultHttpClient();

			// The request uses the URL field, not params[0].
			Log.i("cmp", "URL >> " + URL );
			
			HttpGet httpget = new HttpGet(URL);

			try { 

				HttpResponse response = httpclient.execute(httpget);

				in = new BufferedReader(new InputStreamReader(response
						.getEntity().getContent()));

		StringBuffer sb = new StringBuffer("");

		String line = "";

				String NL = System.getProperty("line.separator");

				// Each line gets the platform line separator appended, which the JSON parser
				// treats as whitespace.
				while ((line = in.readLine()) != null) {

					sb.append(line + NL);

				}

				result = sb.toString();
				
				// An empty body is skipped without parsing, leaving found empty.
				if (result != null && (!result.equals(""))) {		
				
			           
	                     try { 
		               
			              // Expected shape: an object hits holding an array hit, whose entries
			              // each hold a fields object.
			              JSONObject root = new JSONObject(result);
			              JSONObject hits = root.getJSONObject("hits");
			              JSONArray hit = hits.getJSONArray("hit");
			            
			              found.clear();
			               
			              Log.i("cmp", "cmp hit >>" + hit);
			              
                          for (int i = 0; i < hit.length(); i++) {

                             JSONObject entry = hit.getJSONObject(i);			                      
			 
                             JSONObject fields = entry.getJSONObject("fields");                         
			                     
                 		     // getString throws when name, office or extension is missing, which
                 		     // ends the loop and keeps the entries already collected.
                 		     // directorytype is optional and reads as empty when absent.
                 		     name= fields.getString("name");

			                 office = fields.getString("office");
			        
			                 number = fields.getString("extension");
			        
			                 directorytype = fields.optString("directorytype");
			               	                   
			                 CallCisco callCisco = new CallCisco();
			                 callCisco.setName(name);
			                 callCisco.setExtension(number);
			                 callCisco.setOffice(office);
 
			                // Entries whose directorytype is eyconnect are left out.
			                if (!directorytype.equals("eyconnect")) {
			                	found.add(callCisco);
			                }
			                
			                 
                          }
	                
	                
                   } catch (JSONException e) {
                    e.printStackTrace();
                   }		
				
               }				

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (in != null) in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Returns false on every path, and onPostExecute does not read the value.
			return false;

		}

		@Override
		protected void onPostExecute(Boolean result) {

		    // The task's list becomes callList. An empty result hides the list; otherwise a new
		    // adapter is built over the result.
		    callList = found;
		    if (callList != null) {

		        if (callList.size() == 0) {

		            if (getActivity() != null) {

		                getActivity()
		                        .getWindow()
		                        .setSoftInputMode(
		                                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		            }

		            callCiscoList.setAdapter(null);
		            callCiscoList.setVisibility(View.INVISIBLE);
		            callCiscoList.invalidate();

		        } else {

		            adapter = new CallCiscoAdapter(callList, context);
		            callCiscoList.setVisibility(View.VISIBLE);

		            if (getActivity() != null) {

		                getActivity()
		                        .getWindow()
		                        .setSoftInputMode(
		                                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		            }

		            callCiscoList.setAdapter(adapter);

		        }

		    }

		}

	}
	
	/**
	 * Takes a bare field name and wraps it into the JSON spec before encoding. It also stores the
	 * result in the URL field as a side effect.
	 */
	public String callUrl(String value,String field) {
	
	     // Builds the search URL. The search value and the field spec are URL-encoded. With field
	     // "name", the spec {"fields":["name"]} is encoded as
	     // %7B%22fields%22%3A%5B%22name%22%5D%7D and added after "&q.options=".
	     String searchUrl = Endpoints.of("http://search-directory.example/2013-01-01/search?q=");

	     String optionsParam = "&q.options=";

	     String fieldsStart = "{\"fields\":[\"";

	     String fieldsEnd = "\"]}";

	     field = fieldsStart + field + fieldsEnd;
	     
		try {
			// URLEncoder turns spaces into +, but the text watcher never passes text containing a
			// space.
			value = URLEncoder.encode(value, "UTF-8");
			field = URLEncoder.encode(field, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			
			e.printStackTrace();
		
		}
    
	     // Also stored in the URL field, which doInBackground reads when the task runs.
	     URL = searchUrl + value + optionsParam + field;
	
	return URL;
	
	}	
	
	@Override
	public void onResume() {

		super.onResume();

		((LinphoneActivity) context).setTitle("Cisco Directory");

		if (LinphoneActivity.isInstanciated()) {
		}

	}

	@Override
	public void onDetach() {

		super.onDetach();

		// Leaving this fragment marks SLIDER_SETTINGS as LinphoneActivity's current fragment.
		LinphoneActivity.currentFragment = FragmentsAvailable.SLIDER_SETTINGS;

	}

	/**
	 * Asks for confirmation before dialing. No keeps nothing and only closes the dialog.
	 */
	public void callToNumber(final String number) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("Do you want to make a call to " + number + "?");
		builder.setCancelable(true);

		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {

				// Example: extension 1234 dials **1234.
				String numberTocall = "**"+number;

				AddressText address = new AddressText(context, null);
				address.setDisplayedName("FavoriteContact");
				address.setText(numberTocall);

				// Dials only when no call is in progress. Otherwise Yes just closes the dialog.
				if (LinphoneManager.getLc().getCallsNb() == 0) {

					LinphoneManager.getInstance().newOutgoingCall(address);
					

				}
				
				dialog.cancel();
				
			}

		});

		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {

				dialog.cancel();

			}

		});

		AlertDialog alertDialog = builder.create();

		alertDialog.show();

	}

	
}
