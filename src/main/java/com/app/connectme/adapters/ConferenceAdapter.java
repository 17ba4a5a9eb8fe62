package com.app.connectme.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.provider.CalendarContract.Events;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.connectme.ConfigurableConferenceDialer;
import com.app.connectme.ConnectMEPlus;
import com.app.connectme.R;
import com.app.connectme.database.DatabaseManager;
import com.app.connectme.modelclasses.ConferenceHolder;
import com.app.connectme.utils.InternetUtils;
import com.app.connectme.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneCore;
import org.linphone.ui.AddressText;

/*
 * This class is the Conference adapter
 * ConferenceAdapter will show the conference listitem layout
 * */
public class ConferenceAdapter extends ArrayAdapter<String>{
	Context myContext;
	List<ConferenceHolder> conferenceValues;
	DatabaseManager dbManager;
    List<ConferenceHolder> arraylist;
    ConnectMEPlus connectMEPLus;
    InternetUtils internetUtils;
    Utils utils;
	
	/**
	 * The list passed in is the live list shown and is later cleared and refilled by
	 * filterConferences, so the caller's list changes too; arraylist keeps a separate copy of the
	 * entries given, which filtering reads from.
	 */
	public ConferenceAdapter(Context context, int textViewResourceId, List<ConferenceHolder> values) {
		super(context, textViewResourceId);
		this.myContext = context;
		this.conferenceValues = values;
		connectMEPLus = new ConnectMEPlus();
		internetUtils = new InternetUtils(myContext);
		utils = new Utils(myContext);
		this.arraylist = new ArrayList<ConferenceHolder>();
        this.arraylist.addAll(values);
        dbManager = new DatabaseManager(getContext());
	}
	
	/**
	 * Swaps in a new list and a copy of it in arraylist, so a later filterConferences call filters
	 * these entries.
	 */
	public void updateVals(List<ConferenceHolder> conferenceVals)
	{
		this.conferenceValues = conferenceVals;
		this.arraylist = new ArrayList<ConferenceHolder>(conferenceVals);
		for(int i = 0;i < conferenceValues.size(); i++)
		{
		}
		notifyDataSetChanged();
		
	}

	@Override
	public int getCount() {

		return conferenceValues.size();
	}

	@Override
	public String getItem(int position) {
		// Rows are drawn from conferenceValues in getView, so this string form of the holder is
		// only what ArrayAdapter callers see.
		return String.valueOf(conferenceValues.get(position));
	}

	/*
	 * This method goes to the Add/Edit conference page for the given conference.
	 * 
	 */
	public void editConference(String id,String evt_id) /*opened from a click on the conference listitem */
	{
		LinphoneActivity.instance().addEditConferencePage(id, evt_id);
	}
	
	public int deleteCalenderEntry(String eventid)	
	{
		
        // Removes the conference's own event; the return value is the number of rows deleted.
        int val =getContext().getContentResolver().delete(Events.CONTENT_URI, "_id=? ", new String[] {eventid});
        return val;
    }

	public void showDeleteConfirmDialog(String confID,String eventID)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMessage("Do you want to delete this conference?");
		builder.setCancelable(true);
		
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		// The database row is deleted before the calendar entry, and the conference page shown
		// reloads its list, which its search then filters.
		public void onClick(DialogInterface dialog, int id) {
			dbManager.deleteConference(confID);
			deleteCalenderEntry(eventID);
			((ConfigurableConferenceDialer) ((Activity) myContext).getFragmentManager().findFragmentById(R.id.fragmentContainer)).getConferencesAndDisplay();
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
	
	/**
	 * Maps "1" to "10" onto that many ';' characters, e.g. "3" gives ";;;". Any other value,
	 * including "0", gives an empty string, and a null value throws.
	 */
	public String createPauseString(String pause)
	{
		String pauseString = "";
    	if(pause.equals("1"))
    	{
    		pauseString = ";";
    	}
    	if(pause.equals("2"))
    	{
    		pauseString =";;";
    	}
    	if(pause.equals("3"))
    	{
    		pauseString =";;;";
    	}
    	if(pause.equals("4"))
    	{
    		pauseString =";;;;";
    	}
    	if(pause.equals("5"))
    	{
    		pauseString =";;;;;";
    	}
    	if(pause.equals("6"))
    	{
    		pauseString =";;;;;;";
    	}
    	if(pause.equals("7"))
    	{
    		pauseString =";;;;;;;";
    	}
    	if(pause.equals("8"))
    	{
    		pauseString =";;;;;;;;";
    	}
    	if(pause.equals("9"))
    	{
    		pauseString =";;;;;;;;;";
    	}
    	if(pause.equals("10"))
    	{
    		pauseString =";;;;;;;;;;";
    	}
    	return pauseString;
	}
	/*
	 * 
	 * return the conference listitem view
	 * 
	 * onclick of the conference listitem will show the Add/Edit conference screen.
	 * onLongClick of the conference listitem will ask to delete the conference.
	 * onclick of call button of the conference listitem corresponding row conference will be call
	 * */
	
	@Override
	public View getView(final int position, final View convertView, ViewGroup parent) {
	     View v = convertView;
	     
	     if (v == null) {
	         LayoutInflater vi;
	         vi = (LayoutInflater) myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	         // Inflated without a parent, so layout params from the root of the item layout are
	         // not applied.
	         v = vi.inflate(R.layout.conference_listitem, null);
	     }
	     
	     TextView txtConfName = (TextView) v.findViewById(R.id.txtConfName);
	     // Listeners below read conferenceValues at click time using the captured position, so
	     // they see whatever is in the list at that position when tapped.
	     final String name = conferenceValues.get(position).getName();
	     txtConfName.setText(name);
	     final Button btnCall = (Button) v.findViewById(R.id.btnCall);
	     RelativeLayout layHolder = (RelativeLayout) v.findViewById(R.id.holder);
	     
	     btnCall.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		      	if(internetUtils.isConnectedToInternet()){
		      		if(ConnectMEPlus.isRegistered){
		      			
			     	    	String callID = conferenceValues.get(position).getID();
			        	    String num = conferenceValues.get(position).getDialInNumber();
			        	    String pause = conferenceValues.get(position).getPause();
			        	    String pin = conferenceValues.get(position).getPin();
			        	    
			        	    // Strips all whitespace so the number matches contact lookups and
			        	    // dials as one string, e.g. "555 12 34" becomes "5551234".
			        	    num = num.replaceAll("\\s","");
			        	  
			        	    boolean contactPresentInPhoneDir = dbManager.checkIfExistsKathiTalkContatcs(num);
			        	    
			        	    // A "*" prefix is added only when the number is neither a saved
			        	    // contact nor an extension; known numbers are dialled unchanged.
			        	    if(!contactPresentInPhoneDir){
			        	    	
			        	    	Log.i("cmp", "connectMEPLus.isExtension(num) >> "+connectMEPLus.isExtension(num));
			        	    	if(!connectMEPLus.isExtension(num))
			        	    	{
			        	    		num = "*" +num;
			        	    	}
			        	    	
			        	    }
		      		
		      		 callConference(num, pause, pin, name);
		      		}else{
		    		    	utils.showSimpleDialog(myContext.getResources().getString(R.string.not_registered_dialog),myContext);
		    		    }
		      	}else{
		    		// Having no internet connection shows the same not-registered message as an
		    		// unregistered state.
		    		utils.showSimpleDialog(myContext.getResources().getString(R.string.not_registered_dialog),myContext);
		    	}
			}
		});
	     
	     layHolder.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				String id = conferenceValues.get(position).getID();
				String evt_id = conferenceValues.get(position).getEventID();
				
				editConference(id,evt_id);
				
			}
		});
	     
	     layHolder.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					
					String confID = conferenceValues.get(position).getID();
					String eventID = conferenceValues.get(position).getEventID();
					showDeleteConfirmDialog(confID,eventID);
					
					return true;
				}
			});
	     
	     return v;
	 }
	
	/**
	 * Matching is a case-insensitive substring test on the name in the default locale; an empty
	 * query restores every entry from arraylist.
	 */
	public void filterConferences(String charText) {
		charText = charText.toLowerCase(Locale.getDefault());
		conferenceValues.clear();
		if (charText.length() == 0) {
			conferenceValues.addAll(arraylist);
		} else {
			for (ConferenceHolder wp : arraylist) {
				if (wp.getName().toLowerCase(Locale.getDefault()).contains(charText)) {
					conferenceValues.add(wp);
				
				}
			}

		}
		notifyDataSetChanged();
	}
	
	
	/*
	 * call a conference from the corresponding raw of the conference listitem 
	 * 
	 * */
	public void callConference(String numToCall, String pause, String pin, String title)
    {
		LinphoneCore lc = LinphoneManager.getLc();

		LinphoneManager.AddressType address = new AddressText(getContext(), null);
		// Names longer than 25 characters are cut to 25 and given "...", e.g. a 30-character title
		// shows 25 characters plus "...".
		address.setDisplayedName(title.length()>25?title.substring(0, 25)+"...":title);
		Log.i("cmp", "cmp conf call >> "+numToCall);
		address.setText(numToCall);
		// A new call starts only when no call is active, yet the pause and pin below are stored
		// either way.
		if (lc.getCallsNb() == 0) {
			LinphoneManager.getInstance().newOutgoingCall(address);
		}
		connectMEPLus.isFromMyConference = true;
		connectMEPLus.myConferencePauseString = pause;
		connectMEPLus.myConferencePinString = pin;
		connectMEPLus.conference_pin = pin;
		connectMEPLus.conference_pause = pause;
    }
}
