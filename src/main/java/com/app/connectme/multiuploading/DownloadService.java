/*
 * Downloads one chat media file whose URL and metadata arrive as intent extras, into a directory
 * chosen by file type. On success it asks the media scanner to index the file, and it then records
 * status "4" in the database; on any failure it deletes the file and records "6". Either way it
 * sends a local "download_dataupload" broadcast carrying the message id and list position, so a
 * chat screen can refresh that row.
 */
package com.app.connectme.multiuploading;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.app.connectme.app.ConnectMEApplication;
import com.app.connectme.database.DatabaseManager;
import com.app.connectme.utils.ChatUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class DownloadService extends IntentService {
    public static final int DOWNLOAD_ERROR = 10;
    public static final int DOWNLOAD_SUCCESS = 11;
    /**
     * Per-request values that each onHandleIntent overwrites; updateImageData reads position from
     * here, so it has to run after these are set.
     */
    String from, to, url, ID, position, type;
    Context context;
    public static DatabaseManager dbManager;
    public DownloadService() {
        super(DownloadService.class.getName());
        this.context = context;
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        url = intent.getStringExtra("file");
        ID = intent.getStringExtra("id");
        type = intent.getStringExtra("file_type");
        position = intent.getStringExtra("fileposition");
        from = intent.getStringExtra("from");
        to = intent.getStringExtra("to");
        File downloadFile = null;

        String fileName = ChatUtils.getFileName(type, from, to);
        String dir = "";

        // type must not be null, because this check runs before the try block. A type other than
        // image, audio or video leaves dir empty.
        if (type.equals("image"))
            dir = dir + ChatUtils.FILENAME_IMAGE;
        else if (type.equals("audio"))
            dir = dir + ChatUtils.FILENAME_AUDIO;
        else if (type.equals("video"))
            dir = dir + ChatUtils.FILENAME_VIDEO;

        File dataDir = new File(dir);
        try {
            if (!dataDir.exists())
                dataDir.mkdirs();

            downloadFile = new File(dataDir, fileName);
            URL downloadURL = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) downloadURL.openConnection();

            // Any status other than 200 throws, which sends control to the catch block and records
            // status "6".
            int responseCode = conn.getResponseCode();

            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw (new Exception("Error in connection"));
            }

            InputStream is = conn.getInputStream();

            URLConnection urlConnection = downloadURL.openConnection();
            urlConnection.connect();
            urlConnection.getContentLength();

            FileOutputStream os = new FileOutputStream(downloadFile);
            byte[] buffer = new byte[1024];
            int byteCount = 0;
            // Copies the response in 1024-byte chunks until read returns -1 at end of stream.
            while ((byteCount = is.read(buffer)) != -1) {
                os.write(buffer, 0, byteCount);
            }

            os.close();
            is.close();

            downloadFile.getPath();

            // The media scanner broadcast makes the new file show up in the device's media
            // listings.
            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(downloadFile));
            this.sendBroadcast(scanIntent);
            updateImageData(ID, fileName, type, "4");

        } catch (Exception e) {
            e.printStackTrace();
            // Removes a partly written file, so a failed download never leaves a truncated file
            // behind.
            downloadFile.delete();
            updateImageData(ID, fileName, type, "6");

        }
    }

    /**
     * Writes the status and file name for the message to the database, then broadcasts the id and
     * position. Concatenating position with "" turns a null position into the text "null".
     */
    private void updateImageData(String idOfMessage, String fileName, String type, String msgStatus) {
        DatabaseManager dbManajer = ConnectMEApplication.getDBInstance();
        dbManajer.udpateDownloadStatus(dbManajer, idOfMessage, msgStatus, fileName, type);
        Intent intent = new Intent("download_dataupload");
        intent.putExtra("message", idOfMessage);
        intent.putExtra("position", position + "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
