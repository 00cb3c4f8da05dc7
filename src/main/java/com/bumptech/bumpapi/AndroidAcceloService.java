/*
 * Detects physical bumps from accelerometer readings and fires a delayed callback for each one.
 * Each sample, converted to units of g, goes through onSensorChanged. That method stores the
 * movement in ring buffers and compares it, along with the average of earlier samples, against
 * thresholds read from BumpDataManager. An accepted bump is appended to the "bumptimes" record and
 * passed to bumpOccured, which stops listening and schedules a task that notifies the
 * BumpAcceloListener, plays a sound and vibrates. The counters and buffers are static, so all
 * instances share them.
 */
package com.bumptech.bumpapi;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import java.util.Timer;
import java.util.TimerTask;

/** An accelerometer bump event handler for Android */
public class AndroidAcceloService implements BumpDataManagerListener{

	/**
	 * Samples since the last accepted bump; resetSensor sets it to BUFLEN so the more-than-12
	 * guard never blocks the first bump.
	 */
	static int bumpcycle;
	/**
	 * Total sample count that indexes the ring buffers via cycle % BUFLEN; resetSensor does not
	 * clear it.
	 */
	static int cycle;
	/**
	 * Samples since the last resetSensor; a bump needs more than abinz+4 of them, so the window is
	 * refilled first.
	 */
	static int suppresshowlongago;
	static int bumpcount;
	static double curx;
	static double cury;
	static double curz;
	
	/**
	 * acc1 holds each sample's scaled movement; acc2 holds the average of the window before that
	 * sample.
	 */
	static double[] acc1;
	static double[] acc2;
	static double[] xx;
	static double[] yy;
	static double[] zz;
	static double[] ttt;
	
	protected static final int BUFLEN = 100;
	/**
	 * Multiplies movement before the threshold tests, so larger values let weaker jolts count as
	 * bumps.
	 */
	protected static float ANDROID_ACC_SCALE; // scale for bump sensitivity
    
    
    private final long bumpFireDelay = 30;
    private boolean isListening;
    private BumpDataManager dataManager;
    
	/**  The system sensor manager */
	private SensorManager mSensorManager;
	
	private float lastX, lastY, lastZ;

	private Timer bumpTimer;

	private MediaPlayer bumpSound;

	private Vibrator vibrator;

	BumpAcceloListener listener;
	
	public AndroidAcceloService(Context context, float sensitivity)
	{
		dataManager = BumpDataManager.getInstance();
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        
        // Registers for the sensitivity record so that recordUpdated runs whenever it changes.
        dataManager.addRecListeners("bumpsensitivity", this);
        ANDROID_ACC_SCALE = sensitivity;
        
        bumpSound = MediaPlayer.create(context, BumpResources.raw.bump_blip);
        
        isListening = false;
        resetSensor();
	}
	
	public boolean recordUpdated(String key){
		
		// update bump sensitivity
		ANDROID_ACC_SCALE = (float) dataManager.getRecDouble("bumpsensitivity");
		
		
		return true;
	}

	public void resetSensor()
	{
		lastX = 0; 
		lastY = 0;
		// The first sample's movement is measured from (0, 0, -1) g.
		lastZ = -1;
		
		bumpcycle = BUFLEN;
		suppresshowlongago = 0;
		bumpcount = 0;
		xx = new double[BUFLEN];
        yy = new double[BUFLEN];
        zz = new double[BUFLEN];
        acc1 = new double[BUFLEN];
        acc2 = new double[BUFLEN];
        ttt = new double[BUFLEN];
	}
	
	public void setBumpListener(BumpAcceloListener acceloListener)
	{
		listener = acceloListener;
	}
	
	/** Starts looking for bumps on the android sensordevice */
	public void startListeningForBumps()
	{
		if (isListening)
			return;
		
		isListening = true;

		// Clears old history before registering the listener.
		resetSensor();
		
		Sensor sensor = mSensorManager
        .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		
		mSensorManager.registerListener(mSensorListener, sensor,
        SensorManager.SENSOR_DELAY_FASTEST);
	}
	
	/** Stops looking for bumps on the android sensordevice */
	public void stopListeningForBumps()
	{
		if (!isListening)
			return;
		
		isListening = false;
		
		mSensorManager.unregisterListener(mSensorListener);
	}
	
	/** Updates the bump sensitivity */
	public void updateSensitivity(float sensitivity)
	{
		ANDROID_ACC_SCALE = sensitivity;
		resetSensor();
	}
	
	public void fakeBumpOccured()
	{
		// Replaces the bump history with only the current time, whereas real bumps append to it.
		dataManager.setRecString("bumptimes", StringUtil.format(System.currentTimeMillis()/(double) 1000));
		dataManager.setRecSendStatus("bumptimes", 1);
		bumpOccured();
	}
	
	/** Is called every time the user bumps the phone */
	private synchronized void bumpOccured()
	{
		// Cancelling the pending timer means only the newest bump is delivered.
		if (bumpTimer!=null) bumpTimer.cancel();
		
		// Stops sampling so the shaking after a bump cannot trigger again; startListeningForBumps
		// must be called to resume.
		stopListeningForBumps();
		
		// fire the bump after a short delay
		bumpTimer = new Timer();
		TimerTask bumpFireTask = new TimerTask(){
			@Override		
			public void run() {
				// With no listener set, the sound and vibration are skipped as well.
				if (listener != null)
				{
					listener.acceloServiceBumpOccurred();
					try{
						bumpSound.start();
						vibrator.vibrate(120);
						Thread.sleep(120);
					}catch (Exception ex) {
						
					}
				}
			}};
		
		bumpTimer.schedule(bumpFireTask, bumpFireDelay);
	}
	
	public synchronized void cancelBump()
	{
		if (bumpTimer!=null) bumpTimer.cancel();
		bumpTimer = null;
	}
	
    private final SensorEventListener mSensorListener = new SensorEventListener() {
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			
	    	float eventx = event.values[0]/SensorManager.GRAVITY_EARTH;
	    	float eventy = event.values[1]/SensorManager.GRAVITY_EARTH;
	    	float eventz = event.values[2]/SensorManager.GRAVITY_EARTH;
	    	
	    	double eventt = System.currentTimeMillis()/(double) 1000;
	    	
	    	// sample window before the bump and thresholds
	        double abinz = (int)(2+ 89*dataManager.getRecDouble("accelpretime"));
	        double ainz1 = dataManager.getRecDouble("accelbumpthresh1");
	        double ainz2 = dataManager.getRecDouble("accelbumpthresh2");
	        double ainz3 = dataManager.getRecDouble("accelprethresh");
	        
	        float diffx = eventx-lastX;
	        float diffy = eventy-lastY;
	        float diffz = eventz-lastZ;
	        
	        // Sums the absolute per-axis change: (0.2, -0.1, 0.3) g with a scale of 2 gives 1.2.
	        double diff = (Math.abs(diffx) + Math.abs(diffy)+Math.abs(diffz))*ANDROID_ACC_SCALE;
	        	        
	        lastX = eventx;
	        lastY = eventy;
	        lastZ = eventz;
	        
	
            xx[(cycle % BUFLEN)] = lastX;
            yy[(cycle % BUFLEN)] = lastY;
            zz[(cycle % BUFLEN)] = lastZ;
            
            acc1[cycle % BUFLEN] = diff;
            ttt[cycle % BUFLEN] = eventt;

            int i;
            double sum = 0.0;
            double sc = 0.0;

            // average movement over the samples preceding this one
            for(i=-(((int) (abinz)) + 2);i<-2;i++){
                int iw =(i+cycle) % BUFLEN;
                // Java's % keeps the sign, so early cycles wrap here.
                if(iw<0){iw+=BUFLEN;}
                sum += acc1[iw];
                sc += 1.0;
            }

            sum = sum / sc;

            acc2[cycle % BUFLEN] = sum;

            // A bump is a jolt over thresh1 after a quiet window, or any jolt over thresh2.
            if((diff>ainz1 && sum<ainz3) || (diff > ainz2) ){

                if(cycle > (abinz+4.0) && suppresshowlongago > (abinz+4.0) && bumpcycle>12){
                	String bumpHistory = dataManager.getRecString("bumptimes");
                	bumpHistory = bumpHistory + " " + StringUtil.format(eventt);
                	dataManager.setRecString("bumptimes", bumpHistory);
                	dataManager.setRecSendStatus("bumptimes", 1);
                	
                    bumpOccured();
                    bumpcount++;
                    bumpcycle=0;
                }
            }
            cycle++;
            bumpcycle++;
            suppresshowlongago++;
		}
	};

}
