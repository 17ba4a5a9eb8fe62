/*
 * Shows helpdesk entries as list rows, each with a country name, a phone number, a flag loaded
 * from the app assets and a call button that starts a VoIP call through LinphoneManager. The list
 * given to the constructor is the one displayed and counted, and filterCountries clears and
 * refills that same list in place from the constructor's snapshot. getView binds each row and
 * routes the call button to callHelpdesk, which starts a call only when no other call exists.
 */
package com.app.connectme.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.connectme.R;
import com.app.connectme.database.DatabaseManager;
import com.app.connectme.modelclasses.HelpdeskCountriesHolder;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.linphone.LinphoneManager;
import org.linphone.ui.AddressText;

public class DialHelpdeskAdapter extends ArrayAdapter<String> {

	Context myContext;
	List<HelpdeskCountriesHolder> helpdeskValues;
	List<HelpdeskCountriesHolder> arraylist;
	DatabaseManager dbManager;

	public DialHelpdeskAdapter(Context context, int textViewResourceId,
			List<HelpdeskCountriesHolder> helpdeskValues) {
		super(context, textViewResourceId);

		myContext = context;
		this.helpdeskValues = helpdeskValues;
		this.arraylist = new ArrayList<HelpdeskCountriesHolder>();
		// Snapshot of the full list taken once here; filterCountries rebuilds helpdeskValues from
		// it, so later changes to the caller's list are not seen by the filter.
		this.arraylist.addAll(helpdeskValues);

		dbManager = new DatabaseManager(getContext());

	}

	/**
	 * Matches case-insensitively by substring of the country name in the default locale, for
	 * example "ind" keeps both "India" and "Indonesia". An empty query restores every entry. The
	 * caller's list object is changed too, since helpdeskValues is that list.
	 */
	public void filterCountries(String charText) {

		charText = charText.toLowerCase(Locale.getDefault());
		helpdeskValues.clear();
		if (charText.length() == 0) {
			helpdeskValues.addAll(arraylist);
		} else {
			for (HelpdeskCountriesHolder wp : arraylist) {
				if (wp.getCountry().toLowerCase(Locale.getDefault())
						.contains(charText)) {
					helpdeskValues.add(wp);
				}
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * The super constructor is given no data, so the count has to come from helpdeskValues rather
	 * than ArrayAdapter's own storage.
	 */
	public int getCount() {

		return helpdeskValues.size();
	}

	/**
	 * Returns the holder's toString text, not its country or number.
	 */
	public String getItem(int position) {

		return String.valueOf(helpdeskValues.get(position));
	}

	/**
	 * A title longer than 25 characters is cut to 25 plus "...", so a 30-character title becomes
	 * 28 characters. The number loses brackets, dashes and plus signs and gets a "*" prefix, so
	 * "+1(800)555-0100" becomes "*18005550100"; spaces are kept.
	 */
	public void callHelpdesk(String numToCall, String title) {

		AddressText mAddress = new AddressText(getContext(), null);

		if (title.length() > 25) {
			title = title.substring(0, 25) + "...";
		}

		mAddress.setDisplayedName(title);
		mAddress.setText("*"
				+ numToCall.replace("(", "").replace(")", "").replace("-", "")
						.replace("+", ""));

		// When a call already exists, the request is dropped without any notice.
		if (LinphoneManager.getLc().getCallsNb() == 0) {
			LinphoneManager.getInstance().newOutgoingCall(mAddress);
		}

	}

	/**
	 * Builds the asset path from the name with spaces and slashes removed and lower-cased, so
	 * "United States" reads "flags/unitedstates.png". If opening fails, the exception is printed
	 * and decoding goes ahead with a null stream.
	 */
	private Bitmap getBitmapFromAsset(String strName) {

		AssetManager assetManager = getContext().getAssets();
		InputStream istr = null;
		try {
			istr = assetManager.open("flags/"
					+ strName.replace(" ", "").toLowerCase().replace("/", "")
					+ ".png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		Bitmap bitmap = BitmapFactory.decodeStream(istr);
		try {
			if (istr != null) istr.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * myContext must be an Activity, because each bind casts it to set the window's soft-input
	 * mode to pan.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View v = convertView;

		if (v == null) {
			LayoutInflater vi;
			vi = (LayoutInflater) myContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.dial_helpdesk_listitem, null);
		}

		((Activity) myContext).getWindow().setSoftInputMode(
		WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		TextView txtCountry = (TextView) v.findViewById(R.id.txtCountry);
		TextView txtNumber = (TextView) v.findViewById(R.id.txtNumber);
		ImageView imgFlag = (ImageView) v.findViewById(R.id.imgHelp);

		txtCountry.setText(helpdeskValues.get(position).getCountry());
		txtNumber.setText(helpdeskValues.get(position).getNumber());

		// The flag is decoded from the assets again on every bind; nothing is cached.
		Bitmap bitmap = getBitmapFromAsset(helpdeskValues.get(position)
				.getCountry());

		imgFlag.setImageBitmap(bitmap);

		Button btnCall = (Button) v.findViewById(R.id.btnCall);
		RelativeLayout layHolder = (RelativeLayout) v.findViewById(R.id.holder);
		
		btnCall.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Both arguments are the entry's number, so the number is also the caller-name
				// text shown for the call.
				callHelpdesk(helpdeskValues.get(position).getNumber(), helpdeskValues.get(position).getNumber());
				
			}
		});
		
		// The row holder takes clicks but does nothing with them; the long-click handler returns
		// true, which marks the long press as handled.
		layHolder.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
		
		layHolder.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				
				return true;
			}
		});
		

		return v;

	}
}
