/*
 * Collects a country, phone number and email, and on Register runs RegisterTask, which sends them
 * with device and app details through WebserviceHelper's registerUser call. Choosing a country
 * goes through CountryListActivity, whose returned name is matched against CountryDatabaseUtils to
 * find the dialling code. A "Success" reply opens VerificationActivity with the entered values and
 * finishes this screen, and any other reply shows a dialog. Extras sent back by
 * VerificationActivity refill the fields.
 */
package com.app.connectme;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.app.connectme.customui.CustomProgressDialog;
import com.app.connectme.modelclasses.CountryValueHolder;
import com.app.connectme.utils.CountryDatabaseUtils;
import com.app.connectme.utils.InternetUtils;
import com.app.connectme.utils.Utils;
import com.app.connectme.utils.WebserviceHelper;

import java.util.ArrayList;

import org.linphone.LinphoneLauncherActivity;

/**
 * A new user's first screen: the phone number, its country and an email. Register asks the web
 * service to send the SMS code and goes on to VerificationActivity.
 */
public class RegistrationActivity extends Activity implements View.OnClickListener {

	/**
	 * Request code for CountryListActivity, checked in onActivityResult.
	 */
	static final int PICK_COUNTRY = 1;
	/**
	 * Empty until a country is chosen, and Register refuses while it is empty.
	 */
	String country_code = "";
	String country_name = "";
	TextView txtCountry;
	TextView txtCountryCode;
	EditText edtPhoneNumber;
	EditText edtEmail;
	Button btnRegister;
	WebserviceHelper service;
	InternetUtils net;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registration);
		setTitle(getResources().getString(R.string.reg_title));

		service = new WebserviceHelper();
		net = new InternetUtils(getApplicationContext());

		txtCountry = (TextView) findViewById(R.id.txt_country);
		txtCountry.setOnClickListener(this);
		txtCountryCode = (TextView) findViewById(R.id.txt_country_code);
		edtPhoneNumber = (EditText) findViewById(R.id.edt_phone_number);
		edtEmail = (EditText) findViewById(R.id.edt_email);
		btnRegister = (Button) findViewById(R.id.btn_register);
		btnRegister.setOnClickListener(this);

		// VerificationActivity's Back returns here with what the user entered before.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			setCountry(extras.getString("country_name"), extras.getString("country_code"));
			edtPhoneNumber.setText(extras.getString("phone_num"));
			edtEmail.setText(extras.getString("email"));
		}
	}

	/**
	 * The code is kept with its "+", e.g. "+91".
	 */
	private void setCountry(String name, String code) {
		country_name = name;
		country_code = code;
		txtCountry.setText(name);
		txtCountryCode.setText(code);
	}

	@Override
	public void onClick(View v) {
		if (v == txtCountry) {
			startActivityForResult(new Intent(this, CountryListActivity.class), PICK_COUNTRY);
		} else if (v == btnRegister) {
			// The number is checked only for being non-empty; the email is not required.
			if (country_code.length() == 0 || edtPhoneNumber.length() == 0) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.reg_missing_number), Toast.LENGTH_LONG).show();
			} else if (net.isConnectedToInternet()) {
				RegisterTask regTask = new RegisterTask();
				// An empty array is passed because doInBackground reads the activity's fields, not
				// its argument.
				regTask.execute(new ArrayList[0]);
			} else {
				Toast.makeText(getApplicationContext(), "Please check network connectivity..", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * CountryListActivity returns only the name; its dialling code comes from the country table.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PICK_COUNTRY && resultCode == RESULT_OK) {
			String name = data.getStringExtra("country_name");
			// The names must match exactly. If none does, the previously chosen country stays.
			for (CountryValueHolder country : new CountryDatabaseUtils(this).getCountryValues()) {
				if (country.getCountryName().equals(name)) {
					// For example, a phone code of 91 is stored as "+91".
					setCountry(name, "+" + country.getPhoneCode());
					break;
				}
			}
		}
	}

	/**
	 * Runs the registration call off the UI thread. onPreExecute copies the fields on the UI
	 * thread, doInBackground only reads those copies, and onPostExecute acts on returnData rather
	 * than its result argument.
	 */
	class RegisterTask extends AsyncTask<ArrayList<String>, Void, ArrayList<String>> {
		CustomProgressDialog progressDialog;
		ArrayList<String> ret;
		/**
		 * Starts as "" so that a thrown exception still ends in the "unable to send" dialog.
		 */
		String returnData = "";
		String phone_number = "";
		String email = "";
		String osVersion = Build.VERSION.RELEASE;
		String appVersion = "";
		String deviceModel = "";

		@Override
		protected void onPreExecute() {
			progressDialog = new CustomProgressDialog(RegistrationActivity.this);
			progressDialog.setMessage(getResources().getString(R.string.reg_sending));
			progressDialog.show();
			// Disabled so no second request starts while one runs; onPostExecute enables it again.
			btnRegister.setEnabled(false);
			phone_number = edtPhoneNumber.getText().toString();
			email = edtEmail.getText().toString();
			try {
				appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// The same model name as VerificationActivity sends: the brand is not repeated and the
			// first letter is upper-cased, e.g. "Google Pixel".
			deviceModel = Build.MODEL.startsWith(Build.MANUFACTURER) ? Build.MODEL : Build.MANUFACTURER + " " + Build.MODEL;
			deviceModel = Character.toUpperCase(deviceModel.charAt(0)) + deviceModel.substring(1);
		}

		@Override
		protected ArrayList<String> doInBackground(ArrayList<String>... passing) {
			try {
				String NAMESPACE = service.getNamespace();
				String SOAP_ACTION = service.registerUser(false);
				String METHOD_NAME = service.registerUser(true);
				String URL = service.getServiceURL();

				// The number sent is the code without its "+" followed by the entered digits; for
				// example, "+91" and "12345" give "9112345".
				Object[][] reqParamArray = {{"secrettoken", ConnectMEPlus.WEBSERVICE_SECRET_TOKEN},
										{"phonenumber", country_code.replace("+", "")+phone_number},
										{"email", email},
										{"device", "ANDROID"},
										{"devicetoken", LinphoneLauncherActivity.gcmRegID},
										{"osversion", osVersion},
										{"appversion", appVersion},
										{"modelname", deviceModel}
								};

				returnData = service.getHttpTransportResponse(NAMESPACE, SOAP_ACTION, METHOD_NAME, URL, reqParamArray, RegistrationActivity.this);
				// A null reply becomes "" so the equals checks in onPostExecute cannot throw.
				if(returnData == null) {
					returnData = "";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return ret;
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			Log.i("wave","Register Return Data >> "+returnData);
			progressDialog.dismiss();
			btnRegister.setEnabled(true);
			// The reply is compared with exact strings; any other text, including "", shows the
			// generic dialog.
			if(returnData.equals("Success")) {
				Intent verifyIntent = new Intent(RegistrationActivity.this, VerificationActivity.class);
				verifyIntent.putExtra("country_code", country_code);
				verifyIntent.putExtra("phone_num", phone_number);
				verifyIntent.putExtra("country_name", country_name);
				verifyIntent.putExtra("email", email);
				startActivity(verifyIntent);
				// Finishing removes this screen; VerificationActivity's Back starts it again with
				// the values as extras.
				finish();
			} else if(returnData.equals("Phone number already registered")) {
				new Utils(RegistrationActivity.this).showSimpleDialog("Phone number already registered", RegistrationActivity.this);
			} else {
				new Utils(RegistrationActivity.this).showSimpleDialog(getResources().getString(R.string.unable_to_send_msg), RegistrationActivity.this);
			}
		}
	}
}
