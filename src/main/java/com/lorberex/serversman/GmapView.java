/*
 * Shows one screen whose WebView, from the gmap_view layout, loads a fixed map query URL for a
 * single pair of coordinates.
 */
package com.lorberex.serversman;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * WebViewアプリケ`ション
 *
 */
public class GmapView  extends Activity {


	@Override
    public void onCreate(Bundle savedInstanceState) {  

        super.onCreate(savedInstanceState);
        setContentView(R.layout.gmap_view);  
 
        WebView mWebView = (WebView)findViewById(R.id.wv1);  

        mWebView.loadUrl("http://maps.google.com/maps?q=35.65756559371948,139.69527661800385");

    }  
}
