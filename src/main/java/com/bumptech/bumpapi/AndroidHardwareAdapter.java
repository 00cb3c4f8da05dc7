package com.bumptech.bumpapi;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

/**
 * Implements device hardware info functions for Android devices.
 */
class AndroidHardwareAdapter {

    private boolean holdingWakeLock;
    private PowerManager.WakeLock wakelock;

	/**
	 * The Context is held weakly so this adapter does not keep an Activity alive.
	 */
	private WeakReference<Context> context;
    
	private Context curContext() {
		return context.get();
	}
	
    /**
     * Constructs an AndroidHardwareAdapter with a specified Context. Required
     * for AndroidHardwareAdapter to function properly.
     * 
     * @param context
     *            The Android activity Context to be used.
     */
    public AndroidHardwareAdapter(Context context) {
        super();
        
        // we need this for serial id and screen wake lock
        this.context = new WeakReference<Context>(context); 
        
        holdingWakeLock = false;
    }

    public String getHardwareID(){
    	return Build.MODEL;
    }

    public String getDeviceUID()
    {
        // curContext() returns null once the weakly held Context has been collected, so this call
        // needs a live Context.
        TelephonyManager tManager = (TelephonyManager) curContext()
        .getSystemService(Context.TELEPHONY_SERVICE);
        String uid = tManager.getDeviceId();
        
        // EMULATOR HACK (also for a device without telephony, which has no device ID)
        if(uid == null || uid.equals("000000000000000")){
        	Random r = new Random();
        	uid = "EMU" +(r.nextInt(10000000) + r.nextInt(10000000)*10000000L + 100000000000000L );
        }
        	
        return uid;
    }

    public String getOSVersion(){
    	return Build.VERSION.RELEASE;
    }
    
    public boolean isRealDevice()
    {
    	// Any of these emulator build values marks the device as not real.
    	return !"sdk".equals(Build.MODEL) &&
    		   !"sdk".equals(Build.PRODUCT) &&
    		   !"generic".equals(Build.DEVICE); 
    }
    
    /**
     * Signals the operating system to keep the device display awake. This
     * should always be combined with letDeviceSleep().
     */
    public synchronized void keepDeviceAwake() {
        // The flag allows only one wake lock to be acquired, so repeated calls do nothing until
        // letDeviceSleep runs.
        if (!holdingWakeLock) {
            PowerManager pm = (PowerManager) curContext().getSystemService(
                    Context.POWER_SERVICE);
            wakelock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
                    "my_power_lock_tag");
            wakelock.acquire();
            holdingWakeLock = true;
        }
    }

    /**
     * Reverses the effects of keepDeviceAwake(). Allows the OS to put the
     * screen to sleep when the display timeout is reached.
     */
    public synchronized void letDeviceSleep() {
        if (holdingWakeLock && wakelock != null) {
            // The flag is cleared only if the lock was actually held. Otherwise holdingWakeLock
            // stays true and keepDeviceAwake will not acquire again.
            if (wakelock.isHeld()) {
                wakelock.release();
                holdingWakeLock = false;
            }
        }
    }

    /**
     * Called when this object is unloaded/garbage collected.
     */
    @Override
    public void finalize() {
        // This is a last-resort release; finalization timing is not guaranteed, so callers should
        // pair keepDeviceAwake with letDeviceSleep.
        letDeviceSleep(); // release the wake lock
    }

    /** @return the default locale */
    public String getLocale() {
        return Locale.getDefault().toString();
    }

    /** @return the offset in hours from UTC */
    public int getTimeZone() {
        Calendar cal = Calendar.getInstance();
        // The raw offset leaves out daylight saving time. Integer division truncates toward zero,
        // so +5:30 (19800000 ms) becomes 5.
        int offsetms = cal.getTimeZone().getRawOffset();
        return offsetms / (3600 * 1000);
    }
    
    public String describeDevice() {
        String output = "";

        output += "osname: " + getOSName()         + "\n";
        output += "osversion: " + getOSVersion()   + "\n";
        output += "osbuild: " + getBuildVersion()  + "\n";
        output += "hwid: " + getHardwareID()       + "\n";
        // The device UID is looked up on every call, so emulator IDs differ each time.
        output += "deviceuid: " + getDeviceUID()   + "\n";
        output += "locale: " + getLocale()         + "\n";
        output += "timezone: " + getTimeZone()     + "\n";

        return output;
    }
    
    /** @return the build string for the library */
    public String getBuildVersion() {
        return "G_API0.3";
    }

    /** @return the operating system name */
    public String getOSName() {
        return "Android";
    }
}
