/*
 * Shows a chat image full screen. The screen first shows a Base64 preview held in
 * ChatHistoryAdapterNew.bitMapData. Picasso then loads the local file named by the "url" extra,
 * scales it by file size, and falls back to the preview if that load fails. A second path, the
 * GetImage task, derives a file name from the remote URL in imageUrl. It downloads the image
 * through downloadFile unless isFileExists already finds it, then decodes that file into the same
 * view. downloadFile, isFileExists and onPostExecute all use the same <external
 * storage>/wave/<name> path layout.
 */
package com.app.connectme.chat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.apache.http.util.ByteArrayBuffer;
import com.app.connectme.R;
import com.app.connectme.adapters.ChatHistoryAdapterNew;
import com.app.connectme.database.DatabaseManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class ViewImageFromChat extends Activity {

    private ImageView profilePic;
    DatabaseManager dbManager;
    String imageUrl;

    File file;

    /**
     * Byte length of the image file. onCreate sets it before the Picasso load starts, and the
     * transformation reads it to pick the target width.
     */
    long size;

    private RelativeLayout layout_data;

    Transformation transformation = new Transformation() {

        @Override
        public Bitmap transform(final Bitmap source) {
            // Width follows file size: up to 10000 bytes gives 500 px, 10001 to 40000 gives 800
            // px, and anything larger uses the current width of layout_data. Height keeps the
            // aspect ratio. For example, a 25000-byte file of 400x600 becomes 800 wide and
            // 800*1.5=1200 high.
            final int desiredWidth;

            if (size <= 10000) {
                desiredWidth = 500;
            } else if (size >= 10001 && size <= 40000) {

                desiredWidth = 800;
            } else {

                desiredWidth = layout_data.getWidth();
            }

            final double aspectRatio = (double) source.getHeight() /
                    source.getWidth();
            final int desiredHeight = (int) (desiredWidth * aspectRatio);
            final Bitmap result = Bitmap.createScaledBitmap(source,
                    desiredWidth, desiredHeight, false);
            // Picasso expects the source to be recycled when a new bitmap is returned. If
            // createScaledBitmap handed back the same object, recycling it would destroy the
            // result.
            if (result != source) {
                source.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            return "transformation" + " desiredWidth";
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.profile_view);
        dbManager = new DatabaseManager(ViewImageFromChat.this);

        Bundle bundle = getIntent().getExtras();
        imageUrl = bundle.getString("url");

        profilePic = (ImageView) findViewById(R.id.profile_image_fullscreen);
        layout_data = (RelativeLayout) findViewById(R.id.layout_data);

        // Flag 0 is Base64.DEFAULT decoding.
        byte[] decodedByte = Base64.decode(ChatHistoryAdapterNew.bitMapData, 0);
        final Bitmap bitmap = BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);

        // An empty path closes the screen at once, so no load is started.
        if (imageUrl.equals("")) {
            finish();
        } else {
            file = new File(imageUrl);
            // size must be set before the Picasso call, because Picasso runs the transformation on
            // a background thread and reads it there.
            size = file.length();
            // The preview is shown right away and reused in onError, so a failed file load still
            // leaves an image on screen.
            profilePic.setImageBitmap(bitmap);
            Picasso.with(ViewImageFromChat.this)
                    .load(file)
                    .placeholder(R.drawable.loadingicon)
                    .transform(transformation)
                    .into(profilePic, new Callback() {
                        public void onSuccess() {

                        }

                        public void onError() {

                            profilePic.setImageBitmap(bitmap);
                        }
                    });

        }

    }

    /**
     * Takes an ArrayList argument but reads only the activity's imageUrl. It returns the local
     * file name for onPostExecute.
     */
    class GetImage extends AsyncTask<ArrayList<String>, Void, String> {
        ProgressDialog progressDialog;
        String url;
        String picUrl = null;
        ArrayList<String> ret;
        String result;
        int myProgress;
        String urlToDownload;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(ArrayList<String>... passing) {
            try {

                urlToDownload = imageUrl;
                // file name is the path between the host and the query string
                result = urlToDownload.substring(
                        urlToDownload.indexOf(".com") + 5,
                        urlToDownload.indexOf("?"));

                boolean isPicToBeDownloaded = !isFileExists(result);
                if (isPicToBeDownloaded) {
                    downloadFile(urlToDownload, result);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String photourl) {
            try {
                // Clearing first drops the view's reference to the previous bitmap before a new
                // one is decoded.
                profilePic.setImageBitmap(null);
                BitmapFactory.Options op = new BitmapFactory.Options();
                // inSampleSize 2 decodes at half width and half height, which is a quarter of the
                // pixels.
                op.inSampleSize = 2;
                Bitmap bmp = BitmapFactory.decodeFile(Environment
                        .getExternalStorageDirectory().toString()
                        + "/wave/" + photourl, op);
                profilePic.setImageBitmap(bmp);
            } catch (Exception e) {
            }

        }
    }

    /**
     * Reads the whole response into memory one byte at a time, with a buffer that grows from 50
     * bytes. Only then does it open the output file, so a failure while reading leaves no file
     * behind, and the IOException is dropped silently.
     */
    public void downloadFile(String photourl, String iname) {
        try {
            String root = Environment.getExternalStorageDirectory().toString();
            File myDir = new File(root + "/wave");

            if (!myDir.exists()) {
                myDir.mkdirs();
            }

            URL url = new URL(photourl);
            File file = new File(myDir, iname);
            long startTime = System.currentTimeMillis();

            URLConnection ucon = url.openConnection();

            InputStream is = ucon.getInputStream();

            BufferedInputStream bis = new BufferedInputStream(is);
            ByteArrayBuffer baf = new ByteArrayBuffer(50);
            int current = 0;

            while ((current = bis.read()) != -1) {
                baf.append((byte) current);

            }

            FileOutputStream fos = new FileOutputStream(file);
            fos.write(baf.toByteArray());
            fos.close();

        } catch (IOException e) {

        }

    }

    /**
     * Checks the same <external storage>/wave/<name> path that downloadFile writes and
     * onPostExecute decodes.
     */
    private boolean isFileExists(String thumb_url) {
        File file = new File(Environment.getExternalStorageDirectory()
                .toString() + "/wave/" + thumb_url);
        return file.exists();

    }

}
