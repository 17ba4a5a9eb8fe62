/*
 * Reads the device's contacts that have phone numbers, sends their normalized numbers in batches
 * to a SOAP web service, and stores the matches and the full contact list through DatabaseManager.
 * onHandleIntent drives each run. It sets the static context and the download folder, calls
 * readContacts and cuts the result with chopped. For each batch it then calls getProfileDetails
 * when online, followed by matchContactsAndSave. Matched users with a thumbnail URL have it
 * fetched by downloadFile under their phone number. decodeSampledBitmapFromUri,
 * matchContactsAndSave and downloadFile read the static context, and downloadFile reads myDir, so
 * both must be set before those methods run.
 */
package com.app.connectme.service;

import android.Manifest;
import android.app.Activity;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;

import org.apache.http.util.ByteArrayBuffer;
import com.amazonaws.services.s3.AmazonS3Client;
import com.app.connectme.ConnectMEPlus;
import com.app.connectme.R;
import com.app.connectme.database.DatabaseManager;
import com.app.connectme.utils.Endpoints;
import com.app.connectme.utils.InternetUtils;
import com.app.connectme.utils.Utils;
import com.app.connectme.utils.WebserviceHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.Contact;
import org.linphone.ContactsManager;
import org.linphone.LinphoneActivity;
import org.linphone.compatibility.Compatibility;

public class ContactService extends IntentService {
	/**
	 * Set in onHandleIntent; static methods such as decodeSampledBitmapFromUri depend on it, so
	 * calling them before a run fails.
	 */
	public static Context context ;
	public ConnectMEPlus connectME;
	WebserviceHelper service;
	SharedPreferences prefs;
	AmazonS3Client s3Client;
    /**
     * The "wave" folder under external storage, created in onHandleIntent; downloadFile writes
     * only inside it.
     */
    File myDir;
public ContactService() {
		super("ContactService");
	}

	 /**
	  * Returns 1 unless the image is larger than requested in either dimension; then it divides
	  * the shorter side by its requested size and rounds. For 400x300 with 100x100, width is
	  * larger, so round(300/100) = 3; for 250x250, round(2.5) = 3.
	  */
	 public static int calculateInSampleSize(
		        BitmapFactory.Options options, int reqWidth, int reqHeight) {
		    // Raw height and width of image
		    final int height = options.outHeight;
		    final int width = options.outWidth;
		    int inSampleSize = 1;

		    if (height > reqHeight || width > reqWidth) {

		        // Calculate ratios of height and width to requested height and width
		        if (width > height) {
		            inSampleSize = Math.round((float) height / (float) reqHeight);
		        } else {
		        	 inSampleSize = Math.round((float) width / (float) reqWidth);
		        }
	}

	        return inSampleSize;
	    }
	    public static Bitmap decodeSampledBitmapFromUri(Uri uri, int reqWidth, int reqHeight) throws FileNotFoundException {

	        // First decode with inJustDecodeBounds=true to check dimensions
	        final BitmapFactory.Options options = new BitmapFactory.Options();
	        // The bounds-only pass fills outWidth and outHeight without allocating pixels.
	        options.inJustDecodeBounds = true;
	        BitmapFactory.decodeStream(context.getContentResolver().openInputStream(uri), null, options);


	        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
	        options.inJustDecodeBounds = false;
	        // The stream is opened again because the bounds pass consumed the first one; this pass
	        // decodes at the computed sample factor.
	        return BitmapFactory.decodeStream(context.getContentResolver().openInputStream(uri), null, options);

	    }
		/**
		 * Only contacts with a phone number are kept. Each of a contact's numbers is added as a
		 * Contact of its own, with the contact's id and name.
		 */
		public List<Contact> readContacts(){
			final ContentResolver cr = getApplicationContext().getContentResolver();
			final Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null,null, null, null);
			List<Contact> listContacts = new ArrayList<Contact>();
			// With an empty cursor nothing is added and an empty list is returned.
			if(cur.getCount()>0){
				while(cur.moveToNext()){
					Bitmap bitmap;
					final String id =cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
					final String name=cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
					String photo=cur.getString(cur.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
					if(Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)))>0){
						// With a photo, every entry made from this contact shares one bitmap
						// scaled toward 100x100.
						if(photo!=null){
							try {
								bitmap = decodeSampledBitmapFromUri(Uri.parse(photo), 100, 100);
								final Contact contact = new Contact(id, name, Uri.parse(photo), bitmap);
								final List<String> numerosOrAddresses = Compatibility.extractContactNumbersAndAddresses(contact.getID(), getApplicationContext().getContentResolver());
								if(numerosOrAddresses != null) {
									for (int i = 0; i < numerosOrAddresses.size(); i++) {
										// Only '+' and '-' are removed here, so "+1-555-0100"
										// becomes "15550100"; spaces and leading zeros stay.
										String number = numerosOrAddresses.get(i).replace("+", "");
										number = number.replaceAll("-", "");
										Contact contactOfNumber = new Contact(id, name, Uri.parse(photo), bitmap);
										contactOfNumber.setPhoneNumber(number);
										listContacts.add(contactOfNumber);
									}
								}
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						} else {
							// Built only to supply its ID to the number lookup.
							Contact contact = new Contact(id, name);
							final List<String> numerosOrAddresses = Compatibility.extractContactNumbersAndAddresses(contact.getID(), getApplicationContext().getContentResolver());
							if(numerosOrAddresses != null) {
								for (int i = 0; i < numerosOrAddresses.size(); i++) {
									String number = numerosOrAddresses.get(i).replace("+", "");
									number = number.replaceAll("-", "");
									Contact contactOfNumber = new Contact(id, name);
									contactOfNumber.setPhoneNumber(number);
									listContacts.add(contactOfNumber);
								}
							}
						}
					}
				}
           }
			 // Collections.sort is stable, so entries sharing a name keep their read order.
			 Collections.sort(listContacts,new CustomComparator());
			return listContacts;
		}

		/**
		 * Split list :: Method to split the list
		 * @param <T>
		 * @param list
		 * @param L
		 * @return List<List<T>>
		 */
		public static <T> List<List<T>> chopped(List<T> list, final int L) {
		    // Each part is a copy, independent of the source list. Example: 5 items with L = 2
		    // give [0,1], [2,3], [4]; an empty list gives no parts. L must be positive, since with
		    // 0 the index never advances.
		    List<List<T>> parts = new ArrayList<List<T>>();
		    final int N = list.size();
		    for (int i = 0; i < N; i += L) {
		        parts.add(new ArrayList<T>(
		            list.subList(i, Math.min(N, i + L)))
		        );
		    }
		    return parts;
		}

		/**
		 * Get profile details :: Method to get get profile details
		 * @void
		 */
		public void getProfileDetails() {
			prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = prefs.edit();
			String _UserPhoneNumber = prefs.getString("user_number", "");
			
			editor.commit();
			
			service = new WebserviceHelper();
			String NAMESPACE = service.getNamespace();
			String SOAP_ACTION = service.getProfile(false);
			String METHOD_NAME = service.getProfile(true);
			String URL = service.getServiceURL();
			
			
			// "+15550100" is sent as "15550100".
			String numberWithoutPlusSymbol = _UserPhoneNumber.replace("+", "");
			Log.i("cmpl","cmpl oonne numberWithoutPlusSymbol >> "+numberWithoutPlusSymbol);
			Object[][] reqParamArray = new Object[][]
					{{"secrettoken",ConnectMEPlus.WEBSERVICE_SECRET_TOKEN},{"phonenumber",numberWithoutPlusSymbol}};
			
			String returnData = service.getHttpTransportResponse(NAMESPACE,
					SOAP_ACTION, METHOD_NAME, URL, reqParamArray,context);
			Log.i("cmpl","cmpl oonne returnData >> "+returnData);
			// A failed call gives no answer; the sync goes on without the profile.
			if(returnData!=null)
			try {
				JSONObject jObj = new JSONObject(returnData);
				
				// A response without "menaconference" throws JSONException, which is caught,
				// leaving the stored value unchanged.
				String menaconference = jObj.getString("menaconference");
				editor = prefs.edit();
				editor.putString("menaconference", menaconference);
				editor.commit();
				
				} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Match contacts and save
		 * @param jArray
		 * @void
		 */
		public void matchContactsAndSave(JSONArray jArray) {
			try {
			DatabaseManager dbManager = new DatabaseManager(context);
			prefs=PreferenceManager.getDefaultSharedPreferences(context);
			
			// Unlike getProfileDetails, this reads "pref_username_key" and sends it with any '+'
			// kept.
			String _UserPhoneNumber = prefs.getString("pref_username_key", "");
						
			Object[][] reqParamArray = new Object[][]
		             {{"secrettoken",ConnectMEPlus.WEBSERVICE_SECRET_TOKEN},{"phonenumber",_UserPhoneNumber},{"contacts",jArray.toString()}};
		    this.service = new WebserviceHelper();
		    String NAMESPACE = this.service.getNamespace();
		    String SOAP_ACTION = this.service.getMatchContacts(false);
		    String METHOD_NAME = this.service.getMatchContacts(true);
		    String URL = this.service.getServiceURL();
		    
		    WebserviceHelper service = new WebserviceHelper();
		    // A fresh helper sends the request; the field instance only supplied the names and
		    // URL.
		    String returnData = service.getHttpTransportResponse(
		             NAMESPACE, SOAP_ACTION, METHOD_NAME, URL,
		             reqParamArray,getApplicationContext());
		    
		    
		    // No answer means nothing is stored for this batch.
		    if(returnData!=null) {
		    	List<Contact> contacts =new ArrayList<Contact>();
		       
					JSONObject contObj = new JSONObject(returnData);           
					 // Each key maps to one matched user object; the keys themselves are not used.
					 Iterator<String> iter = contObj.keys();
					    while (iter.hasNext()) {
					    	Contact contact = new Contact();
					    	String usernameKey = iter.next();
					        JSONObject user = contObj.getJSONObject(usernameKey);
					        // optString returns "" for a missing field and the text "null" for a
					        // JSON null, never Java null, so the test below filters out only JSON
					        // nulls.
					        String phoneNumber = user.optString("phonenumber");
					        String thumburl=user.optString("thumburl");
					        String photourl = user.optString("photourl");
					        if(thumburl!=null && !thumburl.equals("null")) {
					        	// The thumbnail is saved with the phone number as its file name.
					        	downloadFile(thumburl,phoneNumber);
					        	
					        }
					        
					        contact.setPhoneNumber(phoneNumber);
					        contact.setThumbURL(thumburl);
					        contact.setPhotoUrl(photourl);
					        contacts.add(contact);   
					    }
					 // Runs once per batch; any exception above, such as malformed JSON, skips it
					 // and is only printed.
					 dbManager.insertKathiTalkContacts(contacts);
					 cacheValuesToShow();
		    }
		    
		} catch (Exception e) {
			e.printStackTrace();
		}
			
	}
		
		/**
		 * Cache values to show
		 * @void
		 */
		public void cacheValuesToShow() {
		}
	/* @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
			try {
				 connectME = new ConnectMEPlus();
					String root = Environment . getExternalStorageDirectory().toString();
			         myDir = new File(root + "/wave");
			         if(!myDir.exists()) {
			        	 myDir.mkdirs();
			         }
			         // Must come before readContacts, which decodes photos through the static
			         // context.
			         context = getApplicationContext();
			         List<Contact> contacts = readContacts();
			         DatabaseManager dbManager = new DatabaseManager(context);
			         int splitSize;
			         // More than 60 contacts go in batches of 60, fewer in batches of 2, exactly
			         // 60 in batches of 1. For 130 that is 60, 60 and 10, three requests; for 45
			         // it is 23 requests.
			         if(contacts.size()>60){
			        	 splitSize = 60;
			         } else if(contacts.size()<60) {
			        	 splitSize = 2;
			         } else {
			        	 splitSize = 1;
			         }
			         List<List<Contact>> parts = chopped(contacts,splitSize);
			         for(int i = 0; i < parts.size(); i++){
			        	 JSONArray jArray = new JSONArray();
			        	 for(int j=0; j<parts.get(i).size();j++) {
			        		 // Numbers are looked up again by contact ID rather than taken from
			        		 // the entry, so each entry adds all of its contact's numbers to the
			        		 // batch.
			        		 List<String> numerosOrAddresses = Compatibility.extractContactNumbersAndAddresses(parts.get(i).get(j).getID(), getApplicationContext().getContentResolver());
								  if(numerosOrAddresses != null) {
								   for (int k = 0; k < numerosOrAddresses.size(); k++) {
								    String number = numerosOrAddresses.get(k).replace("+", "");
								    number = number.replaceAll("-", "");
								    // Leading zeros go, but an all-zero string keeps one;
								    // whitespace is removed only afterwards. So "+0049 151"
								    // becomes "49151", "000" becomes "0", and " 0123" keeps its
								    // zero: "0123".
								    number = number.replaceFirst("^0+(?!$)", "");
								    number=number.replaceAll("\\s","");
								    jArray.put(number);
								   }
								  }
			        	 }
			        	 InternetUtils internetUtils = new InternetUtils(context);
			        	 if(internetUtils.isConnectedToInternet()) {
			        		 // The profile is fetched again for every batch while online; the
			        		 // match request is sent either way.
			        		 getProfileDetails();
			        	 }
			        	 matchContactsAndSave(jArray);
			         }
			         // Reached only if no batch threw; then every read entry is stored, matched or
			         // not.
			         dbManager.insertContacts(contacts);
				} catch (Exception e) {
				e.printStackTrace();
			}
			stopSelf();
		}

	/**
	 * Fetch contacts
	 * @void
	 */
	public void fetchContacts() {
		// With the linphone tag resource set and sync-settings permission granted, a sync account
		// is set up; otherwise the plain contact manager.
		if (getResources().getBoolean(R.bool.use_linphone_tag) && getPackageManager().checkPermission(Manifest.permission.WRITE_SYNC_SETTINGS, getPackageName()) == PackageManager.PERMISSION_GRANTED) {
			ContactsManager.getInstance().initializeSyncAccount(getApplicationContext(), getContentResolver());
		}else{
			ContactsManager.getInstance().initializeContactManager(getApplicationContext(), getContentResolver());
		}
		
	}
	
	/**
	 * fileName is the phone number from matchContactsAndSave; an existing file of that name is
	 * overwritten.
	 */
	public void downloadFile(String photourl,String fileName) {
		try {
			if (context.getPackageManager().checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
				
				String resultThumb = URLDecoder.decode(photourl, "UTF-8");
		        // Decoding turns '+' into a space, so spaces are written back as "%2B": "a+b.jpg"
		        // becomes "a b.jpg", then "a%2Bb.jpg".
		        String decodedUrl = resultThumb.replaceAll(" ","%2B");
		        String urlToDownload = Endpoints.of("https://media-bucket.example/"+decodedUrl);
		    	URL url = new URL(urlToDownload);
				File file = new File(myDir, fileName);
				// The resolved file must lie inside myDir; a name like "../x" resolves outside and
				// nothing is downloaded.
				if (!file.getCanonicalPath().startsWith(myDir.getCanonicalPath() + File.separator)) {
					return;
				}

				/*
				 * Open a connection to that URL.
				 */
				HttpURLConnection ucon = (HttpURLConnection) url.openConnection();

				/*
				 * Define InputStreams to read from the URLConnection.
				 */
				InputStream is = ucon.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);

				/*
				 * Read bytes to the Buffer until there is nothing more to read(-1).
				 */
				ByteArrayBuffer baf = new ByteArrayBuffer(50);
				// The whole body is buffered in memory before the file is opened, so a read
				// failure leaves no file behind.
				int current = 0;
				while ((current = bis.read()) != -1) {
					baf.append((byte) current);
				}

				/* Write the bytes read to the file. */
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(baf.toByteArray());
				fos.close();
				

			} else {
				// Without storage permission nothing is downloaded; the request, code 6, goes
				// through LinphoneActivity.instance().
				Utils.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 6, context, LinphoneActivity.instance());
			}
		}catch (IOException e) {
			
		}
	}
	/**
	 * Compares lowercased names, so "bob" equals "Bob" and "alice" sorts before "Bob".
	 */
	public class CustomComparator implements Comparator<Contact> {
	    @Override
	    public int compare(Contact o1, Contact o2) {
	        return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
	    }
	}
}
