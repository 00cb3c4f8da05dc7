package com.lorberex.serversman;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * The surface the recorder shows what it records on; the recording screens take its holder.
 */
public class VideoPreview extends SurfaceView {

	public VideoPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
