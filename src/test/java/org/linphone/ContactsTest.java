/*
 * Robolectric tests of contact syncing and the contacts and favourites pages. setUp empties the
 * fake address book, grants the contacts and storage permissions, and creates the call service
 * without starting it; each test starts what it needs, and tearDown destroys it. Sync runs
 * FetchContactsService then ContactService on the test thread, after which the tests read
 * DatabaseManager, preferences and external storage, and the main screen's lists. rows lays a list
 * out at a fixed size so its children exist, and filter waits for a filter pass to publish before
 * reading the rows.
 */
package org.linphone;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.app.connectme.ConnectMEPlus;
import com.app.connectme.R;
import com.app.connectme.VerifiedUser;
import com.app.connectme.database.DatabaseManager;
import com.app.connectme.service.ContactService;
import com.app.connectme.service.FetchContactsService;
import com.app.connectme.utils.Endpoints;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneFriend;
import org.linphone.core.PresenceActivityType;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Contact matching against the web-service and S3 stand-ins (bash stubs/start.sh), and the contacts
 * and favourites pages.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	Application app;
	ServiceController<LinphoneService> sip;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		FakeContactsProvider.contacts.clear();
		Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		sip = Robolectric.buildService(LinphoneService.class).create();
	}

	@After
	public void tearDown() {
		sip.destroy();
	}

	private static List<String> rows(RecyclerView list, int textId) {
		// A RecyclerView creates child views only once measured and laid out; 480 by 2000 pixels
		// is enough room for every row these tests use.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
		}
		return names;
	}

	private static int presence(RecyclerView list, int row) {
		ImageView status = (ImageView) list.getChildAt(row).findViewById(R.id.friendStatus);
		assertEquals(View.VISIBLE, status.getVisibility());
		// Returns the resource id the status drawable was made from, after checking the icon is
		// shown.
		return shadowOf(status.getDrawable()).getCreatedFromResId();
	}

	/** The names shown once the list's filter has published its results for the text. */
	private static List<String> filter(RecyclerView list, String text) throws Exception {
		boolean[] done = new boolean[1];
		((Filterable) list.getAdapter()).getFilter().filter(text, count -> done[0] = true);
		VerifiedUser.waitFor(() -> done[0]);
		return rows(list, R.id.textView);
	}

	@Test
	public void syncStoresAppUsersWithThumbnailsAndThePagesListAndDialThem() throws Exception {
		// Carol's number comes from freshNumber rather than a VerifiedUser, so she is a phone
		// contact who is not an app user.
		String alice = new VerifiedUser("44").digits, bob = new VerifiedUser("44").digits, carol = "44" + VerifiedUser.freshNumber();
		// Bob's number is written with a 00 prefix, a space and a dash, Alice's with + and a
		// space: sync must reduce both to their digits to match them.
		FakeContactsProvider.add("1", "bob", null, "00" + bob.substring(0, 2) + " " + bob.substring(2, 6) + "-" + bob.substring(6));
		FakeContactsProvider.add("2", "Alice", null, "+" + alice.substring(0, 2) + " " + alice.substring(2));
		FakeContactsProvider.add("3", "Carol", "android.resource://" + app.getPackageName() + "/" + R.drawable.app_icon, "+" + carol);
		// A contact with no number, which must not show up among the app users.
		FakeContactsProvider.add("4", "Nobody", null);
		// An 8 by 8 PNG is uploaded as Alice's thumbnail, and her profile names it and a photo
		// URL.
		File png = File.createTempFile("thumb", ".png");
		FileOutputStream out = new FileOutputStream(png);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		Endpoints.s3(new AmazonS3Client(new BasicAWSCredentials(ConnectMEPlus.MY_ACCESS_KEY_ID, ConnectMEPlus.MY_SECRET_KEY)))
				.putObject(ConnectMEPlus.BUCKET_NAME, alice + "_thumb.png", png);
		VerifiedUser.soap("addprofile", "phonenumber", alice, "thumburl", alice + "_thumb.png", "photourl", alice + ".png");
		// the device's own user, with the SIP account the engine registers
		new VerifiedUser("44");
		sip.startCommand(0, 1);

		// FetchContactsService then ContactService run in turn on the test thread.
		Robolectric.buildIntentService(FetchContactsService.class, new Intent()).create().handleIntent();
		Robolectric.buildIntentService(ContactService.class, new Intent()).create().handleIntent();

		List<String> stored = new ArrayList<String>();
		for (Contact user : new DatabaseManager(app).getKathiTalkContatcs()) {
			stored.add(user.getName() + " " + user.getPhoneNumber());
		}
		// Sorted because the order of the stored users is not what is checked.
		Collections.sort(stored);
		assertEquals(Arrays.asList("Alice " + alice, "bob " + bob), stored);
		assertEquals("18005550122", PreferenceManager.getDefaultSharedPreferences(app).getString("menaconference", ""));
		// Alice's thumbnail is saved under wave/ named by her digits with the uploaded size; bob
		// has no thumbnail, so no file.
		assertEquals(png.length(), new File(Environment.getExternalStorageDirectory(), "wave/" + alice).length());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "wave/" + bob).exists());
		assertEquals(alice + ".png", new DatabaseManager(app).getPhotoUrlfromDB(alice));

		LinphoneActivity activity = Robolectric.buildActivity(LinphoneActivity.class).setup().get();
		activity.findViewById(R.id.menu_contacts).performClick();
		ShadowLooper.idleMainLooper();
		RecyclerView appUsers = (RecyclerView) activity.findViewById(R.id.app_users_list);
		// App users lists only registered users; the phone list adds Carol.
		assertEquals(Arrays.asList("Alice", "bob"), rows(appUsers, R.id.textView));
		ImageView thumb = (ImageView) appUsers.getChildAt(0).findViewById(R.id.imageview);
		assertEquals(8, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
		RecyclerView phone = (RecyclerView) activity.findViewById(R.id.phone_contacts_list);
		assertEquals(Arrays.asList("Alice", "bob", "Carol"), rows(phone, R.id.name));
		ImageView presence = (ImageView) phone.getChildAt(2).findViewById(R.id.friendStatus);
		assertEquals(View.VISIBLE, presence.getVisibility());
		// Carol's presence shows disconnected, and her photo comes from her resource URI.
		assertEquals(R.drawable.led_disconnected, shadowOf(presence.getDrawable()).getCreatedFromResId());
		ImageView photo = (ImageView) phone.getChildAt(2).findViewById(R.id.contact_picture);
		assertEquals(R.drawable.app_icon, shadowOf(photo.getDrawable()).getCreatedFromResId());

		// the app users' filter shows the names that hold the text, whatever their case
		assertEquals(Arrays.asList("Alice"), filter(appUsers, "ali"));
		assertEquals(Arrays.asList("Alice", "bob"), filter(appUsers, ""));

		// The call button of row 1 dials bob.
		appUsers.getChildAt(1).findViewById(R.id.call_imageview).performClick();
		VerifiedUser.assertCall(bob, "bob");

		// a long press adds an app user to the favourites; one on a favourite removes it
		activity.findViewById(R.id.menu_contacts).performClick();
		appUsers = (RecyclerView) activity.findViewById(R.id.app_users_list);
		// Lays the rebuilt list out so its children exist for the long presses.
		rows(appUsers, R.id.textView);
		appUsers.getChildAt(1).performLongClick();
		appUsers.getChildAt(0).performLongClick();
		// Long presses on bob, then Alice, put both in the favourites; the page shows them as
		// Alice, bob.
		activity.displayFavoriteList();
		RecyclerView favorites = (RecyclerView) activity.findViewById(R.id.favorites_list);
		assertEquals(Arrays.asList("Alice", "bob"), rows(favorites, R.id.name));
		// A long press on Alice's favourite row removes her.
		favorites.getChildAt(0).performLongClick();
		assertEquals(Arrays.asList("bob"), rows((RecyclerView) activity.findViewById(R.id.favorites_list), R.id.name));

		// each row shows its own contact's presence, on the contacts and the favourites pages
		for (LinphoneFriend friend : LinphoneManager.getLc().getFriendList()) {
			if (friend.getAddress().getUserName().equals(carol)) {
				friend.getPresenceModel().setActivity(PresenceActivityType.Online, null);
			}
		}
		// Carol is added to the favourites straight through the database.
		new DatabaseManager(app).insertFavorites("Carol", carol);
		activity.displayFavoriteList();
		favorites = (RecyclerView) activity.findViewById(R.id.favorites_list);
		assertEquals(Arrays.asList("bob", "Carol"), rows(favorites, R.id.name));
		assertEquals(R.drawable.led_connected, presence(favorites, 1));
		activity.findViewById(R.id.menu_contacts).performClick();
		phone = (RecyclerView) activity.findViewById(R.id.phone_contacts_list);
		assertEquals(Arrays.asList("Alice", "bob", "Carol"), rows(phone, R.id.name));
		assertEquals(R.drawable.led_disconnected, presence(phone, 0));
		// On the contacts page Alice stays disconnected while Carol shows connected, so rows don't
		// share a status.
		assertEquals(R.drawable.led_connected, presence(phone, 2));
	}

	@Test
	public void withoutTheContactsPermissionTheMainScreenAsksAndSyncsOnceAllowed() throws Exception {
		String alice = new VerifiedUser("44").digits;
		FakeContactsProvider.add("1", "Alice", null, "+" + alice);
		new VerifiedUser("44");
		// the package manager's answer the services read: none of the app's permissions granted
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		String[] requested = info.requestedPermissions;
		info.requestedPermissions = new String[0];
		LinphoneActivity main = Robolectric.buildActivity(LinphoneActivity.class).setup().get();
		while (shadowOf(main).getNextStartedService() != null);
		FetchContactsService fetch = Robolectric.buildIntentService(FetchContactsService.class, new Intent()).create().handleIntent().get();
		// Running the fetch service makes the main screen ask for READ_CONTACTS.
		assertArrayEquals(new String[] { Manifest.permission.READ_CONTACTS },
				shadowOf(main).getLastRequestedPermission().requestedPermissions);
		// Asking through the fetch service with code 6 makes the main screen request storage too.
		fetch.checkAndRequestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 6);
		assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				shadowOf(main).getLastRequestedPermission().requestedPermissions);

		info.requestedPermissions = requested;
		// Request code 5 granted; the screen reacts by starting services, which the loop runs one
		// by one.
		main.onRequestPermissionsResult(5, new String[] { Manifest.permission.READ_CONTACTS }, new int[] { PackageManager.PERMISSION_GRANTED });
		for (Intent started; (started = shadowOf(main).getNextStartedService()) != null;) {
			Robolectric.buildIntentService(Class.forName(started.getComponent().getClassName()).asSubclass(android.app.IntentService.class), started).create().handleIntent();
		}
		main.findViewById(R.id.menu_contacts).performClick();
		// Alice then shows on both lists once the sync has run.
		assertEquals(Arrays.asList("Alice"), rows((RecyclerView) main.findViewById(R.id.app_users_list), R.id.textView));
		assertEquals(Arrays.asList("Alice"), rows((RecyclerView) main.findViewById(R.id.phone_contacts_list), R.id.name));
	}

	@Test
	public void withTheWebServiceDownTheSyncStillRecordsEachNumberOfAContact() throws Exception {
		FakeContactsProvider.add("1", "Dan", null, "+441111", "+442222");
		// Saved so it can be restored in finally even if the service throws.
		String local = System.getProperty(Endpoints.SETTING);
		// nothing listens there
		System.setProperty(Endpoints.SETTING, "127.0.0.2");
		try {
			Robolectric.buildIntentService(ContactService.class, new Intent()).create().handleIntent();
		} finally {
			System.setProperty(Endpoints.SETTING, local);
		}
		List<String> numbers = new ArrayList<String>();
		Cursor rows = new DatabaseManager(app).getReadableDatabase().rawQuery("select phone_number from tbl_phoneContacts", null);
		while (rows.moveToNext()) {
			numbers.add(rows.getString(0));
		}
		rows.close();
		// Both numbers of the one contact are stored as digits without the plus, though the web
		// service could not be reached.
		assertEquals(Arrays.asList("441111", "442222"), numbers);
	}
}
