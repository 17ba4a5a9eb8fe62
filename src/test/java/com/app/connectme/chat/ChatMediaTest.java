/*
 * Tests chat media between two verified +971 users. A runs the app with its XMPP service and chat
 * screen, while B is a Peer connection that reads the JSON each message carries and can send JSON
 * back. To send, a test picks an attach-menu item, hands the chat the picked result and runs the
 * upload service it started. It then takes B's payload and compares the bytes downloaded from its
 * URL with the local file. To receive, the peer sends, the test waits for the row in chatValues,
 * taps it to run the download, and checks the kept file and the screen that opens. Rows are
 * followed through their status strings, and ChatTestSupport's setUp and tearDown bracket every
 * test.
 */
package com.app.connectme.chat;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.app.connectme.ConnectMEPlus;
import com.app.connectme.R;
import com.app.connectme.VerifiedUser;
import com.app.connectme.utils.AudioRecord;
import com.app.connectme.utils.ChatUtils;
import com.app.connectme.utils.Endpoints;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.FakeContactsProvider;
import org.linphone.LocationActivity;
import org.linphone.LocationShareActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static com.app.connectme.VerifiedUser.waitFor;
import static com.app.connectme.chat.ChatTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Chat media: images, voice notes, a location and a contact from A's chat screen, through the local S3, to B;
 * and B's media opened on A's screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaTest {

	private String a, b;
	/**
	 * B's own chat connection, which reads what A sends and sends media back. It is disconnected
	 * in stop().
	 */
	private Peer peer;
	/**
	 * A's chat screen with B, opened anew for each test.
	 */
	private ChatActivity chat;

	@Before
	public void start() throws Exception {
		ChatTestSupport.setUp();
		// B is created first. Each VerifiedUser signs in when it is built, so creating A second
		// leaves the device signed in as A.
		b = new VerifiedUser("971").digits;
		VerifiedUser me = new VerifiedUser("971");
		a = me.digits;
		me.connectChat();
		peer = new Peer(b);
		chat = openChat(b, a).get();
	}

	@After
	public void stop() throws Exception {
		peer.connection.disconnect();
		ChatTestSupport.tearDown();
	}

	/** Picks the attach menu's item; returns the screen it starts. */
	private Intent attach(int menuItem) {
		// The grid item's position and id are both the menu index. These tests use 0 for images, 1
		// for a voice note, 2 for a location and 3 for a contact.
		chat.findViewById(R.id.btn_chat_attach).performClick();
		((GridView) chat.findViewById(R.id.chat_menu_grid)).performItemClick(null, menuItem, menuItem);
		return shadowOf(chat).getNextStartedActivity();
	}

	private void pick(int menuItem, Intent result) {
		// Acts as a picker that returns RESULT_OK with the given data, without building the picked
		// screen.
		shadowOf(chat).receiveResult(attach(menuItem), Activity.RESULT_OK, result);
	}

	/** Hands the chat the result of the screen it started. */
	private void back(Intent started, Activity screen) {
		// Used for screens the test really builds, so the chat gets whatever code and data that
		// screen set.
		shadowOf(chat).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	private File file(String name, byte[] content) throws Exception {
		// Written to the app's cache directory under the given name, replacing any earlier file
		// with that name.
		File file = new File(app().getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(content);
		out.close();
		return file;
	}

	private File picture(int color) throws Exception {
		// Makes a 40 by 30 PNG of one colour. Each colour gives its own bytes and file name, so
		// every upload can be matched to its source file.
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		return file("picture" + color + ".png", png.toByteArray());
	}

	private static byte[] download(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Copies 4096 bytes at a time until read returns -1 at the end of the stream.
		for (int count; (count = in.read(buffer)) != -1;) {
			out.write(buffer, 0, count);
		}
		in.close();
		return out.toByteArray();
	}

	private static byte[] bytes(File file) throws Exception {
		return Files.readAllBytes(file.toPath());
	}

	private static Location fix(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		return fix;
	}

	private String status(int row) {
		// Returns null while the row does not exist yet, so waitFor conditions can poll before the
		// row appears.
		return chat.chatValues.size() > row ? chat.chatValues.get(row).getMsgStatus() : null;
	}

	/** The row of the message B sent with that id, once it is shown. */
	private int received(String id) throws Exception {
		// Waits until the newest row carries that id, so incoming messages are checked one at a
		// time.
		waitFor(() -> id.equals(chat.chatValues.get(chat.chatValues.size() - 1).getId_ofMessage()));
		return chat.chatValues.size() - 1;
	}

	/** Taps the row's view and runs the download it starts. */
	private void download(int row, int viewId) throws Exception {
		// An incoming media row must sit at status 3 before its tap. It reaches 4 once the
		// download that the tap started has run.
		assertEquals("3", status(row));
		row(chat, R.id.chat_history, row).findViewById(viewId).performClick();
		runStartedService();
		waitFor(() -> "4".equals(status(row)));
	}

	@Test
	public void mediaBothWays() throws Exception {
		// One image, then two at once: each reaches S3 and B gets its URL and placeholder.
		File red = picture(Color.RED), blue = picture(Color.BLUE), green = picture(Color.GREEN);
		// all_path carries the picked files' paths: one here, and two in the next pick.
		pick(0, new Intent().putExtra("all_path", new String[] { red.getPath() }));
		runStartedService();
		// next waits for B's next message that holds the key. This first payload is kept and later
		// sent back to A as B's image.
		JSONObject first = peer.next("image");
		pick(0, new Intent().putExtra("all_path", new String[] { blue.getPath(), green.getPath() }));
		runStartedService();
		assertArrayEquals(bytes(red), download(first.getString("image")));
		// The URLs arrive in pick order, so blue is compared before green.
		assertArrayEquals(bytes(blue), download(peer.next("image").getString("image")));
		assertArrayEquals(bytes(green), download(peer.next("image").getString("image")));
		assertTrue(first.getString("placeHolderImage").length() > 0);
		// All three image rows must reach status 1.
		waitFor(() -> "1".equals(status(0)) && "1".equals(status(1)) && "1".equals(status(2)));
		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		boolean named = false;
		for (Notification notification : shadowOf(notifications).getAllNotifications()) {
			// Joining with "" turns a missing extra into the text null instead of throwing.
			named |= ("Sending image to " + b + "...").equals("" + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		assertTrue("the second upload names the recipient", named);

		// Two voice notes from the recorder screen, each reported to B under its own message id. Robolectric's
		// recorder writes no sound: the bytes written to its file stand for it.
		File voice = null;
		JSONObject audio = null;
		for (int note = 0; note < 2; note++) {
			Intent record = attach(1);
			AudioRecord recorder = Robolectric.buildActivity(AudioRecord.class, record).setup().get();
			recorder.findViewById(R.id.button1).performClick();
			// The first tap starts recording and the second stops it. The result Intent's urlData
			// is the path of the recorded file.
			recorder.findViewById(R.id.button1).performClick();
			voice = new File(shadowOf(recorder).getResultIntent().getStringExtra("urlData"));
			Files.write(voice.toPath(), ("voice note " + note).getBytes());
			back(record, recorder);
			// The note becomes the newest row and stays at status 2 until its upload service has
			// run.
			final int row = chat.chatValues.size() - 1;
			assertEquals("2", status(row));
			runStartedService();
			audio = peer.next("audiourl");
			// B gets the row's own message id, so the two notes are told apart.
			assertEquals(chat.chatValues.get(row).getId_ofMessage(), audio.getString("idOfMessage"));
			assertArrayEquals(bytes(voice), download(audio.getString("audiourl")));
			waitFor(() -> "1".equals(status(row)));
		}

		// A location: the share screen marks the device's last fix and sends its snapshot; B gets the map image
		// and the point; the row opens the map.
		LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// GPS is enabled with a last fix at 25.2, 55.3, which gives the share screen a point to
		// mark.
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(25.2, 55.3));
		Intent share = attach(2);
		LocationShareActivity screen = Robolectric.buildActivity(LocationShareActivity.class, share).setup().get();
		screen.findViewById(R.id.button_send).performClick();
		back(share, screen);
		JSONObject location = peer.next("locationSharedImageData");
		// B gets the same snapshot URI the share screen returned in its result.
		assertEquals(shadowOf(screen).getResultIntent().getStringExtra("uri"), location.getString("locationSharedImageData"));
		// A delta of 0 means the longitude must pass through exactly.
		assertEquals(55.3, location.getDouble("locationSharedLongitude"), 0);
		row(chat, R.id.chat_history, chat.chatValues.size() - 1).findViewById(R.id.message_image).performClick();
		Intent map = shadowOf(chat).getNextStartedActivity();
		LocationActivity shown = Robolectric.buildActivity(LocationActivity.class, map).setup().get();
		// The map screen shows the latitude and the longitude joined by a comma and a space.
		assertEquals("25.2, 55.3", ((TextView) shown.findViewById(R.id.location_coordinates)).getText().toString());

		// A contact card: the picked number's name and number go to B.
		FakeContactsProvider.add("7", "Carol", null, "555 0107");
		// Entry id 7 is appended to the phone content URI, so the picked data resolves to the
		// entry just added.
		pick(3, new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "7")));
		JSONObject card = peer.next("sharedContactName");
		assertEquals("Carol", card.getString("sharedContactName"));
		assertEquals("555 0107", card.getString("sharedContactNumber"));

		// B's app sends media back. An image: A's row downloads it from S3, keeps it and shows it full screen.
		first.put("idOfMessage", "img-b").put("date", (double) System.currentTimeMillis());
		peer.send(a, first);
		int image = received("img-b");
		download(image, R.id.imageButton_VideoPlay);
		// The kept file's path is the image folder prefix joined with the row's image name. The
		// payload pointed at the red upload, so the bytes must be the red picture.
		File kept = new File(ChatUtils.FILENAME_IMAGE + chat.chatValues.get(image).getImage());
		assertArrayEquals(bytes(red), bytes(kept));
		row(chat, R.id.chat_history, image).findViewById(R.id.message_image).performClick();
		Intent full = shadowOf(chat).getNextStartedActivity();
		assertEquals(kept.getPath(), full.getStringExtra("url"));
		// The full-screen viewer opens and stays open with the kept path.
		assertFalse(Robolectric.buildActivity(ViewImageFromChat.class, full).setup().get().isFinishing());

		// A voice note: downloaded on a tap, then shown with its length and played.
		peer.send(a, "aud-b", "audiourl", audio.getString("audiourl"));
		int note = received("aud-b");
		download(note, R.id.audio_icon);
		String path = ChatUtils.FILENAME_AUDIO + chat.chatValues.get(note).getAudio();
		assertArrayEquals(bytes(voice), bytes(new File(path)));
		// Robolectric knows no media details for the file, so both the retriever and the player
		// are given a duration of 125000 ms for this path.
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "125000");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(125000, 0));
		chat.adapter.notifyItemChanged(note);
		View played = row(chat, R.id.chat_history, note);
		// 125000 ms is 125 seconds, which shows as 02:05: zero-padded minutes, then seconds.
		assertEquals("02:05", ((TextView) played.findViewById(R.id.contact_name)).getText().toString());
		played.findViewById(R.id.audio_icon).performClick();
		// Tapping a downloaded note's icon plays it and moves the row to status 7.
		assertEquals("7", status(note));

		// A video: downloaded on a tap, then handed to a video player.
		peer.send(a, "vid-b", "videourl", audio.getString("audiourl"), "placeHolderImage", first.getString("placeHolderImage"));
		int video = received("vid-b");
		download(video, R.id.imageButton_VideoPlay);
		row(chat, R.id.chat_history, video).findViewById(R.id.imageButton_VideoPlay).performClick();
		Intent player = shadowOf(chat).getNextStartedActivity();
		assertEquals("video/*", player.getType());
		// a player that filters file URIs with video/* takes it
		ComponentName viewer = new ComponentName("org.example.player", "org.example.player.Play");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addDataScheme("file");
		filter.addDataType("video/*");
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(viewer);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(viewer, filter);
		assertEquals(viewer.getClassName(), app().getPackageManager().resolveActivity(player, 0).activityInfo.name);
		assertArrayEquals(bytes(voice), bytes(new File(player.getData().getPath())));

		// A contact card: a tap offers to add the contact.
		peer.send(a, card.put("idOfMessage", "con-b"));
		row(chat, R.id.chat_history, received("con-b")).findViewById(R.id.audio_contact_layout).performClick();
		Intent add = shadowOf(chat).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, add.getAction());
		assertEquals("Carol", add.getStringExtra(ContactsContract.Intents.Insert.NAME));
		assertEquals("555 0107", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
	}

	@Test
	public void voiceNoteStoppedByHandStopsItsCountdown() throws Exception {
		// A note sent before its minute is up is not stopped again when the minute ends.
		AudioRecord recorder = Robolectric.buildActivity(AudioRecord.class, attach(1)).setup().get();
		recorder.findViewById(R.id.button1).performClick();
		recorder.findViewById(R.id.button1).performClick();
		// Sixty-one seconds pass, beyond the recording's minute. No auto-stop toast means stopping
		// by hand cancelled the countdown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertFalse(ShadowToast.showedToast("Stop recording Automatically "));
	}

	/** A recorder that can't start, as when the microphone is refused. */
	@Implements(MediaRecorder.class)
	public static class RefusedRecorder extends ShadowMediaRecorder {
		/**
		 * Throws from setAudioSource, so starting a recording fails at its first setup step.
		 */
		@Implementation
		protected void setAudioSource(int audioSource) {
			throw new RuntimeException("setAudioSource failed.");
		}
	}

	@Test
	@Config(shadows = RefusedRecorder.class)
	public void voiceNoteThatCannotStartOffersToStartAgain() throws Exception {
		// The button offers to start again, and its next tap tries again.
		AudioRecord recorder = Robolectric.buildActivity(AudioRecord.class, attach(1)).setup().get();
		Button button = (Button) recorder.findViewById(R.id.button1);
		button.performClick();
		// After the failure the button reads Start Recording again. The second tap fails the same
		// way, and the screen must stay open.
		assertEquals("Start Recording", button.getText().toString());
		button.performClick();
		assertFalse(recorder.isFinishing());
	}

	@Test
	public void locationScreenWithoutProvidersAndAfterATap() throws Exception {
		LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// With every provider off the screen opens without a fix.
		for (String provider : locations.getAllProviders()) {
			// Every provider the manager lists is turned off, so the screen opens with no fix at
			// all.
			shadowOf(locations).setProviderEnabled(provider, false);
		}
		assertFalse(Robolectric.buildActivity(LocationShareActivity.class, attach(2)).setup().get().isFinishing());

		// A closed screen takes no more updates.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(25.2, 55.3));
		Robolectric.buildActivity(LocationShareActivity.class, attach(2)).setup().destroy();
		// No GPS requests remain after destroy, so the closed screen removed its listener.
		assertTrue(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

		// A point tapped on the map stays marked when the device moves.
		LocationShareActivity screen = Robolectric.buildActivity(LocationShareActivity.class, attach(2)).setup().get();
		GoogleMap map = ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(24.5, 54.4)));
		// The camera is moved to 24.5, 54.4 and the map view is clicked. A later GPS fix at 26, 56
		// must leave both the marker and ConnectMEPlus.longitude at 54.4.
		screen.findViewById(R.id.map).performClick();
		shadowOf(locations).simulateLocation(LocationManager.GPS_PROVIDER, fix(26, 56));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(54.4, map.getMarkers().get(0).getPosition().longitude, 0);
		assertEquals(54.4, ConnectMEPlus.longitude, 0);
	}

	@Test
	public void downloadedVoiceNoteIsKeptAndAFailedDownloadReported() throws Exception {
		// The file download service keeps a voice note in the audio folder and reports a download that fails.
		Endpoints.s3(new AmazonS3Client(new BasicAWSCredentials(ConnectMEPlus.MY_ACCESS_KEY_ID, ConnectMEPlus.MY_SECRET_KEY)))
				.putObject(ConnectMEPlus.BUCKET_NAME, "voice.3gp", file("voice.3gp", "a voice note".getBytes()));
		// Results go through a queue that poll waits on for up to 60 seconds, so the checks do not
		// depend on which thread calls the observer.
		BlockingQueue<String> results = new LinkedBlockingQueue<String>();
		CustomObserver observer = new CustomObserver() {
			public void onNetworkupdate(String data) {
				results.add("kept");
			}

			public void onNetworkError(String data) {
				results.add("failed");
			}
		};
		String url = Endpoints.of("https://media-bucket.example/voice.3gp");
		new FileDownloadWebService().downloadFile(url, "audio", observer);
		assertEquals("kept", results.poll(60, TimeUnit.SECONDS));
		assertArrayEquals("a voice note".getBytes(), bytes(new File(ChatUtils.FILENAME_AUDIO + "voice.3gp")));
		// Appending .missing names an object that was never put, so the observer must report an
		// error.
		new FileDownloadWebService().downloadFile(url + ".missing", "audio", observer);
		assertEquals("failed", results.poll(60, TimeUnit.SECONDS));
	}

	@Test
	public void failedUploadIsResent() throws Exception {
		File picture = picture(Color.YELLOW);
		pick(0, new Intent().putExtra("all_path", new String[] { picture.getPath() }));
		String local = System.getProperty("connectme.local");
		// A name under .invalid never resolves, so this upload fails. The finally block restores
		// the old value for the tests after this one.
		System.setProperty("connectme.local", "s3.unreachable.invalid");
		try {
			runStartedService();
		} finally {
			System.setProperty("connectme.local", local);
		}
		// The failed row reaches status 6.
		waitFor(() -> "6".equals(status(0)));
		// the failed upload is sent with its local path, as its service says
		assertEquals(picture.getPath(), peer.next("image").getString("image"));

		// Tapping the failed row's button sends it again. The row goes back to status 2 until the
		// service runs, then to 1.
		row(chat, R.id.chat_history, 0).findViewById(R.id.imageButton_VideoPlay).performClick();
		assertEquals("2", status(0));
		runStartedService();
		JSONObject image = peer.next("image");
		assertEquals(chat.chatValues.get(0).getId_ofMessage(), image.getString("idOfMessage"));
		waitFor(() -> "1".equals(status(0)));
		// This time the URL serves the picture's own bytes.
		assertArrayEquals(bytes(picture), download(image.getString("image")));
	}
}
