/*
 * Shows the chat buddy list in a RecyclerView, one row per BuddyValueHolder, with an avatar, name,
 * unread-count badge, last message, date and time. Tapping a row opens ChatActivity for that buddy
 * with sender and recipient addresses in the extras. Long-pressing a row asks whether to clear
 * that buddy's chat history, then reloads the list from the database. getFilter narrows the shown
 * rows by name, drawing on a second list reference that keeps the unfiltered rows. The sender
 * address is built from the username and server that the constructor reads from preferences, so
 * these are fixed when the adapter is created.
 */
package com.app.connectme.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Contacts;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.connectme.ConnectMEPlus;
import com.app.connectme.R;
import com.app.connectme.app.ConnectMEApplication;
import com.app.connectme.chat.ChatActivity;
import com.app.connectme.database.DatabaseManager;
import com.app.connectme.modelclasses.BuddyValueHolder;
import com.app.connectme.utils.RoundImage;
import com.app.connectme.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.linphone.ChatContactsList;

public class BuddyListAdapter extends RecyclerView.Adapter<BuddyListAdapter.CustomViewHolder> {

	/**
	 * Static, so every adapter instance uses the fragment passed to the most recent constructor;
	 * it supplies the activity, resources and startActivity.
	 */
	private static ChatContactsList fragment;

	/**
	 * Rows currently shown; the filter replaces this reference, and it is null after a filter run
	 * with a null constraint.
	 */
	private List<BuddyValueHolder> buddyValues;
	/**
	 * Unfiltered rows that the filter searches; it starts as the same list object as buddyValues.
	 */
	private List<BuddyValueHolder> buddyValuesOrginal;
	Utils utils;
	ConnectMEPlus connectMEOBJ;

	/**
	 * Written by goToChatActivity and clearChatHistory just before they use them.
	 */
	String buddyName, user_from, user_to, status;

	/**
	 * Loads the account values from preferences before any row can be tapped, since
	 * goToChatActivity joins them into the sender address.
	 */
	public BuddyListAdapter(ChatContactsList fragment,
			ArrayList<BuddyValueHolder> values, Context con) {
		this.fragment = fragment;
		this.buddyValues = values;
		this.buddyValuesOrginal = values;
		getValuesFromPreference();
		utils = new Utils(con);
		connectMEOBJ = new ConnectMEPlus();
		Log.e("", "buddyValues "+buddyValues.size());
	}

	private String username, xmpp_server;

	public class CustomViewHolder extends RecyclerView.ViewHolder {

		protected ImageView imgBuddyImage;
		protected TextView txtBuddyName, txtLastChat, txtDate, txtTime,
				txtChatNum, txtChatnum;
		protected RelativeLayout holder;

		public CustomViewHolder(View view) {
			super(view);
			// Long-press on the whole row view; it returns false so the press is not reported as
			// consumed.
			view.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					// getPosition() is -1 while the item is being laid out or removed; such a
					// press does nothing.
					if (getPosition() == RecyclerView.NO_POSITION)
						return false;
					clearChatHistory(buddyValues.get(getPosition()));
					return false;
				}
			});
			this.imgBuddyImage = (ImageView) view
					.findViewById(R.id.img_buddyImage);
			this.txtBuddyName = (TextView) view.findViewById(R.id.txt_buddy_name);
			this.txtLastChat = (TextView) view.findViewById(R.id.txt_last_chat);
			this.txtDate = (TextView) view.findViewById(R.id.txt_date);
			this.txtTime = (TextView) view.findViewById(R.id.txt_time);
			this.txtChatNum = (TextView) view.findViewById(R.id.txt_chat_num);
			this.holder = (RelativeLayout) view.findViewById(R.id.holder);
			// Looks up the same view id as txtChatNum, so both fields refer to the one badge view.
			this.txtChatnum = (TextView) view.findViewById(R.id.txt_chat_num);

		}
	}

	@Override
	public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		View view = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.custom_helpdesk_convlist_item, null);
		CustomViewHolder viewHolder = new CustomViewHolder(view);
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(CustomViewHolder customViewHolder, int i) {

		final BuddyValueHolder buddyData = buddyValues.get(i);

		// The avatar is read from "wave/<buddy number>" under external storage; decodeFile returns
		// null when that file is missing or cannot be decoded.
		Bitmap bmp = BitmapFactory.decodeFile(Environment
				.getExternalStorageDirectory().toString()+"/wave/"
				+ buddyData.getBuddyNumber());
		if (bmp != null) {
			RoundImage image = new RoundImage(utils.cropSquareBitmap(bmp));
			customViewHolder.imgBuddyImage.setImageDrawable(image);
		} else {
			
			// When there is no stored picture, the bundled avatar drawable is used, cropped and
			// rounded the same way.
			Bitmap bitmapNoImage = BitmapFactory.decodeResource(fragment
					  .getResources(), R.drawable.avatar);
			
			RoundImage image = new RoundImage(utils.cropSquareBitmap(bitmapNoImage));
			customViewHolder.imgBuddyImage.setImageDrawable(image);
		}

		Log.e("xx",
				"buddyData.getChat_count() " + buddyData.getChat_count());

		// The badge is hidden only for the exact string "0"; any other count, such as "3", shows
		// it.
		if (buddyData.getChat_count().equals("0"))
			customViewHolder.txtChatNum.setVisibility(View.GONE);
		else
			customViewHolder.txtChatNum.setVisibility(View.VISIBLE);
		customViewHolder.txtChatNum.setText("" + buddyData.getChat_count());
		customViewHolder.txtBuddyName.setText("" + buddyData.getBuddyName());
		// The last message goes through getSmiledText before display instead of being set as plain
		// text.
		Spannable text = ConnectMEPlus.getSmiledText(fragment.getActivity(),
				buddyData.getRecentChat());
		customViewHolder.txtLastChat.setText(text);
		customViewHolder.txtDate.setText("" + buddyData.getDate());
		customViewHolder.txtTime.setText("" + buddyData.getDateTime());
        // Each bind sets new listeners that capture this position's buddy, so a recycled row opens
        // the buddy it now shows.
        customViewHolder.holder.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goToChatActivity(buddyData);
			}
		});
        customViewHolder.holder.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View view) {
				clearChatHistory(buddyData);
				return false;
			}
		});

	}

	@Override
	public int getItemCount() {
		// A null list, which a null filter constraint produces, counts as zero rows.
		return (null != buddyValues ? buddyValues.size() : 0);
	}

	/*************
	 * Filter
	 ******************/

	public Filter getFilter() {
		// Filter runs performFiltering off the main thread and publishResults on it.
		Filter filter = new Filter() {
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {

				// Swaps in the filtered list; buddyValuesOrginal is left as it was, so a later,
				// wider query can bring rows back.
				buddyValues = (ArrayList<BuddyValueHolder>) results.values; // has
																			// the
																			// filtered
																			// values

				notifyDataSetChanged(); // notifies the data with new filtered
										// values
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults oReturn = new FilterResults();

				ArrayList<BuddyValueHolder> results = new ArrayList<BuddyValueHolder>();
				Log.e("results", "results" + results);
				if (constraint != null) {
					// Case-insensitive substring match on the buddy name: "an" matches both "Anna"
					// and "Dan".
					if (buddyValuesOrginal != null & buddyValuesOrginal.size()>0) {
						for (BuddyValueHolder g : buddyValuesOrginal) {
							if (g.getBuddyName().toLowerCase()
									.contains(constraint.toString().toLowerCase()))
								results.add(g);
						}
					}
					// values is set only when the constraint is non-null; otherwise publishResults
					// receives null.
					oReturn.values = results;
				}
				return oReturn;
			}
		};
		return filter;
	}

	public void goToChatActivity(BuddyValueHolder buddy) {

				buddyName = buddy.getBuddyName();
				// The sender address takes the form username@server from the stored preferences.
				user_from = username + "@" + xmpp_server;
				// The recipient is buddy.getName(), while the "user_name" extra carries
				// getBuddyName().
				user_to = buddy.getName();
				status = "1";
				Bundle bundle = new Bundle();
				bundle.putString("user_to", user_to);
				bundle.putString("user_from", user_from);
				bundle.putString("user_name", buddyName);
				Log.e("fragment", "fragment"+fragment);
				Intent chatIntent = new Intent(fragment.getActivity(), ChatActivity.class);
				// CLEAR_TOP removes activities above an existing ChatActivity on the task instead
				// of stacking another one on top.
				chatIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				chatIntent.putExtras(bundle);
				fragment.startActivity(chatIntent);
			
		}
	
	public void getValuesFromPreference() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ConnectMEApplication.getInstance());
		xmpp_server = prefs.getString("pref_xmpp_server", "");
		username = prefs.getString("pref_username_key", "");
	}
	
	
	 public String getContactName(final String phoneNumber)
	    {
	        Uri uri;
	        String[] projection;
	        // Starts with the older Contacts phone filter URI and its name column as the lookup.
	        Uri mBaseUri = Contacts.Phones.CONTENT_FILTER_URL;
	        projection = new String[] { android.provider.Contacts.People.NAME };
	        // Use ContactsContract's phone lookup when the platform provides it
	        try {
	            // Uses ContactsContract.PhoneLookup through reflection when it exists; if any step
	            // throws, the older URI and column are kept.
	            Class<?> c =  Class.forName("android.provider.ContactsContract$PhoneLookup");
	            mBaseUri = (Uri) c.getField("CONTENT_FILTER_URI").get(mBaseUri);
	            projection = new String[] { "display_name" };
	        }
	        catch (Exception e) {
	        }


	        // The number is URI-encoded and appended to the filter URI, and the first column of
	        // the first matching row is returned, or "" when nothing matches.
	        uri = Uri.withAppendedPath(mBaseUri, Uri.encode(phoneNumber));
	        Cursor cursor = fragment.getActivity().getContentResolver().query(uri, projection, null, null, null);

	        String contactName = "";
	        if (cursor.moveToFirst()) {
	            contactName = cursor.getString(0);
	        }
	        cursor.close();

	        return contactName;
	    }
	 
	 /**
	  * Runs nothing until the user confirms; "No" or cancelling the dialog leaves the data
	  * unchanged.
	  */
	 public void clearChatHistory(final BuddyValueHolder buddy){
		 Log.e("clearChatHistory", "clearChatHistory");
		 AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
		 builder.setMessage("Do you want clear chat history?");
		 builder.setCancelable(true);
		 builder.setPositiveButton(
				 "Yes",
				 new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int id) {
						buddyName = getContactName(buddy.getBuddyNumber());
							user_from = username + "@" + xmpp_server;
							user_to = buddy.getName();
							status = "1";
							  
								DatabaseManager dbManajer = ConnectMEApplication.getDBInstance();
							    // Deletes the messages between the user and this buddy, then buddy
							    // chat history keyed by the user's own address.
							    dbManajer.deleteAllChatHistory(dbManajer, user_from,user_to);
							    dbManajer.deleteAllBuddyChatHistory(dbManajer, user_from);
							    
							    String number = buddy.getBuddyNumber();
								dbManajer.deleteAllChatHistory(dbManajer, user_from,user_to);
								// Also deletes buddy chat history keyed by the buddy's phone
								// number.
								dbManajer.deleteAllBuddyChatHistory(dbManajer, number);
								// Reloads every buddy from the database into both lists, so any
								// active name filter is dropped.
								buddyValues = dbManajer.getBuddies(dbManajer);
								buddyValuesOrginal = buddyValues;
								notifyDataSetChanged();
					       
						dialog.cancel();
					        
					    }
					});

		 builder.setNegativeButton(
				 "No",
				 new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int id) {
						 dialog.cancel();
					 }
				 });
		 AlertDialog alertDialog = builder.create();
		 alertDialog.show();
	 }

}
