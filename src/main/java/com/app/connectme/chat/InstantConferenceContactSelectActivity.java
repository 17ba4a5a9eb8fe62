/*
 * Screen for picking contacts to invite into an instant conference. onCreate loads contacts from
 * DatabaseManager and pre-ticks the one stored in ChatUtils when the screen is opened from a chat.
 * It shows them in a RecyclerView whose adapter filters by name as the search text changes. Ticks
 * are stored on the Contact objects, which the full list and every filtered list share, so the
 * share button can count and send the full list. Sending is handed to IntentServiceToSendConfData,
 * and only while the network and the XMPP connection are up.
 */
package com.app.connectme.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.connectme.R;
import com.app.connectme.database.DatabaseManager;
import com.app.connectme.service.XMPPConnectService;
import com.app.connectme.utils.ChatUtils;
import com.app.connectme.utils.RoundImage;
import com.app.connectme.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.linphone.Contact;

public class InstantConferenceContactSelectActivity extends FragmentActivity
        implements View.OnClickListener {

    private static final String TAG = "RecyclerViewFragment";
    private static final String KEY_LAYOUT_MANAGER = "layoutManager";
    private static final int SPAN_COUNT = 2;
    private static final int DATASET_COUNT = 60;
    /**
     * The list the adapter currently shows. It starts as the full contact list and is then
     * replaced by each filter result. It lives on the activity but is written by the adapter.
     */
    ArrayList<Contact> contactTemp;

    private enum LayoutManagerType {
        GRID_LAYOUT_MANAGER,
        LINEAR_LAYOUT_MANAGER
    }

    protected RecyclerView mRecyclerView;
    protected CustomAdapter mAdapter;
    protected RecyclerView.LayoutManager mLayoutManager;

    protected String[] mDataset;

    private EditText connectmeSearch;
    private Button btnShare, btnBack;
    public DatabaseManager dbManager;
    public ArrayList<Contact> contactsList;
    /**
     * Saved in onSaveInstanceState and read back in onCreate, so a recreated screen keeps the same
     * linear or grid layout.
     */
    protected LayoutManagerType mCurrentLayoutManagerType;

    Utils utils;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.instantconf_activity);

        Log.e("connectME", "savedInstanceState");
        // The service is started only when a connection object exists but is disconnected. With no
        // connection object at all, nothing is started here.
        if (null != XMPPConnectService.connection) {
            if (!XMPPConnectService.connection.isConnected()) {
                startXMPPConnectionService();
            }
        }

        // initDataset needs dbManager, and the adapter built below needs the lists that
        // initDataset fills, so this order must hold.
        dbManager = DatabaseManager.getInstance(this);

        initDataset();

        utils = new Utils(this);

        mRecyclerView = (RecyclerView) findViewById(R.id.connectmelist);
        mLayoutManager = new LinearLayoutManager(this);
        connectmeSearch = (EditText) findViewById(R.id.connectmeSearch);
        btnShare = (Button) findViewById(R.id.btn_share);
        btnBack = (Button) findViewById(R.id.btn_back);
        btnShare.setOnClickListener(this);
        btnBack.setOnClickListener(this);

        mCurrentLayoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;

        if (savedInstanceState != null) {

            // Restore saved layout manager type.
            mCurrentLayoutManagerType = (LayoutManagerType) savedInstanceState
                    .getSerializable(KEY_LAYOUT_MANAGER);
        }
        // Runs before the adapter is attached. On the first call there is no previous layout
        // manager, so the scroll position stays 0.
        setRecyclerViewLayoutManager(mCurrentLayoutManagerType);

        mAdapter = new CustomAdapter(this, mDataset, contactsList);
        mRecyclerView.setAdapter(mAdapter);
        // Both onTextChanged and afterTextChanged start the filter, so each edit filters twice.
        // Both passes search the same full list, so they produce the same result.
        connectmeSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                if (mAdapter != null) {
                    if (s != null) {
                        if (!s.equals("")) {
                            mAdapter.getFilter().filter(s.toString());
                        }
                    }
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
                org.linphone.mediastream.Log.e("connectME", "beforeTextChanged");
            }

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
        });
    }

    // starts XMPP connection service
    public void startXMPPConnectionService() {

        Intent i = new Intent(this, XMPPConnectService.class);
        startService(i);
    }

    /**
     * Swaps the layout manager while keeping the first fully visible row in view. The cast holds
     * for both kinds because GridLayoutManager extends LinearLayoutManager.
     */
    public void setRecyclerViewLayoutManager(
            LayoutManagerType layoutManagerType) {
        int scrollPosition = 0;

        // If a layout manager has already been set, get current scroll position.
        if (mRecyclerView.getLayoutManager() != null) {
            scrollPosition = ((LinearLayoutManager) mRecyclerView
                    .getLayoutManager()).findFirstCompletelyVisibleItemPosition();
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

    /**
     * Only the layout type is kept across recreation. Selections and the search filter are rebuilt
     * from the database by initDataset.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save currently selected layout manager.
        savedInstanceState.putSerializable(KEY_LAYOUT_MANAGER,
                mCurrentLayoutManagerType);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Loads all contacts and resets every selection flag. When the screen comes from a chat, only
     * the contact whose phone number equals ChatUtils.getConfContact() as text is ticked;
     * otherwise none are. Example: if getConfContact() returns 5551234, only a contact with phone
     * number "5551234" starts ticked. The returned list is the same object stored in contactsList.
     */
    private ArrayList<Contact> initDataset() {

        contactsList = dbManager.getKathiTalkContatcs();
        mDataset = new String[contactsList.size()];

        if (ChatUtils.CONF_FROM_CHAT_ACTIVITY) {
            for (Contact eachContact : contactsList) {
                if (eachContact.getPhoneNumber().equals(ChatUtils.getConfContact() + "")) {
                    eachContact.setSelected(true);
                } else {
                    eachContact.setSelected(false);
                }
            }
        } else {
            for (Contact eachContact : contactsList) {
                eachContact.setSelected(false);
            }
        }

        return contactsList;
    }

    /**
     * Shows rows from contactTemp, each with an avatar, a name and a selection checkbox.
     * contactsOrginal keeps the full list given at construction, which is what the filter
     * searches.
     */
    public class CustomAdapter extends RecyclerView.Adapter<CustomAdapter.ViewHolder> {

        private static final String TAG = "CustomAdapter";

        private String[] mDataSet;
        public Context context;
        /**
         * The same list object as the activity's contactsList, so filtering never removes contacts
         * from it.
         */
        ArrayList<Contact> contactsOrginal;
        public DatabaseManager dbManager;

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        public class ViewHolder extends RecyclerView.ViewHolder {
            private final TextView textView;
            private ImageView imageView;
            private RelativeLayout linearLayoutData;
            private CheckBox checkboxSelection;

            public ViewHolder(View v) {
                super(v);
                textView = (TextView) v.findViewById(R.id.textView);
                imageView = (ImageView) v.findViewById(R.id.imageview);
                linearLayoutData = (RelativeLayout) v.findViewById(R.id.resultItem);
                checkboxSelection = (CheckBox) v.findViewById(R.id.checkbox_selection);
            }

            public TextView getTextView() {
                return textView;
            }

            public ImageView getImageView() {
                return imageView;
            }
        }

        /**
         * Initialize the dataset of the Adapter.
         *
         * @param dataSet String[] containing the data to populate views to be used
         * by RecyclerView.
         */
        public CustomAdapter(Context context, String[] dataSet, ArrayList<Contact> contactsList) {
            this.context = context;
            mDataSet = dataSet;
            // Both fields point at the passed list, so the first display shows every contact.
            contactTemp = contactsList;
            contactsOrginal = contactsList;
        }

        public Filter getFilter() {
            // A new Filter is built on each call. As with android.widget.Filter, performFiltering
            // runs on a worker thread and publishResults on the UI thread.
            return new Filter() {

                @SuppressWarnings("unchecked")
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults oReturn = new FilterResults();
                    final List<Contact> results = new ArrayList<Contact>();
                    Log.e("results", "results" + results);
                    // With a null constraint, values stays null. publishResults then sets
                    // contactTemp to null, and getItemCount reports 0 rows.
                    if (constraint != null) {
                        if ((contactsOrginal != null) & (contactsOrginal.size() > 0)) {
                            for (final Contact g : contactsOrginal) {

                                // Case-insensitive substring match on the name: the query "an"
                                // keeps "Dan" and "ANNA". The results hold the same Contact
                                // objects, so a tick made in a filtered view also shows in the
                                // full list.
                                if (g.getName().toLowerCase().contains(constraint.toString().toLowerCase()))
                                    results.add(g);
                            }
                        }
                        oReturn.values = results;
                    }
                    return oReturn;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Only the shown list is replaced. Selections survive the swap because the
                    // Contact objects are shared.
                    contactTemp = (ArrayList<Contact>) results.values;
                    notifyDataSetChanged();
                }
            };
        }

        // Create new views (invoked by the layout manager)
        @Override
        public CustomAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Create a new view.

            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.custom_text_row_withselection, viewGroup, false);

            // Each inflated row gets a holder that caches its text, image and checkbox views, so
            // binding does no lookups.
            return new ViewHolder(v);
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(CustomAdapter.ViewHolder viewHolder, final int position) {
            org.linphone.mediastream.Log.d(TAG, "Element " + position + " set.");

            viewHolder.getTextView().setText(contactTemp.get(position).getName());

            // The avatar is read from a file named by the phone number in the wave folder on
            // external storage. If that file cannot be decoded, the default contact icon is used
            // instead. Either image is cropped square by Utils and drawn round by RoundImage.
            Bitmap bmp = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory()
                    .toString() + "/wave/" + contactTemp.get(position).getPhoneNumber());
            RoundImage mDrawable = null;
            if (bmp != null) {

                mDrawable = new RoundImage(utils.cropSquareBitmap(bmp));
            } else {
                bmp = BitmapFactory.decodeResource(getResources(),
                        R.drawable.default_icon_contact);
                mDrawable = new RoundImage(utils.cropSquareBitmap(bmp));
            }

            viewHolder.getImageView().setImageDrawable(mDrawable);

            // Set on every bind, because a recycled row view still carries the previous contact's
            // checkbox state.
            if (contactTemp.get(position).isSelected()) {
                viewHolder.checkboxSelection.setChecked(true);
            } else {
                viewHolder.checkboxSelection.setChecked(false);
            }

            // Toggles the stored flag for the position bound here. setSelected then rebinds that
            // row so the checkbox matches the flag.
            viewHolder.checkboxSelection.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (contactTemp.get(position).isSelected()) {
                        setSelected(position, false);

                    } else {
                        setSelected(position, true);
                    }

                }
            });
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // A null list, left by a filter run with no constraint, shows as an empty list rather
            // than failing.
            return contactTemp != null ? contactTemp.size() : 0;
        }

        /**
         * Writes the flag on the Contact in the shown list and asks RecyclerView to rebind only
         * that row, passing the list as the payload.
         */
        public void setSelected(int pos, boolean value) {
            contactTemp.get(pos).setSelected(value);

            notifyItemChanged(pos, contactTemp);
        }
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.btn_share) {
            // Sending requires the network, a non-null XMPP connection and a connected state.
            // Failing any of these shows a toast and changes no selection.
            if (ChatUtils.isNetworkAvailable(this) && XMPPConnectService.connection != null
                    && XMPPConnectService.connection.isConnected()) {
                int count = 0;
                // Counts selected contacts in the whole list, so those hidden by the search are
                // sent too.
                for (Contact eachContact : contactsList) {
                    if (eachContact.isSelected()) {
                        count++;
                    }
                }

                if (count > 0) {
                    Intent confIntent = new Intent(this,
                            IntentServiceToSendConfData.class);
                    // The whole list is sent; the service itself skips the unselected entries.
                    confIntent.putExtra("Contact", contactsList);
                    startService(confIntent);

                    // The screen closes right after the service is started, and sending carries on
                    // in the background.
                    InstantConferenceContactSelectActivity.this.finish();
                } else {
                    Toast.makeText(this,
                            "Please select contact",
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "No connection is available",
                        Toast.LENGTH_SHORT).show();

            }
        }
        if (v.getId() == R.id.btn_back) {
            InstantConferenceContactSelectActivity.this.finish();
        }

    }
}
