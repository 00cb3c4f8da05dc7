/*
 * Compose screen that posts a status and keeps a live count of the 140 characters left. Posting
 * runs on a worker thread through ServersMan_Util.Tweet_write, and the results go back to the UI
 * thread through a Handler as dialogs or toasts. Each resume applies a prefilled "URL" extra. If
 * the stored OAuth token or secret is empty, it launches Twitter_pin for a result and finishes if
 * that is cancelled. Location comes from a three-line raw GPS file and is used to open a map or
 * append a link. When the "gps" preference is off, the GPS daemon is started here and stopped
 * again in onStop, tracked by the static forcedGPS.
 */
package com.lorberex.serversman;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lorberex.serversman.util.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class Twitter extends Activity  {
	/**
	 * IDs passed to showDialog; onCreateDialog builds a dialog for each ID it has a case for.
	 */
	private static final int DIALOG_PROGRESS = 1;
	private static final int DIALOG_UP_ERR = 2;
	private static final int DIALOG_UP_ERR2 = 9;	
	private static final int DIALOG_TINY_ERR = 3;
	private static final int DIALOG_LIST = 4;	
	private static final int DIALOG_GPS_ERR = 5;	
	/**
	 * Static, so it outlives this instance and tells onStop whether this screen started the GPS
	 * daemon itself. It is set anew on each create and restart.
	 */
	private static boolean forcedGPS = false;
	
	/**
	 * Static reference to the progress dialog, so closeProgressDialog can dismiss it and then null
	 * it.
	 */
	private static ProgressDialog progressdialog;
	/**
	 * The %%node placeholder is replaced by the "snhost" preference in getGpsLink.
	 */
	private static String serversmanNet ="http://www.serversman.net/%%node/location.html";
	private View mButton;
	   private LayoutInflater mInflater;
	private TextView pathView;

   SharedPreferences.Editor edit;
	String username_tw;
	String password_tw;
	private Button write = null;
	private Button browse = null;
	private ImageButton googlemap = null;
	private ImageButton gps = null;
	private TextView char_left = null;
	private ImageButton goup = null;
	
	private EditText updateTxt = null;
	int viewWidth = 0;
	int viewHeight = 0;
	
	int NEW_USER = 0;
	int UPDATE   = 1;
	SharedPreferences settings;
	
	Handler mHandler = new Handler();
	
	/**
	 * Filled from preferences on each resume; an empty value means no authorization is stored.
	 */
	String saveToken = "";
	String saveTokenSecret = "";
	
	
	 private View.OnClickListener mGoUpTo = new View.OnClickListener() {
			public void onClick(View v) {
				finish();
		};
	};
	private TextWatcher mGoTextUpdate = new TextWatcher(){
		@Override
		public void afterTextChanged(Editable s) {
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
  		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {
			// Counts the untrimmed text. 150 characters show -10 in red, and exactly 140 show 0,
			// also red, because the test is <= 0.
			int char_left_count = 140 - updateTxt.getText().toString().length();
			
			if(char_left_count <= 0)
				char_left.setTextColor(Color.RED);
			else
				char_left.setTextColor(Color.WHITE);
			String count_char = Integer.toString(char_left_count);
			char_left.setText(count_char);
		}
	};
	private View.OnClickListener mGoClear = new View.OnClickListener() {
		public void onClick(View v) {
			// Empties both stored tokens, so the next onResume sends the user to Twitter_pin to
			// authorize again.
			SharedPreferences.Editor editor_td = settings.edit();
			editor_td.putString("twi_token","");
			editor_td.putString("twi_tokenSecret","");
			editor_td.commit();
			saveToken="";saveTokenSecret="";
			Toast.makeText(Twitter.this, "User account data was clear!", Toast.LENGTH_LONG).show();
			write_tw(NEW_USER);
	};
};// mGoClear
private View.OnClickListener mGoSetting = new View.OnClickListener() {
	public void onClick(View v) {
	}
};// mGoSetting
private View.OnClickListener mGoGMap = new View.OnClickListener() {
	public void onClick(View v) {
		// getLocationFromFile must run first, because it fills the fields that getLocationLat and
		// getLocationLng parse.
		if(getLocationFromFile()){
			double lat =getLocationLat(); 
			double lon =getLocationLng(); 
			// For latitude 35.6 and longitude 139.7 this gives "geo:35.6,139.7?z=15", a geo URI
			// with zoom level 15 that any map app registered for VIEW can open.
			String geourl = "geo:"+Double.toString(lat)+","+Double.toString(lon)+"?z=15";
			Intent myIntent = new Intent(); 
			myIntent.setData(Uri.parse(geourl)); 
			myIntent.setAction("android.intent.action.VIEW"); 
			startActivity(myIntent);
	    }
		else // error : no gps
			Toast.makeText(Twitter.this, getResources().getText(R.string.getgps_err_tw), Toast.LENGTH_LONG).show();
	}
};// mGoGMap
private View.OnClickListener mGoGps = new View.OnClickListener() {
	public void onClick(View v) {
		
		// The file is checked here only so the list is shown when a location exists; the chosen
		// list item reads the file again.
		if(getLocationFromFile()){
		showDialog(DIALOG_LIST);		
		}
		else // error : no gps
			Toast.makeText(Twitter.this, getResources().getText(R.string.getgps_err_tw), Toast.LENGTH_LONG).show();
	}
};// mGoGps
private View.OnClickListener mGoBrowse = new View.OnClickListener() {
	public void onClick(View v) {
		// Exit Soft Keyboard
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		// The keyboard is hidden first, because this activity finishes right after starting the
		// browser.
		imm.hideSoftInputFromWindow(updateTxt.getWindowToken(), 0);
		Intent intent = new Intent();
		intent.setClass(Twitter.this, TwitterBrowser.class);
		startActivity(intent);		
	    finish();
	}
};// mGoBrowse
private View.OnClickListener mGoWrite = new View.OnClickListener() {
	public void onClick(View v) {
		write_tw(UPDATE);
	}
};// mGoWrite
@Override
protected void onCreate(Bundle savedInstanceState) {
   super.onCreate(savedInstanceState);
   setContentView(R.layout.twitter_write);	
   write = (Button) findViewById(R.id.write_tw);
   browse = (Button) findViewById(R.id.browse_tw);
   char_left = (TextView) findViewById(R.id.char_left);
   googlemap = (ImageButton) findViewById(R.id.google_map);
   gps = (ImageButton) findViewById(R.id.gps);

   updateTxt = (EditText) findViewById(R.id.updatetxt);

   write.setOnClickListener(mGoWrite);
   browse.setOnClickListener(mGoBrowse);
   googlemap.setOnClickListener(mGoGMap);
   gps.setOnClickListener(mGoGps);
   updateTxt.addTextChangedListener(mGoTextUpdate);	
   
   pathView = (TextView) findViewById(R.id.pathview);
   pathView.setText("Twitter");
   
   
   goup = (ImageButton) findViewById(R.id.go_up);
  	goup.setOnClickListener(mGoUpTo);

	settings = getSharedPreferences("com.lorberex.serversman_preferences", MODE_PRIVATE);
	// Uses the same preference file as settings, with "gps" taken as false when it is missing.
	boolean using_gps = getSharedPreferences("com.lorberex.serversman_preferences", MODE_PRIVATE).getBoolean("gps", false);
	if(!using_gps){
		// forcedGPS becomes true only when this screen itself turned GPS on.
		ServersMan_Util.setLocation(this, true);
		forcedGPS = true;
		}
	else
		forcedGPS = false;
  }
	@Override
	protected void onRestart(){
		super.onRestart();
		// GPS that onStop turned off is switched on again, unless the user has turned it on since.
		forcedGPS = !settings.getBoolean("gps", false);
		if(forcedGPS)
			ServersMan_Util.setLocation(this, true);
	}
	@Override
	protected void onStop(){
		// if program forced start gps daemon program,This program force stop gps daemon program to end it.
		if(forcedGPS){
			// Only a daemon started by this screen is stopped; GPS that the user enabled is left
			// running.
			ServersMan_Util.stopGPS();
			}
		super.onStop();
	}// onStop


  
  @Override
  public void onResume(){
	  super.onResume();
	  String get_URL = (String)getIntent().getCharSequenceExtra("URL");
	  if(get_URL!= null)
		if(!get_URL.equals(""))
			updateTxt.setText(get_URL);
	  // applied once, so a later resume keeps what the user has typed since
	  getIntent().removeExtra("URL");
  // Get twitter keys for OAuth
      saveToken = settings.getString("twi_token","");
      saveTokenSecret = settings.getString("twi_tokenSecret","");
        // If either value is empty, Twitter_pin is started with request code 1, which
        // onActivityResult matches.
        if(saveToken.equals("") || saveTokenSecret.equals("")){
        	Intent intent = new Intent();
    		intent.setClass(this,Twitter_pin.class);
    		startActivityForResult(intent, 1);
    	
        }
  }// onResume
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch(requestCode) {
      case 1:
          // Cancelling authorization closes the compose screen. Any other result just returns, and
          // the next onResume reads the tokens again.
          if (resultCode == RESULT_CANCELED) {
              finish();
          }
          break;
    }
  }// onActivityResult


public void write_tw(int s){
	// The trimmed text is what gets posted, so whitespace-only input counts as empty and shows
	// DIALOG_UP_ERR through PostView(1).
	final String txt = updateTxt.getText().toString().trim();  // We'd better trim.
	if(txt==null || txt.equals(""))
		PostView(1);
	else{
		Twitter.this.showDialog(DIALOG_PROGRESS);
		new Thread(
				new Runnable(){
					public void run() {
						// The network post runs off the UI thread. Any false result is treated as
						// a credential failure: both tokens are cleared, so the next resume asks
						// for authorization again.
						if(ServersMan_Util.Tweet_write(Twitter.this,txt))
							PostView(2);
						else{	
							// if CREDENTIAL FAIL
							edit = settings.edit();
			        		edit.putString("twi_token","");
			        		edit.putString("twi_tokenSecret","");
			        		edit.commit();		

							PostView(3);
						}
						// Called after the result is queued to the Handler, on every path.
						Twitter.this.closeProgressDialog(DIALOG_PROGRESS);
						}
	    	}).start();
		}// if(ok)
}// write_tw

/**
 * Example: preLink "hi " and snhost "node1" give "hi " plus the template with node1 in place of
 * %%node, followed by a newline.
 */
public String getGpsLink(String preLink){
    String snHost = settings.getString("snhost","");
	return preLink + serversmanNet.replace("%%node",snHost) + "\n";
}//
/**
 * Returns "" when the GPS file cannot be read. Otherwise it returns the short URL plus a newline,
 * or the long map URL with no newline when the shortener returns "".
 */
public String getTinyGpsLink(){

	if (!getLocationFromFile())
		return "";
	else{
		double lat =getLocationLat(); 
		double lon =getLocationLng(); 
        String longurl = "http://maps.google.com/maps?q="+Double.toString(lat)+","+Double.toString(lon);

		String shorturl = ServersMan_Util.TinyUrl(longurl);
		if (shorturl.equals(""))
			return longurl;
		else
			return shorturl + "\n";
	}
}//getTinyGPSLink

@Override
protected Dialog onCreateDialog(int id) {
	Dialog dialog = null;
	switch (id) {
	case DIALOG_PROGRESS:	
		// The dialog is cancelable, so Back closes it while the post thread keeps running.
		progressdialog = new ProgressDialog(this); 
		progressdialog.setMessage(getString(R.string.tweet_doing));
		progressdialog.setIndeterminate(true);
		progressdialog.setCancelable(true);
		dialog = progressdialog;
		break;
		
	case DIALOG_UP_ERR:	
		dialog = new AlertDialog.Builder(Twitter.this)
			.setIcon(R.drawable.alert_dialog_icon)
			.setTitle(R.string.error_tw)
			.setMessage(R.string.tweet_ng_tw)
			.setNegativeButton(android.R.string.ok,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
		    		}
				})
			.create();
		break;

	// Same message as DIALOG_UP_ERR, but OK finishes the activity; it is shown after a failed
	// post.
	case DIALOG_UP_ERR2:	
		dialog = new AlertDialog.Builder(Twitter.this)
			.setIcon(R.drawable.alert_dialog_icon)
			.setTitle(R.string.error_tw)
			.setMessage(R.string.tweet_ng_tw)
			.setNegativeButton(android.R.string.ok,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();		
		    		}
				})
			.create();
		break;
		
		
	case DIALOG_LIST:	
		dialog = new AlertDialog.Builder(Twitter.this)
		.setTitle(R.string.putgps_tw)
		.setItems(R.array.select_gps, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		        // select_gps_value is matched to select_gps by index: "1" appends the host page
		        // link, "2" appends the map link.
		        String[] items = getResources().getStringArray(R.array.select_gps_value);
		        if(items[whichButton].equals("1")){
		        	String pre_link = updateTxt.getText().toString();
		        	String post_link = getGpsLink(pre_link);
		        	updateTxt.setText(post_link);
		        	}
		        else if(items[whichButton].equals("2")){
		        	String tinyLink = getTinyGpsLink();
		        	if(!tinyLink.equals("")){
		        		String pre_link = updateTxt.getText().toString();
		        		// The link is appended with no separator.
		        		String post_link = pre_link + tinyLink;
		        		updateTxt.setText(post_link);
		        		}
		        	else
		        		Toast.makeText(Twitter.this, getResources().getText(R.string.getgps_err_tw), Toast.LENGTH_LONG).show();
		        	}
		    }
		})
		.create();
		break;
	}
	return dialog;
}// onCreateDialog


/**
 * Dismisses the managed dialog for the ID and then clears the static reference.
 */
private void closeProgressDialog(int id) {
	dismissDialog(id);
	if (progressdialog != null) {
		progressdialog.dismiss();
		progressdialog = null;
	}
}
// 1: empty text, 2: tweet posted, 3: tweet failed
private void PostView( final int message){
	// mHandler was created with the activity on the UI thread, so the dialog and toast work runs
	// there even when PostView is called from the post thread.
	mHandler.post(new Runnable() {
    	public void run() {
    		if(message == 1)
    			showDialog(DIALOG_UP_ERR);
    		else if(message == 2){
    			// The text field is emptied only after a successful post.
    			updateTxt.setText("");
    			Toast.makeText(Twitter.this, getResources().getText(R.string.tweet_ok_tw), Toast.LENGTH_LONG).show();
    			}
    		else if(message == 3)
    			showDialog(DIALOG_UP_ERR2);
    		}
		});
}

protected void onDraw(Canvas canvas){
           }
/**
 * Raw lines from the GPS file, kept as strings until the getLocation methods parse them.
 */
private volatile String gpslat = "";
private volatile String gpslng = "";
private volatile String gpstim = "";

private boolean getLocationFromFile(){
	boolean a=true;
	File file = new File("/data/data/com.lorberex.serversman/www/davroot/rawgps");
	 try {
		 LogUtil.d("gps", "gps" + " in");
		 BufferedReader br=new BufferedReader(new FileReader(file));
		 gpslat = br.readLine();
		 gpslng = br.readLine();
		 gpstim = br.readLine();

		 LogUtil.d("gps", "lat:" + gpslat + "  lng:" + gpslng + "  time:" + gpstim);
	     br.close();
	     }
     catch(Exception e){
    	 // Any exception, such as a missing file, gives false. A file with fewer lines still
    	 // returns true, with null fields.
    	 a=false;
         }
    return a;
}// getLocationFromFile()
/**
 * Returns 0 when the field cannot be parsed, for example a null left by a short file.
 */
private double getLocationLat(){
	double a = 0;
	 try {
		   a = Double.parseDouble(gpslat);
	       }
	     catch(Exception e){
	         }
	    return a;
}
private double getLocationLng(){
	double a = 0;
	 try {
		   a = Double.parseDouble(gpslng);
	       }
	     catch(Exception e){
	     
	         }
	    return a;
}
/**
 * The time line is parsed the same way, also falling back to 0.
 */
private double getLocationTime(){
	double a = 0;
	 try {
		   a = Double.parseDouble(gpstim);
	       }
	     catch(Exception e){
	         }
	    return a;
}

}// Twitter
