/*
 * Builds the chat page from the local database. On creation it makes sure a helpdesk row exists;
 * then each resume, and each local broadcast of a new buddy, rebuilds both lists with fresh
 * adapters. The helpdesk adapter also gets the XMPP server and username read from default
 * preferences. The receiver lives from onCreateView to onDestroyView, so updates arrive only while
 * the view exists.
 */
package org.linphone;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.app.connectme.R;
import com.app.connectme.adapters.BuddyListAdapter;
import com.app.connectme.adapters.HelpDeskAdapter;
import com.app.connectme.app.ConnectMEApplication;
import com.app.connectme.database.DatabaseManager;
import com.app.connectme.modelclasses.BuddyValueHolder;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The chat page: the helpdesk conversation on top, then the conversations with buddies, and an
 * action that starts a new chat with one of the contacts.
 */
public class ChatContactsList extends Fragment implements View.OnClickListener {

	private DatabaseManager dbManager;
	private ListView helpDeskList;
	private RecyclerView buddyList;
	/**
	 * Empty strings when the preferences are not set yet.
	 */
	private String xmpp_server, username;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.chat_contacts_list, container, false);
		helpDeskList = (ListView) view.findViewById(R.id.helpdesk_list);
		buddyList = (RecyclerView) view.findViewById(R.id.buddy_list);
		buddyList.setLayoutManager(new LinearLayoutManager(getActivity()));
		view.findViewById(R.id.btn_new_chat).setOnClickListener(this);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		xmpp_server = prefs.getString("pref_xmpp_server", "");
		username = prefs.getString("pref_username_key", "");
		dbManager = ConnectMEApplication.getDBInstance();
		// Seeds the helpdesk entry the first time, from the stored XMPP server; later creations
		// find it and skip the insert.
		if (dbManager.getHelpDesk(dbManager).isEmpty()) {
			dbManager.insertHelpBuddyDetails(dbManager, xmpp_server);
		}
		// A sender must broadcast this exact action locally for the lists to refresh while the
		// page is shown.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(buddyReceiver,
				new IntentFilter("newbuddyaddedupdateview"));
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		showConversations();
	}

	@Override
	public void onDestroyView() {
		// Paired with the registration in onCreateView; a recreated view registers again.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(buddyReceiver);
		super.onDestroyView();
	}

	private void showConversations() {
		helpDeskList.setAdapter(new HelpDeskAdapter(getActivity(), R.layout.custom_helpdesk_convlist_item, xmpp_server,
				username, dbManager.getHelpDesk(dbManager)));
		ArrayList<BuddyValueHolder> buddies = dbManager.getBuddies(dbManager);
		// Sorted in place by BuddyValueHolder's own ordering before the adapter takes the list.
		Collections.sort(buddies);
		buddyList.setAdapter(new BuddyListAdapter(this, buddies, getActivity()));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_new_chat) {
			startActivity(new Intent(getActivity(), ContactListForChatActivity.class));
		}
	}

	/**
	 * A field initialiser, so the receiver exists before onCreateView registers it.
	 */
	private BroadcastReceiver buddyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showConversations();
		}
	};
}
