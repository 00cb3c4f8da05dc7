/*
 * Starts the local-only browser at the SD card root after checking the card; no app directory is
 * looked up here.
 */
package com.lorberex.serversman;

import android.os.Bundle;
import android.widget.Toast;

/** The file browser on the whole SD card. */
public class Sdcard extends FileBrowser {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!ServersMan_Util.checkSdcard()) {
			Toast.makeText(this, R.string.sdcard_error, Toast.LENGTH_LONG).show();
			finish();
		}
		super.onCreateFileBrowser(this, ServersMan_Util.SDCARD);
	}
}
