/*
 * Reads the device's current latitude and longitude once, on the thread that constructs the task.
 * In the background it posts them with the phone number to the "dynamodb-geo" web service. Because
 * the position is captured in the constructor, a task reports where the device was when it was
 * created, not when it runs.
 */
package com.app.connectme.uithreads;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.app.connectme.utils.GPSTrackerServiceUtils;
import com.app.connectme.utils.WebserviceHelper;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class InsertNewLatLongValues extends
		AsyncTask<ArrayList<String>, Void, ArrayList<String>> {
	ArrayList<String> ret;

	Double latitude = 0.0;
	Double longitude = 0.0;
	String webserviceResponse = "";
	Activity mActivity;
	String phoneNumber;
	GPSTrackerServiceUtils gpsTrackerServiceUtils;
	Context context;
	WebserviceHelper webserviceHelper;

	InsertNewLatLongValues(String phoneNum, Context context,
			Activity activity) {
		mActivity = activity;
		phoneNumber = phoneNum;
		// Removes '+' from the number; numbers coming from CheckUserExists are already stripped,
		// so nothing changes for them.
		if (phoneNumber.contains("+")) {
			phoneNumber = phoneNumber.replace("+", "");

		}
		gpsTrackerServiceUtils = new GPSTrackerServiceUtils(context, mActivity);
		// The coordinates are copied into fields here, so later changes in the GPS helper do not
		// affect what this task sends.
		LatLng currentPosition = new LatLng(
				gpsTrackerServiceUtils.getLatitude(),
				gpsTrackerServiceUtils.getLongitude());
		latitude = currentPosition.latitude;
		longitude = currentPosition.longitude;
		this.context = context;
		gpsTrackerServiceUtils = new GPSTrackerServiceUtils(context, mActivity);

		webserviceHelper = new WebserviceHelper();

	}

	@Override
	protected ArrayList<String> doInBackground(ArrayList<String>... passing) {
		// The request sends three key/value pairs, and the phone number travels under the key
		// "schoolName".
		try {
			//post to web service to insert Phone number,latitude,longitude as Key Value pairs in DynamoDB
			Object[][] reqParamArray = { { "lat", latitude },
					{ "lng", longitude }, { "schoolName", phoneNumber } };
			webserviceResponse = webserviceHelper
					.postToInsertDynamoWebservice("dynamodb-geo",
							reqParamArray);

		} catch (Exception e) {
			// On failure webserviceResponse keeps its initial empty string.
			e.printStackTrace();

		}
		return ret;
	}

}
