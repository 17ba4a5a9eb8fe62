/*
 * Shows countries with their dialling codes and lets the user pick one. filterCountry narrows the
 * shown rows by name prefix, reading from a full copy taken at construction. Tapping a row returns
 * the chosen name as the hosting activity's result and finishes it, so the context must be that
 * activity.
 */
package com.app.connectme.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.connectme.R;
import com.app.connectme.modelclasses.CountryValueHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/*
 * This class extends ArrayAdapter<String> class
 * */
public class CountryListAdapter extends ArrayAdapter<String>{
	Context myContext;
	/**
	 * This is the caller's own list, which filterCountry clears and refills, so the caller sees
	 * the filtered contents as well.
	 */
	List<CountryValueHolder> countryValues;
	/**
	 * A copy of every country given to the constructor, and the source each filter run reads from.
	 */
	private ArrayList<CountryValueHolder> allCountries;

	public CountryListAdapter(Context context, int textViewResourceId, List<CountryValueHolder> values) {

		super(context, textViewResourceId);
		this.myContext = context;
		this.countryValues = values;
		this.allCountries = new ArrayList<CountryValueHolder>();
        this.allCountries.addAll(values);
	}
	
	
	
	@Override
	public int getCount() {

		return countryValues.size();
	}

	@Override
	public String getItem(int position) {
		return String.valueOf(countryValues.get(position));
	}
	
	/*
	 * this method return the view for each listitem of the list.
	 * */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	     View v = convertView;
	     
	     if (v == null) {
	         LayoutInflater vi;
	         vi = (LayoutInflater) myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	         v = vi.inflate(R.layout.countrylist_item, null);
	     }
	     
	     TextView txtCountryName = (TextView) v.findViewById(R.id.txt_countryname);
	     TextView txtPhoneCode = (TextView) v.findViewById(R.id.txt_phonecode);
	     final String countryName = countryValues.get(position).getCountryName();
	     String phoneCode = countryValues.get(position).getPhoneCode(); 
	     txtCountryName.setText(countryName);
	     // Codes are stored without the plus sign, which is added here only for display.
	     txtPhoneCode.setText("+"+phoneCode);
	     LinearLayout layHolder = (LinearLayout) v.findViewById(R.id.holder_layout);
	     
	     // The listener is replaced each time a recycled row is bound, so it always returns the
	     // name of the row's current country.
	     layHolder.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent=new Intent();
				// The caller reads the pick from the "country_name" extra of a RESULT_OK result.
				intent.putExtra("country_name",countryName);
				((Activity)myContext).setResult(Activity.RESULT_OK, intent);
				((Activity)myContext).finish();
			}
		});
	     
	     return v;
	 }
	
	
	/*
	 * this method will filter the countryname and update the contents of the list accordingly.
	 * */
	public void filterCountry(String charText) {
		charText = charText.toLowerCase(Locale.getDefault());
		countryValues.clear();
		if (charText.length() == 0) {
			countryValues.addAll(allCountries);
		} else {
			// Matching is by prefix and ignores case in the default locale: "in" keeps "India" and
			// "Indonesia" but not "Finland". An empty text restores every country.
			for (CountryValueHolder country : allCountries) {
				if (country.getCountryName().toLowerCase(Locale.getDefault())
						.startsWith(charText)) {
					countryValues.add(country);
				}
			}

		}
		notifyDataSetChanged();
	}
}
