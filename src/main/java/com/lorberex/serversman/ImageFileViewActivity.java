package com.lorberex.serversman;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the picture file named by the extra "file" on the whole screen; a touch opens it in the
 * phone's viewer.
 */
public class ImageFileViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageFileViewer viewer = new ImageFileViewer(this);
		viewer.LoadImageFile(getIntent().getStringExtra("file"), false);
		setContentView(viewer);
	}
}
