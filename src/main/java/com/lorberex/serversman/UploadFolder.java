/*
 * Opens the shared file browser on the upload folder under the app's web root, after checking that
 * the SD card is available.
 */
package com.lorberex.serversman;

import android.os.Bundle;
import android.widget.Toast;

public class UploadFolder extends FileBrowser{

	private String PARENT_DIRECTORY = "";
	
	/* Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
	    super.onCreate(savedInstanceState);

	    getIntent().getExtras();
		if(!ServersMan_Util.checkSdcard()){
			Toast.makeText(this, R.string.sdcard_error, Toast.LENGTH_LONG).show();
			finish();
		}
		ServersMan_Util.getAppDire(this);
		// The path is built from ServersMan_Util.appDirectory, read after getAppDire has run.
		PARENT_DIRECTORY = ServersMan_Util.appDirectory + "/www/davroot/public_html/upload";

	    super.onCreateFileBrowser(this, PARENT_DIRECTORY);	    
	}
}
