/*
 * Shows favourite contacts in a RecyclerView, with a letter header over the first row of each
 * initial and a fast-scroll index through SectionIndexer. The constructor walks the list once and
 * records where each run of the same upper-cased initial starts. Binding uses that index to decide
 * which rows show a header, sets the photo, and lights a presence LED when a Linphone friend
 * matches one of the contact's numbers by digits. A long press deletes the favourite in the
 * database and makes LinphoneActivity rebuild the page, so this adapter is never changed in place.
 */
package com.app.connectme.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.app.connectme.R;
import com.app.connectme.database.DatabaseManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.linphone.ContactsManager;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneContact;
import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneFriend;
import org.linphone.core.PresenceActivityType;

public class FavoriteChatAdapter extends RecyclerView.Adapter<FavoriteChatAdapter.CustomViewHolder> implements SectionIndexer {

    /**
     * Maps each initial to the position where its run starts, in list order; for Adam, Alice, Bob
     * this gives {A:0, B:2}.
     */
    Map<String,Integer> map = new LinkedHashMap<String, Integer>();
    /**
     * The same keys as an array, in the form getSections returns to the fast-scroller.
     */
    String[] sections;
    ArrayList<String> sectionsList;

    /**
     * contactsListOrginal is assigned the same list object as contactsList, not a copy.
     */
    List<LinphoneContact> contactsList, contactsListOrginal;
    private Context mContext;


    public class CustomViewHolder extends RecyclerView.ViewHolder {

        CheckBox delete;
        TextView name;
        LinearLayout separator;
        TextView separatorText;
        ImageView icon;
        ImageView friendStatus;

        public CustomViewHolder(View view) {
            super(view);
            this.delete = (CheckBox) view.findViewById(R.id.delete);
            this.name = (TextView) view.findViewById(R.id.name);
            this.separator = (LinearLayout) view.findViewById(R.id.separator);
            this.separatorText = (TextView) view.findViewById(R.id.separator_text);
            this.icon = (ImageView) view.findViewById(R.id.contact_picture);
            this.friendStatus = (ImageView) view.findViewById(R.id.friendStatus);
            // A long press on the row removes the contact from the favourites and shows the page again.
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Deletes by the contact's first number, so a contact with no numbers throws
                    // here.
                    new DatabaseManager(mContext).deleteFavorites(contactsList.get(getPosition()).getNumbers().get(0));
                    Toast.makeText(mContext, "Removed from favourites", Toast.LENGTH_SHORT).show();
                    // Pops the current fragment and then opens the favourites again, so the new
                    // list is read from the database.
                    LinphoneActivity.instance().getFragmentManager().popBackStackImmediate();
                    LinphoneActivity.instance().displayFavoriteList();
                    return true;
                }
            });

        }
    }


    /**
     * Every contact needs a non-empty full name, because substring(0, 1) throws otherwise. A new
     * key is recorded only when the initial differs from the row before it. In an ungrouped list
     * such as A, B, A, the second run of A overwrites the stored value with 2 but keeps A's place
     * among the keys.
     */
    public FavoriteChatAdapter(Context context, List<LinphoneContact> contactsList) {
        this.contactsList = contactsList;
        this.mContext = context;
        this.contactsListOrginal = contactsList;

        map = new LinkedHashMap<String, Integer>();
        String prevLetter = null;

        for (int i=0; i<contactsList.size(); i++) {

            LinphoneContact contact = contactsList.get(i);
            String firstLetter = contact.getFullName().substring(0, 1).toUpperCase(Locale.getDefault());
            if (!firstLetter.equals(prevLetter)) {
                prevLetter = firstLetter;
                map.put(firstLetter, i);
            }
        }

        sectionsList = new ArrayList<String>(map.keySet());
        sections = new String[sectionsList.size()];
        sectionsList.toArray(sections);

    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.contact_cell, null);

        CustomViewHolder viewHolder = new CustomViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final CustomViewHolder customViewHolder, int i) {
        LinphoneContact contact = contactsList.get(i);

        customViewHolder.name.setText(contact.getFullName());

        // The header shows only on the row where its section starts. With {A:0, B:2}, row 1 maps
        // to section 0, which starts at 0, so it has no header; row 2 maps to section 1, which
        // starts at 2, so it gets one.
        if (getPositionForSection(getSectionForPosition(i)) != i) {
            customViewHolder.separator.setVisibility(View.GONE);
        } else {
            customViewHolder.separator.setVisibility(View.VISIBLE);
            // The header shows the name's first character as written, while the grouping uses its
            // upper-cased form.
            customViewHolder.separatorText.setText(String.valueOf(contact.getFullName().charAt(0)));

        }

        // Photo views are reused, so each row sets its image: the contact's photo, or the avatar
        // when it has none.
        if (contact.getPhotoUri() != null) {
            customViewHolder.icon.setImageURI(contact.getPhotoUri());
        } else {
            customViewHolder.icon.setImageResource(R.drawable.avatar);
        }

        // The friend list may be null, which the loop condition allows for. Each number is reduced
        // to digits, so "+33 6-12" compares as "33612" with the friend's user name. The loop does
        // not stop at a match, so the last match wins.
        LinphoneFriend[] friends = LinphoneManager.getLc().getFriendList();
        // The row's presence is that of the friend watched at one of its contact's numbers.
        LinphoneFriend friend = null;
        for (int f = 0; friends != null && f < friends.length; f++)
            for (String number : contact.getNumbers())
                if (number.replaceAll("[^0-9]", "").equals(friends[f].getAddress().getUserName()))
                    friend = friends[f];
        // The LED is hidden unless presence is enabled and a friend matched, so a reused row never
        // keeps an earlier contact's LED. Activity types other than the four handled ones show the
        // lowest call-quality icon.
        if (!ContactsManager.getInstance().isContactPresenceDisabled() && friend != null) {
            customViewHolder.friendStatus.setVisibility(View.VISIBLE);
            PresenceActivityType type = friend.getPresenceModel().getActivity().getType();
            if (type == PresenceActivityType.Online) {
                customViewHolder.friendStatus.setImageResource(R.drawable.led_connected);
            } else if (type == PresenceActivityType.Busy) {
                customViewHolder.friendStatus.setImageResource(R.drawable.led_error);
            } else if (type == PresenceActivityType.Away) {
                customViewHolder.friendStatus.setImageResource(R.drawable.led_inprogress);
            } else if (type == PresenceActivityType.Offline) {
                customViewHolder.friendStatus.setImageResource(R.drawable.led_disconnected);
            } else {
                customViewHolder.friendStatus.setImageResource(R.drawable.call_quality_indicator_0);
            }
        } else {
            customViewHolder.friendStatus.setVisibility(View.GONE);
        }



    }

    @Override
    public int getItemCount() {
        return (null != contactsList ? contactsList.size() : 0);


    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public int getPositionForSection(int i) {
        // An out-of-range section returns 0, and so does -1 from getSectionForPosition, so a row
        // whose initial is not a key still resolves to a position.
        if (i < sections.length && i >= 0)
            return map.get(sections[i]);
        else
            return 0;
    }

    @Override
    public int getSectionForPosition(int i) {

        if (i < contactsList.size() && i >= 0) {
            LinphoneContact contact = contactsList.get(i);
            // Section keys are stored upper-cased
            String firstLetter = contact.getFullName().substring(0, 1).toUpperCase(Locale.getDefault());
            // Returns -1 when the initial is not a key, which can only happen if the list changed
            // after the constructor built the index.
            return sectionsList.indexOf(firstLetter);

        }
        else
            return 0;
    }

}
