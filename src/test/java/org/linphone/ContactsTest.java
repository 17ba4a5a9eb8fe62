package org.linphone;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.app.connectme.ConnectMEPlus;
import com.app.connectme.R;
import com.app.connectme.database.DatabaseManager;
import com.app.connectme.service.ContactService;
import com.app.connectme.service.FetchContactsService;
import com.app.connectme.utils.Endpoints;
import com.app.connectme.utils.WebserviceHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.compatibility.Compatibility;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Contact matching against the web-service and S3 stand-ins (bash stubs/start.sh), and the contacts
 * and favourites pages.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	Application app;
	// numbers of this run: own, then the contacts'
	String own, alice, bob, carol;
	ServiceController<LinphoneService> sip;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		FakeContactsProvider.contacts.clear();
		Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		String prefix = "4477" + String.format("%06d", new Random().nextInt(1000000));
		own = prefix + "0";
		alice = prefix + "1";
		bob = prefix + "2";
		carol = prefix + "3";
		sip = Robolectric.buildService(LinphoneService.class).create();
	}

	private static String soap(String method, Object[][] params) {
		WebserviceHelper ws = new WebserviceHelper();
		return ws.getHttpTransportResponse(ws.getNamespace(), ws.SOAPACTION + method, method, ws.getServiceURL(), params, null);
	}

	/** Registers and validates the number on the web service, with the code it "sent" by SMS. */
	private static void register(String number) throws Exception {
		Object[][] user = { { "secrettoken", ConnectMEPlus.WEBSERVICE_SECRET_TOKEN }, { "phonenumber", number } };
		soap("registerUser", user);
		InputStream in = new URL(Endpoints.of("https://ws.voip.example/outbox")).openStream();
		String code = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONObject("sms").getString(number);
		in.close();
		soap("validatetoken", new Object[][] { user[0], user[1], { "token", code } });
	}

	/** The user's own SIP account, registered by the SIP engine. */
	private void signIn() {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.pref_username_key), own).putString("user_number", "+" + own)
				.putString(app.getString(R.string.pref_passwd_key), "secret")
				.putString(app.getString(R.string.pref_domain_key), "localhost").commit();
		sip.startCommand(0, 1);
	}

	@After
	public void tearDown() {
		sip.destroy();
	}

	private static List<String> rows(RecyclerView list, int textId) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
		}
		return names;
	}

	@Test
	public void syncStoresAppUsersWithThumbnailsAndThePagesListAndDialThem() throws Exception {
		FakeContactsProvider.add("1", "bob", null, "00" + bob.substring(0, 2) + " " + bob.substring(2, 6) + "-" + bob.substring(6));
		FakeContactsProvider.add("2", "Alice", null, "+" + alice.substring(0, 2) + " " + alice.substring(2));
		FakeContactsProvider.add("3", "Carol", null, "+" + carol);
		register(own);
		register(alice);
		register(bob);
		File png = File.createTempFile("thumb", ".png");
		FileOutputStream out = new FileOutputStream(png);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		Endpoints.s3(new AmazonS3Client(new BasicAWSCredentials(ConnectMEPlus.MY_ACCESS_KEY_ID, ConnectMEPlus.MY_SECRET_KEY)))
				.putObject(ConnectMEPlus.BUCKET_NAME, alice + "_thumb.png", png);
		soap("addprofile", new Object[][] { { "secrettoken", ConnectMEPlus.WEBSERVICE_SECRET_TOKEN }, { "phonenumber", alice },
				{ "thumburl", alice + "_thumb.png" } });
		signIn();

		Robolectric.buildIntentService(FetchContactsService.class, new Intent()).create().handleIntent();
		Robolectric.buildIntentService(ContactService.class, new Intent()).create().handleIntent();

		List<String> stored = new ArrayList<String>();
		for (Contact user : new DatabaseManager(app).getKathiTalkContatcs()) {
			stored.add(user.getName() + " " + user.getPhoneNumber());
		}
		Collections.sort(stored);
		assertEquals(Arrays.asList("Alice " + alice, "bob " + bob), stored);
		assertEquals("18005550122", PreferenceManager.getDefaultSharedPreferences(app).getString("menaconference", ""));
		assertEquals(png.length(), new File(Environment.getExternalStorageDirectory(), "wave/" + alice).length());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "wave/" + bob).exists());

		LinphoneActivity activity = Robolectric.buildActivity(LinphoneActivity.class).setup().get();
		activity.findViewById(R.id.menu_contacts).performClick();
		ShadowLooper.idleMainLooper();
		RecyclerView appUsers = (RecyclerView) activity.findViewById(R.id.app_users_list);
		assertEquals(Arrays.asList("Alice", "bob"), rows(appUsers, R.id.textView));
		ImageView thumb = (ImageView) appUsers.getChildAt(0).findViewById(R.id.imageview);
		assertEquals(8, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
		RecyclerView phone = (RecyclerView) activity.findViewById(R.id.phone_contacts_list);
		assertEquals(Arrays.asList("Alice", "bob", "Carol"), rows(phone, R.id.name));
		ImageView presence = (ImageView) phone.getChildAt(2).findViewById(R.id.friendStatus);
		assertEquals(View.VISIBLE, presence.getVisibility());
		assertEquals(R.drawable.led_disconnected, shadowOf(presence.getDrawable()).getCreatedFromResId());

		appUsers.getChildAt(1).findViewById(R.id.call_imageview).performClick();
		assertEquals(bob, LinphoneManager.getLc().getCalls()[0].getRemoteAddress().getUserName());
		assertEquals("bob", LinphoneManager.getLc().getCalls()[0].getRemoteAddress().getDisplayName());

		new DatabaseManager(app).insertFavorites("Carol", carol);
		activity.displayFavoriteList();
		assertEquals(Arrays.asList("Carol"), rows((RecyclerView) activity.findViewById(R.id.favorites_list), R.id.name));
	}

	@Test
	public void syncWithoutAppUsersStoresNone() {
		FakeContactsProvider.add("1", "Carol", null, carol);
		signIn();
		Robolectric.buildIntentService(ContactService.class, new Intent()).create().handleIntent();
		assertEquals(0, new DatabaseManager(app).getKathiTalkContatcs().size());
	}

	@Test
	public void extractionGivesTheNumbersOfThatContactOnly() {
		FakeContactsProvider.add("1", "Alice", null, "+44 1", "+44 2");
		FakeContactsProvider.add("2", "Bob", null, "+44 3");
		FakeContactsProvider.add("3", "Nobody", null);
		assertEquals(Arrays.asList("+44 1", "+44 2"), Compatibility.extractContactNumbersAndAddresses("1", app.getContentResolver()));
		assertEquals(0, Compatibility.extractContactNumbersAndAddresses("3", app.getContentResolver()).size());
	}

	@Test
	public void contactsManagerKeepsContactsWithNumbersAndWatchesEachNumberOnce() {
		FakeContactsProvider.add("1", "bob", "content://photos/1", "+44 3", "+44-3");
		FakeContactsProvider.add("2", "Alice", null, "+44 1", "+44 2");
		FakeContactsProvider.add("3", "Nobody", null);
		ContactsManager manager = new ContactsManager();
		manager.initializeContactManager(app, app.getContentResolver());
		manager.fetchContacts();
		assertEquals(0, manager.getContacts().size());

		manager.enableContactsAccess();
		manager.fetchContacts();
		assertEquals(2, manager.getContacts().size());
		assertTrue(manager.isContactPresenceDisabled());

		signIn();
		manager.fetchContacts();
		manager.fetchContacts();
		assertEquals("Alice", manager.getContacts().get(0).getFullName());
		assertTrue(manager.getContacts().get(1).hasPhoto());
		assertFalse(manager.isContactPresenceDisabled());
		assertEquals(3, LinphoneManager.getLc().getFriendList().length);
	}
}
