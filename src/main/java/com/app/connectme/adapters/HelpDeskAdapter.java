/*
 * Shows helpdesk conversations as list rows with a fixed name, the round app icon and the buddy's
 * latest message. Tapping a row starts ChatActivity, passing XMPP addresses built from the
 * username and server that the constructor receives.
 */
package com.app.connectme.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.connectme.R;
import com.app.connectme.chat.ChatActivity;
import com.app.connectme.modelclasses.BuddyValueHolder;
import com.app.connectme.utils.RoundImage;

import java.util.List;

public class HelpDeskAdapter extends ArrayAdapter<String> {

	Context myContext;
	List<BuddyValueHolder> buddyValues;
	String xmpp_server, username;

	public HelpDeskAdapter(Context context, int textViewResourceId,	String xmpp_server, String username, List<BuddyValueHolder> buddyValues) {
		super(context, textViewResourceId);

		myContext = context;
		this.buddyValues = buddyValues;
		this.xmpp_server = xmpp_server;
		this.username = username;

	}

	public int getCount() {

		return buddyValues.size();
	}

	public String getItem(int position) {

		return String.valueOf(buddyValues.get(position));
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View v = convertView;

		if (v == null) {
			LayoutInflater vi;
			vi = (LayoutInflater) myContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.custom_helpdesk_convlist_item, null);
		}

		TextView txtBuddyName 	= (TextView) v.findViewById(R.id.txt_buddy_name);
		TextView txtRecentChat 	= (TextView) v.findViewById(R.id.txt_last_chat);
		TextView txtTime 		= (TextView) v.findViewById(R.id.txt_time);
		TextView txtDate 		= (TextView) v.findViewById(R.id.txt_date);
		RelativeLayout llBuddy	= (RelativeLayout) v.findViewById(R.id.holder);
		TextView txtChatNumber 	= (TextView) v.findViewById(R.id.txt_chat_num);

		ImageView imgBuddyImage 	= (ImageView) v.findViewById(R.id.img_buddyImage);

		// The icon is decoded and wrapped in a RoundImage again on every bind.
		Bitmap bm = BitmapFactory.decodeResource(myContext.getResources(),
				R.drawable.app_icon);
		RoundImage roundedImage = new RoundImage(bm);
		imgBuddyImage.setImageDrawable(roundedImage);

		buddyValues.get(position).getBuddyNumber();

		String buddyName = "connectME Plus";

		txtBuddyName.setText(buddyName);
		// Joining with an empty string turns any value, including null, into its text form.
		txtRecentChat.setText("" + buddyValues.get(position).getRecentChat());
		llBuddy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				goToChatActivity(buddyValues.get(position));
			}
		});

		return v;

	}

	/**
	 * The sender is username@server, for example "u1@srv", while the recipient is the buddy's name
	 * as stored. The user_status extra is always 1. FLAG_ACTIVITY_CLEAR_TOP closes any activities
	 * above an existing ChatActivity in the task, so that one is reused instead of another being
	 * stacked.
	 */
	public void goToChatActivity(BuddyValueHolder buddy) {

		String user_from = username + "@" + xmpp_server;
		String user_to = buddy.getName();
		
		Bundle bundle = new Bundle();
		bundle.putString("user_to", user_to);
		bundle.putString("user_from", user_from);
		bundle.putInt("user_status", 1);
		bundle.putString("user_name", buddy.getBuddyName() + "");

		Intent intent = new Intent(myContext, ChatActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtras(bundle);
		myContext.startActivity(intent);

	}
}
