/*
 * Lists contacts in a RecyclerView. Each row has a photo loaded from external storage, a call
 * icon, and a long press that adds a favourite, and the list can be searched by name. The shown
 * contact list and the activity are static, so every row listener and the static callToNumber use
 * whatever the most recently built or refreshed adapter stored. filteredContacts keeps the full
 * list last given to the adapter, while contacts holds the rows currently shown, which the filter
 * replaces with its matches.
 */
package com.app.connectme.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.connectme.R;
import com.app.connectme.database.DatabaseManager;

import java.util.ArrayList;

import org.linphone.Contact;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneCore;
import org.linphone.ui.AddressText;

public class CustomAdapter extends RecyclerView.Adapter<CustomAdapter.ViewHolder> implements Filterable
{
    private static final String TAG = "CustomAdapter";
    private String[] mDataSet;
    /**
     * Static and shared by all instances. The holder's listeners index into it by position, so
     * after filtering they act on the filtered rows.
     */
    static ArrayList<Contact> contacts;
    private ArrayList<Contact> filteredContacts;
    /**
     * Static so that the static holder and callToNumber can reach it; each new adapter overwrites
     * it.
     */
    public  static Activity context;
     public static  DatabaseManager dbManager;
    /**
     * Provide a reference to the type of views that you are using (custom ViewHolder)
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        private final TextView textView;
        private ImageView imageView;
        private ImageView chatIcon,callIcon;

        /**
         * Listeners are attached once, when a holder is created, and look up the row at click
         * time, so a recycled holder acts on its current position.
         */
        public ViewHolder(View v)
        {
            super(v);
            textView = (TextView) v.findViewById(R.id.textView);
            imageView =(ImageView)v.findViewById(R.id.imageview);
            chatIcon=(ImageView)v.findViewById(R.id.chat_imageview);
            this.callIcon=(ImageView)v.findViewById(R.id.call_imageview);
            // Clicking the call icon dials the contact of this row.
            this.callIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LinphoneActivity.instance().setAddresGoToDialerAndCall(contacts.get(getPosition()).getPhoneNumber(), contacts.get(getPosition()).getName(), null);
                }
            });
            // A long press on the row adds the contact to the favourites.
            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    new DatabaseManager(context).insertFavorites(contacts.get(getPosition()).getName(), contacts.get(getPosition()).getPhoneNumber());
                    Toast.makeText(context, "Added to favourites", Toast.LENGTH_SHORT).show();
                    return true;
                }
            });

        }

        public TextView getTextView()
        {
            return textView;
        }

        public  ImageView getImageView()
        {
            return imageView;
        }

        public  ImageView getChatImageView()
        {
            return chatIcon;
        }

        public  ImageView getCallView()
        {
            return callIcon;
        }
    }

    public CustomAdapter(Activity context, ArrayList<Contact> contacts)
    {
        this.context=context;
        this.contacts=contacts;
        // Both fields start as the same list. Filtering gives contacts a different list and leaves
        // filteredContacts as the full set.
        this.filteredContacts=contacts;

    }

    @Override
    public Filter getFilter() {
        // Each call builds a filter from a snapshot of all the contacts given to the adapter,
        // which filteredContacts still holds while contacts shows the filtered rows.
        return new ConnectmeFilter(this, filteredContacts);
    }

    /**
     * Both the shown list and the full list become the new list, so any filter in effect is
     * dropped until the filter runs again.
     */
    public synchronized void refreshAdapter(ArrayList<Contact> nameList)
    {
        this.contacts = nameList;
        this.filteredContacts = nameList;
        this.notifyDataSetChanged();
    }
    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
    {
        // Create a new view.
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.connectme_row, viewGroup, false);

            return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position)
    {

        Log.d(TAG, "Element " + position + " set.");
        viewHolder.getTextView().setText(contacts.get(position).getName());
        // The photo file is named after the contact's phone number inside the "wave" folder of
        // external storage. decodeFile returns null when the file is missing or can't be decoded,
        // and the row then shows the default icon.
        Bitmap bmp = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().toString() + "/wave/" + contacts.get(position).getPhoneNumber());
        if(bmp!=null)
        {
            viewHolder.getImageView().setImageBitmap(bmp);
        }
        else {
            viewHolder.getImageView().setImageResource(R.drawable.default_icon_contact);
        }

    }

    @Override
    public int getItemCount()
    {
        return contacts.size();
    }

    /**
     * Relies on the static context set by a constructor. A call starts only when no call is in
     * progress; otherwise the method does nothing. The number is used both as the shown name and
     * as the address.
     */
    public static void callToNumber(String phoneNumber)
    {
        LinphoneCore lc = LinphoneManager.getLc();
        LinphoneManager.AddressType address = new AddressText(context, null);
        address.setDisplayedName(phoneNumber);
        address.setText(phoneNumber);
        if (lc.getCallsNb() == 0) {
            LinphoneManager.getInstance().newOutgoingCall(address);
        }
    }

    private class ConnectmeFilter extends Filter {
        private final CustomAdapter adapter;

        private final ArrayList<Contact> originalList;

        private ArrayList<Contact> filteredList;

        private ConnectmeFilter(CustomAdapter adapter, ArrayList<Contact> originalList) {
            super();
            this.adapter = adapter;
            // The list is copied, so later changes to the adapter's lists don't change what this
            // filter searches.
            this.originalList = new ArrayList<>(originalList);
            this.filteredList = new ArrayList<>();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // The same filteredList object is cleared and refilled on every run of this filter,
            // and publishResults makes it the adapter's contacts.
            filteredList.clear();
            final FilterResults results = new FilterResults();
            // A null constraint throws here. Pattern and names are compared lower-cased.
            if (constraint.length() == 0) {
                filteredList.addAll(originalList);
            } else {

                // Only the pattern is trimmed, so " ann " becomes "ann" and matches "Joanna". A
                // name matches when the pattern appears anywhere in it, not only at the start.
                final String filterPattern = constraint.toString().toLowerCase().trim();
                for (Contact user : originalList) {
                    if (user.getName().toLowerCase().contains(filterPattern)) {
                        filteredList.add(user);
                    }

                }
            }

            results.values = filteredList;
            results.count = filteredList.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The rows shown, and those the click listeners read, become the filtered ones.
            contacts = (ArrayList<Contact>) results.values;
            adapter.notifyDataSetChanged();
        }
    }

}
