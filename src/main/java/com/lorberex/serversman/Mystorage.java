/*
 * Opens the file browser rooted at MyStorage under the app directory, after showing an SD-card
 * error and finishing when checkSdcard fails.
 */
package com.lorberex.serversman;

import android.os.Bundle;
import android.widget.Toast;

public class Mystorage extends FileBrowser {
	private static final int LAUNCHED_ACTIVITY = 1;
	private static final String PARENT_DIRECTORY = ServersMan_Util.appDirectory+"/www/davroot/MyStorage";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(!ServersMan_Util.checkSdcard()){
			Toast.makeText(this, R.string.sdcard_error, Toast.LENGTH_LONG).show();
			finish();
		}
		
		ServersMan_Util.getAppDire(this);
		
		super.onCreateFileBrowser(this, PARENT_DIRECTORY);
	}

}
