/*
 * Re-uploads a local chat media file to an S3 bucket through Uploader, keeping one ongoing
 * progress notification and sending global broadcasts of the upload state. When the upload
 * completes, it builds a presigned download URL valid for six months, records status 1, or 6 on
 * failure, in the database, sends a local "reloading_data" broadcast and passes the result to
 * ChatUtils.sendMessageToServer. onCreate builds the S3 client and registers a cancel receiver,
 * which interrupts the current Uploader; onDestroy removes the notification and the receiver.
 */
package com.app.connectme.multiuploading;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.ProgressEvent;
import com.amazonaws.services.s3.model.ResponseHeaderOverrides;
import com.app.connectme.ConnectMEPlus;
import com.app.connectme.R;
import com.app.connectme.app.ConnectMEApplication;
import com.app.connectme.database.DatabaseManager;
import com.app.connectme.pick.MainActivity;
import com.app.connectme.utils.Endpoints;
import com.app.connectme.utils.ChatUtils;

import java.io.File;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;

public class ReuploadService extends IntentService {

    /**
     * Used as the bundle key under which broadcastState stores the object key.
     */
    public static final String S3KEY_EXTRA = "YOUR_AWS_ACCESS_KEY_ID";
    public static final String FILE_PATH = "file";
    public static final String UPLOAD_STATE_CHANGED_ACTION = "com.readystatesoftware.simpl3r.example.UPLOAD_STATE_CHANGED_ACTION";
    /**
     * Action that uploadCancelReceiver listens for; sending it interrupts the upload in progress.
     */
    public static final String UPLOAD_CANCELLED_ACTION = "com.readystatesoftware.simpl3r.example.UPLOAD_CANCELLED_ACTION";
    public static final String PERCENT_EXTRA = "percent";
    public static final String MSG_EXTRA = "msg";
    public static final String FROM = "from";
    public static final String TO = "to";
    /**
     * Names of the intent extras onHandleIntent reads.
     */
    public static String FILE_NAME = "fileName";
    public static String FILE_idOfMessage = "idOfMessage";
    public static String FILE_MEMORY = "positions";
    public static String FILE_BITMAPDATA = "bitmapdata";
    public static String FILE_TYPE = "file_type";
    public static String chat_date = "";
    public static String chat_time = "";
    /**
     * Static per-request state that onHandleIntent overwrites; the upload listener and
     * sendMessageToServer read user_to, file_type and bitmapdata from here after the upload ends.
     */
    public static String positions = "";
    public static String bitmapdata = "";
    public static String user_from = "";
    public static String user_to = "";
    public static String all_path = "";
    public static String file_type = "";
    /**
     * Fixed ID, so each progress update replaces the same notification and onDestroy can cancel
     * it.
     */
    private static final int NOTIFY_ID_UPLOAD = 133722;

    private NotificationManager nm;
    /**
     * Kept in a field so the cancel receiver can interrupt whichever upload is running.
     */
    private Uploader uploader;
    /**
     * Created in onCreate and left null if initializeBucket fails.
     */
    private AmazonS3Client s3Client;

    public ReuploadService() {
        super("simpl3r-example-upload");
    }

    public String imageName;
    public String idOfMessage;


    /**
     * Builds the S3 client before any intent is handled; the receiver registered here is
     * unregistered in onDestroy.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        initializeBucket();
        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        IntentFilter f = new IntentFilter();
        f.addAction(UPLOAD_CANCELLED_ACTION);
        registerReceiver(uploadCancelReceiver, f);
    }

    /**
     * Wraps a client with the app's access key pair through Endpoints.s3; any exception is printed
     * and leaves s3Client unset.
     */
    public void initializeBucket() {
        try {

            // Creating S3 Client using AWS access Id and Key
            s3Client = Endpoints.s3(new AmazonS3Client(new BasicAWSCredentials(ConnectMEPlus.MY_ACCESS_KEY_ID, ConnectMEPlus.MY_SECRET_KEY)));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Reads every extra into fields before the upload starts, because the listener callbacks
        // read these fields later.
        all_path = intent.getStringExtra("file");

        user_from = intent.getStringExtra("from");
        user_to = intent.getStringExtra("to");
        idOfMessage = intent.getStringExtra(FILE_idOfMessage);
        positions = intent.getStringExtra(FILE_MEMORY);
        bitmapdata = intent.getStringExtra(FILE_BITMAPDATA);
        file_type = intent.getStringExtra(FILE_TYPE);
        // The object name is the file's last path segment; for example "/sdcard/chat/pic.png"
        // gives "pic.png".
        imageName = new File(all_path).getName();
        final File fileToUploadFinal = new File(all_path);
        // MD5 hex of the full path, used only to identify this upload in the state broadcasts.
        final String s3ObjectKey = md5(all_path);
        final String s3BucketName = ConnectMEPlus.BUCKET_NAME;
        // The file's name is the object name, as in the first upload.
        uploader = new Uploader(this, s3Client, s3BucketName, imageName, fileToUploadFinal);
        uploader.setProgressListener(new Uploader.UploadProgressListener() {
            @Override
            public void progressChanged(ProgressEvent progressEvent, long bytesUploaded, int percentUploaded) {
                Notification n = buildNotification("Uploading ...", percentUploaded);
                nm.notify(NOTIFY_ID_UPLOAD, n);
                broadcastState(s3ObjectKey, percentUploaded, "Uploading ...");
            }

            @Override
            public void uploadCompleted(boolean isuploadcompleted) {
                String urlpic = "";
                // Starts as failure status 6 and becomes 1 only when the Uploader reports
                // completion.
                int isuploadStatus = 6;
                if (isuploadcompleted) {
                    isuploadStatus = 1;
                    Date dates = new Date();
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(dates);
                    // The presigned URL expires six months after the moment of completion.
                    cal.add(Calendar.MONTH, 6);
                    Date expirationDate = cal.getTime();
                    ResponseHeaderOverrides override = new ResponseHeaderOverrides();
                    // The response content type is set by file type; any other type gets no
                    // override. file_type must not be null here.
                    if (file_type.equals("video")) {
                        override.setContentType("video/mp4");
                    } else if (file_type.equals("audio")) {
                        override.setContentType("audio/mp3");
                    } else if (file_type.equals("image")) {
                        override.setContentType("image/png");

                    }
                    // Signs the same bucket and object name that the Uploader wrote to.
                    GeneratePresignedUrlRequest urlRequest = new GeneratePresignedUrlRequest(ConnectMEPlus.BUCKET_NAME,
                            imageName);
                    urlRequest.setExpiration(expirationDate);
                    urlRequest.setResponseHeaders(override);
                    URL url = s3Client.generatePresignedUrl(urlRequest);

                    // Turns encoded slashes back into "/", so "a%2Fb" in the URL becomes "a/b".
                    urlpic = url.toString().replace("%2F", "/");

                }
                // Runs for both outcomes; a failed upload sends an empty URL with status "6".
                sendMessageToServer(file_type, urlpic, bitmapdata, isuploadStatus + "", idOfMessage, positions + "");

            }
        });
        // Shows 0% before start, so the notification appears before the first progress event.
        Notification n = buildNotification("Uploading ...", 0);
        nm.notify(NOTIFY_ID_UPLOAD, n);
        broadcastState(s3ObjectKey, 0, "Uploading ...");

        try {
            // Both the success and the error broadcast use -1 as the percentage.
            final String s3Location = uploader.start();
            broadcastState(s3ObjectKey, -1, "File successfully uploaded to " + s3Location);
        } catch (Exception e) {
            e.printStackTrace();
            broadcastState(s3ObjectKey, -1, "Error: " + e.getMessage());
            // On an exception, the local path is sent in place of a URL, with status "6".
            sendMessageToServer(file_type, all_path, bitmapdata, "6", idOfMessage, positions + "");

        }

    }

    @Override
    public void onDestroy() {
        nm.cancel(NOTIFY_ID_UPLOAD);
        unregisterReceiver(uploadCancelReceiver);
        super.onDestroy();
    }

    /**
     * Sends a global broadcast, unlike the local broadcast in sendMessageToServer, with the key,
     * percentage and text in one bundle.
     */
    private void broadcastState(String s3key, int percent, String msg) {
        Intent intent = new Intent(UPLOAD_STATE_CHANGED_ACTION);
        Bundle b = new Bundle();
        b.putString(S3KEY_EXTRA, s3key);
        b.putInt(PERCENT_EXTRA, percent);
        b.putString(MSG_EXTRA, msg);
        intent.putExtras(b);
        sendBroadcast(intent);
    }

    private BroadcastReceiver uploadCancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A cancel that arrives with no uploader created is ignored.
            if (uploader != null) {
                uploader.interrupt();
            }
        }
    };

    /**
     * Builds an ongoing notification with a progress bar out of 100; tapping it opens MainActivity
     * with CLEAR_TOP.
     */
    private Notification buildNotification(String msg, int progress) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setWhen(System.currentTimeMillis());
        builder.setTicker(msg);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(msg);
        builder.setSmallIcon(R.drawable.search_icon);
        builder.setOngoing(true);
        builder.setProgress(100, progress, false);
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        builder.setContentIntent(contentIntent);
        return builder.build();
    }

    /**
     * Hex-encodes the MD5 digest, two characters per byte, which gives 32 characters. Masking with
     * 0xFF turns byte -1 into 255, printed as "ff", and "%02x" pads 10 to "0a". Returns null if
     * MD5 is unavailable.
     */
    private String md5(String s) {
        String hashword = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
            hashword = hexString.toString();
        } catch (NoSuchAlgorithmException nsae) {
            nsae.printStackTrace();
        }
        return hashword;

    }


    private void stopService() {
        stopSelf();
    }


    /**
     * Updates the message status in the database, sends a local "reloading_data" broadcast with
     * the id and position, then calls ChatUtils with the recipient taken from the static user_to
     * field, not from a parameter.
     */
    private void sendMessageToServer(String file_type, String url, String bitmap, String isSendingSuccess, String idOfMessage, String positions) {
        DatabaseManager dbManajer = ConnectMEApplication.getDBInstance();
        dbManajer.udpateStatusValsForID(dbManajer, idOfMessage, isSendingSuccess);
        Intent intent = new Intent("reloading_data");
        intent.putExtra("message", idOfMessage);
        intent.putExtra("position", positions + "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
       ChatUtils.sendMessageToServer(file_type, user_to, url, bitmap, idOfMessage);
    }


}
