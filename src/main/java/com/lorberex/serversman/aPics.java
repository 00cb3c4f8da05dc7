/*
 * Runs a camera screen that saves each photo into a folder picked by a stored preference and then
 * calls ServersMan_Util.publicImg. A capture starts from the shutter button or the D-pad centre
 * key through takePhoto, which sets the camera parameters. If the camera is already focused it
 * calls takePicture directly; otherwise it records the request and starts autofocus, and the
 * autofocus callback takes the picture. The JPEG callback writes the file, restarts the preview
 * and clears the shared flags gFocussed, gCameraPressed and takephotos, which together keep a new
 * capture from starting while one is in flight.
 */
package com.lorberex.serversman;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.widget.Toast;

import com.lorberex.serversman.util.LogUtil;
import com.lorberex.serversman.util.Util;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class aPics extends Activity implements ShutterButton.OnShutterButtonListener {

    public static final int Menu1 = 2;

    /**
     * Used when the "photosave" preference is "fix", so every photo overwrites this one file.
     */
    private static String fixphotoName = "picture.jpg";

    private LocationManager mLocMan;
    private OrientationEventListener mOrientationListener;
    private Preview1 mPreview;

    private Camera.Parameters mParameters;
    private ShutterButton mShutterButton;
    private Preview1 mSurfaceView;
    /**
     * Set only by a successful autofocus; cleared when the focus key is released and after a photo
     * is saved.
     */
    private boolean gFocussed = false;
    /**
     * Records a capture request that is waiting for autofocus to finish, so the autofocus callback
     * knows to take the picture.
     */
    private boolean gCameraPressed = false;

    /**
     * Either a folder ending in "/" to which a timestamped file name is appended, or, in "fix"
     * mode, a full file path.
     */
    private String path = "";
    private String Toastpath = "";
    /**
     * Latest sensor reading in degrees; the listener never stores ORIENTATION_UNKNOWN here.
     */
    private int mLastOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;

    /**
     * Marks path as a complete file path; the JPEG callback clears it after one use, and resetPath
     * sets it again while the preference is still "fix".
     */
    private boolean isFixName = false;
    /**
     * Count of captures in flight; any non-zero value blocks shutter clicks and
     * autofocus-triggered captures until the JPEG callback or an error resets it to 0.
     */
    private int takephotos = 0;

    @SuppressWarnings("deprecation")
    @Override
    public void onStop() {
        // Releasing here lets other apps open the camera; nulling mCamera makes the same release
        // in onDestroy a no-op.
        if (mPreview != null)
            if (mPreview.mCamera != null) {
                mPreview.mCamera.stopPreview();
                mPreview.mCamera.release();
                mPreview.mCamera = null;
                mPreview.mHolder = null;
            }
        super.onStop();
    }

    /*
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        System.gc();

        mLocMan = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

        // Runs before resetPath, which builds every path from ServersMan_Util.appDirectory.
        ServersMan_Util.getAppDire(this);
        resetPath();

        new Thread(new Runnable() {
            @Override
            public void run() {
                mOrientationListener = new OrientationEventListener(aPics.this) {
                    @Override
                    public void onOrientationChanged(int orientation) {
                        if (orientation != ORIENTATION_UNKNOWN) {
                            mLastOrientation = orientation;
                        }
                    }
                };
                mOrientationListener.enable();
            }
        }).start();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.camera);
        mPreview = (Preview1) findViewById(R.id.camera_preview);
        mPreview.mHolder = mPreview.getHolder();
        mPreview.mHolder.addCallback(mPreview);
        mPreview.mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mShutterButton = (ShutterButton) findViewById(R.id.shutter_button);
        mShutterButton.setOnShutterButtonListener(this);

    }


    /**
     * Rebuilds path and Toastpath from preferences, but only when "mail_addr" is stored;
     * otherwise, or for an unknown "photosave" value, both keep their previous values, which start
     * as "".
     */
    private void resetPath() {
        SharedPreferences settings = getSharedPreferences("com.lorberex.serversman_preferences", MODE_PRIVATE);
        if (settings.contains("mail_addr")) {
            String pplace = settings.getString("photosave", "fix");
            if (pplace.equals("mystorage")) {
                // For example, "mystorage" gives appDirectory +
                // "/www/davroot/MyStorage/Pictures/", and the JPEG callback appends the
                // timestamped file name.
                path = ServersMan_Util.appDirectory+"/www/davroot/MyStorage/Pictures/";
                Toastpath = "/MyStorage/Pictures";
                ServersMan_Util.checkFolder(path);
            }
            else if (pplace.equals("public")) {
                path = ServersMan_Util.appDirectory+"/www/davroot/public_html/photos/";
                Toastpath = "/public_html/photos";
                ServersMan_Util.checkFolder(path);
            }
            else if (pplace.equals("fix")) {
                path = ServersMan_Util.appDirectory+"/www/davroot/public_html/photos/"+fixphotoName;
                Toastpath = "/public_html/photos/"+fixphotoName;
                // The folder is checked rather than path, because in this mode path ends in the
                // file name.
                ServersMan_Util.checkFolder(ServersMan_Util.appDirectory+"/www/davroot/public_html/photos/");
                isFixName = true;
            }

        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        System.gc();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onDestroy() {
        super.onDestroy();

        System.gc();

        if (mOrientationListener != null)
            mOrientationListener.disable();
        if (mPreview != null)
            if (mPreview.mCamera != null) {
                mPreview.mCamera.stopPreview();
                mPreview.mCamera.release();
                mPreview.mCamera = null;
                mPreview.mHolder = null;
            }
        mPreview = null;
    }

    /*
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Snaps an angle to the nearest quarter turn: 100 gives 90 and 200 gives 180, while 320 and 44
     * both give 0, because values of 315 or more and values below 45 fall through to 0.
     */
    public int roundOrientation(int orientation) {
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN)
            orientation = 0;
        orientation %= 360;
        int retVal = 0;
        if ((orientation >= 45) && (orientation < 135)) {
            retVal = 90;
        } else if ((orientation >= 135) && (orientation < 225)) {
            retVal = 180;
        } else if ((orientation >= 225) && (orientation < 315)) {
            retVal = 270;
        }
        return retVal;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {

        return super.onTouchEvent(e);
    }


    /**
     * Only the first press of a held key acts, because repeats are filtered by getRepeatCount.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            if (event.getRepeatCount() == 0)
                takePhoto();
            return super.onKeyDown(keyCode, event);
        } else if (keyCode == KeyEvent.KEYCODE_FOCUS) {
            try {
                if (event.getRepeatCount() == 0)
                    if (!gFocussed)
                        mPreview.mCamera.autoFocus(autoFocusCallback);
            } catch (Exception e) {
                LogUtil.i("Exc", e.toString());

            }
            // The focus key is consumed here even when focusing fails or is skipped because the
            // camera is already focused.
            return true;

        }
        // Other keys report unhandled without calling super.
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_FOCUS) {
            // Clearing this forces the next capture to autofocus again.
            gFocussed = false;
            return true;
        }

        return false;
    }

    /**
     * Convert Uri into path
     */
    public String getImagePath(Uri uri) {
        Cursor cursor = managedQuery(uri, null, null, null, null);
        cursor.moveToFirst();
        return cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
    }

    public String getThumbImagePath(Uri uri) {
        Cursor cursor = managedQuery(uri, null, null, null, null);
        cursor.moveToFirst();
        return cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
    }

    /**
     * Empty raw-image callback, passed to takePicture alongside the shutter and JPEG callbacks.
     */
    Camera.PictureCallback mPictureCallbackRaw = new Camera.PictureCallback() {

        public void onPictureTaken(byte[] data, Camera c) {

        }

    };

    Camera.PictureCallback mPictureCallbackJpeg = new Camera.PictureCallback() {

        public void onPictureTaken(byte[] imageData, Camera c) {
            LogUtil.i(getClass().getSimpleName(), "PICTURE CALLBACK JPEG: data.length = " + imageData);

            String filename = Util.createName(System.currentTimeMillis()) + ".jpg";

            try {

                // The camera bytes are decoded and re-encoded at quality 75 below, so the saved
                // file is not the camera's own JPEG stream.
                Bitmap bmp = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);

                // Re-reading the preferences lets a setting changed between shots take effect, and
                // it resets Toastpath so each file name is appended to the folder only once, for
                // example "/MyStorage/Pictures" becomes "/MyStorage/Pictures/" + filename.
                resetPath();


                String filepath = "";
                if (isFixName) {
                    filepath = path;
                    isFixName = false;
                }
                else {
                    filepath = path + filename;
                    Toastpath = Toastpath + "/" + filename;
                }

                FileOutputStream fos = new FileOutputStream(filepath);
                bmp.compress(Bitmap.CompressFormat.JPEG, 75, fos);
                fos.close();

                SharedPreferences settings = getSharedPreferences("com.lorberex.serversman_preferences", MODE_PRIVATE);
                String host = settings.getString("snhost", "");
                // The host comes from the "snhost" preference, with "" when none is stored.
                ServersMan_Util.publicImg(aPics.this, host);

                bmp.recycle();

                // The camera stops its preview after takePicture, so it must be restarted before
                // the next shot.
                mPreview.mCamera.startPreview();
                gFocussed = false;
                gCameraPressed = false;

                Toast.makeText(aPics.this, Toastpath + "\n" + getString(R.string.gallery_public), Toast.LENGTH_LONG).show();

                // Allows the next shutter click or autofocus callback to start a capture.
                takephotos = 0;

            } catch (FileNotFoundException e) {
                LogUtil.e("writing and scanning image ", e.toString());
                e.printStackTrace();
                // Restarting the preview and clearing the counter on failure keeps the screen able
                // to take another photo.
                mPreview.mCamera.startPreview();
                takephotos = 0;
            } catch (IOException e) {
                LogUtil.e("writing and scanning image ", e.toString());
                e.printStackTrace();
                mPreview.mCamera.startPreview();
                takephotos = 0;
            } catch (Exception e) {
                LogUtil.e("writing and scanning image ", e.toString());
                mPreview.mCamera.startPreview();
                takephotos = 0;
            }

        }

    };

    Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback() {

        public void onShutter() {
            LogUtil.i(getClass().getSimpleName(), "SHUTTER CALLBACK");

        }

    };


    /**
     * Both outcomes beep and take a pending picture if none is in flight; only success sets
     * gFocussed, so after a failed focus the next takePhoto autofocuses again.
     */
    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {

        public void onAutoFocus(boolean success, Camera camera) {
            if (success) {
                ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
                toneG.startTone(ToneGenerator.TONE_PROP_BEEP2);

                gFocussed = true;

                try {
                    if (takephotos == 0) {
                        if (gCameraPressed) {
                            takephotos++;
                            mPreview.mCamera.takePicture(mShutterCallback, mPictureCallbackRaw, mPictureCallbackJpeg);
                        }
                    }
                } catch (Exception e) {
                    LogUtil.i("Exc", e.toString());
                }
            } else {
                ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
                toneG.startTone(ToneGenerator.TONE_PROP_BEEP2);

                try {
                    if (takephotos == 0) {
                        if (gCameraPressed) {
                            takephotos++;
                            mPreview.mCamera.takePicture(mShutterCallback, mPictureCallbackRaw, mPictureCallbackJpeg);
                        }
                    }
                } catch (Exception e) {
                    LogUtil.i("Exc", e.toString());
                }
            }
        }
    };


    @Override
    public void onShutterButtonClick(ShutterButton b) {
        // A click while a capture is in flight is ignored.
        if (takephotos == 0) {
            takePhoto();
        }
    }

    @Override
    public void onShutterButtonFocus(ShutterButton b, boolean pressed) {
    }

    /**
     * Any IllegalArgumentException from the parameters is swallowed, so the capture still proceeds
     * with the camera's current settings.
     */
    public void takePhoto() {
        try {
            mParameters = mPreview.mCamera.getParameters();
            try {

                // Offsets the sensor angle by a quarter turn before rounding: a reading of 0 gives
                // rotation 90, and 180 gives 270; the lowest possible input is 89, from -1 + 90,
                // which rounds to 90.
                int rotation = roundOrientation(mLastOrientation + 90);

                mParameters.set("jpeg-quality", 85);
                mParameters.set("rotation", rotation);

                // Strips any GPS tags from the saved photo.
                mParameters.remove("gps-latitude");
                mParameters.remove("gps-longitude");
                mParameters.remove("gps-altitude");
                mParameters.remove("gps-timestamp");

                mParameters.setPreviewSize(Preview1.preview_ww, Preview1.preview_hh);
                mPreview.mCamera.setParameters(mParameters);

            } catch (IllegalArgumentException exception) {
            }

            // When already focused the picture is taken at once; otherwise autofocusCallback takes
            // it once focusing ends.
            if (gFocussed) {
                takephotos++;
                mPreview.mCamera.takePicture(mShutterCallback, mPictureCallbackRaw, mPictureCallbackJpeg);
            } else if (!gFocussed) {
                gCameraPressed = true;
                mPreview.mCamera.autoFocus(autoFocusCallback);
            }

        } catch (Exception e) {
            LogUtil.i("Exc", e.toString());
            // Any failure, such as a released camera, resets the counter so later captures are not
            // blocked.
            takephotos = 0;
        }

    }

}
