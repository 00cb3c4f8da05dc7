/*
 * A view that decodes an image file, scales it to fit the screen while keeping its aspect ratio,
 * and draws it centred. LoadImageFile must run before drawing has anything to show; until then, or
 * after a failed decode, onDraw falls back to the plain view. Any touch-down hands the loaded file
 * to FileType.openFile.
 */
package com.lorberex.serversman;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.lorberex.serversman.util.FileType;
import com.lorberex.serversman.util.LogUtil;

import java.io.File;

public class ImageFileViewer extends View {

	private Bitmap bmpImageFile;
	private Bitmap bmpResized;
	private int    nWidthDisp;
	private int    nHeightDisp;
	Context mContext;

	String file;

	public ImageFileViewer(Context context) {
		super(context);

		mContext = context;

		// The screen size is read once here and used for both scaling and centring.
		Display disp = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		nWidthDisp = disp.getWidth();
		nHeightDisp = disp.getHeight();

	}

	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) { 
		case MotionEvent.ACTION_DOWN:
			FileType.openFile(new File(file), mContext);
			break;
		default:
			break;
		}
		return true;
	}

	public boolean LoadImageFile(String strImageFile, boolean bInvalidate) {
		file = strImageFile;
		bmpImageFile = BitmapFactory.decodeFile(strImageFile);
		if(bmpImageFile != null) {
			int bmpWidth;  /// イメージの幅
			int bmpHeight; /// イメージの高さ
			bmpWidth  = bmpImageFile.getWidth();
			bmpHeight = bmpImageFile.getHeight();
			LogUtil.d("Test119", "ImageSize " + bmpWidth + "x" + bmpHeight);

			//
			// 画面表示領域に合わせて拡大/縮小をします
			//
			float scale;
			// Compares the aspect ratios by cross-multiplying in long so that large sizes cannot
			// overflow int; the wider ratio fits by width, the other by height. E.g. screen
			// 480x800, image 1000x500: 800000 > 240000, so scale = 0.48 and the result is 480x240.
			if ((long)bmpWidth * (long)nHeightDisp > (long)nWidthDisp * (long)bmpHeight) {
				scale = (float) nWidthDisp / (float) bmpWidth;
			} else {
				scale = (float) nHeightDisp / (float) bmpHeight; 
			}

			//
			// Matrixにより、拡大/縮小を行います
			//
			Matrix m = new Matrix();
			m.postScale(scale, scale, 0F, 0F);

			bmpResized = Bitmap.createBitmap(bmpImageFile, 0, 0, bmpWidth, bmpHeight, m, true);

			// When false, the caller must invalidate the view itself to see the new image.
			if(bInvalidate) {
				invalidate();
			}
		}

		return(bmpImageFile != null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(bmpImageFile != null) {
			//
			// センタリングを計算します
			//
			int xCenter;   /// 中央補正（X)
			int yCenter;   /// 中央補正（Y)
			xCenter = (nWidthDisp  - bmpResized.getWidth())  / 2;
			// For the 480x240 example on a 480x800 screen, xCenter is 0 and yCenter is 280.
			yCenter = (nHeightDisp - bmpResized.getHeight()) / 2;

			//
			// 画像を表示します
			//
			Rect sourceRect = new Rect(0, 0, 0, 0);   // 参照元の矩形
			Rect destRect   = new Rect(0, 0, 0, 0);   // 描画先の矩形

			sourceRect.left = 0;
			sourceRect.top  = 0;
			sourceRect.right  = bmpResized.getWidth();
			sourceRect.bottom = bmpResized.getHeight();

			destRect.left   = xCenter;
			destRect.top    = yCenter;
			destRect.right  = destRect.left + bmpResized.getWidth();
			destRect.bottom = destRect.top  + bmpResized.getHeight();
			canvas.drawBitmap(bmpResized, sourceRect, destRect, null);
		} else {
			super.onDraw(canvas);
		}
	}

}
