/*
 * Shows contacts in a RecyclerView with an alphabetical index. The constructor groups contacts by
 * the upper-cased first letter of their full name. The SectionIndexer methods convert between rows
 * and those letter groups, and binding uses them to show a letter header only above the first row
 * of each group. Each bound row also gets a photo and, when presence is enabled and a friend is
 * watched at one of the contact's numbers, a status light. The list is kept rather than copied, so
 * the section tables match it only while it stays unchanged.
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

import com.app.connectme.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.linphone.ContactsManager;
import org.linphone.LinphoneContact;
import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneFriend;
import org.linphone.core.PresenceActivityType;

public class ContactsListAdapter extends RecyclerView.Adapter<ContactsListAdapter.CustomViewHolder> implements SectionIndexer {
	private Context mContext;
	
    List<LinphoneContact> contactsList;
    /**
     * Keys are first letters in the order first met; values are the row where that letter's run
     * begins.
     */
    Map<String, Integer> map = new LinkedHashMap<String, Integer>();
    String[] sections;
    ArrayList<String> sectionsList;
    
	public ContactsListAdapter(Context context,List<LinphoneContact> contactsList) {
		this.mContext = context;
		this.contactsList = contactsList;
		
		map = new LinkedHashMap<String, Integer>();
        String prevLetter = null;
        // For "Alice", "Amy", "Bob" this gives A→0 and B→2 and sections ["A", "B"]. A letter is
        // recorded only when it differs from the previous row's letter. If a letter returns after
        // another letter, its index becomes the later run's start, but it keeps its first key
        // position. An empty full name throws from substring.
        for (int i = 0; i < contactsList.size(); i++) {
            LinphoneContact contact = contactsList.get(i);
            String firstLetter = contact.getFullName().substring(0, 1).toUpperCase(Locale.getDefault());
            if (!firstLetter.equals(prevLetter)) 
            {
            	prevLetter = firstLetter;
            	map.put(firstLetter, i);
            }
        }
        // sectionsList serves the indexOf lookups in getSectionForPosition, and sections holds the
        // same letters in the same order for getSections.
        sectionsList = new ArrayList<String>(map.keySet());
        sections = new String[sectionsList.size()];
        sectionsList.toArray(sections);
    }

	public class CustomViewHolder extends RecyclerView.ViewHolder {
		TextView name;
        TextView separatorText;
        ImageView icon;
        LinearLayout separator;
        CheckBox delete;
        ImageView friendStatus;
        
		public CustomViewHolder(View view) {
			super(view);
			this.delete = (CheckBox) view.findViewById(R.id.delete);
            this.name = (TextView) view.findViewById(R.id.name);
            this.separator = (LinearLayout) view.findViewById(R.id.separator);
            this.separatorText = (TextView) view.findViewById(R.id.separator_text);
            this.icon = (ImageView) view.findViewById(R.id.contact_picture);
            this.friendStatus = (ImageView) view.findViewById(R.id.friendStatus);
		}
	}
	
	
	@Override
	public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                       .inflate(R.layout.chatcontactlist_row, null);
 
        CustomViewHolder viewHolder = new CustomViewHolder(view);
        return viewHolder;
	}
	
	@Override
	public void onBindViewHolder(CustomViewHolder customViewHolder, int i) {
		final LinphoneContact contact = contactsList.get(i);
		customViewHolder.name.setText(contact.getFullName());
		// A header shows only on the first row of its section. In the example above, row 1 ("Amy")
		// is in section 0, which starts at row 0, so its header is hidden. Row 2 ("Bob") starts
		// section 1 and shows it. The header text is the name's first character as written, not
		// upper-cased.
		if (getPositionForSection(getSectionForPosition(i)) != i)
		{ 
			customViewHolder.separator.setVisibility(View.GONE);
		} else
		{
			customViewHolder.separator.setVisibility(View.VISIBLE);
			customViewHolder.separatorText.setText(String.valueOf(contact.getFullName().charAt(0)));
		}
			 // Each row sets its image: the contact's photo, or the avatar when it has none.
	    	      if(contact.getPhotoUri()!=null)
	    	      {
	    	    	  customViewHolder.icon.setImageURI(contact.getPhotoUri());
	    	      }
	    	      else
	    	      {
	    	    	  customViewHolder.icon.setImageResource(R.drawable.avatar);
	    	      }
			 LinphoneFriend[] friends = LinphoneManager.getLc().getFriendList();
			 // The row's presence is that of the friend watched at one of its contact's numbers.
			 LinphoneFriend friend = null;
			 // Each number is reduced to its digits before it is compared with the friend's user
			 // name, so "+1 (555) 0100" becomes "15550100". When several friends match, the last
			 // one in the friend list wins.
			 for (int f = 0; friends != null && f < friends.length; f++)
				 for (String number : contact.getNumbers())
					 if (number.replaceAll("[^0-9]", "").equals(friends[f].getAddress().getUserName()))
						 friend = friends[f];
	    		
	    		if(!ContactsManager.getInstance().isContactPresenceDisabled() && friend != null)
	    		{	
	    			customViewHolder.friendStatus.setVisibility(View.VISIBLE);
	    			// The light follows the activity type; any type other than online, busy, away
	    			// or offline gets the zero call-quality image.
	    			PresenceActivityType presenceActivity = 
	    					friend.getPresenceModel().getActivity().getType();
	    			if (presenceActivity == PresenceActivityType.Online)
	    				customViewHolder.friendStatus.setImageResource(R.drawable.led_connected);
	    			else if (presenceActivity == PresenceActivityType.Busy)
	    				customViewHolder.friendStatus.setImageResource(R.drawable.led_error);
	    			else if (presenceActivity == PresenceActivityType.Away)
	    				customViewHolder.friendStatus.setImageResource(R.drawable.led_inprogress);
	    			else if (presenceActivity == PresenceActivityType.Offline)
	    				customViewHolder.friendStatus.setImageResource(R.drawable.led_disconnected);
	    			else
	    				customViewHolder.friendStatus.setImageResource(R.drawable.call_quality_indicator_0);

	    			}
	    		else
	    			customViewHolder.friendStatus.setVisibility(View.GONE);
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
	public int getPositionForSection(int sectionIndex) {
		 // Out-of-range indexes map to row 0, including the -1 that getSectionForPosition returns
		 // for an unknown letter.
		 if (sectionIndex >= sections.length || sectionIndex < 0) {
	            return 0;
	        }
	
	        return map.get(sections[sectionIndex]);
	}

	@Override
	public int getSectionForPosition(int position) {
		 if(position >= contactsList.size() || position < 0)
			 return 0;
	        LinphoneContact contact = contactsList.get(position);
	        // section keys are stored upper-cased
	        String letter = contact.getFullName().substring(0, 1).toUpperCase(Locale.getDefault());
	
	        // indexOf gives -1 when the letter is not a section key, for example after the list
	        // has changed since construction.
	        return sectionsList.indexOf(letter);
	}
	
}
