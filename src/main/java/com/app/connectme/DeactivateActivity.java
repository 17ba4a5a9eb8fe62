/*
 * Offers one button that deactivates the account and wipes local data, then restarts the app. A
 * click while online first clears Linphone notifications and proxy configs on the UI thread. It
 * then starts a task that disconnects XMPP, reads the stored number, clears all default
 * preferences, sends the deactivation request, deletes the local database and empties the wave
 * folder on external storage. When the task finishes it relaunches the app in a fresh task. Once
 * deactivation starts, back presses are ignored, and any pause finishes the screen.
 */
package com.app.connectme;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.app.connectme.database.DatabaseManager;
import com.app.connectme.service.XMPPConnectService;
import com.app.connectme.utils.InternetUtils;
import com.app.connectme.utils.WebserviceHelper;

import java.io.File;
import java.util.ArrayList;

import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;

public class DeactivateActivity extends Activity {
	Context context;
	public Button deactivateButton;
	/**
	 * Set when deactivation starts and checked by onBackPressed, so the user cannot back out while
	 * the wipe is in progress.
	 */
	public boolean isDeactivateClicked;
	NotificationManager notificationManager;
	public WebserviceHelper webserviceHelper;
	SharedPreferences prefs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.deactivate);
		context = getApplicationContext();

		deactivateButton = (Button) findViewById(R.id.deactivate_button);

		prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		// When the activity is themed as a dialog, a touch outside it does not close it.
		setFinishOnTouchOutside(false);
		isDeactivateClicked = false;
		webserviceHelper = new WebserviceHelper();
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		deactivateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InternetUtils internetUtils = new InternetUtils(getApplicationContext());
				// When offline, nothing is cleared and no task runs; only a toast is shown.
				if(internetUtils.isConnectedToInternet()){
					isDeactivateClicked = true;
					notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					// These steps run before the background task, so notifications and proxy
					// configs are gone even if the web call fails later.
					LinphoneService.instance().removeMessageNotification();
					LinphoneService.instance().removeCustomNotification();
					LinphoneManager.getLc().clearProxyConfigs();
					DeActivateTask deActivateTask = new DeActivateTask();
					deActivateTask.execute();
				}else{
					Toast.makeText(getApplicationContext(), "Internet connection unavailable. Please try later", Toast.LENGTH_LONG).show();
				}

			}
		});

	}

	private void writePreference(int key, String value) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Any pause, including going to the background, ends this screen. Nothing here cancels a
		// running DeActivateTask, which carries on without it.
		finish();
	}

	@Override
	public void onBackPressed() {
		// Once deactivation has started, back presses are swallowed.
		if (!isDeactivateClicked) 
		super.onBackPressed();
	} 
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	class DeActivateTask extends
	AsyncTask<ArrayList<String>, Void, String> {

		ArrayList<String> ret;
		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(ArrayList<String>... passing) {
			try{
				DeactivateActivity.this.writePreference(R.string.pref_xmpp_server, "");
				DeactivateActivity.this.writePreference(R.string.pref_username_key, "");
				DeactivateActivity.this.writePreference(R.string.pref_domain_key, "");
				
				// The XMPP connection is a static field of the service, and it may not exist yet.
				if(XMPPConnectService.connection!=null)
					XMPPConnectService.connection.disconnect();
				
				// The number must be read before the preferences are cleared below. The plus sign
				// is stripped for the request, so "+15550100" is sent as "15550100".
				String number = prefs.getString("user_number", "");

				Object[][] reqParamArray = new Object[][] {
					{ "secrettoken", ConnectMEPlus.WEBSERVICE_SECRET_TOKEN },
					{"phonenumber", (number.replace("+", ""))},
					};
				String NAMESPACE = webserviceHelper.getNamespace();
				// The same helper method returns either the SOAP action or the method name,
				// depending on its flag, as assigned here.
				String SOAP_ACTION = webserviceHelper.deactivateAccount(false);
				String METHOD_NAME = webserviceHelper.deactivateAccount(true);
				String URL = webserviceHelper.getServiceURL();

				// commit() writes synchronously. The preferences are already empty when the web
				// call runs, so a failed call cannot bring them back.
				prefs.edit().clear().commit();
				
				// The response is not inspected. An exception here jumps to the empty catch, which
				// skips deleting the database and the files.
				webserviceHelper.getHttpTransportResponse(NAMESPACE, SOAP_ACTION,
						METHOD_NAME, URL, reqParamArray,
						getApplicationContext());
				DatabaseManager dbManager = new DatabaseManager(getApplicationContext());				
				dbManager.deleteDatabase();
				// Only the folder's direct entries are deleted. A subfolder that still has
				// contents stays, because File.delete does not remove a non-empty directory.
				File dir = new File(Environment.getExternalStorageDirectory() + "/" + "wave");
                if (dir.isDirectory()) 
                {
                   String[] children = dir.list();
                   for (int i = 0; i < children.length; i++) 
                   {
                      new File(dir, children[i]).delete();
                   }
                }
			}catch(Exception e) {
				
			}
			// The result is always null, and onPostExecute does not use it.
			return null;
		}
		

		@Override
		protected void onPostExecute(String result) {
			try{
			// Pops every entry on the fragment back stack before the relaunch.
			getFragmentManager().popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
			
				
			    // NEW_TASK together with CLEAR_TASK drops every activity in the current task, so
			    // the app starts again from its launcher activity. Any exception is swallowed,
			    // which leaves no relaunch.
			    Intent i = DeactivateActivity.this.getBaseContext().getPackageManager()
			             .getLaunchIntentForPackage( DeactivateActivity.this.getBaseContext().getPackageName() );
			    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			    DeactivateActivity.this.startActivity(i);
			} catch(Exception e) {}
		}
	}


}
