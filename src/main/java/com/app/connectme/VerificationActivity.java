/*
 * Runs the phone-number verification step of sign-up. On creation it saves the full number from
 * the launching intent, starts a ten-second countdown and asks for any missing contacts, storage,
 * audio or camera permission. One button does two jobs, chosen by its current text: resend runs
 * RegisterTask and validate runs ValidateCodeTask, and both make SOAP calls through
 * WebserviceHelper off the main thread. A successful validation stores the SIP and server details
 * in the default shared preferences, marks the user verified and registered, and opens
 * ProfileSetting. The timer and key views sit in static fields, so stopProgressTimer works without
 * an instance but only after startProgressTimer has set the timer.
 */
package com.app.connectme;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.app.connectme.customui.CustomProgressDialog;
import com.app.connectme.database.DatabaseManager;
import com.app.connectme.utils.CountryDatabaseUtils;
import com.app.connectme.utils.InternetUtils;
import com.app.connectme.utils.Utils;
import com.app.connectme.utils.WebserviceHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.ContactsManager;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneLauncherActivity;
import org.linphone.LinphoneService;
import org.linphone.compatibility.Compatibility;

public class VerificationActivity extends Activity implements View.OnClickListener{

	int total = 0;
	String phone_number = "";
	String country_code="";
	String country_name="";
	String email="";
	String number="";
	String mailId = "";
	String time = "";
	String name = "";
	String urlpic	= null;
	String urlthum	= null;
	byte[] bArray 		= null;
	byte[] bArray_thum = null;
	/**
	 * Static and replaced on each startProgressTimer call, so stopProgressTimer cancels only the
	 * most recently started countdown.
	 */
	static CountDownTimer cdt;
	/**
	 * These public static views point at the views of the most recently created instance, so code
	 * outside this activity can reach them.
	 */
	public static ProgressBar progressBar;
	TextView txtTimer;
	public static LinearLayout progressHolder;
	public static LinearLayout txtHolder;
	public static TextView txtMsgText;
	public static Button btnVerifyCode;
	public static EditText edtVerifyCode1;
	Boolean isResend = false;
	private long wait_time_sms=60000; // In millisecond
	/**
	 * Counts every resend tap that reaches retrySMSSending, whether or not a request is then sent.
	 */
	int retry_attempts = 0;
	String status = "";
	String xmpp_server = "";
	String sip_domain = "";
	String sipId;
	String sipPassword;
	String sipDomain;
	String connectMECredit;
	String connectMEActiveNo;
	String connectMEMenaConfNumber;
	String connectMEHelpDeskNumber;
	String connectMEName;
	String connectMEEmail;
	String connectMEAppVersion;
	String connectMEACTNumber;
	ConnectMEPlus connectMEService;
	DatabaseManager db;
	CountryDatabaseUtils dbHelper;
	WebserviceHelper service;
	SharedPreferences sharedpreferences;
	InternetUtils net;
	SharedPreferences prefs;
	ProgressBar progressBarCustom;
	TextView txtProgressCustom;
	LinearLayout progressHolderCustom;
	int progress;
	/**
	 * One editor on the default preferences, shared by onCreate, setIsVerifiedValue,
	 * setUserRegistrationDetailsToPreference and ValidateCodeTask; each commit also writes any
	 * puts still pending from the others.
	 */
	SharedPreferences.Editor editor;
	
	String loginUsername;
	String loginPassword;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window resizes when the soft keyboard opens, so the code field and button stay above
		// it.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setContentView(R.layout.activity_verification);
		setTitle(getResources().getString(R.string.verify_account));

		prefs=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		editor = prefs.edit();		
		
		service					=	new WebserviceHelper();
		db						=	new DatabaseManager(getApplicationContext());
		connectMEService	=	new ConnectMEPlus();
		net 					=	new InternetUtils(getApplicationContext());
		
		progressBarCustom 		= 	(ProgressBar) findViewById(R.id.profile_progress);
		// The custom progress views stay hidden until one of the web service tasks shows them in
		// its onPreExecute.
		progressBarCustom.setVisibility(View.INVISIBLE);
		txtProgressCustom 		= 	(TextView)findViewById(R.id.progressText);
		txtProgressCustom.setVisibility(View.INVISIBLE);
		progressHolderCustom	=	(LinearLayout)findViewById(R.id.progressHolderCustom);
		progressHolderCustom.setVisibility(View.INVISIBLE);
	
		Bundle extras = getIntent().getExtras();
		// Without extras all four fields stay empty, so number becomes "". A missing key yields
		// null, and string concatenation then produces the text "null".
		if (extras != null) {
			country_code = extras.getString("country_code");
			phone_number = extras.getString("phone_num");	
			country_name = extras.getString("country_name");
			email = extras.getString("email");	
		}
		// The number keeps its plus sign, e.g. "+1" and "5550100" give "+15550100". The web
		// service calls strip the plus instead.
		number = country_code+phone_number;
		editor.putString(getString(R.string.logged_phone_number), number);
		editor.putString(getString(R.string.logged_phone_code), country_code);
		editor.commit();
		
		progressBar 			= 	(ProgressBar) findViewById (R.id.progressBar);
		txtTimer 				= 	(TextView)findViewById(R.id.textTimer);
		progressHolder 		= 	(LinearLayout)findViewById(R.id.progressHolder);
		txtMsgText 				= 	(TextView)findViewById(R.id.txtMsgText);
		btnVerifyCode 			= 	(Button)findViewById(R.id.btn_varifycode);
		btnVerifyCode.setOnClickListener(this);
		txtHolder					= 	(LinearLayout)findViewById(R.id.txtHolder);
		edtVerifyCode1 		= 	(EditText)findViewById(R.id.edtVerifyCode1);	
		edtVerifyCode1.requestFocus();
		StringBuilder sb1 = new StringBuilder();
		edtVerifyCode1.addTextChangedListener(new TextWatcher(){
			
			// A complete six-digit code turns the resend button into the validate button
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Log.i("wave","edtVerifyCode1.length() >> "+edtVerifyCode1.length());
				// onClick picks its action from the text set here. Typing the sixth character
				// switches the button to validate, deleting one switches it back to resend, and
				// lengths above six keep the last text.
				if(edtVerifyCode1.length() < 6) {
					btnVerifyCode.setVisibility(View.VISIBLE);
					txtMsgText.setVisibility(View.VISIBLE);
					txtMsgText.setText(getResources().getString(R.string.sms_not_received));
					btnVerifyCode.setText(getResources().getString(R.string.resend));

				} else if(edtVerifyCode1.length() == 6) {
					btnVerifyCode.setVisibility(View.VISIBLE);
					txtMsgText.setVisibility(View.VISIBLE);
					txtMsgText.setText(getResources().getString(R.string.message_received));
					btnVerifyCode.setText(getResources().getString(R.string.validate_code));
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				if (sb1.length() == 1) {
					sb1.deleteCharAt(0); 
				}
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(sb1.length() == 0){
					edtVerifyCode1.requestFocus();
				}
			}
		});
		// Started after all the static views are assigned, because the timer callbacks use
		// progressHolder, txtHolder, txtMsgText, btnVerifyCode and edtVerifyCode1.
		startProgressTimer();

        // When contacts access is already granted, contacts are loaded at once and
        // LinphoneActivity is flagged as having fetched them. Otherwise a request is made, and
        // each missing permission below gets its own request code through Utils.
        if (getPackageManager().checkPermission(Manifest.permission.READ_CONTACTS, getPackageName())
                == PackageManager.PERMISSION_GRANTED) {
            ContactsManager.getInstance().enableContactsAccess();
			ContactsManager.getInstance().fetchContacts();
			LinphoneActivity.fetchedContactsOnce = true;
        } else {
            Utils.requestContactsPermission(5, this, this);
        }
        if (getPackageManager().checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, getPackageName())
                != PackageManager.PERMISSION_GRANTED) {
            Utils.requestWriteExtStoragePermission(2, this, this);
        }

		if (getPackageManager().checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, getPackageName())
				!= PackageManager.PERMISSION_GRANTED) {
			Utils.requestReadExtStoragePermission(1, this, this);
		}
		if (getPackageManager().checkPermission(Manifest.permission.RECORD_AUDIO, getPackageName()) != PackageManager.PERMISSION_GRANTED) {
            Utils.requestRecordAudioPermission(6, this, this);
        }
		if (getPackageManager().checkPermission(Manifest.permission.CAMERA, getPackageName()) != PackageManager.PERMISSION_GRANTED) {
            Utils.requestRecordVideoPermission(4, this, this);
		}
	}
	
	/**
	 * Sets or clears only the translucent status bit by OR-ing it in or masking it out, so the
	 * window's other flags are kept.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setTranslucentStatus(boolean on) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}

	@Override
	public void onBackPressed() {
			Intent backToRegisteration = new Intent(VerificationActivity.this, RegistrationActivity.class);
			backToRegisteration.putExtra("country_code", country_code);
			backToRegisteration.putExtra("phone_num", phone_number);	
			backToRegisteration.putExtra("country_name", country_name);
			backToRegisteration.putExtra("email", email);	
			startActivity(backToRegisteration);	
			finish();
	}
	
	/**
	 * The write goes through the shared editor, not through the preferences just fetched, so
	 * commit also flushes any other pending puts.
	 */
	public void setIsVerifiedValue(boolean status) {
		sharedpreferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor.putBoolean("isVerified", status);
		editor.commit();
	}
	
	public void startProgressTimer() {
		// The countdown runs for 10 s and ticks once a second. When it finishes, the waiting view
		// is replaced by the "SMS not received" text and a resend button, unless the whole code
		// was typed meanwhile.
		cdt = new CountDownTimer(10000, 1000) {
			public void onFinish() {
				progressHolder.setVisibility(View.INVISIBLE);
				txtHolder.setVisibility(View.VISIBLE);
				if(edtVerifyCode1.length() == 6)
					return;
				txtMsgText.setVisibility(View.VISIBLE);
				txtMsgText.setText(getResources().getString(R.string.sms_not_received));
				btnVerifyCode.setVisibility(View.VISIBLE);
				btnVerifyCode.setText(getResources().getString(R.string.resend));
			}
			public void onTick(long millisUntilFinished) {
				progressHolder.setVisibility(View.VISIBLE);
				progressBar.setProgress(total);
				  // For example 7400 ms left gives seconds 7, min 0 and sec 7, shown as "00:07";
				  // single digits are padded to two.
				  long seconds = millisUntilFinished / 1000;
				  long min = (seconds / 60) % 60;
				  long sec = seconds % 60;
				  String strSec, strMin;
				  if(min < 10) strMin = "0"+min; else strMin = ""+min;
				  if(sec < 10) strSec = "0"+sec; else strSec = ""+sec;
				  String time = strMin+":"+strSec;
				  txtTimer.setText(time);
				progressBar.incrementProgressBy(1);
				// Elapsed share of the 10 s as a percentage, e.g. 7400 ms left gives (2600 /
				// 10000) * 100 = 26. This overwrites the earlier setProgress and increment, so the
				// bar follows elapsed time rather than the tick count.
				int dtotal = (int) (((10000 - millisUntilFinished) / (double)10000) * 100);
				progressBar.setProgress(dtotal);
			}
		}.start();
	}
	
	/**
	 * Stops the pending countdown so its onFinish no longer runs. It needs startProgressTimer to
	 * have run first, since cdt is null until then.
	 */
	public static void stopProgressTimer() {
		cdt.cancel();
	}
	
	public void retrySMSSending() {
		// The counter goes up before the connectivity check. With a connection a new RegisterTask
		// is built each time, because an AsyncTask instance can be executed only once.
		retry_attempts++;
		if(net.isConnectedToInternet()){
			RegisterTask regTask = new RegisterTask();
			// An empty varargs array; doInBackground does not read its argument.
			regTask.execute(new ArrayList[0]);
		}
		else {
			Toast.makeText(getApplicationContext(), "Please check network connectivity..", Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.registration, menu);
		return true;
	}
	
	public String getOSVersion() {
		return android.os.Build.VERSION.RELEASE;
	}
	
	/**
	 * Returns the versionName of this package, or "" when the package lookup fails.
	 */
	public String getAppVersion() {
		String version = "";
		try {
		    PackageManager manager = this.getPackageManager();
		    PackageInfo info = manager.getPackageInfo(
		    		this.getPackageName(), 0);
		    version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return version;
	}
	
	/**
	 * The manufacturer is prefixed only when the model does not already start with it. For example
	 * maker "maker" and model "X1" give "Maker X1", while model "maker X1" gives "Maker X1" from
	 * the model alone.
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
	 * Only the first character can change. Null or empty input gives "", and input that already
	 * starts in upper case comes back unchanged.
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

	@Override
	public void onClick(View v) {
		// The action depends on the button's visible text, which the text watcher, the timer and
		// both tasks set. Any other text does nothing.
		if(v == btnVerifyCode) {
			if(btnVerifyCode.getText().toString().equals(getResources().getString(R.string.validate_code))) {
				validateCode();
			} else if(btnVerifyCode.getText().toString().equals(getResources().getString(R.string.resend))) {
				retrySMSSending();
			}
		}
	}

	public void validateCode() {
		// Same pattern as retrySMSSending: a new task per tap when online, otherwise a toast and
		// no request.
		if(net.isConnectedToInternet()){
			ValidateCodeTask verifyCode = new ValidateCodeTask();
			verifyCode.execute(new ArrayList[0]);
		}
		else {
			Toast.makeText(getApplicationContext(), "Please check network connectivity..", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the server to register the number again, which resends the code. The outcome travels in
	 * the returnData field, not in the task's return value.
	 */
	class RegisterTask extends AsyncTask<ArrayList<String>, Void, ArrayList<String>> {
		CustomProgressDialog progressDialog;
		ArrayList<String> ret;
		String returnData = "";
		String osVersion = "";
		String appVersion = "";
		String deviceModel = "";

		@Override
		protected void onPreExecute() {
			// onPreExecute already runs on the UI thread, where runOnUiThread runs the Runnable at
			// once. So the OS version, app version and model are set before doInBackground reads
			// them. Disabling the button blocks a second request until onPostExecute enables it
			// again.
			runOnUiThread(new Runnable(){
				public void run(){
					progressBarCustom.setVisibility(View.VISIBLE);
					txtProgressCustom.setVisibility(View.VISIBLE);
					progressHolderCustom.setVisibility(View.VISIBLE);
					txtProgressCustom.setText("");
					osVersion = getOSVersion();
					appVersion = getAppVersion();
					deviceModel = getDeviceModel();
					btnVerifyCode.setEnabled(false);
				}
		    });
		}

		@Override
		protected ArrayList<String> doInBackground(ArrayList<String>... passing) {
			try {
				String NAMESPACE = service.getNamespace();
				String SOAP_ACTION = service.registerUser(false);
				String METHOD_NAME = service.registerUser(true);
				String URL = service.getServiceURL();

				// The plus sign is removed from the country code, e.g. "+1" and "5550100" are sent
				// as "15550100". The device token is read from LinphoneLauncherActivity.gcmRegID
				// when the request is built.
				Object[][] reqParamArray = {{"secrettoken", ConnectMEPlus.WEBSERVICE_SECRET_TOKEN},
										{"phonenumber", country_code.replace("+", "")+phone_number},
										{"email", email},
										{"device", "ANDROID"},
										{"devicetoken", LinphoneLauncherActivity.gcmRegID},
										{"osversion", osVersion},
										{"appversion", appVersion},
										{"modelname", deviceModel}
								};

				returnData = service.getHttpTransportResponse(NAMESPACE, SOAP_ACTION, METHOD_NAME, URL, reqParamArray, VerificationActivity.this);
				// A null response becomes "". If an exception is thrown, returnData keeps its
				// previous value, "" for a new task.
				if(returnData == null) {
					returnData = "";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// ret is never assigned, so the result passed to onPostExecute is null; onPostExecute
			// reads returnData instead.
			return ret;

		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			Log.i("wave","!!!Return Data >> "+returnData);				
			if(returnData != null || returnData != "") {
				// The server reply is matched as plain text: "Phone number already registered"
				// shows that message, "Success" restarts the wait for the SMS, and "Failed" or any
				// other text shows the unable-to-send dialog.
				if(returnData.equals("Phone number already registered")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(VerificationActivity.this);
					builder.setTitle(getResources().getString(R.string.app_name));
					builder.setMessage("Phone number already registered");
					builder.setCancelable(true);
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				} else {
					if(returnData.equals("Success")) {
						progressBarCustom.setVisibility(View.INVISIBLE);
						txtProgressCustom.setVisibility(View.INVISIBLE);
						progressHolderCustom.setVisibility(View.INVISIBLE);
						txtHolder.setVisibility(View.INVISIBLE);
						txtMsgText.setVisibility(View.INVISIBLE);
						progressHolder.setVisibility(View.VISIBLE);
						// The button offers validation again, but the next edit of the code field
						// resets its text by length.
						btnVerifyCode.setText(getResources().getString(R.string.validate_code));
						// Starts a fresh ten-second countdown, and cdt now refers to this new
						// timer.
						startProgressTimer();

					} else if(returnData.equals("Failed")) {
						AlertDialog.Builder builder = new AlertDialog.Builder(VerificationActivity.this);
						builder.setTitle(getResources().getString(R.string.app_name));
						builder.setMessage(getResources().getString(R.string.unable_to_send_msg));
						builder.setCancelable(true);
						builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
						AlertDialog alertDialog = builder.create();
						alertDialog.show();
						progressBarCustom.setVisibility(View.INVISIBLE);
						txtProgressCustom.setVisibility(View.INVISIBLE);
						progressHolderCustom.setVisibility(View.INVISIBLE);
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(VerificationActivity.this);
						builder.setTitle(getResources().getString(R.string.app_name));
						builder.setMessage(getResources().getString(R.string.unable_to_send_msg));
						builder.setCancelable(true);
						builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
						AlertDialog alertDialog = builder.create();
						alertDialog.show();
						progressBarCustom.setVisibility(View.INVISIBLE);
						txtProgressCustom.setVisibility(View.INVISIBLE);
						progressHolderCustom.setVisibility(View.INVISIBLE);
					}
				}
			}
			// Reached on every path, so the button disabled in onPreExecute is always enabled
			// again.
			btnVerifyCode.setEnabled(true);
		}
	}
		
	/**
	 * Sends the number and the typed code to the validateToken method and reads the reply as JSON.
	 * On success it stores the account details and leaves for ProfileSetting.
	 */
	class ValidateCodeTask extends AsyncTask<ArrayList<String>, Void, ArrayList<String>> {
		CustomProgressDialog progressDialog;
		ArrayList<String> ret;
		String returnData = "";
		String codeToVerify = "";

		@Override
		protected void onPreExecute() {
			runOnUiThread(new Runnable(){
				public void run(){
					progressBarCustom.setVisibility(View.VISIBLE);
					txtProgressCustom.setVisibility(View.VISIBLE);
					progressHolderCustom.setVisibility(View.VISIBLE);
					txtProgressCustom.setText("Validating code");
					btnVerifyCode.setEnabled(false);
					// The code is copied on the UI thread here because doInBackground must not
					// read the EditText.
					codeToVerify = edtVerifyCode1.getText().toString();
				}
			});
		}

		@Override
		protected ArrayList<String> doInBackground(ArrayList<String>... passing) {
			try {
				String NAMESPACE = service.getNamespace();
				String SOAP_ACTION = service.validateToken(false);
				String METHOD_NAME = service.validateToken(true);
				String URL = service.getServiceURL();

				Object[][] reqParamArray = {{"secrettoken", ConnectMEPlus.WEBSERVICE_SECRET_TOKEN},
										{"phonenumber", country_code.replace("+", "")+phone_number},
										{"token", codeToVerify}
								};

				returnData = service.getHttpTransportResponse(NAMESPACE, SOAP_ACTION, METHOD_NAME, URL, reqParamArray, VerificationActivity.this);
				Log.i("cmp", "connectME validate Return data received >> "+(returnData != null));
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
			try {
				// A reply that is not JSON, including "", throws here. A missing key throws at its
				// getString, which skips the later fields and the preference write. status then
				// keeps its previous value, which is "" at first.
				JSONObject jsonRes = new JSONObject(returnData);
				Log.e("connetME"," jsonRes need " + jsonRes.optString("status"));

				status = jsonRes.getString("status");
				xmpp_server = jsonRes.getString("xmpp_server");
				sip_domain = jsonRes.getString("sip_domain");
				sipPassword = jsonRes.getString("sip_pass");
				connectMEACTNumber = jsonRes.getString("act_number");
				connectMEHelpDeskNumber = jsonRes.getString("helpdesk");
				connectMEMenaConfNumber = jsonRes.getString("menaconference");


				String phone_num = country_code+phone_number;
				// The SIP id is the number without its plus sign, and it also serves as the
				// account username below.
				sipId = phone_num.replace("+", "");
	
				// Stores the XMPP server, the SIP domain (under the key "sip_server") and the
				// conference number through the shared editor.
				setUserRegistrationDetailsToPreference(xmpp_server, sip_domain,connectMEMenaConfNumber);
			}catch (JSONException e) {
				e.printStackTrace();
			}
			if((returnData != null || returnData != "") && (status != null || status != "")) {
				// The JSON status picks the outcome: already registered, success, invalid token,
				// or any other value (including "" after a parse failure), which shows the
				// unable-to-send dialog.
				if(status.equals("Phone number already registered")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(VerificationActivity.this);
					builder.setTitle(getResources().getString(R.string.app_name));
					builder.setMessage("Phone number already registered");
					builder.setCancelable(true);
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
					progressBarCustom.setVisibility(View.INVISIBLE);
					txtProgressCustom.setVisibility(View.INVISIBLE);
					progressHolderCustom.setVisibility(View.INVISIBLE);
				} else {
					if(status.equals("Success")) {
						// The verified flag is committed first. manageAccounts then writes the
						// nine account values, each committed on its own.
						setIsVerifiedValue(true);
						// sipId is passed as both the username and the SIP id, and sipPassword as
						// both passwords.
						manageAccounts(sipId, sipPassword, sipId, sipPassword, sip_domain, xmpp_server, connectMEACTNumber, connectMEHelpDeskNumber, connectMEMenaConfNumber);

						progressHolderCustom.setVisibility(View.GONE);
						Intent mainScreenIntent = new Intent(VerificationActivity.this, ProfileSetting.class);
						startActivity(mainScreenIntent);
						// These values are written after ProfileSetting is started but before this
						// activity finishes.
						editor.putString("user_number", number);
						editor.putBoolean("isRegistered", true);
						editor.commit();

						finish();
					} else if(status.equals("Invalid token")) {
						AlertDialog.Builder builder = new AlertDialog.Builder(VerificationActivity.this);
						builder.setTitle(getResources().getString(R.string.app_name));
						builder.setMessage("Invalid Token");
						builder.setCancelable(true);
						builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
						AlertDialog alertDialog = builder.create();
						alertDialog.show();
						txtHolder.setVisibility(View.VISIBLE);
						txtMsgText.setVisibility(View.VISIBLE);
						txtMsgText.setText(getResources().getString(R.string.try_resending));
						progressBarCustom.setVisibility(View.INVISIBLE);
						txtProgressCustom.setVisibility(View.INVISIBLE);
						progressHolderCustom.setVisibility(View.INVISIBLE);
						btnVerifyCode.setText(getResources().getString(R.string.resend));
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(VerificationActivity.this);
						builder.setTitle(getResources().getString(R.string.app_name));
						builder.setMessage(getResources().getString(R.string.unable_to_send_msg));
						builder.setCancelable(true);
						builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
						AlertDialog alertDialog = builder.create();
						alertDialog.show();
						progressBarCustom.setVisibility(View.INVISIBLE);
						txtProgressCustom.setVisibility(View.INVISIBLE);
						progressHolderCustom.setVisibility(View.INVISIBLE);
					}
				}
			}
			btnVerifyCode.setEnabled(true);
		}
	}

	/**
	 * The first line's return value is discarded; all writes go through the shared editor and are
	 * committed together.
	 */
	public void setUserRegistrationDetailsToPreference(String xmpp_server, String sip_server,String menaconference) {
		PreferenceManager.getDefaultSharedPreferences(this);
		editor.putString("xmpp_server", xmpp_server);
		editor.putString("sip_server", sip_server);
		editor.putString("menaconference", menaconference);
		editor.commit();
	}

	private void writePreference(int key, String value){
		// Looks up the preference key by its string resource id and commits the value at once with
		// its own editor, separate from the shared one.
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		mPref.edit().putString(getString(key), value).commit();
	}

	/**
	 * Stores the SIP account credentials in the default preferences.
	 */
	protected void updateSIPDetails(String sipId, String sipPassword, String sipDomain) {
		// Each value is committed separately through writePreference; the version check after it
		// only logs.
		writePreference(R.string.pref_username_key, sipId);
		writePreference(R.string.pref_passwd_key, sipPassword);
		writePreference(R.string.pref_domain_key, sipDomain);

		System.out.println("android.os.Build.VERSION.SDK_INT: " + android.os.Build.VERSION.SDK_INT);
		if (android.os.Build.VERSION.SDK_INT < 14) {
			System.out.println("Checked in here" + android.os.Build.VERSION.SDK_INT);
		}
		else {
			System.out.println("VPN support available");
		}
	}


	/**
	 * Writes nine preferences in a fixed pairing: username and password for the app account, then
	 * the SIP id, password and domain, the XMPP server, and the three service numbers.
	 */
	public void manageAccounts(String username,String password,String sipId,String sipPassword,String sipDomain,String xmpp_server, String act, String help_desk_num, String menaconferencenumber) {
		writePreference(R.string.connectmeuser, username);
		writePreference(R.string.connectmepassword, password);
		writePreference(R.string.pref_username_key,sipId);
		writePreference(R.string.pref_passwd_key,sipPassword);
		writePreference(R.string.pref_domain_key,sipDomain);
		writePreference(R.string.pref_xmpp_server,xmpp_server);
		writePreference(R.string.pref_actNumber, act);
		writePreference(R.string.pref_helpdesk_num, help_desk_num);
		writePreference(R.string.pref_menaconference_num, menaconferencenumber);
		// This version check only prints to standard output and does not change what is stored.
		System.out.println("android.os.Build.VERSION.SDK_INT: " + android.os.Build.VERSION.SDK_INT);
		if (android.os.Build.VERSION.SDK_INT < 14) {
			System.out.println("Checked in here" + android.os.Build.VERSION.SDK_INT);
		}
		else {
			System.out.println("VPN support available");
		}
	}

	/**
	 * Created only in gotoLinPhoneActivity. onServiceReady and ServiceWaitThread post to it, so
	 * that method must run before either of them.
	 */
	Handler mHandler;
	/**
	 * The waiting thread sets this back to null once it has posted the hand-off to onServiceReady.
	 */
	private ServiceWaitThread mThread;

	protected void onServiceReady() {
		// Registers LinphoneActivity as the screen to open on an incoming call. After 1000 ms it
		// starts LinphoneActivity with this activity's intent data and finishes this one.
		final Class<? extends Activity> classToStart = LinphoneActivity.class;

		Class<? extends Activity> receiverClass = LinphoneActivity.class;
		LinphoneService.instance().setActivityToLaunchOnIncomingReceived(receiverClass);

		mHandler.postDelayed(new Runnable() {
			public void run() {
				startActivity(new Intent().setClass(VerificationActivity.this, classToStart).setData(getIntent().getData()));
				finish();
			}
		}, 1000);
	}

	private void gotoLinPhoneActivity() {
		// Handler() binds to the looper of the calling thread, so later posts run there. The push
		// notification service is then set up through Compatibility.
		mHandler = new Handler();
		Compatibility.initPushNotificationService(this);
	}

	// Polls until the Linphone service is ready, then hands over to onServiceReady on the handler
	private class ServiceWaitThread extends Thread {
		public void run() {
			// Checks readiness every 30 ms with no time limit. An interrupt is turned into a
			// RuntimeException, which ends the thread without the hand-off.
			while (!LinphoneService.isReady()) {
				try {
					sleep(30);
				} catch (InterruptedException e) {
					throw new RuntimeException("waiting thread sleep() has been interrupted");
				}
			}
			// Posting through mHandler runs onServiceReady on the handler's thread, not on this
			// worker thread.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onServiceReady();
				}
			});
			mThread = null;
		}
	}
}
