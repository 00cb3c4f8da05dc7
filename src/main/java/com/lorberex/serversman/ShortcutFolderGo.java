/*
 * Extends FileBrowser to open the folder named by a shortcut. A local path is browsed in place
 * through onCreateFileBrowser, while a remote bookmark is decoded into a RemoteFileItem and handed
 * to a new FileBrowser under the key_allocate_dir_action action.
 */
package com.lorberex.serversman;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.lorberex.serversman.beans.RemoteFileItem;
import com.lorberex.serversman.util.Util;

public class ShortcutFolderGo extends FileBrowser {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// FileBrowser's own onCreate runs before the SD card check.
		super.onCreate(savedInstanceState);
		// Check sdcard
		if (!ServersMan_Util.checkSdcard()) {
			Toast.makeText(this,R.string.sdcard_error,Toast.LENGTH_LONG).show();			
			finish();
			return;
		}
		String local = null;
		String remote = null;


		Intent intent = getIntent();

		Bundle bundle =intent.getExtras();
		if(bundle!=null){
			local = bundle.getString("local");
			remote = bundle.getString("remote");
		}

		// A local path wins over a remote one, and an intent with neither extra closes the
		// activity.
		if (local != null) {
			super.onCreateFileBrowser(this, local);
		} else if (remote != null) {

			RemoteFileItem folderdir = Util.decodeBookmarkString(remote, this);
			Intent shortcutfolder = new Intent(ShortcutFolderGo.this, FileBrowser.class);
			shortcutfolder.setAction("key_allocate_dir_action");
			shortcutfolder.putExtra("key_allocate_dir",folderdir);
			startActivity(shortcutfolder);
			// Finishing after the start leaves only the new FileBrowser on the back stack.
			finish();
		}else{
			finish();
		}
		
	}

}
