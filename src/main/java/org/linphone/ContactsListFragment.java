/*
 * Builds two vertical lists once, when the view is made: app users from a new DatabaseManager
 * query, and the phone contacts ContactsManager holds at that moment. A later fetch replaces
 * ContactsManager's list rather than changing it, so its result shows only when the page is made
 * again.
 */
package org.linphone;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.app.connectme.R;
import com.app.connectme.adapters.ContactsListAdapter;
import com.app.connectme.adapters.CustomAdapter;
import com.app.connectme.database.DatabaseManager;

/**
 * Contacts page: the app users found among the phone's contacts, then all phone contacts with
 * their presence.
 */
public class ContactsListFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.contacts_page, container, false);

		RecyclerView appUsers = (RecyclerView) view.findViewById(R.id.app_users_list);
		appUsers.setLayoutManager(new LinearLayoutManager(getActivity()));
		appUsers.setAdapter(new CustomAdapter(getActivity(), new DatabaseManager(getActivity()).getKathiTalkContatcs()));

		RecyclerView phoneContacts = (RecyclerView) view.findViewById(R.id.phone_contacts_list);
		phoneContacts.setLayoutManager(new LinearLayoutManager(getActivity()));
		// Empty until ContactsManager has read the contacts, which needs contacts access enabled
		// and a content resolver.
		phoneContacts.setAdapter(new ContactsListAdapter(getActivity(), ContactsManager.getInstance().getContacts()));
		return view;
	}
}
