/*
 * Shows the contacts loaded from the local database in a searchable RecyclerView and opens a chat
 * with the contact the user taps. onCreate has to run its steps in order: it loads the contacts,
 * reads the XMPP server and username from preferences, sets the layout manager, then attaches the
 * adapter and a search listener. The adapter's Filter narrows the displayed list by name. A tap
 * passes the chosen contact to goToChatActivity, which builds both chat addresses from the
 * preference values and finishes this screen.
 */
package org.linphone;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.connectme.R;
import com.app.connectme.chat.ChatActivity;
import com.app.connectme.database.DatabaseManager;
import com.app.connectme.utils.RoundImage;
import com.app.connectme.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ContactListForChatActivity extends FragmentActivity implements View.OnClickListener {

    private static final String TAG = "RecyclerViewFragment";
    private static final String KEY_LAYOUT_MANAGER = "layoutManager";
    /**
     * Number of columns used when the grid layout manager is selected.
     */
    private static final int SPAN_COUNT = 2;
    private static final int DATASET_COUNT = 60;

    private enum LayoutManagerType {
        GRID_LAYOUT_MANAGER,
        LINEAR_LAYOUT_MANAGER
    }

    protected RecyclerView mRecyclerView;
    protected CustomAdapter mAdapter;
    protected RecyclerView.LayoutManager mLayoutManager;
    protected String[] mDataset;
    protected LayoutManagerType mCurrentLayoutManagerType;

    public DatabaseManager dbManager;

    public ArrayList<Contact> contactsList;

    private ImageView clearimageView;

    private EditText connectmeSearch;

    private String xmpp_server;
    private String username;
    private String usernameFinal;
    Utils utils;

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.add_favorite) {
            LinphoneActivity.instance().displayFavoriteList();
        }

        if (v.getId() == R.id.clearimageView) {
            connectmeSearch.setText("");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_fav_list);
        Log.e("connectME", "savedInstanceState");

        // The database manager must exist before initDataset, which reads the contacts through it.
        dbManager = new DatabaseManager(this);
        initDataset();
        getValuesFromPreference();
        // utils must be set before the adapter binds any row, because onBindViewHolder crops
        // avatars with it.
        utils = new Utils(ContactListForChatActivity.this);

        mRecyclerView = (RecyclerView) findViewById(R.id.connectmelist);
        // This manager is not attached to the RecyclerView, so the first
        // setRecyclerViewLayoutManager call sees no existing manager and scrolls to 0.
        mLayoutManager = new LinearLayoutManager(this);

        clearimageView = (ImageView) findViewById(R.id.clearimageView);
        connectmeSearch = (EditText) findViewById(R.id.connectmeSearch);

        clearimageView.setOnClickListener(this);



        mCurrentLayoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;
        // After a rotation, the layout type saved in onSaveInstanceState replaces the linear
        // default.
        if (savedInstanceState != null) {
            // Restore saved layout manager type.
            mCurrentLayoutManagerType = (LayoutManagerType) savedInstanceState
                    .getSerializable(KEY_LAYOUT_MANAGER);
        }
        setRecyclerViewLayoutManager(mCurrentLayoutManagerType);



        mAdapter = new CustomAdapter(this,mDataset,contactsList);
        // Set CustomAdapter as the adapter for RecyclerView.
        mRecyclerView.setAdapter(mAdapter);

        // Both onTextChanged and afterTextChanged run the filter, so each edit filters the list
        // twice. An empty query matches every contact, because every name contains the empty
        // string.
        connectmeSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

                if (contactsList != null) {
                    if (s != null) {
                        if (!s.equals("")) {
                            mAdapter.getFilter().filter(s.toString());
                        }
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                org.linphone.mediastream.Log.e("connectME", "beforeTextChanged");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (mAdapter != null) {
                    if (s != null) {
                        if (!s.equals("")) {
                            mAdapter.getFilter().filter(s.toString());
                        }
                    }
                }
            }
        });
    }

    /**
     * Replaces the layout manager and tries to keep the first fully visible row in view.
     */
    public void setRecyclerViewLayoutManager(LayoutManagerType layoutManagerType) {
        int scrollPosition = 0;

        // If a layout manager has already been set, get current scroll position.
        if (mRecyclerView.getLayoutManager() != null) {
            // The cast works for both types, because GridLayoutManager extends
            // LinearLayoutManager.
            scrollPosition = ((LinearLayoutManager) mRecyclerView.getLayoutManager())
                    .findFirstCompletelyVisibleItemPosition();
        }

        switch (layoutManagerType) {
            case GRID_LAYOUT_MANAGER:
                mLayoutManager = new GridLayoutManager(this, SPAN_COUNT);
                mCurrentLayoutManagerType = LayoutManagerType.GRID_LAYOUT_MANAGER;
                break;
            case LINEAR_LAYOUT_MANAGER:
                mLayoutManager = new LinearLayoutManager(this);
                mCurrentLayoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;
                break;
            default:
                mLayoutManager = new LinearLayoutManager(this);
                mCurrentLayoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;
        }

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.scrollToPosition(scrollPosition);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save currently selected layout manager.
        savedInstanceState.putSerializable(KEY_LAYOUT_MANAGER, mCurrentLayoutManagerType);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Loads the contacts and sizes mDataset to match; the array's entries stay null.
     */
    private void initDataset() {

        contactsList = dbManager.getKathiTalkContatcs();
        mDataset = new String[contactsList.size()];
        org.linphone.mediastream.Log.e("", "contactsList " + contactsList.size());
    }

    /**
     * Binds rows from contactTemp, the currently shown list, while contactsOrginal keeps the full
     * list that each search filters.
     */
    public class CustomAdapter extends RecyclerView.Adapter<CustomAdapter.ViewHolder> {
        private static final String TAG = "CustomAdapter";
        public Context context;
        public DatabaseManager dbManager;
        private String[] mDataSet;

        ArrayList<Contact> contactTemp;
        ArrayList<Contact> contactsOrginal;

        /**
         * Android runs performFiltering on a worker thread and publishResults on the UI thread.
         * Results are shown only after the background pass finishes.
         */
        public Filter getFilter() {
            Filter filter = new Filter() {

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint,
                                              FilterResults results) {
                    // Replaces the shown list with the match list. If the constraint was null,
                    // values is null, contactTemp becomes null and getItemCount reports 0 rows.
                    contactTemp = (ArrayList<Contact>) results.values;
                    notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults oReturn = new FilterResults();
                    List<Contact> results = new ArrayList<Contact>();
                    Log.e("results", "results" + results);
                    // Matching is a case-insensitive substring test on the name. For example, the
                    // query "AN" becomes "an" and keeps every contact whose lowercased name
                    // contains "an".
                    if (constraint != null) {
                        if (contactsOrginal != null & contactsOrginal.size() > 0) {
                            // The search always starts from contactsOrginal, so a shorter query
                            // can bring back rows that a longer one removed.
                            for (final Contact g : contactsOrginal) {
                                if (g.getName().toLowerCase()
                                        .contains(constraint.toString().toLowerCase()))
                                    results.add(g);
                            }
                        }
                        oReturn.values = results;
                    }
                    return oReturn;
                }
            };
            return filter;
        }

        /**
         * Provide a reference to the type of views you're using (custom ViewHolder)
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            private final TextView textView;
            private ImageView imageView;
            private LinearLayout linearLayoutData;

            public ViewHolder(View v) {
                super(v);
                textView = (TextView) v.findViewById(R.id.textView);
                imageView = (ImageView) v.findViewById(R.id.imageview);

                linearLayoutData = (LinearLayout) v.findViewById(R.id.resultItem);
            }


            public TextView getTextView() {
                return textView;
            }

            public ImageView getImageView() {
                return imageView;
            }
        }

        /**
         * Initialize the adapter with the contacts to show.
         *
         * @param dataSet String[] kept alongside the contacts.
         */
        public CustomAdapter(Context context, String[] dataSet, ArrayList<Contact> contactsList) {
            this.context = context;
            mDataSet = dataSet;
            // Both fields start as the same list object, so until the first filter the shown list
            // is the full list.
            contactTemp = contactsList;
            contactsOrginal = contactsList;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Create a new view.
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.custom_text_row_item, viewGroup, false);

            return new ViewHolder(v);
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(final ViewHolder viewHolder, final int position) {

            org.linphone.mediastream.Log.d(TAG, "Element " + position + " set.");

            // Get element from your dataset at this position and replace the contents of the view
            // with that element
            viewHolder.getTextView().setText(contactTemp.get(position).getName());

            // The avatar is read from a file named after the contact's phone number under "wave"
            // in external storage. If it cannot be decoded, the default contact drawable is used
            // instead.
            Bitmap bmp = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().toString() + "/wave/" + contactTemp.get(position).getPhoneNumber());
            RoundImage image;
            if (bmp != null) {
                image = new RoundImage(utils.cropSquareBitmap(bmp));
            } else {
                bmp = BitmapFactory.decodeResource(ContactListForChatActivity.this.getResources(), R.drawable.default_icon_contact);
                image = new RoundImage(utils.cropSquareBitmap(bmp));
            }

            viewHolder.getImageView().setImageDrawable(image);

            // The listener captures the position at bind time and looks the contact up in
            // contactTemp when the row is tapped.
            viewHolder.linearLayoutData.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    goToChatActivity(contactTemp.get(position));
                }
            });


        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {

            // A null list after filtering shows as an empty list rather than failing.
            return contactTemp != null ? contactTemp.size() : 0;
        }
    }

    /**
     * Must run before any chat is opened, because goToChatActivity uses xmpp_server and
     * usernameFinal.
     */
    public void getValuesFromPreference() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        xmpp_server = prefs.getString("pref_xmpp_server", "");
        username = prefs.getString("pref_username_key", "");
        // For username "u" and server "s" this gives "u@s". With neither preference set, both
        // default to empty and the result is just "@".
        usernameFinal = username + "@" + xmpp_server;

        org.linphone.mediastream.Log.e("anna", "xmpp_server " + xmpp_server + " username " + username);

    }

    /**
     * Sends the peer's address as the phone number plus "@" plus the server, and the own address
     * from the preferences. The user_status value 1 is passed to ChatActivity as is.
     */
    public void goToChatActivity(Contact buddy) {
        Bundle bundle = new Bundle();
        bundle.putString("user_to", buddy.getPhoneNumber() + "@" + xmpp_server);
        bundle.putString("user_from", usernameFinal);
        bundle.putInt("user_status", 1);
        bundle.putString("user_name", "" + buddy.getName());
        Intent chatIntent = new Intent(ContactListForChatActivity.this, ChatActivity.class);
        // If ChatActivity is already in the task, the activities above it are cleared instead of
        // stacking a new copy on top.
        chatIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        chatIntent.putExtras(bundle);
        startActivity(chatIntent);
        // Finishing this screen means that pressing back from the chat does not return to the
        // contact list.
        ContactListForChatActivity.this.finish();
    }
}
