/*
 * Shows a map centred on the device's position and plots markers for other users returned by a
 * nearby-people web request. onCreateView sets things up in order: a GPS check, map setup, and
 * drawing the own-position marker, which also stores latitude/longitude. Then GetNearbyPeople
 * posts those coordinates in the background, and setNearByPeopleValues parses the reply and hands
 * the list to drawMarkers. Opening a marker's info window builds its view through
 * CustomInfoAdapter and displayView, and clicking the window offers Chat or Call. Most methods
 * read the static context set in onCreateView, so they must run after it.
 */
package com.app.connectme;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Contacts;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.app.connectme.chat.ChatActivity;
import com.app.connectme.dynamodb.DynamoDBManager;
import com.app.connectme.modelclasses.NearByPeopleHolder;
import com.app.connectme.uithreads.CheckUserExists;
import com.app.connectme.utils.GPSTrackerServiceUtils;
import com.app.connectme.utils.Utils;
import com.app.connectme.utils.WebserviceHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.FragmentsAvailable;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.linphone.ui.AddressText;

public class PeopleNearMe extends Fragment implements LocationListener {

	Bitmap bitmap;
	/**
	 * Both start at 0.0 and are overwritten only by drawMarker; GetNearbyPeople sends whatever
	 * values they hold when its background work runs.
	 */
	Double latitude = 0.0, longitude = 0.0;
	/**
	 * Static, so it outlives any one fragment instance; it is assigned the host activity in
	 * onCreateView and the Activity casts elsewhere rely on that.
	 */
	public static Context context;

	MapView mMapView;
	GoogleMap googleMap;
	LocationManager locationManager;
	LinearLayout maplayout;

	MarkerOptions markerOptions;
	SharedPreferences mPref;
	String mPhoneNumber;

	View v1;
	LinearLayout mapviewlayout;
	boolean isGPSEnabled, isNetworkEnabled;

	WebserviceHelper webserviceHelper;
	/**
	 * Written on the background thread in doInBackground and read in onPostExecute; it stays "" if
	 * the request throws, and new JSONObject("") then raises a JSONException that
	 * setNearByPeopleValues catches and prints.
	 */
	String webserviceResponse = "";

	AmazonDynamoDBClient dynamoClient;
	DynamoDBManager dynamoDBManager;
	ArrayList<NearByPeopleHolder> nearbyPeopleList;

	Location currentLocation;
	GPSTrackerServiceUtils gpsTrackerServiceUtils;

	/**
	 * Inflated once and handed back for every marker; displayView rewrites its text, buttons and
	 * image each time a window opens.
	 */
	private View infoWindow;
	Button btnCall, btnChat;
	TextView txtUser;
	String[] items = { "Call", "Chat" };
	/**
	 * Set by displayView: false after the own-position marker's window is built, which makes the
	 * info-window click listener skip the Chat/Call dialog.
	 */
	boolean showOptions = true;
	final int[] icons = { R.drawable.message_icon, R.drawable.call_icon };
	ImageView contactImage;
	ProgressBar contactProgress;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.activity_people_nearme, container, false);
		context = getActivity();
		webserviceHelper = new WebserviceHelper();

		nearbyPeopleList = new ArrayList<NearByPeopleHolder>();
		dynamoDBManager = new DynamoDBManager(context);
		dynamoClient = new AmazonDynamoDBClient();

		// Also assigns the locationManager field that onDestroyView uses to unregister this
		// listener.
		chkforGPS();

		mPref = PreferenceManager.getDefaultSharedPreferences(PeopleNearMe.context);
		// Falls back to "" when the preference is missing, and CheckUserExists receives that value
		// as is.
		mPhoneNumber = mPref.getString(getString(R.string.connectmeuser), "");

		this.gpsTrackerServiceUtils = new GPSTrackerServiceUtils(context, getActivity());

		mMapView = (MapView) v.findViewById(R.id.mapView);
		// The MapView needs onCreate and onResume forwarded before initializeMapView fetches the
		// map.
		mMapView.onCreate(savedInstanceState);

		infoWindow = ((Activity) context).getLayoutInflater().inflate(R.layout.people_nearby_custom_info, null);

		mMapView.onResume();
		markerOptions = new MarkerOptions();
		// Gets to GoogleMap from the MapView and does initialization stuff
		initializeMapView();

		// To set current position of user and draw marker on map
		setlocationProvider();

		// Must stay after setlocationProvider, because the request sends the latitude/longitude
		// that drawMarker stored there.
		getNearByPeople();
		// Checking whether the user exists.
		CheckUserExists userExistTask = new CheckUserExists(mPhoneNumber, context,getActivity());
        userExistTask.execute();

		return v;
	}
	
	public void onDetach() {
		super.onDetach();
		// On detach, LinphoneActivity.currentFragment is set to SLIDER_SETTINGS.
		LinphoneActivity.currentFragment = FragmentsAvailable.SLIDER_SETTINGS;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops the 20-second updates registered in setlocationProvider so onLocationChanged no
		// longer draws on this map.
		locationManager.removeUpdates(this);
	}
	
	
	
	public void getNearByPeople(){
		GetNearbyPeople gbp = new GetNearbyPeople();
		gbp.execute();
	}

	private void chkforGPS() {
		locationManager = (LocationManager) PeopleNearMe.context
				.getSystemService(Context.LOCATION_SERVICE);
		// Only the GPS provider is checked; the dialog appears whenever it is off, even if a
		// network provider is enabled.
		boolean gpsEnabled = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (!gpsEnabled) {
			createGpsDisabledAlert();
		}
	}

	// To set alert message to show If GPS is disabled
	private void createGpsDisabledAlert() {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);

		alert.setTitle(getResources().getString(R.string.app_name));

		alert.setMessage("Your GPS is disabled! Would you like to enable it in settings now?");

		alert.setPositiveButton("Enable GPS",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						showGpsOptions();
						dialog.dismiss();
					}
				});
		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		alert.show();
	}

	private void showGpsOptions() {
		Intent gpsOptionsIntent = new Intent(
				android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivity(gpsOptionsIntent);
	}

	// To set current user location
	public void setlocationProvider() {
		String PERMISSION = Manifest.permission.ACCESS_FINE_LOCATION;
		// When the permission is missing, Utils.requestPermission is called with request code 6
		// and no position is drawn, leaving latitude/longitude at 0.0 for the nearby query.
		if (PeopleNearMe.context.getPackageManager().checkPermission(
				PERMISSION, PeopleNearMe.context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
			LocationManager locationManager = (LocationManager) PeopleNearMe.context
					.getSystemService(Context.LOCATION_SERVICE);
			Criteria criteria = new Criteria();
			// An empty Criteria with enabledOnly set to true picks the best provider that is
			// currently enabled.
			String provider = locationManager.getBestProvider(criteria, true);
			// The last fix can be null; onLocationChanged is then skipped, yet drawMarker below
			// still runs because it reads coordinates from gpsTrackerServiceUtils, not from the
			// Location passed in.
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null) {
				onLocationChanged(location);
			}
			// Replaces the tracker made in onCreateView with a new one on the same context and
			// activity.
			this.gpsTrackerServiceUtils = new GPSTrackerServiceUtils(
					PeopleNearMe.context, getActivity());
			// Requests updates at most every 20000 ms (20 s) with no minimum distance; each one
			// goes through onLocationChanged to drawMarker, which adds a marker without removing
			// the earlier one.
			locationManager.requestLocationUpdates(provider, 20000, 0, this);
			drawMarker(location);
		} else {
			Utils.requestPermission(PERMISSION, 6, PeopleNearMe.context,
					getActivity());
		}
	}

	public void initializeMapView() {
		// Gets to GoogleMap from the MapView and does initialization stuff
		try {
			MapsInitializer.initialize(getActivity().getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// googleMap must be assigned here before setlocationProvider and drawMarkers add markers
		// to it.
		googleMap = mMapView.getMap();
	}

	private void drawMarker(Location location) {
		// The location parameter is not read; the position comes from gpsTrackerServiceUtils.
		LatLng currentPosition = new LatLng(
				gpsTrackerServiceUtils.getLatitude(),
				gpsTrackerServiceUtils.getLongitude());
		// Own options, not the markerOptions drawMarkers titles: this own-position marker keeps no
		// title after a location update, and displayView relies on that null title to show "You".
		googleMap.addMarker(new MarkerOptions().position(currentPosition));
		googleMap.animateCamera(CameraUpdateFactory.newLatLng(currentPosition));
		// moveCamera jumps straight to zoom level 12 on the same point, so it sets the final view
		// after animateCamera starts.
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentPosition,
				12));
		// These stored values become the lat and lng parameters of GetNearbyPeople's request.
		latitude = currentPosition.latitude;
		longitude = currentPosition.longitude;
	}

	private void drawMarkers(ArrayList<NearByPeopleHolder> peopleList) {
		for (int i = 0; i < peopleList.size(); i++) {
			// Coordinates arrive as strings; Double.valueOf throws NumberFormatException on a
			// non-numeric value, and the JSONException handler in setNearByPeopleValues does not
			// catch that.
			Double lat = Double.valueOf(peopleList.get(i).getLatitude());
			Double lng = Double.valueOf(peopleList.get(i).getLongitude());
			LatLng currentPosition = new LatLng(lat, lng);
			// The shared markerOptions field is reused; each pass sets position, title and icon
			// again before addMarker.
			markerOptions.position(currentPosition);
			markerOptions.title(peopleList.get(i).getUser());
			Marker pos = googleMap.addMarker(markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker)));
			pos.setTitle(peopleList.get(i).getUser());
			// The adapter and click listener belong to the whole map, so each pass replaces the
			// previous ones and the last pair serves every marker.
			googleMap.setInfoWindowAdapter(new CustomInfoAdapter());

			googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

				@Override
				public void onInfoWindowClick(final Marker marker) {
					// showOptions reflects whichever info window displayView built most recently.
					if (showOptions) {
						// This local array shadows the field, and its order decides the switch
						// below: 0 is Chat, 1 is Call.
						String[] items = { "Chat", "Call" };
				AlertDialog.Builder itemDilog = new AlertDialog.Builder(
						context);
				itemDilog.setCancelable(true);
				itemDilog.setTitle("Choose action");
				itemDilog.setItems(items,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface,
									int item) {
								switch (item) {
								case 0:
									SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                                    String xmpp_server = pref.getString("pref_xmpp_server", "");
                                    String xmpp_username = pref.getString("pref_username_key", "");
									// Both addresses take the form title@server using the server
									// saved in preferences; if those preferences are missing the
									// server part is empty, giving "title@".
									String user_to = marker.getTitle()+"@"+xmpp_server;
									String user_from = xmpp_username+"@"+xmpp_server;
									String buddyNumber = marker.getTitle();
									String buddyName = getContactName(buddyNumber);
									goToChatActivity(user_from, user_to,buddyName);
									
									break;
								case 1:
									callToNumber(marker.getTitle());
									break;
								default:
									break;
								}
							}
						});
				itemDilog.create();
				itemDilog.show();
				}
			}
			});
		}
	}
	
	/**
	 * Starts from the legacy Contacts.Phones filter URI and "name" column, and uses reflection to
	 * switch to ContactsContract.PhoneLookup's filter URI and "display_name" when that class
	 * exists; returns "" when no contact matches.
	 */
	public String getContactName(String number) {
		String name = "";
		Uri contactUri = Contacts.Phones.CONTENT_FILTER_URL;
		String projection[] = { "name" };

		try {
			Field ContactsContract_PhoneLookup_ContentFilterUri = Class
					.forName(
							"android.provider.ContactsContract$PhoneLookup")
					.getField("CONTENT_FILTER_URI");
			// CONTENT_FILTER_URI is a static field, so the argument passed to Field.get is
			// ignored.
			contactUri = (Uri) ContactsContract_PhoneLookup_ContentFilterUri
					.get(contactUri);
			projection = new String[] { "display_name" };
		} catch (Exception ex) {
			// ContactsContract unavailable, keep the legacy Contacts provider
		}

		Uri uri = Uri.withAppendedPath(contactUri, Uri.encode(number));
		Cursor cursor = context.getContentResolver().query(uri, projection,null, null, null);
		// When several contacts match, only the first row's name is used.
		if (cursor.moveToFirst()) {
			name = cursor.getString(0);
		}
		cursor.close();
		return name;
	}
	
	 /**
	  * Only the recipient has "+" stripped; user_from keeps it. user_status is always 1, and
	  * isFromChatPush is set before launching so ChatActivity can tell this path from a push.
	  */
	 public void goToChatActivity(String user_from, String user_to, String buddy_name) {
			Log.i("cmpl","cmppl new herejj");
	        ConnectMEPlus.isFromChatPush = "not_from_chat_push";
	        Bundle extras = new Bundle();
	        extras.putString("user_to", user_to.replace("+",""));
	        extras.putString("user_from", user_from);
	        extras.putInt("user_status", 1);
	        extras.putString("user_name", buddy_name);
	        Intent intent = new Intent(context, ChatActivity.class);
	        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        intent.putExtras(extras);
	        context.startActivity(intent);
	    }
	
	/**
	 * Label rules: a contact name if one is found; otherwise a null title, the own-position
	 * marker, shows "You" with both buttons hidden and showOptions false; otherwise the raw number
	 * with the buttons shown.
	 */
	public void displayView(final Marker marker){
		double lat =  marker.getPosition().latitude;
	    double lng = marker.getPosition().longitude;
	    final String number =  marker.getTitle();
		
		txtUser = (TextView) infoWindow.findViewById(R.id.txt_username);
		
		String buddyName = getContactName(number);
		btnCall = (Button) infoWindow.findViewById(R.id.btnCall);
		
		btnChat = (Button) infoWindow.findViewById(R.id.btnChat);
		if(!buddyName.equals("")){
			txtUser.setText(buddyName);
			btnCall.setVisibility(View.VISIBLE);
			btnChat.setVisibility(View.VISIBLE);
			showOptions = true;
		}else{
			if(number == null){
				txtUser.setText("You");
				btnCall.setVisibility(View.INVISIBLE);
				btnChat.setVisibility(View.INVISIBLE);
				showOptions = false;
			}else{
				txtUser.setText(number);
				btnCall.setVisibility(View.VISIBLE);
				btnChat.setVisibility(View.VISIBLE);
				showOptions = true;
			}
		}
		
		contactImage = (ImageView)infoWindow.findViewById(R.id.contact_image);
		contactProgress = (ProgressBar)infoWindow.findViewById(R.id.progressBar1);
		contactProgress.setVisibility(View.INVISIBLE);
		// Passes the title, including null for the own marker, which getProfileImage maps to the
		// user's saved number.
		getProfileImage(marker.getTitle());
	}
	
	/**
	 * A new outgoing Linphone call starts only when getCallsNb() is 0, but
	 * ConnectMEPlus.call_to_number is updated either way.
	 */
	public void callToNumber(String number){
		LinphoneManager.AddressType address = new AddressText(context, null);
		address.setDisplayedName(number);
		address.setText(number);

		if (LinphoneManager.getLc().getCallsNb() == 0) {
			LinphoneManager.getInstance().newOutgoingCall(address);
		}
		ConnectMEPlus.call_to_number=address.getText().toString();
	}
	
	/**
	 * Looks for an image file named after the number inside a "wave" folder on external storage.
	 * If the folder is absent the image view keeps its previous bitmap; if the file is absent,
	 * decodeFile returns null and the image is cleared.
	 */
	public void getProfileImage(String number){
		Log.i("","");
		File dir = Environment.getExternalStorageDirectory();
		String fullPath = dir.getAbsolutePath() + "/wave";
		File filePath = new File(fullPath);
		
		if(filePath.exists()) {
			if(number == null){
				// For the own marker, the saved user_number with "+" removed names the file, so
				// "+4412345" reads "4412345".
				String numYou = PreferenceManager.getDefaultSharedPreferences(context).getString("user_number", "").replace("+","");
				Bitmap bmpInternal = BitmapFactory.decodeFile(fullPath+"/"+numYou);
		        contactImage.setImageBitmap(bmpInternal);
			}else{
				Bitmap bmpInternal = BitmapFactory.decodeFile(fullPath+"/"+number);
		        contactImage.setImageBitmap(bmpInternal);
			}
		}
		
	}

	/**
	 * Scales the passed bitmap to 50,50.<br/>
	 * The original bitmap is not modified
	 */
	public Bitmap scaleBitmap(Bitmap bitmap) {
		// ScaleToFit.CENTER keeps the aspect ratio inside the 50x50 box, so a 200x100 bitmap
		// becomes 50x25, not 50x50.
		Matrix m = new Matrix();
		m.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
				new RectF(0, 0, 50, 50), Matrix.ScaleToFit.CENTER);
		Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0,
				bitmap.getWidth(), bitmap.getHeight(), m, true);
		return scaledBitmap;
	}

	/**
	 * Because getInfoWindow returns null, the map draws its default window frame around the view
	 * that getInfoContents returns.
	 */
	class CustomInfoAdapter implements GoogleMap.InfoWindowAdapter {

		public CustomInfoAdapter() {
			
		}

		@Override
		public View getInfoContents(Marker marker) {
			
			displayView(marker);
			return infoWindow;
		}

		@Override
		public View getInfoWindow(Marker marker) {
			return null;
		}
	}

	public String getAddressFromCoordinates(double lat, double longi) {
		String city = "";
		try {
			Geocoder geoCoder = new Geocoder(context, Locale
					.getDefault());
			List<Address> address1 = geoCoder.getFromLocation(lat, longi, 1);
			if (!address1.isEmpty()) {
				String addressLine1 = address1.get(0).getAddressLine(0);
				city = address1.get(0).getAddressLine(1);
				String country = address1.get(0).getAddressLine(2);
				if (addressLine1.equals("") && city.equals("")
						&& country.equals(""))
					city = "Unable to fetch address";
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return city;
	}

	@TargetApi(19)
	private void setTranslucentStatus(boolean on) {
		// Sets or clears FLAG_TRANSLUCENT_STATUS on the host activity's window; the flag needs API
		// 19, hence the annotation.
		Window win = ((Activity) context).getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);

	}

	private boolean isGooglePlayServicesAvailable() {
		// On any status other than SUCCESS, the Play Services error dialog is shown with request
		// code 0 and false is returned.
		int status = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(context);
		if (status == ConnectionResult.SUCCESS) {
			return true;
		} else {
			GooglePlayServicesUtil.getErrorDialog(status, getActivity(), 0)
					.show();
			return false;
		}
	}

	@Override
	public void onResume() {

		super.onResume();
		System.out.println("onResume  activated");
		LinphoneActivity.instance().resetSelection();
	}

	@Override
	public void onLocationChanged(Location location) {
		// Each update adds a fresh own-position marker and recentres the camera, but it does not
		// start a new nearby-people request.
		drawMarker(location);
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}
	
	/**
	 * Expects a "result" array whose entries hold latitude, longitude and schoolName; schoolName
	 * becomes the user, which becomes the marker title later used as the phone number for chat and
	 * call.
	 */
	public void setNearByPeopleValues(String response) {
		Log.i("cmpl", "setNearByPeopleValues webserviceResponse >>"+ response);
		try {
			JSONObject jsonObj = new JSONObject(response);
			JSONArray jsonArray = jsonObj.getJSONArray("result");
			for (int i = 0; i < jsonArray.length(); i++) {
				Log.i("test", "test123");
				NearByPeopleHolder nearPeopleHolder = new NearByPeopleHolder();
				nearPeopleHolder.setLatitude(jsonArray.getJSONObject(i).getString("latitude"));
				nearPeopleHolder.setLongitude(jsonArray.getJSONObject(i).getString("longitude"));
				nearPeopleHolder.setUser(jsonArray.getJSONObject(i).getString("schoolName"));
				
				// nearbyPeopleList is not cleared in this method, so a second response would
				// redraw earlier entries as well. A JSONException stops the loop and skips
				// drawMarkers, while entries added before it stay in the list.
				nearbyPeopleList.add(nearPeopleHolder);
			} // end loop
			
			drawMarkers(nearbyPeopleList);

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * The result travels through the webserviceResponse field; the list returned by doInBackground
	 * is the empty ret and is not read by onPostExecute.
	 */
	public class GetNearbyPeople extends AsyncTask<ArrayList<String>, Void, ArrayList<String>> {
		ArrayList<String> ret;
		@Override
		protected void onPreExecute() {
			ret = new ArrayList<String>();
		}
		
		@SuppressWarnings("deprecation")
		@Override
		protected ArrayList<String> doInBackground(ArrayList<String>... passing) {
			try {
				// The request posts lat, lng and radiusInMeter, the radius taken from
				// ConnectMEPlus.PEOPLE_NEARBY_RADIUS, to the "dynamodb-geo" endpoint.
				Object[][] reqParamArray = { 
						{ "lat", latitude },
						{ "lng", longitude },
						{ "radiusInMeter", ConnectMEPlus.PEOPLE_NEARBY_RADIUS} };

				webserviceResponse = webserviceHelper.postToDynamoWebservice("dynamodb-geo",reqParamArray);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return ret;

		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			// Runs on the UI thread, which setNearByPeopleValues needs because drawMarkers adds
			// markers to the map.
			setNearByPeopleValues(webserviceResponse);
		}
	}

}
