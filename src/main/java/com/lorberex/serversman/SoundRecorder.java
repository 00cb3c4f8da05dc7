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
 * Video recording test
 */
public class SoundRecorder extends Activity
                           implements ShutterButton.OnShutterButtonListener, SurfaceHolder.Callback {
	private MediaRecorder recorder;
	private SurfaceHolder surfaceHolder;
	private static final String TAG = "JTrek Video Capture";
	private String videoFile = "";
	private String path = "";
	private boolean isFixName = false;
	private ShutterButton mShutterButton;
	private TextView mRecordingTimeView;
	private boolean mMediaRecorderRecording = false;
    private boolean mMediaRecorderRecorded = false;
    private SurfaceView surfaceView;

    private long mRecordingStartTime;
    private boolean mRecordingTimeCountsDown = false;
    private static final int UPDATE_RECORD_TIME = 5;
    private static final int MAX_RECORDING_DURATION_MS = 10 * 60 * 1000;
    
    private Handler mHandler = new MainHandler();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video);

        surfaceView = (VideoPreview) findViewById(R.id.video_preview);
        startVideoCapture();
    }

    /**
     * Sets up the preview surface, the shutter button and the recording
     * time view, then prepares the media recorder.
     */
    public void startVideoCapture(){
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mShutterButton = (ShutterButton) findViewById(R.id.shutter_button);
        mShutterButton.setOnShutterButtonListener(this);
        mRecordingTimeView = (TextView) findViewById(R.id.recording_time);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        prepareVideoCapture();
    }
    
    /**
     * This method prepares the media recorder object in order to
     * start video recording, it set the audio and video sources and
     * specifies the location of the files.
     */
    public void prepareVideoCapture() {
    	// A new recorder is created on every call, and each one is released in onStop.
    	recorder = new MediaRecorder();
    	LogUtil.i(TAG, "Media recorder created");
    	
    	try {
    		//Evaluate the selected capture mode and file parameters
    		SharedPreferences prefs = getSharedPreferences("com.lorberex.serversman_preferences", MODE_PRIVATE);
    		// The storage path is chosen only when "mail_addr" is set. Otherwise path stays empty
    		// and the file name is resolved relative to the process working directory.
    		if (prefs.contains("mail_addr")) {
    			String pathPrefix = prefs.getString("movsave","fix");
    			if (pathPrefix.equals("mystorage")) {
    				path = ServersMan_Util.appDirectory + "/www/davroot/MyStorage/Movies/";
    			}else if (pathPrefix.equals("public")) {
    				path = ServersMan_Util.appDirectory + "/www/davroot/public_html/movies/";
    			}else if (pathPrefix.equals("fix")){
    				path = ServersMan_Util.appDirectory + "/www/davroot/MyStorage/Movies/movie.3gp";
    				isFixName = true;
    			}
    		}
    		
    		long dateTaken = System.currentTimeMillis();
    		String fname = Util.createName(dateTaken) + ".3gp";
    		if (isFixName) {
    			videoFile = path;
    			// The flag is cleared so a later call uses a timestamped name unless the
    			// preferences select "fix" again.
    			isFixName = false;
    		}else {
    			videoFile = path + fname;
    		}
    		// Writing one byte here creates the file before the recorder opens it, and an
    		// IOException is only logged.
    		OutputStream fos = new FileOutputStream(videoFile);
    		fos.write(0x0a);
    		fos.close();
    	} catch (IOException e) {
            LogUtil.e(TAG,"VIDEO: An error creating the output file.");
        }

        LogUtil.i(TAG,"File exists? : " + new File(videoFile).exists());
                
        //Set the audio source and the video source and create the
        //.3gp video file
    	recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H263);
        recorder.setOutputFile(videoFile);
        LogUtil.i(TAG,"Media recorder parameters set");
        
        //Set the preview display for the media recorder, so when
        //the video is being captured it is displayed in the preview
        recorder.setPreviewDisplay(surfaceHolder.getSurface());
        LogUtil.i(TAG,"Preview Display set to surface holder!");
    }
       
    /**
     * Called when the preview surface is created. The method prepares the
     * media recorder.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder){
    	
    	LogUtil.e(TAG, "surfaceCreated");
        //Media recorder is now prepared for video capture!!
        try {
        	// prepare() needs the preview surface, which is why it waits for this callback.
        	recorder.prepare();  
        	LogUtil.i(TAG,"Media recorder prepared for video capture!");
		} catch (IllegalStateException e) {
			LogUtil.e(TAG, e.toString());
			Toast.makeText(this, R.string.file_create_error, Toast.LENGTH_LONG).show();
		} catch (IOException e) {
			LogUtil.e(TAG, "THE ERROR IS HERE!: " + e.toString());
			Toast.makeText(this, R.string.file_create_error, Toast.LENGTH_LONG).show();
		}
    }
        
 
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    	LogUtil.e(TAG, "surfaceChanged");
    }
    
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    	//When the surface is destroyed set the surface holder to null
		surfaceHolder = null;
    	LogUtil.e(TAG, "surfaceDestroyed");
    }
    
  
    /**
     * Method called by the framework when the Activity is no longer visible.
     * Releases the MediaRecorder, deletes the output file if nothing was
     * recorded and finishes the Activity.
     */
    @Override
    protected void onStop() {
		// After release the recorder cannot be used again. The file is kept only once a recording
		// has started.
		recorder.release();
		LogUtil.e(TAG, "onStop");
    	if(!mMediaRecorderRecorded){
    		final File toBeDeleted = new File(videoFile);
    		toBeDeleted.delete();
    	}
    	        
        super.onStop();
        // finish() means the activity never returns from the background with a released recorder.
        finish();
    }
    
    /** Called when the shutter button is pressed down. */
    @Override
    public void onShutterButtonClick(ShutterButton button) {
    	if (!mMediaRecorderRecording) {
    		mMediaRecorderRecording = true;

            // This is set before start(); a failed start clears it, so onStop deletes the output file.
            mMediaRecorderRecorded = true;
    		mRecordingStartTime = SystemClock.uptimeMillis();
	    	mRecordingTimeView.setText("");
	    	mRecordingTimeView.setVisibility(View.VISIBLE);
	    	// This starts the once-per-second timer loop, which stops when mMediaRecorderRecording
	    	// becomes false.
	    	mHandler.sendEmptyMessage(UPDATE_RECORD_TIME);
	    	
	    	try {
	    		recorder.start();
			} catch (IllegalStateException e) {
				LogUtil.e(TAG, e.toString());
				mMediaRecorderRecording = false;
				mMediaRecorderRecorded = false;
				mRecordingTimeView.setVisibility(View.GONE);
				Toast.makeText(this, R.string.file_create_error, Toast.LENGTH_LONG).show();
				return;
			}
	    	
	    	LogUtil.i(TAG, "Video capture started!!");
    	}
    	else {
    		mRecordingTimeView.setVisibility(View.GONE);
    		mMediaRecorderRecording = false;
    		
    		try {
    			recorder.stop();
    		} catch (RuntimeException e) {
    			// Nothing valid was recorded: onStop deletes the file.
    			LogUtil.e(TAG, e.toString());
    			mMediaRecorderRecorded = false;
    		}
    		// Calling onStop directly releases the recorder and finishes the activity after a
    		// single recording.
    		onStop();
    		
    		(Toast.makeText(this, mMediaRecorderRecorded ? videoFile + "\n" + getString(R.string.gallery_public)
    				: getString(R.string.file_create_error), Toast.LENGTH_LONG)).show();
    	}
    }
    
    @Override
    public void onShutterButtonFocus(ShutterButton b, boolean pressed) {
    }
    
    private class MainHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				
				case UPDATE_RECORD_TIME: {
		    		if (!mMediaRecorderRecording) return;
		    		
		    		long now = SystemClock.uptimeMillis();
		    		long delta = now - mRecordingStartTime;
		    		
		    		// Starting a minute before reaching the max duration
		    		// limit, we'll countdown the remaining time instead.
		    		boolean countdownRemainingTime = (delta >= MAX_RECORDING_DURATION_MS - 60000); 
		    		
		    		long deltaAdjusted = delta;
		    		if (countdownRemainingTime) {
		    			deltaAdjusted = Math.max(0, MAX_RECORDING_DURATION_MS - deltaAdjusted);
		    		}
		    		// Round to the nearest second
		    		deltaAdjusted += 500;
		    		long seconds = (deltaAdjusted / 1000) % 60;
		    		long minutes = ((deltaAdjusted / 1000) / 60) % 60;
		    		long hours   = (((deltaAdjusted / 1000) / 60) / 60);
		    		
		    		String text = "";		    		
		    		
		    		String secondsString = Long.toString(seconds);
		    		if (secondsString.length() < 2) secondsString = "0" + secondsString;
		    		
		    		String minutesString = Long.toString(minutes);
		    		if (minutesString.length() < 2) minutesString = "0" + minutesString;
		    		
		    		text = minutesString + ":" + secondsString;
		    		
		    		if (hours > 0) {
		    			String hoursString = Long.toString(hours);
		    			if (hoursString.length() < 2) hoursString = "0" + hoursString;
		    			text = hoursString + ":" + text;
		    		}
		    		
		    		mRecordingTimeView.setText(text);
		    		
		    		// The text color changes only when the mode flips, not on every tick.
		    		if (mRecordingTimeCountsDown != countdownRemainingTime) {
		    			mRecordingTimeCountsDown = countdownRemainingTime;
		    			
		    			int color = getResources().getColor(countdownRemainingTime
		    					? R.color.recording_time_elapsed_text
								: R.color.recording_time_remaining_text);
		    			
			    		mRecordingTimeView.setTextColor(color);
		    		}
		    		// The handler re-posts itself each second until the recording flag is cleared.
		    		mHandler.sendEmptyMessageDelayed(UPDATE_RECORD_TIME, 1000);
	    		
		        } break;
				
				default:
		        	LogUtil.v(TAG, "Unhandled message: " + msg.what);
		            break;
			}
		}
    }
				
}
