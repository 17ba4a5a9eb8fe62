/*
 * Reads the favourites table through a new DatabaseManager and shows it in one vertical list. Each
 * entry is wrapped as a LinphoneContact, so the adapter takes the same type as the phone contacts.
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
import com.app.connectme.adapters.FavoriteChatAdapter;
import com.app.connectme.database.DatabaseManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Favourites page: the contacts kept in the favourites table, by name.
 */
public class FavoriteListFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.favorites_page, container, false);

		List<LinphoneContact> favorites = new ArrayList<LinphoneContact>();
		for (Contact favorite : new DatabaseManager(getActivity()).getFavoriteContacts()) {
			// Each favourite becomes a contact with no photo and a single number, its stored phone
			// number; a null number still makes a one-element list.
			favorites.add(new LinphoneContact(favorite.getName(), null, Collections.singletonList(favorite.getPhoneNumber())));
		}
		RecyclerView list = (RecyclerView) view.findViewById(R.id.favorites_list);
		list.setLayoutManager(new LinearLayoutManager(getActivity()));
		list.setAdapter(new FavoriteChatAdapter(getActivity(), favorites));
		return view;
	}
}
