/*
 * Shows and edits the user's profile (name, email, a fixed phone number and a round picture)
 * inside the Linphone activity, and saves it through a web service. onCreateView loads the name
 * and email from default shared preferences and the picture from a cached file on external
 * storage. Tapping the picture opens a dialog that starts the camera (request 11) or the gallery
 * (request 12). Both lead to the crop screen (request 1), whose output becomes a full PNG and a
 * half-size thumbnail in the media store. Pressing done checks the email and runs UploadBucket,
 * which puts both images into the S3 bucket, then AddProfileInfo, which sends the details by SOAP
 * and, on success, updates the database, the cached file and the preferences. These steps pass
 * data only through the fragment's fields, so the order camera or gallery, then crop, then upload,
 * then send must hold.
 */
package com.app.connectme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.Patterns;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.ResponseHeaderOverrides;
import com.app.connectme.database.DatabaseManager;
import com.app.connectme.utils.Endpoints;
import com.app.connectme.utils.InternetUtils;
import com.app.connectme.utils.WebserviceHelper;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import org.json.JSONObject;
import org.linphone.FragmentsAvailable;
import org.linphone.LinphoneActivity;

/**
 * Fragment that is also the click listener for the picture and the done button; onClick tells them
 * apart by comparing view references.
 */
public class ProfileInfo extends Fragment implements View.OnClickListener{
LinearLayout lay_holder;
EditText profile_name,profile_mail,phoneNum,edtActiveNum;
Button skip, btnProfileSet,btnChangeActNum;
ImageView imgImage;
ProgressBar progress;
WebserviceHelper service;
public Dialog dialog;
SharedPreferences pref;
SharedPreferences.Editor edit;
/**
 * urlToUpload and thumbUrlToUpload are the encoded, prefix-trimmed URLs sent as photourl and
 * thumburl; they are seeded from the database, replaced by uploadFile and emptied by the delete
 * option.
 */
String user_number,phoneNumber,urlToUpload,thumbUrlToUpload;
SharedPreferences preferences;
SharedPreferences.Editor editor;
/**
 * PIC_NAME and THUMB_NAME are the S3 object keys for the next upload, and an empty value means
 * that image is not uploaded; numberWithoutPlusSymbol names the cached picture file and marks
 * where URLs are cut.
 */
String PIC_NAME="", numberWithoutPlusSymbol="", THUMB_NAME="",PATH="",timeStamp="";
Context context;
String urlActual=null,firstName="",lastName="",mailId="",profileName = null,profileEmail = null, amazonPathActual = null, amazonPathThumb = null, pathActual = null, pathCrop = null, PathCropActual = null, pathThumbnail = null, path = null, partToBeReplaced = null;
PutObjectRequest por,porthum;
String urlpic=null,urlthum=null,number="",time="",name="";
AmazonS3Client s3Client;
UploadBucket uploadBucket;
AddProfileInfo addInfo=null;
DatabaseManager db;
AlertDialog alert;
AlertDialog.Builder builder ;
ByteArrayOutputStream bos = null, bos2 = null, bos_profile = null;
URL url = null,urlThumb = null;
Bitmap thePic = null,picSize=null,bitmap=null;
byte[] bArray=null;
byte[] bArray_thum = null;
ProgressBar progressBar,progressBarCustom;
InternetUtils net;
/**
 * isProfilePic picks which picture dialog opens; isDeleted stays true until a crop succeeds and,
 * while true, stops AddProfileInfo from removing the temporary media store images.
 */
Boolean isEmail = true, isProfilePic = false,isFile = false,isSaved=false,isDeleted=true,isPresent=false,isNetAvail;
TextView tvName, tvEmail, tvActiveNum, tvRemCredits, tvAppVersion, tvConnectMeId, tvSipExt;
Uri mCapturedImageURI=null;
String username,numToChange;
TextView txtProgressCustom;
LinearLayout progressHolderCustom;
String pref_App_version,password;
int height= 150,width=150;

String strProfileName = "";
String strProfileEmail = "";

/**
 * Inflates the profile layout and loads the stored profile details and picture
 */
public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
	View view = inflater.inflate(R.layout.profile, container, false);
	context=getActivity();
	db=new DatabaseManager(context);
	net = new InternetUtils(context);
	isNetAvail=net.isConnectedToInternet();
	((LinphoneActivity) context).setTitle("Profile");
	progressBarCustom = (ProgressBar) view.findViewById(R.id.profile_progress);
	progressBarCustom.setVisibility(View.INVISIBLE);
	txtProgressCustom= (TextView) view.findViewById(R.id.progressText);
	txtProgressCustom.setVisibility(View.INVISIBLE);
	progressHolderCustom = (LinearLayout) view.findViewById(R.id.progressHolderCustom);
	progressHolderCustom.setVisibility(View.INVISIBLE);
	service = new WebserviceHelper();
	// Same view as progressBarCustom, since both look up profile_progress.
	progress = (ProgressBar) view.findViewById(R.id.profile_progress);
	progress.setVisibility(View.INVISIBLE);
	
	preferences = PreferenceManager.getDefaultSharedPreferences(context);
	phoneNumber = preferences.getString(getString(R.string.KathyPhoneNumber), "");
	user_number = preferences.getString("user_number", "");
	// replace drops every plus sign, so "+15551234" becomes "15551234".
	numberWithoutPlusSymbol=user_number.replace("+","");
	imgImage=(ImageView) view.findViewById(R.id.profile_pic);
	profile_name=(EditText) view.findViewById(R.id.edt_name);
	profile_name.requestFocus();
	profile_mail=(EditText) view.findViewById(R.id.edt_email);
	// onCreateActionMode returns false, so the text selection action bar (copy, paste and so on)
	// never starts for the name field.
	profile_name.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
        }

        public void onDestroyActionMode(ActionMode mode) {
        }

        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
        }

        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
        }
	});
	// Same blocking callback for the email field.
	profile_mail.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
        }
        
        public void onDestroyActionMode(ActionMode mode) {
        }
        
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
        }
        
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
        }
	});
	pref=PreferenceManager.getDefaultSharedPreferences(context);

	SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(context);
	strProfileName = prefs.getString(getString(R.string.KathyName),"");
	strProfileEmail = prefs.getString(getString(R.string.KathyEmail),"");
	// decodeFile gives null when the cached file is missing or unreadable, and that selects the
	// placeholder branch.
	Bitmap bmp=BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().toString() + "/wave/profile/"+numberWithoutPlusSymbol);
	if(bmp==null){
		Bitmap icon = BitmapFactory.decodeResource(context.getResources(),R.drawable.profile_pic_holder);
		RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(getResources(),
		icon);
		// A corner radius of half the larger side turns a square image into a circle; a 200x200
		// bitmap gets radius 100.
		dr.setCornerRadius(Math.max(icon.getWidth(), icon.getHeight()) / 2.0f);
		imgImage.setImageDrawable(dr);
		isProfilePic = false;
	}
	else{
		RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(getResources(),
		bmp);
		dr.setCornerRadius(Math.max(bmp.getWidth(), bmp.getHeight()) / 2.0f);
		imgImage.setImageDrawable(dr); 
		imgImage.setEnabled(true);
		isProfilePic = true;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Re-encoding the cached picture into bArray means a save with no new picture rewrites the
		// same file instead of deleting it.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
		bArray = stream.toByteArray();
	}
	// Seeding the URLs from the database lets a save that changes only text resend the current
	// picture URLs; a null result leaves the field as it was.
	urlpic=db.getProfileUrl(user_number);
	if( urlpic!= null){
		urlToUpload = urlpic;
	}
	urlthum=db.getProfileUrlThumb(user_number);
	if(urlthum!=null)
		thumbUrlToUpload = urlthum;
	imgImage.setOnClickListener(this);
	
	phoneNum=(EditText) view.findViewById(R.id.edt_phone);
	phoneNum.setText(user_number);
	// The number comes from the "user_number" preference and is shown read-only.
	phoneNum.setEnabled(false);
	
	
	btnProfileSet=(Button) view.findViewById(R.id.profile_done);
	btnProfileSet.setOnClickListener(this);

	// The text fields are filled when at least one of the stored name or email is non-empty.
	if(!isProfileDetailsNull())
	{
		setProfileDetails();
	}

	profile_name.setOnTouchListener(new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			// Switching to ADJUST_PAN on touch makes the keyboard pan the window instead of
			// resizing it; returning false lets the EditText handle the touch as usual.
			getActivity().getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			return false;
		}
	});
	profile_name.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		}
	});

	profile_mail.setOnTouchListener(new View.OnTouchListener(){
		public boolean onTouch(View v, MotionEvent event) {
			getActivity().getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			return false;
		}
	});
	profile_mail.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		}
	});
	return view;
}
public void setProfileDetails()
{
	profile_name.setText(strProfileName);
	profile_mail.setText(strProfileEmail);
}
public boolean isProfileDetailsNull()
{
	// Gives true only when both stored strings are empty; one non-empty value is enough for false.
	boolean returnValue=true;
	if(!strProfileName.equals("") || !strProfileEmail.equals(""))
	{
		returnValue=false;
	}
	else{
		returnValue=true;
	}
	return returnValue;
}
/** 
 * Initializes the buckets to perform upload operation
 */
public void initializeBucket(){
	try {
		// The client built from the ConnectMEPlus key constants goes through Endpoints.s3, and the
		// returned object is stored. If an exception occurs, s3Client keeps its old value (null on
		// first use), and uploadFile then ends in its catch once it touches the client.
		s3Client = Endpoints.s3(new AmazonS3Client(new BasicAWSCredentials(
				ConnectMEPlus.MY_ACCESS_KEY_ID, ConnectMEPlus.MY_SECRET_KEY)));
	} catch (Exception e) {
		e.printStackTrace();
	}
}

/** 
 * creates the bucket to perform upload operation
 */
public void createBucket(){
	try {
		// Any exception is printed and swallowed, so callers get no sign of failure.
		s3Client.createBucket(ConnectMEPlus.BUCKET_NAME);
	} catch (Exception e) {
		e.printStackTrace();
	}
}

/** 
 * uploads the image file to the server
 */
public boolean uploadFile(){
	// Returns true when every started step completes and false on the first exception. Skipping
	// happens by name: an empty PIC_NAME skips the picture upload, and an empty THUMB_NAME deletes
	// the cached picture file instead of uploading a thumbnail.
	try {
		//Setting expiration date
		Date date = new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Presigned URLs stay valid for one year from the moment of upload.
		cal.add(Calendar.YEAR, 1);
		Date expirationDate = cal.getTime();
		//Response header
		ResponseHeaderOverrides override = new ResponseHeaderOverrides();
		// With this override, S3 serves the object as image/png to anyone who opens the presigned
		// URL.
		override.setContentType("image/png");
		if(!(PIC_NAME.equals(""))){
			//Generating presigned URL
			GeneratePresignedUrlRequest urlRequest = new GeneratePresignedUrlRequest(ConnectMEPlus.BUCKET_NAME,PIC_NAME);
			urlRequest.setExpiration(expirationDate);
			urlRequest.setResponseHeaders(override);
			url = s3Client.generatePresignedUrl(urlRequest);
			urlpic = url.toString();
			// Encoding happens before the prefix is cut, so the number search runs on the
			// percent-encoded text, not the raw URL.
			urlpic = URLEncoder.encode(urlpic, "UTF-8");
			// amazonPathActual is the file path of the cropped picture that request 1 stored in
			// the media store.
			por = new PutObjectRequest(ConnectMEPlus.BUCKET_NAME, PIC_NAME, new File(amazonPathActual));
			s3Client.putObject(por);
			// The cut ends just before the number the object key starts with, so everything ahead
			// of that point is dropped; the same cut is later removed from the
			// thumbnail URL, so this block has to run first whenever both names are set.
			partToBeReplaced = urlpic.substring(0, urlpic.indexOf(numberWithoutPlusSymbol));
			urlToUpload=urlpic.replace(partToBeReplaced,"");
		}	

		// THUMB_NAME is empty when no crop finished in this session or the delete option cleared
		// it.
		if(!(THUMB_NAME.equals(""))){
			//Generating presigned URL
			GeneratePresignedUrlRequest urlRequestThumb = new GeneratePresignedUrlRequest(ConnectMEPlus.BUCKET_NAME,THUMB_NAME);
			urlRequestThumb.setExpiration(expirationDate);
			urlRequestThumb.setResponseHeaders(override);
			urlThumb = s3Client.generatePresignedUrl(urlRequestThumb);
			urlthum = urlThumb.toString();
			urlthum = URLEncoder.encode(urlthum, "UTF-8");

			porthum = new PutObjectRequest(ConnectMEPlus.BUCKET_NAME, THUMB_NAME, new File(amazonPathThumb));
			s3Client.putObject(porthum);
			// Both URLs point into the same bucket, so the prefix cut from the picture URL is
			// removed here as well; if partToBeReplaced is still null, replace throws and the
			// method returns false.
			thumbUrlToUpload=urlthum.replace(partToBeReplaced,"");
		}
		else
			delete(numberWithoutPlusSymbol);

	}catch(Exception e){
		e.printStackTrace();
		return false;
	}
	return true;
}

/**
 * Restores the title and the menu selection when the fragment resumes
 */
@Override
public void onResume() {
	super.onResume();
	System.out.println("onResume  activated");

	((LinphoneActivity) context).setTitle("Profile");
	// The selection is reset first so that only the profile menu entry ends up highlighted.
	LinphoneActivity.instance().resetSelection();
	LinphoneActivity.instance().selectMenu(FragmentsAvailable.PROFILE);

}

/**
 * removes the "+" symbol from the phone number
 */
public static String removePlusSymbol(String num){
	String actNum=num;
	if(num.startsWith("+"))
		actNum=num.replace("+", "");
	return actNum;
}

/**
 * Select profile picture option dialogue
 */
private void selectImage() {
	// onClick matches the choices by their label text, so the labels and the comparisons must stay
	// identical.
	final CharSequence[] options = { "Take Photo", "Choose from Gallery" };

	builder = new AlertDialog.Builder(getActivity());
	builder.setTitle("Add Photo");
	builder.setItems(options, new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int item) {
			if (options[item].equals("Take Photo")) {
					/*
					* The following code is there to take the photo 
					* and store into the specific location
					*/
				    String fileName = "temp.png";
				    ContentValues values = new ContentValues();
				    values.put(MediaStore.Images.Media.TITLE, fileName);
				    // Inserting an empty media store row yields a content URI for the camera to
				    // write into through EXTRA_OUTPUT; request code 11 routes the result.
				    mCapturedImageURI = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				    intent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
				    startActivityForResult(intent, 11);
			} else if (options[item].equals("Choose from Gallery")) {
					/*
					* The following code is there to choose the photo 
					* from the gallery 
					*/
				    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				    // Request code 12 routes the gallery result; the selected URI arrives in the
				    // result intent's data.
				    startActivityForResult(photoPickerIntent, 12);
			}
  		}
	});
	alert = builder.create();
	alert.show();
}
/**
 * Select profile picture option dialogue, with an option to delete the current picture
 */
private void selectImageForEdition() {
	// Same as selectImage, plus a third choice that clears the current picture.
	final CharSequence[] options = { "Take Photo", "Choose from Gallery","Delete profile picture" };

	builder = new AlertDialog.Builder(getActivity());
	builder.setTitle("Add Photo");
	builder.setItems(options, new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int item) {
			if (options[item].equals("Take Photo")) {
				/*
				* The following code is there to take the photo 
				* and store into the specific location
				*/
				String fileName = "temp.png";
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.TITLE, fileName);
				mCapturedImageURI = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
				startActivityForResult(intent, 11);
			} else if (options[item].equals("Choose from Gallery")) {
				/*
				* The following code is there to choose the photo 
				* from the gallery 
				*/
				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(photoPickerIntent, 12);
			} else if(options[item].equals("Delete profile picture")) {
			    // Clearing the names and URLs makes the next save send empty photourl and thumburl
			    // and skip the picture upload. Because THUMB_NAME is empty, uploadFile deletes the
			    // cached file; because bArray is null, AddProfileInfo deletes it again. isDeleted
			    // set to true skips the media store cleanup.
			    imgImage.setImageResource(R.drawable.profile_pic_holder);
			    bArray = null;
			    bArray_thum = null;
			    urlpic="";
			    urlthum="";
			    urlToUpload="";
			    thumbUrlToUpload="";
			    PIC_NAME = "";
			    THUMB_NAME = "";
				isProfilePic = false;
				isDeleted = true;
				imgImage.setEnabled(true);
		    }
		}
	});
	alert = builder.create();
	alert.show();
}

/**
 * Starts CropImage on a file path with request code 1; equal aspect values give a square crop, and
 * the cropped file's path comes back in the "image-path" extra.
 */
public void runCropImage(String path) {
	// create explicit intent
	Intent intent = new Intent(context, CropImage.class);
	// tell CropImage activity to look for image to crop
	
	intent.putExtra("image-path", path);
	// allow CropImage activity to rescale image
	intent.putExtra("scale", true);
	// if the aspect ratio is fixed to ratio 2:2
	intent.putExtra("aspectX", 2);
	intent.putExtra("aspectY", 2);
	// start activity CropImage with certain request code and listen for result
	startActivityForResult(intent, 1);
}
/**
 * Activity would be called when we select a photo to upload as profile picture
 */
@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	// Cancelled or failed results are ignored, and all picture state stays unchanged.
	if (resultCode == Activity.RESULT_OK) {
		if (requestCode == 11){
			/*
			* The following code is there to take the photo from camera
			* and pass it on to the crop screen
			*/
			File[] listFile;
			File file= new File(android.os.Environment.getExternalStorageDirectory().toString());
			listFile = file.listFiles();
			for(int i = 0; i < listFile.length; i++){
				if(listFile[i].getName().equals("temp.png")){
					break;
				}
			}
			try {
				/*
				* Generating the photo name
				*/
				timeStamp = String.valueOf(System.currentTimeMillis());
				
				String []projection = {MediaStore.Images.Media.DATA};
				// Reads the file path of the photo the camera wrote to mCapturedImageURI.
				Cursor cursor = context.getContentResolver().query(mCapturedImageURI, projection, null, null, null);
				int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				String capturedImageFilePath = cursor.getString(column_index_data);
				cursor.close();
				numberWithoutPlusSymbol=user_number.replace("+","");
				PIC_NAME = numberWithoutPlusSymbol+"_actual_"+timeStamp+".png";
				/*
				* Compressing the photo 
				*/
				BitmapFactory.Options options = new BitmapFactory.Options();
				// inSampleSize 4 decodes at a quarter of the width and height, so a 4000x3000
				// photo becomes 1000x750.
				options.inSampleSize = 4;
				bitmap = BitmapFactory.decodeFile(capturedImageFilePath,options);

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 80, bos);
				
				// insertImage returns a content URI string, which is turned into a file path
				// because CropImage takes a path.
				pathCrop = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, PIC_NAME, null);
				PathCropActual = getRealPathFromURI(context, Uri.parse(pathCrop));

				runCropImage(PathCropActual);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if (requestCode == 12){
				/*
				* The following code is there to choose the photo from gallery,
				* compressing the photo 
				* and passing it on to the crop screen
				*/
				Uri selectedImage = data.getData();
				String[] filePath = { MediaStore.Images.Media.DATA };
				Cursor c = context.getContentResolver().query(selectedImage,filePath, null, null, null);
				c.moveToFirst();
				int columnIndex = c.getColumnIndex(filePath[0]);
				String picturePath = c.getString(columnIndex);
				PATH = picturePath;

				/*
				* Compressing the photo 
				*/
				timeStamp = String.valueOf(System.currentTimeMillis());
				numberWithoutPlusSymbol=user_number.replace("+","");
				PIC_NAME = numberWithoutPlusSymbol+"_actual_"+timeStamp+".png";
				BitmapFactory.Options boundsize = new BitmapFactory.Options();
				// Gallery images are decoded at half size, so 2000x1500 becomes 1000x750.
				boundsize.inSampleSize = 2;
				picSize = BitmapFactory.decodeFile(picturePath,boundsize);
				
				bos2 = new ByteArrayOutputStream();
				picSize.compress(Bitmap.CompressFormat.PNG, 80, bos2);
				
				pathCrop = MediaStore.Images.Media.insertImage(context.getContentResolver(), picSize, PIC_NAME, null);
				PathCropActual = getRealPathFromURI(context, Uri.parse(pathCrop));

				runCropImage(PathCropActual);
		}else if(requestCode == 1) {
			path = data.getStringExtra("image-path");
			// With no cropped path only the placeholder is shown; isProfilePic and the names keep
			// their values.
			if (path == null) {
				imgImage.setImageResource(R.drawable.profile_pic_holder);
			}
			else {
				thePic = BitmapFactory.decodeFile(path);
				imgImage.setImageBitmap(thePic);
				isProfilePic = true;
				
				bos_profile = new ByteArrayOutputStream();
				thePic.compress(Bitmap.CompressFormat.PNG, 80, bos_profile);
				// The cropped picture is saved as a new media store image titled PIC_NAME, and its
				// file path becomes the upload source for the picture key.
				pathActual = MediaStore.Images.Media.insertImage(context.getContentResolver(), thePic, PIC_NAME, null);
				amazonPathActual = getRealPathFromURI(context, Uri.parse(pathActual));
				// bArray holds the bytes that AddProfileInfo writes to the cached file after a
				// successful save.
				bArray = bos_profile.toByteArray();
	
				/*
				* The following code is there to resize the photo 
				* and storing the thumbnail in the media store
				*/
				BitmapFactory.Options boundthumb = new BitmapFactory.Options();
				// The thumbnail is decoded at half the crop's size. Android ignores the quality
				// value for PNG, so the size drop comes only from the decode.
				boundthumb.inSampleSize = 2;
				picSize = BitmapFactory.decodeFile(path,boundthumb);
				// time is PIC_NAME without ".png" and is stored by db.updateImage.
				time =numberWithoutPlusSymbol+"_actual_"+timeStamp;
				THUMB_NAME = numberWithoutPlusSymbol+"_thumbnail_"+timeStamp+".png";
				ByteArrayOutputStream bos_thum = new ByteArrayOutputStream();
				picSize.compress(Bitmap.CompressFormat.PNG, 40, bos_thum);
				bArray_thum = bos_thum.toByteArray();
				
				pathThumbnail = MediaStore.Images.Media.insertImage(context.getContentResolver(), picSize, THUMB_NAME, null);
				amazonPathThumb = getRealPathFromURI(context, Uri.parse(pathThumbnail));
				
				// A finished crop sets isDeleted to false, which makes AddProfileInfo delete the
				// three temporary media store images after a successful save.
				isDeleted=false;
			}
		}
  	}
 }

/**
 * Reads the DATA column of the first row; the finally block closes the cursor even after the
 * return.
 */
public String getRealPathFromURI(Context context, Uri contentUri) {
	Cursor cursor = null;
	try { 
		String[] proj = { MediaStore.Images.Media.DATA };
		cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	} finally {
		if (cursor != null) {
			cursor.close();
		}
	}
}

@Override
public void onPause() {
	super.onPause();
	// Cancels the dialog and any running task. A cancelled AsyncTask gets onCancelled instead of
	// onPostExecute, so its controls are not re-enabled there.
	if(alert!=null)
	alert.cancel();
	if( uploadBucket !=null){
		if(uploadBucket.getStatus()==AsyncTask.Status.RUNNING)
			uploadBucket.cancel(true);
	}
	if( addInfo !=null){
		if(addInfo.getStatus()==AsyncTask.Status.RUNNING)
			addInfo.cancel(true);
	}
}

/**
*	uploading profile details to server
*/
public void onClick(View v){
	/**
	 * when the user clicks on image
	 */
	if(v==imgImage){
		// The dialog with the delete option appears only when a picture is set.
		if(!isProfilePic){
			selectImage();
		}
		else if(isProfilePic){
			selectImageForEdition(); 
		}
	}
	if(v==btnProfileSet){
		name=profile_name.getText().toString();
		username=name;
		// Splits at the first space, so "Ann Lee Ray" gives "Ann" and " Lee Ray" with the space
		// kept. AddProfileInfo repeats this split on the trimmed text before sending.
		if (username != null && !username.isEmpty()) {
			if (username.contains(" ")) {
				firstName = username.substring(0, username.indexOf(" "));
				lastName = username.substring(username.indexOf(" "),username.length());
			} else {
				firstName = username;
				lastName = "";
			}
		}
		mailId=profile_mail.getText().toString();
		Boolean isValid=Patterns.EMAIL_ADDRESS.matcher(mailId).matches();
		// An empty email is accepted; only a non-empty value that fails the pattern blocks the
		// save.
		if(!isValid && mailId.length()!=0){
			profile_mail.setError("Invalid Email");
			isEmail = false;
		}	
		else
			isEmail = true;
		if(isEmail){
			// Connectivity is checked again on each press instead of using the value read in
			// onCreateView.
			isNetAvail=net.isConnectedToInternet();
			if(isNetAvail){
				uploadBucket = new UploadBucket();
				uploadBucket.execute();
			} else{
				Toast.makeText(context, "Please check network connectivity", Toast.LENGTH_LONG).show();
			}
		}	
	}
}

private boolean isFileExists(String filename){
	// Checks the cached picture file named by numberWithoutPlusSymbol; the filename argument does
	// not affect the path.
	File cachedPic=new File(Environment.getExternalStorageDirectory().toString() + "/wave/profile/"+numberWithoutPlusSymbol);
	return cachedPic.exists();
}

private boolean delete(String filename){
	File cachedPic=new File(Environment.getExternalStorageDirectory().toString() + "/wave/profile/"+numberWithoutPlusSymbol);
	// Also clears isProfilePic so the next tap offers the dialog without the delete option;
	// returns false if the file did not exist.
	isProfilePic = false;
	return cachedPic.delete();
}

/**
 * Uploads the picture and thumbnail in the background, then, once they are uploaded, starts
 * AddProfileInfo from the UI thread to send the profile details.
 */
class UploadBucket extends AsyncTask<ArrayList<String>, Void, ArrayList<String>>{
	@Override
	protected void onPreExecute() {
		// The picture and name fields are locked during the upload. The email field stays
		// editable, but its text is read only when the upload finishes.
		progressBarCustom.setVisibility(View.VISIBLE);
		txtProgressCustom.setVisibility(View.VISIBLE);
		progressHolderCustom.setVisibility(View.VISIBLE);
		txtProgressCustom.setText("Setting profile details");
		imgImage.setEnabled(false);
		profile_name.setEnabled(false);
	}

	@Override
	protected ArrayList<String> doInBackground(ArrayList<String>... passing) {
		ArrayList<String> ret = new ArrayList<String>();
		initializeBucket();
		// null when the picture or thumbnail could not be uploaded
		return uploadFile() ? ret : null;
	}
	@Override
	protected void onPostExecute(ArrayList<String> result) {
		progressBarCustom.setVisibility(View.INVISIBLE);
		txtProgressCustom.setVisibility(View.INVISIBLE);
		progressHolderCustom.setVisibility(View.INVISIBLE);
		// A null result means the upload failed, so the controls are re-enabled and the details
		// are never sent.
		if(result == null){
			Toast.makeText(context,"service failed",Toast.LENGTH_LONG).show();
			imgImage.setEnabled(true);
			profile_name.setEnabled(true);
			return;
		}

		// The name is trimmed and the email is passed as typed; both go into AddProfileInfo's own
		// fields, which hide the fragment fields of the same names.
		addInfo = new AddProfileInfo(profile_name.getText().toString().trim(),profile_mail.getText().toString());
		addInfo.execute();
	}
}

/**
 * Sends the profile to the SOAP service and, on a success status, writes the database, the cached
 * picture file, the preferences and the media store cleanup; success is reported through the
 * fragment's isSaved field.
 */
class AddProfileInfo extends AsyncTask<ArrayList<String>, Void, ArrayList<String>>{
AddProfileInfo(String name,String email){
	this.name=name;
	this.profileEmail=email;
}
Vector profileInfoVector;
private final LinphoneActivity linphone=new LinphoneActivity();
public String returnData="";
String response_from_server="",response_data_from_server="";
public String name,profileEmail;
ArrayList<String> ret;

	@Override
	protected void onPreExecute() {
		profileInfoVector=new Vector();

		progressBarCustom.setVisibility(View.VISIBLE);
		txtProgressCustom.setVisibility(View.VISIBLE);
		progressHolderCustom.setVisibility(View.VISIBLE);
		txtProgressCustom.setText("Setting profile details");
	}

	@Override
	protected ArrayList<String> doInBackground(ArrayList<String>... passing) {
		try{
			String NAMESPACE = service.getNamespace();
			
			// The same helper call with false and then true supplies the SOAP action and the
			// method name.
			String SOAP_ACTION =  service.addprofile(false);
			String METHOD_NAME =  service.addprofile(true);
			String URL = service.getServiceURL();
		
			profileName=name;
			// Here profileName is the fragment's field, given the task's trimmed name; the split
			// fills the fragment's firstName and lastName.
			if(profileName!=null && !profileName.isEmpty()){
				if(profileName.contains(" ")){
					firstName=profileName.substring(0,profileName.indexOf(" "));
					lastName=profileName.substring(profileName.indexOf(" "),profileName.length());
				}
				else{
					firstName=profileName;
					lastName="";
				}
			}
			mailId=profileEmail;

			numberWithoutPlusSymbol=user_number.replace("+","");
			// The URLs come from uploadFile or from the database seed; after the delete option
			// they are empty strings.
			Object reqParamArray[][] = {  { "secrettoken", ConnectMEPlus.WEBSERVICE_SECRET_TOKEN },{"phonenumber",numberWithoutPlusSymbol},
					{"firstname",firstName},{"lastname",lastName},{"email",mailId},
					{"photourl",urlToUpload},{"thumburl",thumbUrlToUpload}
			};
			returnData=service.getHttpTransportResponse(NAMESPACE, SOAP_ACTION, METHOD_NAME, URL, reqParamArray, getActivity());

			// A null or empty reply skips all saving and leaves isSaved as it was.
			if(returnData==null)
				returnData="";
			if(returnData.equals(""))
			{
				
			}else 
			{
				JSONObject reply = new JSONObject(returnData);
				String status=reply.getString("status");
				if(returnData==null ||returnData=="")
				{
				}
				else
				{
					// Two status strings count as success; any other status leaves isSaved
					// unchanged, and "Failed" sets it to false.
					if(status.equals("Success") || status.equals("Success. No updations in data provided"))
					{
						// time is empty when no crop finished in this session.
						db.updateImage(user_number,profileName,profileEmail,time,urlToUpload);
						
						db.updateThum(user_number,thumbUrlToUpload);
						if(!isProfilePic){
							amazonPathActual = "";
							amazonPathThumb = "";
						}
						isFile=isFileExists(numberWithoutPlusSymbol);

						// The old cached file is removed before the new bytes are written, and a
						// null bArray leaves no file behind.
						if(isFile)
							delete(numberWithoutPlusSymbol);

						try{
							String root = Environment.getExternalStorageDirectory().toString();
							File myDir = new File(root + "/wave/profile");    
							if (!myDir.exists())
								myDir.mkdirs();
							if(bArray!=null)
							{
								File file = new File(myDir, numberWithoutPlusSymbol);
								FileOutputStream fos;
								fos = new FileOutputStream(file);
								fos.write(bArray);
								fos.close();
							}
							else{
								delete(numberWithoutPlusSymbol);
							}
						}catch(IOException e)
						{
						}
						// The preferences are written after the database and the file, so the next
						// onCreateView shows the saved name and email.
						editor=preferences.edit();
						editor.putString(getString(R.string.KathyName),profileName);
						editor.putString(getString(R.string.KathyEmail),profileEmail);
						editor.commit();
						if(!isDeleted){
							// These three URIs come from the camera or gallery step and the crop
							// step; isDeleted guards them because each of those steps assigns
							// them.
							context.getContentResolver().delete(Uri.parse(pathCrop), null, null);
							context.getContentResolver().delete(Uri.parse(pathActual), null, null);
							context.getContentResolver().delete(Uri.parse(pathThumbnail), null, null);
						}
						
						isSaved=true;
					}
					else if(status.equals("Failed"))
					{
						isSaved=false;
					}
				}
			}

		}	
		catch(Exception e){
			e.printStackTrace();
		}
		// ret is never assigned, so the result is null; onPostExecute decides by isSaved instead.
		return ret;
	}

	@Override
	protected void onPostExecute(ArrayList<String> result) {
		if(isSaved==true)
		{
			Toast.makeText(context,"Profile updated",Toast.LENGTH_LONG).show();
			// A successful save leaves the profile screen for the dialer.
			LinphoneActivity.instance().goToDialer();
		}
		else
		{
			Toast.makeText(context,"service failed",Toast.LENGTH_LONG).show();
		}

		progressBarCustom.setVisibility(View.INVISIBLE);
		txtProgressCustom.setVisibility(View.INVISIBLE);
		progressHolderCustom.setVisibility(View.INVISIBLE);
		// The controls are re-enabled whether or not the save worked.
		imgImage.setEnabled(true);
		profile_name.setEnabled(true);
	}
}
}
