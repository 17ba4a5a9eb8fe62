/*
 * Downloads a file from a URL into the app's audio or video folder on a background AsyncTask and
 * reports the outcome through a CustomObserver. downloadFile stores the observer and file type in
 * fields that the task reads when it runs. A second call before the first task finishes therefore
 * replaces them for both downloads. The file name comes from ChatUtils.getFileNameFromUrl, and
 * both observer callbacks run on the worker thread, not the UI thread.
 */
package com.app.connectme.chat;

import android.os.AsyncTask;
import android.util.Log;

import com.app.connectme.utils.ChatUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class FileDownloadWebService {
	private ChatUtils fileUtils;
	private CustomObserver observer;
	private String fileType;

	public void downloadFile(String url, String fileType,
			CustomObserver observer) {
		this.observer = observer;
		this.fileType = fileType;
		fileUtils = new ChatUtils();
		DownloadFileAsyc downloadTask = new DownloadFileAsyc();
		downloadTask.execute(url);
	}

	class DownloadFileAsyc extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... f_url) {
			try {
				String fileName = fileUtils.getFileNameFromUrl(f_url[0]);
				int count;
				URL url = new URL(f_url[0]);
				// This first connection is only opened and its content length read and discarded.
				// The bytes themselves come from a second stream opened by url.openStream.
				URLConnection conection = url.openConnection();
				conection.connect();

				conection.getContentLength();

				// download the file
				InputStream input = new BufferedInputStream(url.openStream(),
						8192);

				OutputStream output = null;

				// Types other than "audio" and "video" leave output null and the write loop throws.
				if (fileType.equals("audio")) {
					// The folder is created if missing, then the target file, before a stream is
					// opened on it.
					File mediaStorageDir = new File(ChatUtils.FILENAME_AUDIO);
					if (!mediaStorageDir.exists()) {
						mediaStorageDir.mkdirs();
					}
					File audio_file = new File(
							ChatUtils.FILENAME_AUDIO + fileName);
					if (!audio_file.exists()) {
						audio_file.createNewFile();
					}

					// FileOutputStream truncates an existing file, so a repeated download of the
					// same name overwrites it rather than appending.
					output = new FileOutputStream(ChatUtils.FILENAME_AUDIO
							+ fileName);
				} else if (fileType.equals("video")) {
					File mediaStorageDir = new File(ChatUtils.FILENAME_VIDEO);
					if (!mediaStorageDir.exists()) {
						mediaStorageDir.mkdirs();
					}
					File video_file = new File(ChatUtils.FILENAME_VIDEO
							+ fileName);
					if (!video_file.exists()) {
						video_file.createNewFile();
					}
					output = new FileOutputStream(ChatUtils.FILENAME_VIDEO
							+ fileName);
				}

				// Copies in 1 KB chunks until read returns -1 at end of stream. Streams are closed
				// only on this path, not when an exception is thrown.
				byte data[] = new byte[1024];

				long total = 0;

				while ((count = input.read(data)) != -1) {
					total += count;

					// writing data to file
					output.write(data, 0, count);
				}

				// flushing output
				output.flush();

				// closing streams
				output.close();
				input.close();
				// Success is signalled with an empty string. A failure passes the exception
				// message, which may be the text "null".
				observer.onNetworkupdate("");
			} catch (Exception e) {
				Log.e("Error: ", "" + e.getMessage());
				observer.onNetworkError("" + e.getMessage());
			}

			return null;
		}

	}

}
