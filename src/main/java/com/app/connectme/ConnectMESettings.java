/*
 * Builds the "More" screen: a set of rows whose clicks onClick dispatches by view id to other
 * screens, external apps, the app store, a mail composer, a GPS check or a 3G toggle. The toggle's
 * state is kept in the default shared preferences under the key from R.string.is3G and is read
 * back when the view is created. Turning 3G on takes effect only after the user confirms it in a
 * dialog. The mail row writes device and account details as JSON to a cache file and attaches it
 * through a FileProvider URI. The people-near-me row opens its page only when the GPS provider is
 * enabled, and otherwise offers the system location settings.
 */
package com.app.connectme;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.app.connectme.utils.ChatUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.linphone.ui.AddressText;

public class ConnectMESettings extends Fragment implements View.OnClickListener {
	Context context;
	RelativeLayout btnDeactivate, btnGiveFeedback, btnSendMail, btnHelp,
			btnAbout, btnDialMenaConf, btnDialHelpdesk, btnCCD,
			btnPeopleNearMe;
	ToggleButton toggle3G;
	ListView historyList;
	Boolean isNet3G;
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	LocationManager locationManager;
	JSONObject jsonObj;
	RelativeLayout btnConnectVPN;
	private ServiceConnection mConnection;
	private boolean vpnSupport = false;
	private boolean isConnected = false;
	/**
	 * Package name of the companion VPN app; it is used to test whether the app is installed, to
	 * address its activity, and to build the store link.
	 */
	public static final String CONNECTMEVPN_PACKAGE = "org.connectme.vpn";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.connectme_settings, container,
				false);
		context = getActivity();
		((LinphoneActivity) context).setTitle("More");
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		btnConnectVPN = (RelativeLayout) view.findViewById(R.id.btnVpn);
		btnDeactivate = (RelativeLayout) view.findViewById(R.id.btnDeactivate);
		btnGiveFeedback = (RelativeLayout) view
				.findViewById(R.id.btnGiveFeedback);
		btnSendMail = (RelativeLayout) view.findViewById(R.id.btnSendMail);
		btnHelp = (RelativeLayout) view.findViewById(R.id.btnHelp);
		btnAbout = (RelativeLayout) view.findViewById(R.id.btnAbout);
		btnDialMenaConf = (RelativeLayout) view
				.findViewById(R.id.btnDialMenaConf);
		btnDialHelpdesk = (RelativeLayout) view
				.findViewById(R.id.btnDialHelpdesk);
		btnCCD = (RelativeLayout) view.findViewById(R.id.btnCCD);
		btnPeopleNearMe = (RelativeLayout) view
				.findViewById(R.id.btnPeopleNearMe);
		toggle3G = (ToggleButton) view.findViewById(R.id.btn_toggle_3g);
		// The toggle starts unchecked when the preference has never been written.
		toggle3G.setChecked(preferences.getBoolean(getResources().getString(R.string.is3G), false));

		btnDeactivate.setOnClickListener(this);
		btnGiveFeedback.setOnClickListener(this);
		btnSendMail.setOnClickListener(this);
		btnHelp.setOnClickListener(this);
		btnAbout.setOnClickListener(this);
		btnDialMenaConf.setOnClickListener(this);
		btnDialHelpdesk.setOnClickListener(this);
		btnCCD.setOnClickListener(this);
		btnPeopleNearMe.setOnClickListener(this);
		toggle3G.setOnClickListener(this);
		btnConnectVPN.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btnDeactivate) {
			// When the Linphone manager does not exist there are no calls to check, so the else
			// branch opens the deactivation screen directly.
			if (LinphoneManager.isInstanciated()
					&& LinphoneManager.getInstance() != null) {
				// Deactivation is only allowed while no call is in progress
				if (LinphoneManager.getLc().getCalls().length <= 0) {
					Intent intent = new Intent(getActivity(),
							DeactivateActivity.class);
					getActivity().startActivity(intent);

				}
			} else {
				Intent intent = new Intent(getActivity(),
						DeactivateActivity.class);
				getActivity().startActivity(intent);

			}

		} else if (id == R.id.btnVpn) {

			// If the VPN app is installed and a non-empty username is stored, the username goes to
			// its activity as EXTRA_TEXT; with an empty username nothing happens. If it is not
			// installed, its store listing opens, and a failure such as no app handling the market
			// scheme is only printed.
			if (appInstalledOrNot(CONNECTMEVPN_PACKAGE)) {
				String username = preferences.getString(
						getString(R.string.connectmeuser), "");
				if ((username != null && !username.equals(""))) {
					Intent LaunchIntent = new Intent(Intent.ACTION_SEND);
					LaunchIntent
							.setClassName(CONNECTMEVPN_PACKAGE,
									"org.strongswan.android.ui.MainActivity");
					LaunchIntent.putExtra(Intent.EXTRA_TEXT, username);
					getActivity().startActivity(LaunchIntent);
				}
			} else {
				try {
					Intent connectMeVPN = new Intent(Intent.ACTION_VIEW);
					connectMeVPN.setData(Uri
							.parse("market://details?id=" + CONNECTMEVPN_PACKAGE));
					getActivity().startActivity(connectMeVPN);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		else if (id == R.id.btnGiveFeedback) {
			try {
				String appPackageName = context.getPackageName();
				System.out.println("appPackageName: " + appPackageName);
				Intent marketIntent = new Intent(Intent.ACTION_VIEW, (Uri
						.parse("market://details?id=" + appPackageName)));
				// NO_HISTORY keeps the store page out of the back stack once the user leaves it;
				// any failure to start it is ignored.
				marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
						| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				startActivity(marketIntent);
			} catch (Exception e) {

			}
		} else if (id == R.id.btnSendMail) {
			String[] CC = {};
			TelephonyManager manager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			String carrierName = manager.getNetworkOperatorName();

			String sim_country_code = preferences.getString(
					getString(R.string.logged_phone_code), "");
			String number = preferences.getString(
					getString(R.string.logged_phone_number), "");
			String osVersion = android.os.Build.VERSION.RELEASE;
			String appVersion = getAppVersion();
			String deviceModel = getDeviceModel();

			try {
				jsonObj = new JSONObject();
				jsonObj.put("os", "Android");
				jsonObj.put("osVersion", osVersion);
				jsonObj.put("deviceModel", deviceModel);
				jsonObj.put("serviceProvider", carrierName);
				jsonObj.put("countryCode", sim_country_code);
				jsonObj.put("UserPhoneNumber", number);
				jsonObj.put("appVersion", appVersion);
			} catch (JSONException e) {

				e.printStackTrace();
			}

			// The object is rebuilt on every click, so the file always holds the current values;
			// an empty preference gives an empty string in the JSON.
			String content = jsonObj.toString();
			try {
				// The same cache file is overwritten each time; if writing fails the error is
				// printed and the mail is still composed.
				FileWriter fw = new FileWriter(new File(context.getCacheDir(), "mail.json"));
				BufferedWriter bw = new BufferedWriter(fw);
				bw.write(content);
				bw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			Intent emailIntent = new Intent(android.content.Intent.ACTION_VIEW);
			// The mailto URI has no recipient; the helpdesk address is passed in EXTRA_EMAIL
			// instead.
			Uri data = Uri.parse("mailto:?subject=connectMEPlus"
					+ "&body=");

			emailIntent.setData(data);
			emailIntent.putExtra(
					android.content.Intent.EXTRA_EMAIL,
					new String[] { "helpdesk@mail.example" });
			emailIntent.putExtra(android.content.Intent.EXTRA_CC, CC);
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					"connectMEPlus");
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
			// getUriForFile requires a provider with the authority "<package>.files" declared in
			// the manifest and covering the cache directory; otherwise it throws
			// IllegalArgumentException. The grant flag below lets the mail app read the
			// attachment.
			emailIntent.putExtra(android.content.Intent.EXTRA_STREAM,
					FileProvider.getUriForFile(context, context.getPackageName() + ".files", new File(context.getCacheDir(), "mail.json")));
			emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			try {
				startActivity(emailIntent);

			} catch (ActivityNotFoundException ex) {
				Toast.makeText(context,
						"There is no email client installed.",
						Toast.LENGTH_SHORT).show();
			}

		} else if (id == R.id.btnHelp) {
			LinphoneActivity.instance().addHelpPage();

		} else if (id == R.id.btnAbout) {
			Intent intent = new Intent(context, AboutConnectMEPlus.class);
			getActivity().startActivity(intent);

		} else if (id == R.id.btnDialMenaConf) {
			loadAddInstantConferencePage();
			// startActivity returns before the new activity is created, so the flag is already
			// false by the time AddInstantConference starts.
			ChatUtils.CONF_FROM_CHAT_ACTIVITY = false;

		} else if (id == R.id.btnDialHelpdesk) {
			LinphoneActivity.instance().addHelpDeskPage();
		} else if (id == R.id.btnCCD) {
			LinphoneActivity.instance().addConferencePageBack();

		} else if (id == R.id.btn_toggle_3g) {
			toggleAction();
		} else if (id == R.id.btnPeopleNearMe) {
			loadNearByPeople();

		}
	}

	public void loadAddInstantConferencePage() {
		Intent intentAddConference = new Intent(getActivity(),
				AddInstantConference.class);
		startActivity(intentAddConference);

	}

	public void loadConfigurableConferencePage() {

	}

	public void loadNearByPeople() {
		chkforGPS();
	}

	private void chkforGPS() {
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		// When GPS is off an alert is shown instead of the page; the user must return and tap
		// again after enabling it.
		if (!locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			createGpsDisabledAlert();
		} else {
			LinphoneActivity.instance().addNearPeoplePage();
		}

	}

	private void createGpsDisabledAlert() {

		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(getResources().getString(R.string.app_name));
		alert.setMessage("Your GPS is disabled! Would you like to enable it in settings now?");
		alert.setPositiveButton("Enable GPS",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The progress dialog is non-cancelable and stays up until the worker
						// thread returns from showGpsOptions.
						AsyncShowGPS asyncShowGPS = new AsyncShowGPS();
						asyncShowGPS.execute();
						dialog.dismiss();
					}
				});
		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				});
		alert.show();
	}

	public class AsyncShowGPS extends
			AsyncTask<ArrayList<String>, Void, ArrayList<String>> {

		ProgressDialog progressDialog;
		ArrayList<String> ret;

		@Override
		protected void onPreExecute() {
			ret = new ArrayList<String>();
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(getResources().getString(
					R.string.load_location_settings));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected ArrayList<String> doInBackground(
				ArrayList<String>... passing) {
			try {
				showGpsOptions();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return ret;
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			progressDialog.dismiss();
		}
	}

	private void showGpsOptions() {
		Intent gpsOptionsIntent = new Intent(
				android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivity(gpsOptionsIntent);
	}

	/**
	 * Reads the stored number, which is an empty string if it was never set, wraps it in an
	 * AddressText with a display name, and places the call only when no call is active; any
	 * exception is printed and ignored.
	 */
	public void dialMenaConference() {
		try {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			String dialMenaConf = prefs
					.getString(
							getResources().getString(
									R.string.pref_menaconference_num), "");
			LinphoneManager.AddressType addressAct = new AddressText(context, null);
			addressAct.setDisplayedName("MENA Conference");
			addressAct.setText(dialMenaConf);
			if (LinphoneManager.getLc().getCallsNb() == 0) {
				LinphoneManager.getInstance().newOutgoingCall(addressAct);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same steps as dialMenaConference, using the helpdesk number preference and display name.
	 */
	public void dialHelpdesk() {
		try {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			String dialHelpdesk = prefs.getString(
					getResources().getString(R.string.pref_helpdesk_num), "");
			LinphoneManager.AddressType addressAct = new AddressText(context, null);
			addressAct.setDisplayedName("Helpdesk");
			addressAct.setText(dialHelpdesk);
			if (LinphoneManager.getLc().getCallsNb() == 0) {
				LinphoneManager.getInstance().newOutgoingCall(addressAct);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (getActivity()!=null){
			getActivity().getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);}

	}

	/**
	 * Returns the installed versionName, or an empty string if the package lookup fails.
	 */
	public String getAppVersion() {
		String version = "";
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(),
					0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return version;
	}

	/**
	 * When the model already starts with the manufacturer it is used alone: manufacturer "acme",
	 * model "acme X1" gives "Acme X1"; model "X1" gives "Acme X1" as well.
	 */
	public String getDeviceModel() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	/**
	 * Only the first character is changed; null or empty input gives "", and a string already
	 * starting in upper case is returned unchanged.
	 */
	private String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	private void toggleAction() {
		// The click has already flipped the toggle, so checked here means the user is turning 3G
		// on. Turning it on needs confirmation, while turning it off is saved at once. Closing the
		// dialog with back leaves the preference unchanged and the toggle off.
		if (toggle3G.isChecked()) {

			// Keep the toggle off until the user confirms
			toggle3G.setChecked(false);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage("connectMEPlus would like to access your 3G");
			builder.setCancelable(true);
			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							editor = preferences.edit();
							editor.putBoolean(
									getResources().getString(R.string.is3G),
									true);
							// commit writes synchronously, so the value is stored before the
							// toggle is updated.
							editor.commit();

							toggle3G.setChecked(true);
							dialog.cancel();
						}
					});
			builder.setNegativeButton("Don't allow",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							editor = preferences.edit();
							editor.putBoolean(
									getResources().getString(R.string.is3G),
									false);
							editor.commit();

							toggle3G.setChecked(false);
							dialog.cancel();
						}
					});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		} else {
			editor = preferences.edit();
			editor.putBoolean(getResources().getString(R.string.is3G), false);
			editor.commit();
			toggle3G.setChecked(false);
		}

	}

	/**
	 * Returns true only when the package manager finds the package; NameNotFoundException means it
	 * is not installed.
	 */
	private boolean appInstalledOrNot(String packageName) {
		PackageManager packageManager = context.getPackageManager();
		boolean app_installed = false;
		try {
			packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}
}
