/*
 * Shows a support web page in a WebView that fills the screen, loading a Japanese page when the
 * default locale's language is "ja" and an English page for any other language. It also holds a
 * click listener that opens a video link in another app, and a helper that reads a UTF-8 stream
 * into text.
 */
package com.lorberex.serversman;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class About extends Activity {
	private View.OnClickListener mGoYoutube = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=XR6aL8CNcTk"));
			About.this.startActivity(intent);
		}
	};

	@Override
	  protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    this.getResources();

	    WebView webView = new WebView(this);
	    if (Locale.getDefault().getLanguage().equals("ja"))
	    	webView.loadUrl("http://www.vendor.example/support.jsp");
	    else
	    	webView.loadUrl("http://www.vendor.example/support_en.jsp");
	    setContentView(webView);
	  }

	/**
	 * Decodes the stream as UTF-8 one character at a time; on any exception it prints the trace
	 * and returns whatever was read so far, which may be empty.
	 */
	private StringBuffer readHtml(InputStream is) {
		StringBuffer sb = new StringBuffer("");
	     try {
	      int ch;
	      InputStreamReader inputReader = new InputStreamReader(is, "UTF-8");
	      BufferedReader in1 = new BufferedReader(inputReader);
	      // read the whole stream character by character
	      while ((ch = in1.read()) != -1) {
	       sb.append((char)ch);
	      }
	     
	      in1.close();
	     } catch (Exception e){
	      e.printStackTrace();
	     }
	     return sb;
	}

}
