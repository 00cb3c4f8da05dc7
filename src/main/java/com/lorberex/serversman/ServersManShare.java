/*
 * Receives a file shared from another app and copies it under a timestamped name into the web
 * server's public Share folder. It offers a button that opens a mail chooser with a link to that
 * copy. The file path comes from the shared link, either directly or through the media store for
 * content links. Files inside the app's own data directory are refused by closing the screen
 * before any copy is made.
 */
package com.lorberex.serversman;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.lorberex.serversman.util.Util;

import java.io.File;
import java.io.IOException;

public class ServersManShare extends Activity{
	
    private File clickedFile;
    private static final int ZERO = 1;
    private static final int DIALOGMUSIC = 1;
    private static ProgressDialog progressdialog = null;
    private Button shareCreate = null;
    SharedPreferences settings;
    private static String newFilename = "";

    private static final String shareHost = "serversman.net";
    private static final String sharePath = "/public_html/Share/";

	@Override
	protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.serversman_share);
        
        Intent intent = getIntent();
		Bundle extras = getIntent().getExtras();
		// Reads the stream link from the extras. The path is first taken from the link as it
		// stands, which fits file links and is replaced below for content links.
		Uri imgUri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
		
		clickedFile = new File(imgUri.getPath());
		// A content link, as galleries share, names its file in the media store's data column.
		if ("content".equals(imgUri.getScheme())) {
			Cursor c = getContentResolver().query(imgUri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			if (c != null) {
				int data = c.getColumnIndex(MediaStore.MediaColumns.DATA);
				if (data >= 0 && c.moveToFirst()) {
					clickedFile = new File(c.getString(data));
				}
				c.close();
			}
		}
		// This guard runs before the copy, so a share that points at this app's own data never
		// reaches the public folder.
		if (isInAppDataDir(clickedFile)) {
			finish();
			return;
		}

		// A name derived from the current time goes in front of the original name. The mail link
		// later reads this same stored value, so the copy and the link match.
		newFilename = Util.createName(System.currentTimeMillis()) + "_" + clickedFile.getName();
		ShareFile(clickedFile, newFilename);

	    shareCreate = (Button)findViewById(R.id.share_create);
	    shareCreate.setOnClickListener(mGoCreateMail);
	}
	
	/**
	 * Compares canonical paths, which resolve symbolic links and dot segments, so a path that only
	 * looks outside the data directory is still caught. The separator is appended before the
	 * prefix test so a sibling such as /data/x/app2 is not taken as inside /data/x/app. If either
	 * path cannot be resolved, the file is treated as inside and the share is dropped.
	 */
	private boolean isInAppDataDir(File file) {
		try {
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id != DIALOGMUSIC) return null;
		
		progressdialog = new ProgressDialog (this);
    	progressdialog.setMessage(getString(R.string.musicplaylist_doing));
    	progressdialog.setIndeterminate(true);
    	progressdialog.setCancelable(true);
		
    	return progressdialog;
	}
	
	private void closeProgressDialog(int id) {
		dismissDialog(id);
		if (progressdialog != null) {
			progressdialog.dismiss();
			progressdialog = null;
		}
	}

	Handler mHandler = new Handler();
    private void PostView(final int type) {

    	mHandler.post(new Runnable() {
    		public void run() {
				if (type == ZERO) {
					Toast.makeText(ServersManShare.this, R.string.share_zero,
							Toast.LENGTH_LONG).show();
				}
			}
		});
	}    

    private View.OnClickListener mGoCreateMail = new View.OnClickListener() {

		public void onClick(View v) {
            SharedPreferences settings = getSharedPreferences("com.lorberex.serversman_preferences", MODE_PRIVATE);
            String receiver = settings.getString("name", "");
            String host = settings.getString("snhost", "");

            StringBuffer tmptext = new StringBuffer();

	    	String tmpplaylistname = clickedFile.getName();

	    	String mailapp_rerurl = "";
	    	String mailapp_rerurl_p2 = "";

        	mailapp_rerurl = ServersManShare.this.getString(R.string.extra_content1);
        	mailapp_rerurl_p2 = ServersManShare.this.getString(R.string.extra_content1);
	    	
		    // The mail body template's three markers take the fixed host, the stored node name and
		    // the timestamped file name.
		    tmptext.append(mailapp_rerurl.replace("%%address", shareHost).replace("%%node", host).replace("%%filename", newFilename));

		    String subject = ServersManShare.this.getString(R.string.extra_subject);
		    // The subject's %%name marker takes the account name saved under the name key.
		    subject = subject.replace("%%name", receiver);

		    Intent intent = new Intent(Intent.ACTION_SEND);
		    intent.setType("message/rfc822");
		    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		    intent.putExtra(Intent.EXTRA_TEXT, tmptext.toString());
		    startActivity(Intent.createChooser(intent, getString(R.string.choose_client)));
	    	finish();
	    	}
	    };

    public boolean ShareFile(File file, String fname){
    	// The target is the Share folder under public_html, inside the server's davroot tree in
    	// the app directory.
    	String dest = ServersMan_Util.appDirectory + "/www" + "/" + "davroot" + sharePath;
    	
    	File destinationFile = new File(dest);
		if (!destinationFile.isFile() || !destinationFile.isDirectory()) {
			destinationFile.mkdir();
		}
		
		Util.copyFile(file.getAbsolutePath(), fname, dest);

    	return true;
    }
    
}
