package com.app.connectme.service;

import android.Manifest;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import com.app.connectme.utils.Utils;

import org.linphone.ContactsManager;
import org.linphone.LinphoneActivity;
import org.linphone.LinphonePreferences;

/**
 * FetchContactsService : Asynchronous service to fetch contacts
 * @extends IntentService
 *
 */
public class FetchContactsService extends IntentService{
	/**
	 * Not used: onHandleIntent asks for the contacts permission with request code 5.
	 */
	private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 200;
	Context context;
	public boolean permissionAsked = false;
	public FetchContactsService() {
		  super("FetchContactsService");
		 }
	/* @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
    protected void onHandleIntent(Intent intent) {
            context = getApplicationContext();
           
           
            if (getPackageManager().checkPermission(Manifest.permission.WRITE_SYNC_SETTINGS, getPackageName()) == PackageManager.PERMISSION_GRANTED) {
			ContactsManager.getInstance().initializeSyncAccount(getApplicationContext(), getContentResolver());
           	} else {
           		ContactsManager.getInstance().initializeContactManager(getApplicationContext(), getContentResolver());
			}
           if (context.getPackageManager().checkPermission(Manifest.permission.READ_CONTACTS, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
        	   ContactsManager.getInstance().enableContactsAccess();
        	   ContactsManager.getInstance().fetchContacts();
 				// Marks that contacts have been loaded at least once.
 				LinphoneActivity.fetchedContactsOnce = true;
			} else {
				// A service has no window: the main screen that started it asks for the permission.
				Utils.requestPermission(Manifest.permission.READ_CONTACTS, 5, context, LinphoneActivity.instance());
				
			}
           
    }
	
	/**
	 * Requests the given permission once, together with the camera permission when video calls are enabled.
	 * @param permission
	 * @param result
	 * @void
	 */
	public void checkAndRequestPermission(String permission, int result) {
		if (getPackageManager().checkPermission(permission, getPackageName()) != PackageManager.PERMISSION_GRANTED) {
			// A service has no window: the main screen asks, as in onHandleIntent.
			if (!ActivityCompat.shouldShowRequestPermissionRationale(LinphoneActivity.instance(), permission)) {
				if (permissionAsked == false) {
					permissionAsked = true;
					if (LinphonePreferences.instance().shouldInitiateVideoCall() || LinphonePreferences.instance().shouldAutomaticallyAcceptVideoRequests()) {
						ActivityCompat.requestPermissions(LinphoneActivity.instance(), new String[]{Manifest.permission.CAMERA, permission}, result);
					} else {
						ActivityCompat.requestPermissions(LinphoneActivity.instance(), new String[]{permission}, result);
					}
				}
			}
		}
	}

}
