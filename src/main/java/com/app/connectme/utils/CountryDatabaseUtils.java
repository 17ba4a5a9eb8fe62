package com.app.connectme.utils;

import android.content.Context;

import com.app.connectme.R;
import com.app.connectme.modelclasses.CountryValueHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the country table that ships with the app (res/values/countries.xml, one "name,code" item per
 * country, the dialling code without "+").
 */
public class CountryDatabaseUtils {
	Context context;

	public CountryDatabaseUtils(Context context) {
		this.context = context;
	}

	public List<CountryValueHolder> getCountryValues() {
		List<CountryValueHolder> countryList = new ArrayList<CountryValueHolder>();
		for (String row : context.getResources().getStringArray(R.array.countries)) {
			// The last comma splits name from code, so names may contain commas. Every item needs
			// a comma, or substring throws.
			int comma = row.lastIndexOf(',');
			CountryValueHolder country = new CountryValueHolder();
			country.setCountryName(row.substring(0, comma));
			country.setPhoneCode(row.substring(comma + 1));
			countryList.add(country);
		}
		return countryList;
	}
}
