/*
 * Reads a position, marks it with a titled marker on the layout's map fragment, centres the camera
 * on it and writes the coordinates under the map.
 */
package org.linphone;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.app.connectme.ConnectMEPlus;
import com.app.connectme.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Shows one point on a map: the String extras "latitude" and "longitude", or without them
 * ConnectMEPlus.latitude/longitude.
 */
public class LocationActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_view);

		double latitude = ConnectMEPlus.latitude;
		double longitude = ConnectMEPlus.longitude;
		Bundle extras = getIntent().getExtras();
		// The extras replace the defaults only when latitude is present; both strings go through
		// Double.valueOf, so "12.97" gives 12.97.
		if (extras != null && extras.getString("latitude") != null) {
			latitude = Double.valueOf(extras.getString("latitude"));
			longitude = Double.valueOf(extras.getString("longitude"));
		}
		LatLng point = new LatLng(latitude, longitude);
		GoogleMap googleMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.location_map)).getMap();
		googleMap.addMarker(new MarkerOptions().position(point).title("Location")
				.snippet("Latitude:" + latitude + "," + "Longitude:" + longitude));
		// Zoom 12 on the Maps scale, where each step up doubles the map's scale, roughly city
		// level.
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 12));
		((TextView) findViewById(R.id.location_coordinates)).setText(latitude + ", " + longitude);
	}
}
