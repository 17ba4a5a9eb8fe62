/*
 * Places several VerifiedUsers at chosen points near a random spot and opens the near-people page
 * for each, which records its position, then checks the rows read back through DynamoDBManager and
 * the markers on the opened page's map. open sets the GPS last known location before the page is
 * added, so the page starts from that point. Markers are told apart by title: the own marker has
 * none, the others carry a user's digits. Tapping another user's marker view and then its info
 * window gives a Chat/Call menu; the own marker's window gives none.
 */
package com.app.connectme;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import com.app.connectme.chat.ChatActivity;
import com.app.connectme.dynamodb.DynamoDBManager;
import com.app.connectme.dynamodb.NearbyUserMapper;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.FakeContactsProvider;
import org.linphone.LinphoneActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * People near me, opened from the main screen: each user's position goes to the geo service over
 * DynamoDB, and the map shows the users within ConnectMEPlus.PEOPLE_NEARBY_RADIUS.
 */
@RunWith(RobolectricTestRunner.class)
public class PeopleNearMeTest {
	// a fresh spot each run, so points left in the table by earlier runs are far away
	final double lat = new Random().nextDouble() * 100 - 50, lng = new Random().nextDouble() * 340 - 170;
	/**
	 * The shadowed system location manager; tests feed it fixes and read the listeners registered
	 * on it.
	 */
	LocationManager locations;

	@Before
	public void setUp() {
		// AsyncTask work runs inline, so each page's service calls finish during the idle in open.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
		// Lets location requests through and makes GPS an enabled provider.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	@Test
	public void threeUsersRecordTheirPlacesAndChatOrCallTheOneInRange() throws Exception {
		VerifiedUser far = new VerifiedUser();
		// 0.054° of latitude is about 0.054 × 111 km ≈ 6 km, so this user is expected to fall
		// outside the radius while the next one, about 2 km away, falls inside.
		open(far, lat + 0.054, lng); // 6 km north
		VerifiedUser near = new VerifiedUser();
		// A degree of longitude shrinks by cos(lat), so dividing keeps the offset near 2 km at any
		// latitude: at lat 60, 0.018 / 0.5 = 0.036°.
		double nearLng = lng + 0.018 / Math.cos(Math.toRadians(lat)); // 2 km east
		open(near, lat, nearLng);
		VerifiedUser me = new VerifiedUser();
		// me is opened last, so its page searches after far and near have recorded their points.
		PeopleNearMe page = open(me, lat, lng);

		DynamoDBManager dynamo = new DynamoDBManager(me.main);
		for (VerifiedUser user : Arrays.asList(far, near, me)) {
			// Each user has exactly one entry under getGlobalhashKey after one open.
			assertEquals(1, dynamo.getGlobalhashKey(user.digits).size());
		}
		NearbyUserMapper row = dynamo.getNearbyUserByNumber(near.digits);
		// In these rows getSchoolName holds the user's digits.
		assertEquals(near.digits, row.getSchoolName());
		// GeoJSON puts longitude first, so index 0 is compared with nearLng.
		assertEquals(nearLng, point(row).getDouble(0), 1e-9);

		// self (no title, where the page was opened) and the one in range; the one 6 km away is not shown
		Marker nearMarker = null;
		for (Marker marker : page.googleMap.getMarkers()) {
			if (marker.getTitle() != null) {
				assertEquals(near.digits, marker.getTitle());
				assertEquals(nearLng, marker.getPosition().longitude, 1e-9);
				nearMarker = marker;
			} else {
				assertEquals(lat, marker.getPosition().latitude, 1e-9);
				assertEquals(lng, marker.getPosition().longitude, 1e-9);
			}
		}
		// Frequency 1 shows the near user has a single marker, not a duplicate.
		assertEquals(1, Collections.frequency(titles(page), near.digits));
		assertTrue(titles(page).contains(null));

		View window = tap(page, nearMarker);
		assertEquals(near.digits, ((TextView) window.findViewById(R.id.txt_username)).getText().toString());
		// Item 0 of the menu starts the chat; the intent carries both sides as digits@localhost.
		AlertDialog menu = choose(window, 0);
		assertEquals(Arrays.asList("Chat", "Call"), Arrays.asList(shadowOf(menu).getItems()));
		Intent chat = shadowOf(me.main).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(near.digits + "@localhost", chat.getStringExtra("user_to"));
		assertEquals(me.digits + "@localhost", chat.getStringExtra("user_from"));

		choose(window, 1);
		VerifiedUser.assertCall(near.digits, near.digits);
		assertEquals(near.digits, ConnectMEPlus.call_to_number);
	}

	@Test
	public void reopeningReplacesTheOldPointAndAMoveKeepsTheOwnMarkerUntitled() throws Exception {
		VerifiedUser mover = new VerifiedUser();
		open(mover, lat, lng);
		PeopleNearMe page = open(mover, lat + 0.5, lng); // 55 km away
		DynamoDBManager dynamo = new DynamoDBManager(page.getActivity());
		// the old point is deleted before the new one is put, so exactly the new one is left
		assertEquals(1, dynamo.getGlobalhashKey(mover.digits).size());
		// Index 1 is latitude, so the one stored point is the new position.
		assertEquals(lat + 0.5, point(dynamo.getNearbyUserByNumber(mover.digits)).getDouble(1), 1e-9);
		// A user opened at the old spot sees only untitled markers, so the mover's old point no
		// longer shows there.
		assertTrue(titles(open(new VerifiedUser(), lat, lng)).stream().allMatch(Objects::isNull));

		// with the mover on the map, the device moves: the new own marker is still "You"
		page = open(new VerifiedUser(), lat + 0.51, lng);
		assertTrue(titles(page).contains(mover.digits));
		// Feeds a new fix through the provider getBestProvider returns among enabled ones; idling
		// delivers it to the page.
		shadowOf(locations).simulateLocation(locations.getBestProvider(new Criteria(), true), location(lat + 0.52, lng));
		shadowOf(Looper.getMainLooper()).idle();
		List<Marker> markers = page.googleMap.getMarkers();
		// The marker drawn for the move is taken as the last in getMarkers order.
		Marker own = markers.get(markers.size() - 1);
		assertNull(own.getTitle());
		View window = tap(page, own);
		assertEquals("You", ((TextView) window.findViewById(R.id.txt_username)).getText().toString());
		// Reset first, so a null latest dialog proves the own window opened no menu.
		ShadowAlertDialog.reset();
		window.performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void leavingThePageStopsItsLocationUpdates() throws Exception {
		PeopleNearMe page = open(new VerifiedUser(), lat, lng);
		// The page itself is the location listener; switching to the dialer page unregisters it.
		assertTrue(shadowOf(locations).getLocationUpdateListeners().contains(page));
		page.getActivity().findViewById(R.id.menu_dialer).performClick();
		assertFalse(shadowOf(locations).getLocationUpdateListeners().contains(page));
	}

	@Test
	public void theGeoServiceDownDrawsNoOne() throws Exception {
		open(new VerifiedUser(), lat, lng);
		PeopleNearMe page = open(new VerifiedUser(), lat, lng);
		// Counts markers from the first load, with the earlier user in range.
		int shown = page.googleMap.getMarkers().size();
		// Port 1 on localhost is expected to refuse the connection, so the next lookup fails and
		// the markers already drawn must stay.
		page.webserviceHelper.DYNAMODB_WEBSERVICE_URL = "http://localhost:1/";
		page.getNearByPeople();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(shown, page.googleMap.getMarkers().size());
	}

	private PeopleNearMe open(VerifiedUser user, double latitude, double longitude) {
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(latitude, longitude));
		// A user's main screen is opened once and reused, so a second open adds the page again and
		// records a new point.
		LinphoneActivity main = user.main == null ? user.open() : user.main;
		main.addNearPeoplePage();
		shadowOf(Looper.getMainLooper()).idle();
		// The page is whatever fragment the container holds after idling.
		return (PeopleNearMe) main.getFragmentManager().findFragmentById(R.id.fragmentContainer);
	}

	private Location location(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	private List<String> titles(PeopleNearMe page) {
		List<String> titles = new ArrayList<String>();
		for (Marker marker : page.googleMap.getMarkers()) {
			titles.add(marker.getTitle());
		}
		return titles;
	}

	/** [longitude, latitude] of a row. */
	private JSONArray point(NearbyUserMapper row) throws Exception {
		return new JSONObject(row.getGeoJson()).getJSONArray("coordinates");
	}

	/** Taps the marker's dot; returns its info window. */
	private View tap(PeopleNearMe page, Marker marker) {
		// Each marker's view is found by its tag, and the info window the tap opens is taken as
		// the map view's last child.
		page.mMapView.findViewWithTag(marker).performClick();
		return page.mMapView.getChildAt(page.mMapView.getChildCount() - 1);
	}

	/** Taps the info window and picks the item of its menu. */
	private AlertDialog choose(View window, int item) {
		// Resetting first makes the latest dialog the one this tap opened.
		ShadowAlertDialog.reset();
		window.performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(item);
		return menu;
	}
}
