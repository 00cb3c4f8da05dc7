/*
 * Opens the local-only browser on public_html under the app directory's www/davroot, after the SD
 * card check and resolving the app directory.
 */
package com.lorberex.serversman;

import android.os.Bundle;
import android.widget.Toast;

/** The file browser on the served public_html folder. */
public class Publichtml extends FileBrowser {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!ServersMan_Util.checkSdcard()) {
			Toast.makeText(this, R.string.sdcard_error, Toast.LENGTH_LONG).show();
			finish();
		}
		ServersMan_Util.getAppDire(this);
		super.onCreateFileBrowser(this, ServersMan_Util.appDirectory + "/www/davroot/public_html");
	}
}
