/*
 * Entry point for a folder shortcut. After checking the SD card, it reads either a local path or
 * an encoded remote bookmark from the intent extras, stops any running FileBrowser, and passes the
 * same extra on to ShortcutFolderGo before finishing itself.
 */
package com.lorberex.serversman;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.lorberex.serversman.util.Util;

public class ShortcutFolder extends Activity{


	@Override
	public void onCreate(Bundle savedInstanceState) {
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

		FileBrowser.stopItself();

		// A local path takes priority when both extras are present.
		if(local!=null){
			Intent shortcutfolder = new Intent(ShortcutFolder.this,ShortcutFolderGo.class);
			shortcutfolder.putExtra("local",local);
			startActivity(shortcutfolder);
			finish();
		}else if (remote!=null){

			// The decoded result is not kept here; ShortcutFolderGo decodes the string again.
			Util.decodeBookmarkString(remote, this);
			Intent shortcutfolder = new Intent(ShortcutFolder.this,ShortcutFolderGo.class);
			shortcutfolder.putExtra("remote",remote);
			startActivity(shortcutfolder);
			finish();

		}



	}



}
