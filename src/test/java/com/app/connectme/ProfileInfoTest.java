/*
 * Exercises the profile page of a fresh VerifiedUser: openProfile shows it from the menu, save
 * fills name and email and taps done, and results are read from the profile the web service keeps
 * (VerifiedUser.outbox), the default preferences and the cached picture under wave/profile. Photos
 * come from FakeMediaProvider, registered under the media store authority, either added to the
 * gallery or written to the camera intent's output URI. crop runs the real CropImage activity the
 * page requests and hands its result back, and s3 reads an upload back by key to check its size.
 * Native graphics mode makes bitmap scaling and compression real.
 */
package com.app.connectme;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;

import com.app.connectme.utils.Endpoints;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.FragmentsAvailable;
import org.linphone.LinphoneActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;

import eu.janmuller.android.simplecropimage.CropImage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The profile page of a verified user: name, email and a square photo saved to S3, the web-service
 * stand-in (stubs/start.sh) and the device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileInfoTest {
	/**
	 * open replaces all of these together, since a test may switch to another user.
	 */
	VerifiedUser user;
	LinphoneActivity main;
	SharedPreferences prefs;
	FakeMediaProvider media;
	File cache;

	@Before
	public void setUp() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The provider instance is kept so tests can add gallery photos and count or delete its
		// rows.
		media = Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
		open(new VerifiedUser());
	}

	private void open(VerifiedUser user) {
		this.user = user;
		main = user.open();
		prefs = PreferenceManager.getDefaultSharedPreferences(main);
		// Where the page keeps the user's cropped picture on external storage.
		cache = new File(Environment.getExternalStorageDirectory(), "wave/profile/" + user.digits);
	}

	@Test
	public void savesNameAndEmailThenAGalleryPhotoCroppedSquare() throws Exception {
		openProfile();
		assertEquals(user.number, text(R.id.edt_phone));
		// "Ann Lee" is split into "Ann" and " Lee", the last name keeping its leading space, as
		// checked below.
		save("Ann Lee", "ann@example.org");
		assertEquals("Profile updated", ShadowToast.getTextOfLatestToast());
		// A successful save returns to the dialer page.
		assertEquals(FragmentsAvailable.DIALER, LinphoneActivity.currentFragment);
		JSONObject kept = kept();
		assertEquals("Ann", kept.getString("firstname"));
		assertEquals(" Lee", kept.getString("lastname"));
		assertEquals("ann@example.org", kept.getString("email"));
		assertEquals("Ann Lee", prefs.getString("KathyName", null));
		assertEquals("ann@example.org", prefs.getString("KathyEmail", null));
		// No picture was chosen, so no cache file is written.
		assertFalse(cache.exists());

		openProfile();
		assertEquals("Ann Lee", text(R.id.edt_name));
		assertEquals("ann@example.org", text(R.id.edt_email));
		// A 300x200 photo, followed below through halving and a square crop.
		Uri photo = media.add(300, 200);
		// Without a picture there are two options, camera at 0 and gallery at 1; a picture adds a
		// third, which removes it.
		assertEquals(2, choosePhoto(1).getItems().length);
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		// The gallery answer carries the photo's content URI as its data, and the page passes it
		// on to the crop.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
		crop();
		save("Ann Lee", "ann@example.org");

		// the gallery photo is halved (150x100), cropped square and its thumbnail halved again
		kept = kept();
		assertTrue(kept.getString("photourl").startsWith(user.digits + "_actual_"));
		assertTrue(kept.getString("thumburl").startsWith(user.digits + "_thumbnail_"));
		assertSize(100, 100, s3(kept.getString("photourl")));
		assertSize(50, 50, s3(kept.getString("thumburl")));
		// The cached copy is the full-size crop, not the thumbnail.
		assertSize(100, 100, BitmapFactory.decodeFile(cache.getPath()));
		// the crop's temporary media store entries are gone; the gallery photo stays
		assertEquals(1, media.rows.size());

		openProfile();
		// The page rebuilds the picture at its full 100x100 inside a rounded drawable.
		assertSize(100, 100, ((RoundedBitmapDrawable) ((ImageView) main.findViewById(R.id.profile_pic)).getDrawable()).getBitmap());
		assertEquals(3, choosePhoto(-1).getItems().length);

		// a later save without a new picture keeps both links
		save("Ann Lee", "ann@other.org");
		assertEquals("ann@other.org", kept().getString("email"));
		// kept still holds the earlier answer, so these compare the links from before and after
		// this save.
		assertEquals(kept.getString("photourl"), kept().getString("photourl"));
		assertEquals(kept.getString("thumburl"), kept().getString("thumburl"));
		openProfile();
		assertSize(100, 100, ((RoundedBitmapDrawable) ((ImageView) main.findViewById(R.id.profile_pic)).getDrawable()).getBitmap());
	}

	@Test
	public void bothFieldsEmptyAreSavedEmpty() throws Exception {
		openProfile();
		save("Ann Lee", "ann@example.org");
		openProfile();
		// Empty fields overwrite the earlier values instead of being skipped.
		save("", "");
		assertEquals("Profile updated", ShadowToast.getTextOfLatestToast());
		JSONObject kept = kept();
		assertEquals("", kept.getString("firstname"));
		assertEquals("", kept.getString("lastname"));
		assertEquals("", kept.getString("email"));
		assertEquals("", prefs.getString("KathyName", null));
		assertEquals("", prefs.getString("KathyEmail", null));
		openProfile();
		assertEquals("", text(R.id.edt_name));
		assertEquals("", text(R.id.edt_email));
	}

	@Test
	public void aCameraPhotoIsQuarteredAndCroppedAndCanBeDeletedAgain() throws Exception {
		// open swaps the user, screen, preferences and cache path to this new user.
		open(new VerifiedUser("49"));
		openProfile();
		choosePhoto(0);
		Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The page names an output URI in the camera intent; writing a 400x300 JPEG through the
		// resolver fills the provider's file as a camera would.
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		OutputStream out = main.getContentResolver().openOutputStream(output);
		Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// The camera answers with no intent, so the photo can only come from the output URI.
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
		crop();
		save("Bo", "");
		JSONObject kept = kept();
		assertEquals("Bo", kept.getString("firstname"));
		assertEquals("", kept.getString("lastname"));
		assertTrue(kept.getString("photourl").startsWith(user.digits + "_actual_"));
		// Quartering 400x300 gives 100x75, and the square crop keeps the shorter side, 75x75.
		assertSize(75, 75, s3(kept.getString("photourl")));
		// Unlike the name-only save, a saved picture leaves a cached file.
		assertTrue(cache.exists());

		openProfile();
		// Option 2 removes the picture; the save then sends an empty photourl and deletes the
		// cache file.
		choosePhoto(2);
		save("Bo", "");
		assertEquals("", kept().getString("photourl"));
		assertFalse(cache.exists());
		openProfile();
		// Back to two options once the picture is gone.
		assertEquals(2, choosePhoto(-1).getItems().length);
	}

	@Test
	public void anInvalidEmailARefusalOrNoNetworkStoresNothing() throws Exception {
		openProfile();
		// "ann@" fails the check on the email field, so nothing is stored and the page stays open.
		save("Ann", "ann@");
		assertEquals("Invalid Email", ((EditText) main.findViewById(R.id.edt_email)).getError().toString());
		assertEquals(FragmentsAvailable.PROFILE, LinphoneActivity.currentFragment);
		assertNull(kept());

		// a number the service no longer knows: its answer isn't Success, nothing is stored
		VerifiedUser.soap("deactivateaccount", "phonenumber", user.digits);
		save("Ann", "ann@example.org");
		assertEquals("service failed", ShadowToast.getTextOfLatestToast());
		assertEquals(FragmentsAvailable.PROFILE, LinphoneActivity.currentFragment);

		user.goOffline();
		save("Ann", "ann@example.org");
		assertEquals("Please check network connectivity", ShadowToast.getTextOfLatestToast());
		assertEquals(FragmentsAvailable.PROFILE, LinphoneActivity.currentFragment);
		// The name preference is still unset after all three failures, so none of them reached the
		// local store.
		assertEquals("", prefs.getString("KathyName", ""));
	}

	@Test
	public void aPictureThatCannotBeUploadedSendsNoProfile() throws Exception {
		openProfile();
		Uri photo = media.add(300, 200);
		choosePhoto(1);
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(photo));
		crop();
		// With the crop's files deleted behind the provider there is nothing to upload, and the
		// save must fail without sending a profile.
		for (File file : media.rows.values()) {
			file.delete();
		}
		save("Ann", "ann@example.org");
		assertEquals("service failed", ShadowToast.getTextOfLatestToast());
		assertEquals(FragmentsAvailable.PROFILE, LinphoneActivity.currentFragment);
		assertNull(kept());
	}

	private void openProfile() {
		main.findViewById(R.id.menu_profile).performClick();
		assertEquals(FragmentsAvailable.PROFILE, LinphoneActivity.currentFragment);
	}

	private void save(String name, String email) {
		((EditText) main.findViewById(R.id.edt_name)).setText(name);
		((EditText) main.findViewById(R.id.edt_email)).setText(email);
		// Tapping done starts the save; idling lets the inline service results update the toast,
		// preferences and page.
		main.findViewById(R.id.profile_done).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the picture and picks the option at that index (-1: none); returns the options shown. */
	private ShadowAlertDialog choosePhoto(int option) {
		main.findViewById(R.id.profile_pic).performClick();
		ShadowAlertDialog options = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// -1 only opens the dialog, to count its options.
		if (option >= 0) {
			options.clickOnItem(option);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return options;
	}

	/** Runs the square crop the page asks for and hands its result back. */
	private void crop() {
		// The page starts the crop for a result; aspect 2:2 is a square.
		ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(CropImage.class.getName(), crop.intent.getComponent().getClassName());
		assertEquals(2, crop.intent.getIntExtra("aspectX", 0));
		assertEquals(2, crop.intent.getIntExtra("aspectY", 0));
		// setup runs the crop screen's lifecycle, and its result code and intent go back to the
		// main screen as the answer to the crop request.
		CropImage screen = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
		shadowOf(main).receiveResult(crop.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	private String text(int id) {
		return ((EditText) main.findViewById(id)).getText().toString();
	}

	private static void assertSize(int width, int height, Bitmap bitmap) {
		assertEquals(width, bitmap.getWidth());
		assertEquals(height, bitmap.getHeight());
	}

	/** The object the sent URL names, read back from the local S3. */
	private static Bitmap s3(String sentUrl) throws Exception {
		// The sent URL is decoded and cut at "?", dropping any query part, so "a%20b.png?x=1"
		// gives the key "a b.png".
		String key = URLDecoder.decode(sentUrl, "UTF-8").split("\\?")[0];
		InputStream in = new URL(Endpoints.of("https://media-bucket.example/" + key)).openStream();
		Bitmap bitmap = BitmapFactory.decodeStream(in);
		in.close();
		return bitmap;
	}

	/** The profile the web-service stand-in keeps for the user, or null. */
	private JSONObject kept() throws Exception {
		// optJSONObject gives null when the service keeps no profile for the digits, which tests
		// use to show nothing was stored.
		return VerifiedUser.outbox().getJSONObject("profiles").optJSONObject(user.digits);
	}
}
