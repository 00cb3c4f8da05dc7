package com.lorberex.serversman;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lorberex.serversman.util.LogUtil;

import java.io.IOException;
import java.util.List;

/**
 * The camera's live picture. The screen adds this view as its holder's callback: the camera is
 * opened when the surface is made, previews at the largest size that fits the surface (kept in
 * preview_ww / preview_hh for the picture's parameters) and is released when the surface goes.
 */
public class Preview1 extends SurfaceView implements SurfaceHolder.Callback {
	public static int preview_ww = 0;
	public static int preview_hh = 0;
	public SurfaceHolder mHolder;
	public Camera mCamera;

	public Preview1(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		mCamera = Camera.open();
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			LogUtil.e("Preview1", "setPreviewDisplay " + e);
			mCamera.release();
			mCamera = null;
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		if (mCamera == null) {
			return;
		}
		Camera.Parameters parameters = mCamera.getParameters();
		preview_ww = w;
		preview_hh = h;
		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
		if (sizes != null) {
			int best = 0;
			for (Camera.Size size : sizes) {
				if (size.width <= w && size.height <= h && size.width * size.height > best) {
					best = size.width * size.height;
					preview_ww = size.width;
					preview_hh = size.height;
				}
			}
		}
		parameters.setPreviewSize(preview_ww, preview_hh);
		mCamera.setParameters(parameters);
		mCamera.startPreview();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}
}
