/*
 * Builds the app's music playlist on request and opens it in the system playlist picker. The
 * button shows a progress dialog and runs the build on a worker thread. On success it dismisses
 * the dialog and starts an ACTION_PICK on the playlist URI; otherwise it posts a toast for an
 * empty result and dismisses the dialog.
 */
package com.lorberex.serversman;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

public class MusicPlayList extends Activity{
	SharedPreferences settings;
	
	/**
	 * Shares the value 1 with DIALOGMUSIC, but the two are only compared in separate switches, so
	 * they do not clash.
	 */
	private static final int ZERO = 1;
	private static final int DIALOGMUSIC = 1;
	
	private Button musiccreate = null;

	private static ProgressDialog progressdialog;
	/**
	 * Created with the activity on the UI thread, so PostView's runnables run there.
	 */
	Handler mHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.musicplaylist);

		musiccreate = (Button) findViewById(R.id.musiclist_create);
		musiccreate.setOnClickListener(mGoCreateMusic);

	}

	private OnClickListener mGoCreateMusic = new OnClickListener() {
		public void onClick(View v) {
			showDialog(DIALOGMUSIC);
			new Thread(new Runnable() {
				public void run() {
					if(ServersMan_Util.createServersManMusicPlayList(MusicPlayList.this)){
						Intent i = new Intent();
						i.setAction(Intent.ACTION_PICK);
						i.setDataAndType(Uri.parse(ServersMan_Util.MusicPlayList), MediaStore.Audio.Playlists.CONTENT_TYPE);
						closeProgressDialog(DIALOGMUSIC);
						startActivity(i);
					}else{
						PostView(ZERO);
						closeProgressDialog(DIALOGMUSIC);
					}
				}
			}).start();

		}
	};

	/**
	 * Also kept in the static field so that closeProgressDialog can dismiss it directly.
	 */
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOGMUSIC:
			progressdialog = new ProgressDialog(this);
			progressdialog.setMessage(getString(R.string.musicplaylist_doing));
			progressdialog.setIndeterminate(true);
			progressdialog.setCancelable(true);
			return progressdialog;

		default:
			break;
		}
		return null;
	}

	private void closeProgressDialog(int type){
		dismissDialog(type);
		if (progressdialog != null) {
			progressdialog.dismiss();
			progressdialog = null;
		}
	}

	private void PostView(int type){
		mHandler.post(new Runnable() {
			public void run() {       
				switch(type){
				case ZERO:
					Toast.makeText(MusicPlayList.this, R.string.musiclist_zero, Toast.LENGTH_LONG).show();
					break; 
				default:
					break;
				}
			}
		});
	}

}
