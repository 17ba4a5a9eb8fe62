/*
 * Backs MediaStore in tests with real files: insert takes the next numeric id, maps it in rows to
 * Pictures/<id>.jpg and registers an output stream for that row's URI with the shadow content
 * resolver, so openOutputStream on the URI writes the file. add goes through insert to put a real
 * PNG in the gallery. query, delete and update find rows by the id at the end of the URI, and
 * tests read rows directly to count entries or remove files behind the provider.
 */
package com.app.connectme;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's media store for tests: each image row is a file under external storage's Pictures
 * folder, answered through its DATA and DISPLAY_NAME columns (all rows for the images' URI) and opened
 * for writing by MediaStore.insertImage and the camera.
 */
public class FakeMediaProvider extends ContentProvider {
	/**
	 * A TreeMap keyed by increasing ids, so a query over all images lists them in insertion order.
	 */
	public final Map<Long, File> rows = new TreeMap<Long, File>();
	/**
	 * Ids start at 1 and only grow, so an id freed by delete is never handed out again.
	 */
	long nextId = 1;

	/** A photo of that size in the gallery. */
	public Uri add(int width, int height) throws IOException {
		Uri uri = insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
		// Writes straight to the row's file instead of going through the resolver.
		FileOutputStream out = new FileOutputStream(rows.get(ContentUris.parseId(uri)));
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return uri;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		File dir = new File(Environment.getExternalStorageDirectory(), "Pictures");
		dir.mkdirs();
		final File file = new File(dir, nextId + ".jpg");
		rows.put(nextId, file);
		Uri row = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, nextId++);
		// The supplier opens the file anew on each call, truncating it, and wraps the checked
		// exception because the supplier cannot throw it.
		shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(row, () -> {
			try {
				return new FileOutputStream(file);
			} catch (FileNotFoundException e) {
				throw new RuntimeException(e);
			}
		});
		return row;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME });
		for (Map.Entry<Long, File> row : rows.entrySet()) {
			// The images URI itself matches every row; any other URI matches only the row whose id
			// it ends in, so media/2 returns row 2 alone.
			if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) || row.getKey() == ContentUris.parseId(uri)) {
				c.addRow(new Object[] { row.getValue().getPath(), row.getValue().getName() });
			}
		}
		return c;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		File file = rows.remove(ContentUris.parseId(uri));
		// The row leaves the map either way; 1 is returned only when it existed and its file was
		// actually deleted.
		return file != null && file.delete() ? 1 : 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Changes nothing; it only reports whether the row exists.
		return rows.containsKey(ContentUris.parseId(uri)) ? 1 : 0;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}
}
