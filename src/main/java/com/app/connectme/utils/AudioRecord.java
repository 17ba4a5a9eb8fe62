/*
 * Activity that records up to one minute of microphone audio to a file and returns the file's path
 * to the activity that started it. One button toggles the state: the first press starts the
 * MediaRecorder, a Timer that advances the progress bar each second and a CountDownTimer that
 * stops everything after 60 s. A second press or the end of the countdown calls stopRecording.
 * stopRecording cancels the timers and releases the recorder, and sendRecording returns the path
 * with RESULT_OK and finishes. The "from" and "to" extras of the launching intent go into the file
 * name.
 */
package com.app.connectme.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.app.connectme.R;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class AudioRecord extends Activity implements View.OnClickListener {

	MediaRecorder recorder;
	File audiofile = null;
	static final String TAG = "MediaRecording";
	Button startButton;
	String fileName;
	String from;
	String to;

	private Chronometer chronometer;
	private ProgressBar progressBarData;
	Timer timer;
	CountDownTimer countDowntimer;
	int count = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audiorecoder);

		startButton = (Button) findViewById(R.id.button1);
		chronometer = (Chronometer) findViewById(R.id.chronometer);
		progressBarData = (ProgressBar) findViewById(R.id.progressBarData);

		startButton.setOnClickListener(this);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Without extras, from and to stay null and are passed to ChatUtils.getFileName as null.
		if (bundle != null) {
			from = (String) bundle.get("from");
			to = (String) bundle.get("to");
		}
		startButton.setText("Start Recording");

		// Runtime permission requests exist only from API 23; on older versions the manifest
		// permission applies at install.
		if (Build.VERSION.SDK_INT >= 23) {
			String[] PERMISSIONS = { android.Manifest.permission.RECORD_AUDIO };
			int PERMISSION_ALL = 200;

			requestPermissions(PERMISSIONS, PERMISSION_ALL);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The result arrays are empty when the permission request is interrupted, so return before
		// indexing them.
		if (grantResults.length == 0) return;
		//feature enables only if user responds in positive manner or accept the permissions asked for
		Log.v(TAG, "Permission: " + permissions[0] + "was "
				+ grantResults[0]);
		// Denial only shows a toast; the button stays usable, and a failed start is caught in
		// onRecord.
		if(grantResults[0] != PackageManager.PERMISSION_GRANTED) {
			Toast.makeText(this, "You cannot use this facility due to security issues", Toast.LENGTH_SHORT).show();
		}
	}

	public void startRecording() throws IOException {
		fileName = ChatUtils.getFileName("audio", from, to); //get file name
		File fileUploadTo = new File(ChatUtils.FILENAME_AUDIO); //get target directory
		if (!fileUploadTo.exists()) {
			fileUploadTo.mkdirs(); //make it directory
		}
		try {
			audiofile = new File(fileUploadTo, fileName);  
		} catch (Exception e1) {

			// If the file object cannot be made, no recorder or timers are started.
			return;
		}
		// MediaRecorder requires this order: source, format, encoder and output file, then
		// prepare, then start; calling these out of order throws IllegalStateException.
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC); //set audio source as microphone of the device
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP); //set output format to 3gpp
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB); //set audio encode type to AMR NB
		recorder.setOutputFile(audiofile.getAbsolutePath());  //set path of the output file for audio feature
		// The recorder stops itself at 60000 ms; the countdown below uses the same length to stop
		// the UI and return the file.
		recorder.setMaxDuration(60000); //limit recording to 1 min
		recorder.prepare(); //prepare for recording
		recorder.start();  //start the recording
		
		//set timer in progress bar 
		int MAX_DURATION = 1000 * 60; // 1 second = 1000 ms
		// Progress is counted in milliseconds: each timer tick adds 1000, so the bar is full after
		// 60 ticks of one second.
		progressBarData.setMax(MAX_DURATION);
		progressBarData.setProgress(0);
		count = 0;
		
		//start the progress from 0 to max of progress bar ( 60 secs) 
		timer = new Timer();
		// The first run is after 1 s and then every second on the Timer's own thread, so views are
		// only touched through runOnUiThread; the chronometer therefore starts with the first
		// tick.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				AudioRecord.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						chronometer.start();
						progressBarData.setProgress(progressBarData
								.getProgress() + 1000);
					}
				});
			}
		}, 1000, 1000);

		// Setting timer for 1 min
		countDowntimer = new CountDownTimer(MAX_DURATION, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			// When timer is finished
			@Override
			public void onFinish() {
				// stopRecording already stops the chronometer and timer and finishes the activity;
				// any exception while stopping is printed instead of propagated.
				try {
					Toast.makeText(AudioRecord.this,
							"Stop recording Automatically ", Toast.LENGTH_LONG)
							.show();
					stopRecording();
					progressBarData.setProgress(progressBarData.getProgress()
							+ 1000);
					chronometer.stop();
					timer.cancel();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		// Starting the countdown timer
		countDowntimer.start();
	}

	/**
	 * Precondition: startRecording has finished, since timer, countDowntimer and recorder are used
	 * without null checks. Timers are cancelled before the recorder is released so no further
	 * ticks run, and sendRecording comes last because it finishes the activity.
	 */
	public void stopRecording() {
		chronometer.stop();
		timer.cancel();
		countDowntimer.cancel();
		recorder.stop();
		recorder.release();
		sendRecording();

	}

	public void sendRecording() {
		Intent data = new Intent();
		// The caller reads the local file path from the "urlData" extra of the result intent.
		data.putExtra("urlData", audiofile.getPath());
		setResult(RESULT_OK, data);

		// setResult is called before finish so the result reaches the caller.
		finish();
	}

	private void onRecord() {
		// The button label doubles as the state flag, so it must match exactly the text set in
		// onCreate and in the catch below.
		if (startButton.getText().equals("Start Recording")) {
			try {
				startButton.setText("Stop/Send Recording");
				// If startRecording throws, for example because prepare fails without permission,
				// the catch restores the label so the next press tries to start again.
				startRecording();
			} catch (Exception e) { startButton.setText("Start Recording"); }
		} else {
			stopRecording();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button1:
			onRecord();
			break;

		}
	}

}
