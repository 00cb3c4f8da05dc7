/*
 * Records camera and microphone video into an MP4 file while showing a preview and a running time
 * display. onCreate binds the views and configures the MediaRecorder. The recorder is prepared
 * once the preview surface exists. The shutter button toggles between starting and stopping. While
 * recording, MainHandler reposts itself each second to update the elapsed or remaining time.
 * onStop releases the recorder and either deletes the output file or, for public saves,
 * regenerates the public video pages, then closes the activity.
 */
package com.lorberex.serversman;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lorberex.serversman.util.LogUtil;
import com.lorberex.serversman.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The Camcorder activity.
 */
public class VideoCapture extends Activity implements
		ShutterButton.OnShutterButtonListener, SurfaceHolder.Callback {

	private static final String TAG = "JTrek Video Capture";
	private static final int UPDATE_RECORD_TIME = 5;
	/**
	 * Ten minutes (600000 ms). It drives only the time display and countdown; nothing here passes
	 * it to the recorder.
	 */
	private static final int MAX_RECORDING_DURATION_MS = 10 * 60 * 1000;
	private MediaRecorder recorder;
	private ShutterButton mShutterButton;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	/**
	 * Static, so the value survives across instances. When the preferences lack the checked key,
	 * the value from an earlier run, or "", is used.
	 */
	private static String path = "";
	private static String movsave = "";
	private static String snhost = "";
	private String Toastpath = "";
	private static String videoFile = "";
	/**
	 * Set only in "fix" mode and cleared once the file name is chosen, so it does not carry into a
	 * later run.
	 */
	private boolean isFixName = false;
	private boolean mMediaRecorderRecording = false;
	/**
	 * Stays true only if recording started and stopped without error. onStop deletes the file when
	 * it is false.
	 */
	private boolean mMediaRecorderRecorded = false;
	private long mRecordingStartTime;
	/**
	 * Records which color is applied, so setTextColor runs only when the display switches between
	 * counting up and counting down.
	 */
	private boolean mRecordingTimeCountsDown = false;
	private TextView mRecordingTimeView;

	private Handler mHandler = new MainHandler();

	private class MainHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_RECORD_TIME: {
				// The update chain ends once the recording flag is cleared, because no further
				// message is posted.
				if (mMediaRecorderRecording) {
					long now = SystemClock.uptimeMillis();
					long delta = now - mRecordingStartTime;
					boolean countdownRemainingTime = false;
					// Starting a minute before reaching the max duration
					// limit, we'll countdown the remaining time instead.
					countdownRemainingTime = delta >= MAX_RECORDING_DURATION_MS - 60000;
					long deltaAdjusted = delta;
					if (countdownRemainingTime) {
						deltaAdjusted = Math.max(0,
								MAX_RECORDING_DURATION_MS - deltaAdjusted);
					}
					// round to the nearest second
					long sec = (deltaAdjusted + 500) / 1000;
					long min = sec / 60;
					long hour = min / 60;
					long remainderMinutes = min - hour * 60;
					long remainderSeconds = sec - min * 60;
					String secondsString = Long.toString(remainderSeconds);
					if (secondsString.length() < 2) {
						secondsString = "0" + secondsString;
					}
					String minutesString = Long.toString(remainderMinutes);
					if (minutesString.length() < 2) {
						minutesString = "0" + minutesString;
					}
					String text = minutesString + ":" + secondsString;
					// Hours are shown only when at least one full hour is displayed, as
					// "hh:mm:ss".
					if (hour > 0) {
						String hoursString = Long.toString(hour);
						if (hoursString.length() < 2) {
							hoursString = "0" + hoursString;
						}
						text = hoursString + ":" + text;
					}
					mRecordingTimeView.setText(text);
					if (mRecordingTimeCountsDown != countdownRemainingTime) {
						mRecordingTimeCountsDown = countdownRemainingTime;
						int color = getResources()
								.getColor(
										countdownRemainingTime ? R.color.recording_time_remaining_text
												: R.color.recording_time_elapsed_text);
						mRecordingTimeView.setTextColor(color);
					}
					// Posts the next update one second later.
					sendEmptyMessageDelayed(UPDATE_RECORD_TIME, 1000);
				}
				break;

			}
			default:
				LogUtil.v(TAG, "Unhandled message: " + msg.what);
				break;
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video);
		// The layout view with this id must be a VideoPreview, or the cast throws.
		surfaceView = (VideoPreview) findViewById(R.id.video_preview);
		startVideoCapture();
	}

	/**
	 * ビデオキャプチャーの開始
	 */
	public void startVideoCapture() {
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		// The surface type matters only on older platforms; newer ones set it automatically and
		// ignore this call.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mShutterButton = (ShutterButton) findViewById(R.id.shutter_button);
		mShutterButton.setOnShutterButtonListener(this);
		mRecordingTimeView = (TextView) findViewById(R.id.recording_time);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		prepareVideoCapture();
	}

	/**
	 * PrepareVideoCapture initializes the media recorder object necessary for
	 * video capture to start including setting the video properties such as
	 * encoding type, output file, etc.
	 */
	public void prepareVideoCapture() {
		// Configuration happens here, but prepare() waits for surfaceCreated, because the preview
		// surface must exist first.
		recorder = new MediaRecorder();
		recorder.reset();
		LogUtil.i(TAG, "Media recorder created");
		try {
			SharedPreferences prefs = getSharedPreferences("com.lorberex.serversman_preferences",
					Activity.MODE_PRIVATE);
			if (prefs.contains("mail_addr")) {
				// The save mode defaults to "fix", a single movie.mp4 that each recording
				// overwrites.
				movsave = prefs.getString("movsave",
						"fix");
				snhost = prefs.getString("snhost", "");
				if (movsave.equals("mystorage")) {
					path = ServersMan_Util.appDirectory
							+ "/www/davroot/MyStorage/Movies/";
					Toastpath = "MyStorage/Movies/";
					ServersMan_Util.checkFolder(path);
				} else if (movsave.equals("public")) {
					path = ServersMan_Util.appDirectory
							+ "/www/davroot/public_html/movies/";
					Toastpath = "public_html/movies/";
					ServersMan_Util.checkFolder(path);
				} else if (movsave.equals("fix")) {
					path = ServersMan_Util.appDirectory
							+ "/www/davroot/public_html/movies/movie.mp4";
					Toastpath = "public_html/movies//movie.mp4";
					ServersMan_Util.checkFolder(ServersMan_Util.appDirectory
							+ "/www/davroot/public_html/movies/");
					isFixName = true;
				}
			}
			// Fixed mode ignores the generated name; the other modes append it to the folder and
			// the toast text.
			String filename = Util.createName(System.currentTimeMillis())
					+ ".mp4";
			if (isFixName) {
				videoFile = path;
				isFixName = false;
			} else {
				videoFile = path + filename;
				Toastpath = Toastpath + filename;
			}
			// If the file cannot be created, the error is logged and setup still continues with
			// the same path.
			OutputStream os = new FileOutputStream(videoFile);
			// Create the output file in advance
			os.write(10);
			os.close();
		} catch (IOException e) {
			LogUtil.e(TAG, "VIDEO: An error creating the output file.");
		}
		File file = new File(videoFile);
		LogUtil.i(TAG, "File exists? : " + file.exists());
		// MediaRecorder requires this order: sources, then output format, then encoders and output
		// file, all before prepare().
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC); // set the input
																// mic
		recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA); // set the
																	// input
																	// source of
																	// the
																	// camera
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4); // set the
																		// output
																		// format
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB); // set the
																		// audio
																		// encoding
		recorder.setVideoEncoder(MediaRecorder.VideoEncoder.MPEG_4_SP); // set the
																	// mobile
																	// video
																	// format
		recorder.setOutputFile(videoFile); // set the output file
		LogUtil.i(TAG, "Media recorder parameters set");
		// The holder is asked for its surface before surfaceCreated has run.
		recorder.setPreviewDisplay(surfaceHolder.getSurface());
		LogUtil.i(TAG, "Preview Display set to surface holder!");
	}


	/* (non-Javadoc)
	 * @see android.view.SurfaceHolder.Callback#surfaceCreated(android.view.SurfaceHolder)
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		LogUtil.e(TAG, "surfaceCreated");
		try {
			// If prepare fails, the recorder stays unprepared, and a later start() throws
			// IllegalStateException, which onShutterButtonClick handles.
			recorder.prepare();
			LogUtil.i(TAG, "Media recorder prepared for video capture!");
		} catch (IllegalStateException e) {
			LogUtil.e(TAG, e.toString());
			Toast.makeText(this, R.string.file_create_error, Toast.LENGTH_LONG).show();
		} catch (IOException e) {
			LogUtil.e(TAG, "THE ERROR IS HERE!: " + e.toString());
			Toast.makeText(this, R.string.file_create_error, Toast.LENGTH_LONG).show();
		}
	}

	/* (non-Javadoc)
	 * @see android.view.SurfaceHolder.Callback#surfaceChanged(android.view.SurfaceHolder, int, int, int)
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		LogUtil.e(TAG, "surfaceChanged");
	}

	/* (non-Javadoc)
	 * @see android.view.SurfaceHolder.Callback#surfaceDestroyed(android.view.SurfaceHolder)
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceHolder = null;
		LogUtil.e(TAG, "surfaceDestroyed");
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		// The shutter's stop path calls this directly, and the framework calls it again after
		// finish, so the cleanup can run more than once.
		recorder.release();
		LogUtil.e(TAG, "onStop");
		if (!mMediaRecorderRecorded) {
			File v = new File(videoFile);
			v.delete();
		} else {
			// Only the public mode regenerates the shared video pages after a kept recording.
			if (movsave.equals("public")) {
				ServersMan_Util.publicVideoHtmlXml(this, snhost);
			}
		}
		super.onStop();
		// The activity finishes whenever it stops, including when it is sent to the background.
		finish();
	}

	/* (non-Javadoc)
	 * @see ShutterButton.OnShutterButtonListener#onShutterButtonClick(ShutterButton)
	 */
	public void onShutterButtonClick(ShutterButton button) {
		if (!mMediaRecorderRecording) {
			mMediaRecorderRecording = true;
			// Click on the screen to start
			mMediaRecorderRecorded = true;
			mRecordingStartTime = SystemClock.uptimeMillis();
			mRecordingTimeView.setText("");
			mRecordingTimeView.setVisibility(View.VISIBLE);
			// The first timer message is posted before start(). It stops on its own if start()
			// fails, because the recording flag is cleared.
			mHandler.sendEmptyMessage(UPDATE_RECORD_TIME);
			try {
				recorder.start();
			} catch (IllegalStateException e) {
				// Nothing records: the timer stops and onStop deletes the file.
				LogUtil.e(TAG, e.toString());
				mMediaRecorderRecording = false;
				mMediaRecorderRecorded = false;
				mRecordingTimeView.setVisibility(View.GONE);
				Toast.makeText(this, R.string.file_create_error, Toast.LENGTH_LONG).show();
				return;
			}
			LogUtil.i(TAG, "Video capture started!!");
		} else {
			mRecordingTimeView.setVisibility(View.GONE);
			mMediaRecorderRecording = false;
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				// Nothing valid was recorded: onStop deletes the file.
				LogUtil.e(TAG, e.toString());
				mMediaRecorderRecorded = false;
			}
			// The toast is built after onStop, so it reflects whether the recording was kept.
			onStop();
			Toast.makeText(
					this,
					mMediaRecorderRecorded ? Toastpath + "\n" + getString(R.string.gallery_public)
							: getString(R.string.file_create_error),
					Toast.LENGTH_LONG).show();
		}
	}

	/* (non-Javadoc)
	 * @see ShutterButton.OnShutterButtonListener#onShutterButtonFocus(ShutterButton, boolean)
	 */
	public void onShutterButtonFocus(ShutterButton button,
			boolean pressed) {

	}
}
