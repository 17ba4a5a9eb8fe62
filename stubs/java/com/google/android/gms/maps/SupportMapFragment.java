// Stand-in for Google Maps Android API: SupportMapFragment, a support Fragment whose view is a plain MapView.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
	private MapView mapView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mapView = new MapView(getActivity(), null);
		return mapView;
	}

	/**
	 * Throws before onCreateView in this stub; Google Maps returns null until the view is ready.
	 */
	public GoogleMap getMap() {
		return mapView.getMap();
	}
}
