/*
 * Uploads a batch of images from one intent in two passes. The first pass works on every path: it
 * compresses the image, base64-encodes it, builds a file name and a message id from the current
 * date and time, stores an outgoing chat row, and broadcasts "multipleimagesharing". The second
 * pass uploads each original file in turn through a new Uploader, showing progress in a
 * notification and sending state broadcasts, as the audio service does. When an upload completes
 * it sends a presigned URL or a failure status to the chat server and the database. Parallel
 * arrays indexed by path carry data from the first pass to the second, and each image's values are
 * copied into fields that the upload callbacks read.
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
import android.util.Base64;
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
import com.app.connectme.service.XMPPConnectService;
import com.app.connectme.utils.Endpoints;
import com.app.connectme.utils.ChatUtils;
import com.app.connectme.utils.DateTimeUtils;

import java.io.File;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class UploadMultipleImageService extends IntentService {

    /**
     * The same bundle key and action strings as the audio service, so one receiver can follow
     * uploads from both.
     */
    public static final String S3KEY_EXTRA = "YOUR_AWS_ACCESS_KEY_ID";
    public static final String ARG_FILE_PATH = "file";
    public static final String FROM = "from";
    public static final String TO = "to";
    public static final String UPLOAD_STATE_CHANGED_ACTION = "com.readystatesoftware.simpl3r.example.UPLOAD_STATE_CHANGED_ACTION";
    public static final String UPLOAD_CANCELLED_ACTION = "com.readystatesoftware.simpl3r.example.UPLOAD_CANCELLED_ACTION";
    public static final String PERCENT_EXTRA = "percent";
    public static final String MSG_EXTRA = "msg";
    public static String user_from = "";
    public static String user_to = "";
    public static String username = "username";
    /**
     * Differs from the audio service's id, so both notifications can show at once.
     */
    private static final int NOTIFY_ID_UPLOAD = 13373545;
    /**
     * All arrays are indexed by position in the path extra and sized to size_arr in
     * onHandleIntent.
     */
    String[] all_path;
    String[] all_path_name;
    String[] all_idofmessage;
    String all_idofMessage;
    String[] all_bitmapdata;
    String[] all_date;
    String[] all_time;
    Double all_path_date;
    Double all_path_time;
    String filePath;
    int size_arr;

    public static String FILE_NAME = "fileName";
    public static String FILE_idOfMessage = "idOfMessage";
    public static String FILE_chat_date = "chat_date";
    public static String FILE_chat_time = "chat_time";
    /**
     * Static fields; onHandleIntent declares locals with the same names, so it writes these only
     * through this.chat_date and this.chat_time.
     */
    public static String chat_date = "";
    public static String chat_time = "";
    public static String FILE_MEMORY = "positions";
    public static String FILE_BITMAPDATA = "bitmapdata";
    public static String positions = "";
    public static String bitmapdata = "";
    public String imageName, imageName_idOfMessage;

    private AmazonS3Client s3Client;
    private NotificationManager nm;

    /**
     * Replaced for each image, so a cancel broadcast interrupts only the image being uploaded at
     * that moment.
     */
    private Uploader uploader;
    DatabaseManager dbManager;

    public UploadMultipleImageService() {
        super("simpl3r-example-upload");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initializeBucket();
        nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Kept from onCreate, but sendMessageToServer and sendImageToList get database managers of
        // their own.
        dbManager = ConnectMEApplication.getDBInstance();

        IntentFilter f = new IntentFilter();
        f.addAction(UPLOAD_CANCELLED_ACTION);
        registerReceiver(uploadCancelReceiver, f);
    }

    public void initializeBucket() {
        try {
            AWSCredentials myCredentials = new BasicAWSCredentials(
                    ConnectMEPlus.MY_ACCESS_KEY_ID,
                    ConnectMEPlus.MY_SECRET_KEY);
            s3Client = Endpoints.s3(new AmazonS3Client(myCredentials));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onHandleIntent(Intent i) {
        // The extra must be a non-null String array; a null array throws at the length read just
        // below.
        all_path = i.getStringArrayExtra(ARG_FILE_PATH);
        user_from = i.getStringExtra(FROM);
        user_to = i.getStringExtra(TO);
        // Overwrites the static default "username"; this value appears in the notification text.
        username = i.getStringExtra("username");
        size_arr = all_path.length;
        all_idofmessage = new String[size_arr];
        all_path_name = new String[size_arr];
        all_bitmapdata = new String[size_arr];
        all_date = new String[size_arr];
        all_time = new String[size_arr];
        String path_name = "";
        String allidofmessage = "";
        String path_bitmapdata = "";
        String chat_date = "", chat_time = "";
        ArrayList<String> list = new ArrayList<String>();
        // Every row is stored and announced before any upload starts, so the chat can list the
        // whole batch at once.
        for (int index = 0; index < all_path.length; index++) {
            path_name = ChatUtils.getFileName("image", user_from, user_to);
            final byte[] bytes = ChatUtils.compressImage(all_path[index]);
            // Base64.DEFAULT wraps lines, so the encoded string holds line breaks.
            path_bitmapdata = Base64.encodeToString(bytes, Base64.DEFAULT);
            chat_date = DateTimeUtils.getCurrentDate() + "";
            chat_time = DateTimeUtils.getCurrentTime() + "";
            // The id is built from recipient, sender, date and time, read again for each image
            // inside this loop.
            allidofmessage = ChatUtils.idOfMessage(user_to, user_from, chat_date + "", chat_time + "");

            all_idofmessage[index] = allidofmessage;
            all_path_name[index] = path_name;
            all_bitmapdata[index] = path_bitmapdata;
            all_date[index] = chat_date;
            all_time[index] = chat_time;
            // The stored row carries the generated name and the base64 data, not the original
            // path.
            sendImageToList(all_path_name[index], path_bitmapdata, all_idofmessage[index], chat_date, chat_time);
        }

        // The second pass uploads one image after another on this worker thread.
        for (int index = 0; index < size_arr; index++) {
            imageName = all_path_name[index];
            imageName_idOfMessage = all_idofmessage[index];
            bitmapdata = all_bitmapdata[index];
            // Copies this image's values into the fields that the progress and completion
            // callbacks read.
            this.chat_date = all_date[index];
            this.chat_time = all_time[index];
            filePath = all_path[index];
            final File file = new File(filePath);
            // Image copies go to the image directory with ".send" appended; a copy failure is
            // ignored, as in the audio service.
            File folder = new File(ChatUtils.FILENAME_IMAGE + ".send");
            if (!folder.exists())
                folder.mkdirs();
            File sendCopy = new File(folder, imageName);

            try {
                ChatUtils.copyFile(file, sendCopy);
            } catch (Exception e) {

            }
            final String s3ObjectKey = md5(filePath);
            final String s3BucketName = ConnectMEPlus.BUCKET_NAME;
            // Final, so the anonymous listener can capture it; the same text is used for the
            // notification and the broadcast.
            final String msg = "Sending image to " + username + "...";

            uploader = new Uploader(this, s3Client, s3BucketName, imageName, file);
            uploader.setProgressListener(new Uploader.UploadProgressListener() {
                @Override
                public void progressChanged(ProgressEvent progressEvent, long bytesUploaded, int percentUploaded) {
                    Notification n = buildNotification(msg, percentUploaded);
                    nm.notify(NOTIFY_ID_UPLOAD, n);
                    broadcastState(s3ObjectKey, percentUploaded, msg);
                }

                @Override
                public void uploadCompleted(boolean isuploadcompleted) {

                    // Unlike the audio service, the URL stays empty and no signing happens when
                    // the upload did not complete.
                    String urlpic = "";
                    int isuploadStatus = 1;
                    Date expiration;
                    if (isuploadcompleted) {
                        Date dates = new Date();
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(dates);
                        cal.add(Calendar.MONTH, 6);

                        expiration = cal.getTime();
                        ResponseHeaderOverrides override = new ResponseHeaderOverrides();
                        // Downloads through the signed URL are served as image/png.
                        override.setContentType("image/png");
                        final GeneratePresignedUrlRequest generatePresignedUrlRequest = new GeneratePresignedUrlRequest(ConnectMEPlus.BUCKET_NAME, imageName);
                        generatePresignedUrlRequest.setExpiration(expiration);
                        generatePresignedUrlRequest.setResponseHeaders(override);
                        URL url = s3Client.generatePresignedUrl(generatePresignedUrlRequest);
                        urlpic = url.toString();
                        urlpic = urlpic.replace("%2F", "/");
                    } else {
                        isuploadStatus = 6;
                    }
                    // Reads the fields, not locals, so it sends whatever id and image data the
                    // current iteration last stored.
                    sendMessageToServer(urlpic, bitmapdata, isuploadStatus + "", imageName_idOfMessage);
                }
            });
            Notification n = buildNotification(msg, 0);
            nm.notify(NOTIFY_ID_UPLOAD, n);
            broadcastState(s3ObjectKey, 0, msg);
            try {
                String s3Location = uploader.start();
                broadcastState(s3ObjectKey, -1, "File successfully uploaded to " + s3Location);
            } catch (Exception e) {
                e.printStackTrace();
                broadcastState(s3ObjectKey, -1, "Error: " + e.getMessage());
                // On an exception the local path goes out as the url with status "6", after the
                // error broadcast.
                sendMessageToServer(filePath, bitmapdata, "6", imageName_idOfMessage);
            }
        }

    }

    @Override
    public void onDestroy() {
        // Runs once the queue is empty and clears the shared notification.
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
        // Global broadcast, so it reaches receivers outside the process as well.
        sendBroadcast(i);
    }

    private BroadcastReceiver uploadCancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Null until the first upload starts in the second pass.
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
        builder.setProgress(100, progress, false);

        // pending intent goes back to main activity
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 and flags 0 mean every notification reuses the same PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        builder.setContentIntent(contentIntent);

        return builder.build();
    }

    /**
     * Lowercase hex of the MD5 digest, used only to tag broadcasts; null if MD5 is unavailable.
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

    private void sendMessageToServer(String url, String bitmap, String isSendingSuccess, String idofMessage) {

        // Unlike the audio service, the base64 image data is sent along with the url.
        ChatUtils.sendMessageToServer("image", user_to, url, bitmap, idofMessage);
        DatabaseManager dbManajer = ConnectMEApplication.getDBInstance();
        dbManajer.udpateStatusValsForID(dbManajer, idofMessage, isSendingSuccess);
        // Sent after the upload result, while "multipleimagesharing" is sent when the row is first
        // inserted.
        Intent intent = new Intent("multipleimagesharing_updateview");
        intent.putExtra("message", idofMessage);
        LocalBroadcastManager.getInstance(UploadMultipleImageService.this).sendBroadcast(intent);
    }

    /**
     * Stores one outgoing image row and announces it; on any exception it only prints the trace,
     * and the upload still happens in the second pass.
     */
    private void sendImageToList(String PIC_NAME, String bitmap, String idofMessage, String chat_date, String chat_time) {
        Log.e("qq9", " PIC_NAME " + PIC_NAME);
        Log.e("qq9", " idOfMessage " + idofMessage);
        String check_Type = "Image";
        try {
            // The values are positional: insertChatData receives exactly these 15 entries in this
            // order, so inserting or reordering one shifts every field after it.
            Vector<String> fileValues = new Vector<String>();
            fileValues.add(chat_date);
            fileValues.add(chat_time);
            fileValues.add(user_to);
            fileValues.add(user_from);
            fileValues.add(check_Type);
            fileValues.add("0.0");
            fileValues.add("0.0");
            fileValues.add("2");
            fileValues.add("outgoing");
            fileValues.add("1");
            fileValues.add(idofMessage);
            fileValues.add("");
            fileValues.add("");
            fileValues.add(PIC_NAME);
            fileValues.add(bitmap);
            String dates = fileValues.get(0).toString();
            String time = fileValues.get(1).toString();
            String intent_type = fileValues.get(4).toString();
            // Skips the insert when a row with the same date, time and type already exists, but
            // still sends the broadcast; the check goes through XMPPConnectService's static
            // manager.
            if (!XMPPConnectService.dbManager.checkChatExists(dates, time, check_Type)) {
                XMPPConnectService.dbManager.insertChatData(fileValues);
            }
            Intent intent = new Intent("multipleimagesharing");
            intent.putExtra("message", idofMessage);
            LocalBroadcastManager.getInstance(UploadMultipleImageService.this).sendBroadcast(intent);
            // Resets the app-wide location flag and coordinates to false and 0 after each image
            // row.
            ConnectMEPlus.isLocation = false;
            ConnectMEPlus.latitude = 0;
            ConnectMEPlus.longitude = 0;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
