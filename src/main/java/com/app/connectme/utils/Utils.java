/*
 * Asks for contacts, storage, microphone or camera permission, each as a one-permission
 * ActivityCompat request under the caller's request code. It also cuts a centred square out of a
 * bitmap and shows a one-button dialog titled with the app name. The instance methods work only on
 * their arguments.
 */
package com.app.connectme.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.v4.app.ActivityCompat;

import com.app.connectme.R;

public class Utils {
	Context context;

	public Utils(Context context) {
		this.context = context;
	}

	public static void requestContactsPermission(int requestCode, Context context, Activity activity) {
		requestPermission(Manifest.permission.READ_CONTACTS, requestCode, context, activity);
	}

	public static void requestWriteExtStoragePermission(int requestCode, Context context, Activity activity) {
		requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, requestCode, context, activity);
	}

	public static void requestReadExtStoragePermission(int requestCode, Context context, Activity activity) {
		requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, requestCode, context, activity);
	}

	public static void requestRecordAudioPermission(int requestCode, Context context, Activity activity) {
		requestPermission(Manifest.permission.RECORD_AUDIO, requestCode, context, activity);
	}

	public static void requestRecordVideoPermission(int requestCode, Context context, Activity activity) {
		// The camera permission is the one asked for video recording.
		requestPermission(Manifest.permission.CAMERA, requestCode, context, activity);
	}

	/**
	 * Asks Android for the permission; the answer reaches the activity's
	 * onRequestPermissionsResult with the same request code.
	 */
	public static void requestPermission(String permission, int requestCode, Context context, Activity activity) {
		ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
	}

	/**
	 * Cuts the largest centred square out of the bitmap.
	 */
	public Bitmap cropSquareBitmap(Bitmap bitmap) {
		// For a 300x200 bitmap, size is 200 and the square starts at (50, 0); odd differences
		// round down, so a 301-wide bitmap also starts at x 50.
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2,
				(bitmap.getHeight() - size) / 2, size, size);
	}

	public void showSimpleDialog(String message, Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getResources().getString(R.string.app_name));
		builder.setMessage(message);
		// Back also closes the dialog, besides the OK button.
		builder.setCancelable(true);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// cancel dismisses the dialog; no other action is taken on OK.
				dialog.cancel();
			}
		});
		// Built and shown at once, so the context must be able to show windows, such as a running
		// activity.
		builder.create().show();
	}
}
