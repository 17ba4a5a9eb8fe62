/*
 * Shows one image fullscreen. The "url" and "placeholder" extras decide the source. An empty url
 * decodes the Base64 placeholder directly. Otherwise Picasso loads the URL and, on error, falls
 * back to the same placeholder decode. GetImage offers a cached route: it derives a file name from
 * imageUrl, downloads into /wave on external storage only when no copy exists, and decodes that
 * file into the view. isFileExists, delete and downloadFile all build the same /wave path from a
 * file name.
 */
package org.linphone;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;

import org.apache.http.util.ByteArrayBuffer;
import com.app.connectme.R;
import com.app.connectme.database.DatabaseManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;

public class ViewImageActivity extends Activity {

	private ImageView profilePic;
	DatabaseManager dbManager;
	String imageUrl, placeHolder;
	String number;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		setContentView(R.layout.profile_view);
		dbManager = new DatabaseManager(this);
		Bundle extras = getIntent().getExtras();

		// Both extras must be present; imageUrl must be non-null for the equals check below.
		imageUrl = extras.getString("url");
		placeHolder = extras.getString("placeholder");
		Log.e("", "imageUrl " + imageUrl + " placeHolder " + placeHolder);
		profilePic = (ImageView) findViewById(R.id.profile_image_fullscreen);

		if (imageUrl.equals("")) {
			byte[] decodedBytes = Base64.decode(placeHolder, Base64.DEFAULT);
			Log.e("", " file image not " + decodedBytes);
			// decodeByteArray returns null for bytes that are not an image, which leaves the view
			// empty.
			Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes,
					0, decodedBytes.length);
			profilePic.setImageBitmap(bitmap);
		} else {
			// While loading, the in-progress drawable shows; on failure the error drawable is set
			// and onError then replaces it with the decoded placeholder.
			Picasso.with(this).load(imageUrl)
					.placeholder(R.drawable.chat_message_inprogress)
					.error(R.drawable.gallery)
					.into(profilePic, new Callback() {

						@Override
						public void onSuccess() {

						}

						@Override
						public void onError() {
							byte[] decodedBytes = Base64.decode(placeHolder,
									Base64.DEFAULT);
							Log.e("", " file image not " + decodedBytes);
							Bitmap bitmap = BitmapFactory.decodeByteArray(
									decodedBytes, 0, decodedBytes.length);
							profilePic.setImageBitmap(bitmap);
						}

					});
		}

	}

	/**
	 * Reads the whole response into memory, then writes it to /wave on external storage. IO errors
	 * leave no file.
	 */
	public void downloadFile(String photourl, String fileName) {
		try {
			URL url = null;
			File file = null;
			String root = Environment.getExternalStorageDirectory().toString();
			File myDir = new File(root + "/wave");
			if (!myDir.exists()) {
				myDir.mkdirs();
			}
			url = new URL(photourl);
			file = new File(myDir, fileName);
			long startTime = System.currentTimeMillis();

			URLConnection ucon = url.openConnection();

			InputStream is = ucon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);

			ByteArrayBuffer baf = new ByteArrayBuffer(50);
			int current = 0;
			// Reads one byte at a time through the buffered stream into a growable buffer starting
			// at 50 bytes, so the whole response is held in memory.
			while ((current = bis.read()) != -1) {
				baf.append((byte) current);
			}
			bis.close();

			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(baf.toByteArray());
			} finally {
				fos.close();
			}

		} catch (IOException e) {
			delete(fileName);
		}
	}

	private boolean isFileExists(String fileName) {
		File file = new File(Environment.getExternalStorageDirectory()
				.toString() + "/wave/" + fileName);
		return file.exists();
	}

	private boolean delete(String fileName) {
		File file = new File(Environment.getExternalStorageDirectory()
				.toString() + "/wave/" + fileName);
		return file.delete();
	}

	/**
	 * URL-decodes as UTF-8 and then replaces each space with "%2B"; e.g. "a%20b" becomes "a b" and
	 * then "a%2Bb". Any failure returns "".
	 */
	private String getDecodedUrl(String url) {
		String decoded = "";
		try {
			decoded = URLDecoder.decode(url, "UTF-8");
			decoded = decoded.replaceAll(" ", "%2B");
		} catch (Exception e) {
		}
		return decoded;
	}

	class GetImage extends AsyncTask<ArrayList<String>, Void, String> {
		ArrayList<String> ret;
		String url;
		ProgressDialog progressDialog;
		int myProgress;
		String picUrl = null;
		String urlToDownload;
		String result;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(ArrayList<String>... passing) {
			try {

				urlToDownload = imageUrl;
				result = urlToDownload.substring(urlToDownload.indexOf(".com")+5,
						urlToDownload.indexOf("?"));
				// An existing cached file is reused without being checked or refreshed.
				boolean isPicToBeDownloaded = !isFileExists(result);
				if (isPicToBeDownloaded) {
					delete(result);
					downloadFile(urlToDownload, result);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;

		}

		@Override
		protected void onPostExecute(String photourl) {

			try {
				// Clears the old image before decoding the new one.
				profilePic.setImageBitmap(null);

				BitmapFactory.Options options = new BitmapFactory.Options();
				// Decodes at half width and half height, a quarter of the pixels; decodeFile
				// returns null when the file is missing, leaving the view blank.
				options.inSampleSize = 2;
				Bitmap bmp = BitmapFactory.decodeFile(Environment
						.getExternalStorageDirectory().toString() + "/wave/"
						+ photourl, options);
				profilePic.setImageBitmap(bmp);

			} catch (Exception e) {

			}

		}
	}
}
