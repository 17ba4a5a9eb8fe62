/*
 * Wraps the file in a stream that checks a flag on every read, so interrupt() from another thread
 * makes the client's next read fail and putObject throw. The request's progress callback adds each
 * event's byte count to a running total and turns it into a percent for the listener.
 * setProgressListener must be called before start(), since both the progress callback and the
 * completion report call the listener directly.
 */
package com.app.connectme.multiuploading;

import android.content.Context;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.ProgressEvent;
import com.amazonaws.services.s3.model.ProgressListener;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Uploads one file to an S3 bucket under the given key, reporting progress to its listener.
 * start() blocks until the upload ends and returns the object's location; a failed upload throws.
 * interrupt() stops a running upload, which then reports uploadCompleted(false) and returns null.
 */
public class Uploader {

    private AmazonS3Client s3Client;
    private String bucket;
    private String key;
    private File file;
    private UploadProgressListener progressListener;
    /**
     * Volatile so that a write from the thread calling interrupt() is seen by the uploading
     * thread's reads.
     */
    private volatile boolean interrupted = false;
    /**
     * The sum of getBytesTransfered() over the progress events of this Uploader.
     */
    private long bytesUploaded = 0;

    public Uploader(Context context, AmazonS3Client s3Client, String bucket, String key, File file) {
        this.s3Client = s3Client;
        this.bucket = bucket;
        this.key = key;
        this.file = file;
    }

    public void setProgressListener(UploadProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public String start() throws IOException {
        // The stream stops with an IOException once interrupt() is called, which ends the request.
        InputStream in = new FilterInputStream(new FileInputStream(file)) {
            @Override
            public int read(byte[] buffer, int offset, int count) throws IOException {
                if (interrupted)
                    throw new IOException("Upload interrupted");
                return super.read(buffer, offset, count);
            }
        };
        ObjectMetadata metadata = new ObjectMetadata();
        // Giving the length up front lets the client stream the file without first buffering it to
        // learn its size.
        metadata.setContentLength(file.length());
        PutObjectRequest request = new PutObjectRequest(bucket, key, in, metadata);
        request.setProgressListener(new ProgressListener() {
            @Override
            public void progressChanged(ProgressEvent progressEvent) {
                bytesUploaded += progressEvent.getBytesTransfered();
                // The percent is bytes times 100 over the file length. For example, 512000 of
                // 2048000 bytes gives 25, and Math.max(1, …) keeps an empty file from dividing by
                // zero.
                progressListener.progressChanged(progressEvent, bytesUploaded, (int) (bytesUploaded * 100 / Math.max(1, file.length())));
            }
        });
        try {
            s3Client.putObject(request);
        } catch (RuntimeException e) {
            // A failure after interrupt() is treated as a cancel and reported as such. Any other
            // runtime failure propagates to the caller.
            if (!interrupted)
                throw e;
            progressListener.uploadCompleted(false);
            return null;
        } finally {
            // Closing in finally releases the file whether the upload succeeded, was cancelled or
            // threw.
            in.close();
        }
        progressListener.uploadCompleted(true);
        // The client builds this URL from the bucket and key, without another request.
        return s3Client.getResourceUrl(bucket, key);
    }

    public void interrupt() {
        // Only sets the flag. The upload stops at the stream's next read, not at once.
        interrupted = true;
    }

    public interface UploadProgressListener {
        void progressChanged(ProgressEvent progressEvent, long bytesUploaded, int percentUploaded);

        void uploadCompleted(boolean isuploadcompleted);
    }
}
