/*
 * Handles one audio upload per intent on the IntentService worker thread. It reads the sender,
 * recipient, message id, file name and list position from the intent, copies the file into a
 * ".send" folder, and hands the original file to an Uploader. Progress shows in one ongoing
 * notification and goes out as UPLOAD_STATE_CHANGED_ACTION broadcasts tagged with an MD5 of the
 * local path. An UPLOAD_CANCELLED_ACTION broadcast interrupts the current uploader. When the
 * uploader reports completion, a presigned URL valid for six months is sent to the chat server,
 * the message status is updated in the database, and the chat screen is told by local broadcast.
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
import android.util.Log;

import com.amazonaws.auth.AWSCredentials;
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
import com.app.connectme.utils.DateTimeUtils;

import java.io.File;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;

public class UploadAudioService extends IntentService {

    /**
     * Only the bundle key under which broadcastState stores the object key; receivers must read it
     * with this same constant.
     */
    public static final String S3KEY_EXTRA = "YOUR_AWS_ACCESS_KEY_ID";
    public static final String ARG_FILE_PATH = "file";
    public static final String FROM = "from";
    public static final String TO = "to";
    /**
     * Receivers of the state broadcast must filter on this exact string; the cancel action below
     * is the one this service listens for itself.
     */
    public static final String UPLOAD_STATE_CHANGED_ACTION = "com.readystatesoftware.simpl3r.example.UPLOAD_STATE_CHANGED_ACTION";
    public static final String UPLOAD_CANCELLED_ACTION = "com.readystatesoftware.simpl3r.example.UPLOAD_CANCELLED_ACTION";
    public static final String PERCENT_EXTRA = "percent";
    public static final String MSG_EXTRA = "msg";
    /**
     * One fixed id, so each progress update replaces the same notification and onDestroy can
     * cancel it.
     */
    private static final int NOTIFY_ID_UPLOAD = 1337;
    /**
     * Static and overwritten by every onHandleIntent; the progress text and sendMessageToServer
     * read user_to from here.
     */
    public static String user_from = "";
    public static String user_to = "";

    public static String FILE_NAME = "fileName";
    public static String FILE_idOfMessage = "idOfMessage";
    public static String FILE_chat_date = "chat_date";
    public static String FILE_chat_time = "chat_time";
    public static String FILE_MEMORY = "positions";
    /**
     * Taken from the FILE_MEMORY extra and passed on unchanged as the "position" extra of the
     * local broadcast.
     */
    public static String positions = "";

    public String imageName;
    public static double chat_date;
    public static double chat_time;


    private AmazonS3Client s3Client;
    private NotificationManager nm;
    private Uploader uploader;

    /**
     * IntentService uses this name for its worker thread.
     */
    public UploadAudioService() {
        super("simpl3r-example-upload");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // If building the client throws, initializeBucket only prints the trace and s3Client stays
        // null.
        initializeBucket();
        nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        IntentFilter f = new IntentFilter();
        f.addAction(UPLOAD_CANCELLED_ACTION);
        // Paired with unregisterReceiver in onDestroy; both must stay together or the receiver
        // leaks.
        registerReceiver(uploadCancelReceiver, f);
    }

    public void initializeBucket() {
        try {
            AWSCredentials myCredentials = new BasicAWSCredentials(
                    ConnectMEPlus.MY_ACCESS_KEY_ID,
                    ConnectMEPlus.MY_SECRET_KEY);
            // The client returned by Endpoints.s3 is the one used both for the upload and for
            // signing URLs.
            s3Client = Endpoints.s3(new AmazonS3Client(myCredentials));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onHandleIntent(Intent i) {
        // The path extra must be present, because new File(null) below throws
        // NullPointerException.
        final String filePath = i.getStringExtra(ARG_FILE_PATH);
        user_from = i.getStringExtra(FROM);
        user_to = i.getStringExtra(TO);
        final String idOfMessage = i.getStringExtra(FILE_idOfMessage);
        chat_time = DateTimeUtils.getCurrentTime();
        chat_date = DateTimeUtils.getCurrentDate();
        imageName = i.getStringExtra(FILE_NAME);
        positions = i.getStringExtra(FILE_MEMORY);

        final File file = new File(filePath);
        // The folder path is the audio directory string with ".send" appended, and mkdirs also
        // creates any missing parents.
        File folder = new File(ChatUtils.FILENAME_AUDIO + ".send");
        if (!folder.exists())
            folder.mkdirs();
        File sendCopy = new File(folder, imageName);

        // A failed copy is ignored, so the upload still goes ahead from the original file.
        try {
            ChatUtils.copyFile(file, sendCopy);
        } catch (Exception e) {

        }
        // The hash only tags broadcasts; the uploader is given imageName, not this value.
        final String s3ObjectKey = md5(filePath);
        final String s3BucketName = ConnectMEPlus.BUCKET_NAME;

        uploader = new Uploader(this, s3Client, s3BucketName, imageName, file);
        uploader.setProgressListener(new Uploader.UploadProgressListener() {
            @Override
            public void progressChanged(ProgressEvent progressEvent, long bytesUploaded, int percentUploaded) {
                // percentUploaded fills a progress bar whose maximum is 100 (see
                // buildNotification).
                Notification n = buildNotification("Sending Audio to  " + UploadAudioService.user_to + "...", percentUploaded);
                nm.notify(NOTIFY_ID_UPLOAD, n);

                broadcastState(s3ObjectKey, percentUploaded, "Sending audio ...");
            }

            @Override
            public void uploadCompleted(boolean isuploadcompleted) {

                Date expiration;
                Date dates = new Date();
                Calendar cal = Calendar.getInstance();
                cal.setTime(dates);
                // Calendar.add rolls the year over as needed, so the link expires six calendar
                // months after this callback runs.
                cal.add(Calendar.MONTH, 6);

                expiration = cal.getTime();
                ResponseHeaderOverrides override = new ResponseHeaderOverrides();
                // Downloads through the signed URL are served with this content type, whatever
                // type the object was stored with.
                override.setContentType("audio/mp3");
                final GeneratePresignedUrlRequest generatePresignedUrlRequest = new GeneratePresignedUrlRequest(ConnectMEPlus.BUCKET_NAME, imageName);
                generatePresignedUrlRequest.setExpiration(expiration);
                generatePresignedUrlRequest.setResponseHeaders(override);
                URL url = s3Client.generatePresignedUrl(generatePresignedUrlRequest);
                String urlpic = url.toString();
                // Puts back the slashes that URL encoding escaped in the object key.
                urlpic = urlpic.replace("%2F", "/");

                int isuploadStatus = 1;
                // The URL is built and sent even when the upload did not complete; only the status
                // changes, from "1" to "6".
                if (!isuploadcompleted) {
                    isuploadStatus = 6;
                }
                sendMessageToServer(urlpic, idOfMessage, isuploadStatus + "");
            }
        });

        // The 0% notification and broadcast go out before start(), so the UI shows the upload
        // before the first progress event arrives.
        Notification n = buildNotification("Sending audio ...", 0);
        nm.notify(NOTIFY_ID_UPLOAD, n);
        broadcastState(s3ObjectKey, 0, "Sending audio ...");
        try {
            String s3Location = uploader.start();
            // A percent of -1 marks the final broadcast for this key, on success and on error
            // alike.
            broadcastState(s3ObjectKey, -1, "File successfully uploaded to " + s3Location);
        } catch (Exception e) {
            e.printStackTrace();
            // On an exception the local path is sent in place of a URL, with status "6".
            sendMessageToServer(filePath, idOfMessage, "6");
            broadcastState(s3ObjectKey, -1, "Error: " + e.getMessage());
        }
        
    }

    @Override
    public void onDestroy() {
        // IntentService stops itself once its queue is empty, so the notification is cleared after
        // the last queued upload.
        nm.cancel(NOTIFY_ID_UPLOAD);
        unregisterReceiver(uploadCancelReceiver);
        super.onDestroy();
    }

    private void broadcastState(String s3key, int percent, String msg) {
        Intent i = new Intent(UPLOAD_STATE_CHANGED_ACTION);
        Bundle b = new Bundle();
        b.putString(S3KEY_EXTRA, s3key);
        b.putInt(PERCENT_EXTRA, percent);
        b.putString(MSG_EXTRA, msg);
        i.putExtras(b);
        // A global broadcast, unlike the LocalBroadcastManager broadcast in sendMessageToServer,
        // which stays inside the app.
        sendBroadcast(i);
    }

    private BroadcastReceiver uploadCancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This only interrupts the most recently created uploader; before the first intent the
            // field is null.
            if (uploader != null)
                uploader.interrupt();
        }
    };

    private Notification buildNotification(String msg, int progress) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setWhen(System.currentTimeMillis());
        builder.setTicker(msg);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(msg);
        builder.setSmallIcon(R.drawable.search_icon);
        builder.setOngoing(true);
        // The bar is determinate: progress runs from 0 to 100 in whole percents.
        builder.setProgress(100, progress, false);

        // pending intent goes back to main activity
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 and flags 0 mean every notification shares the same PendingIntent for
        // MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        builder.setContentIntent(contentIntent);

        return builder.build();
    }

    /**
     * Returns the MD5 digest as lowercase hex, always 32 characters for the 16-byte digest, or
     * null if MD5 is unavailable; getBytes uses the platform default charset.
     */
    private String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The url is the uploaded file's link, or its local path when the upload failed.
     */
    private void sendMessageToServer(String url, String idOfMessage, String isuploadStatus) {

        Log.e("s3", "sending to server  " + url);
        // Audio passes an empty string where the image service passes base64 image data.
        ChatUtils.sendMessageToServer("audio", user_to, url, "", idOfMessage);
        DatabaseManager dbManajer = ConnectMEApplication.getDBInstance();
        // The status string is "1" or "6", as chosen by the callers.
        dbManajer.udpateStatusValsForID(dbManajer, idOfMessage, isuploadStatus);

        Intent intent = new Intent("chat_audio_sharing");
        intent.putExtra("message", idOfMessage);
        intent.putExtra("position", positions + "");
        // Only receivers registered in this process with LocalBroadcastManager get the message id
        // and position.
        LocalBroadcastManager.getInstance(UploadAudioService.this).sendBroadcast(intent);
    }
}
