package com.lorberex.serversman;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import twitter4j.Status;

public class TweetInfo extends Activity {
	private Button reply = null;
	private Button rt = null;
	private Button dm = null;
	private TextView pathView;

	/**
	 * Set once in onCreate; the three button listeners read it, so they depend on onCreate having
	 * stored it.
	 */
	Status stat = null;
	ImageButton goup = null;
	private LayoutInflater mInflater;
	   private View.OnClickListener mGoReply = new View.OnClickListener() {
		   @Override
	    	public void onClick(View v) 
			{
			   Intent nextIntent = new Intent();
			   nextIntent.setClass(TweetInfo.this, Twitter.class);
			   // For screen name "bob" the compose field starts as "@bob ".
			   nextIntent.putExtra("URL",  "@"+stat.getUser().getScreenName()+" ");
			   startActivity(nextIntent);
	     }
	   };	
	   private View.OnClickListener mGoRT = new View.OnClickListener() {
		   @Override
	    	public void onClick(View v) 
			{
			   Intent nextIntent = new Intent();
			   nextIntent.setClass(TweetInfo.this, Twitter.class);
			   // For screen name "bob" and text "hello" this gives "RT @bob hello".
			   nextIntent.putExtra("URL",  "RT @"+stat.getUser().getScreenName()+" "+stat.getText());
			   startActivity(nextIntent);
	     }
	   };
	   private View.OnClickListener mGoDM = new View.OnClickListener() {
		   @Override
	    	public void onClick(View v) 
			{
			   Intent nextIntent = new Intent();
			   nextIntent.setClass(TweetInfo.this, Twitter.class);
			   // For screen name "bob" this gives "D bob ", with no @ sign.
			   nextIntent.putExtra("URL",  "D "+stat.getUser().getScreenName()+" ");
			   startActivity(nextIntent);
	     }
	   };
	 private View.OnClickListener mGoUpTo = new View.OnClickListener() {
			public void onClick(View v) {
				finish();
		}
	};// mGoUpTo

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tweet_info);

		reply = (Button) findViewById(R.id.reply_tw);
		rt  = (Button) findViewById(R.id.rt_tw);
		dm = (Button) findViewById(R.id.dm_tw);
		
		reply.setOnClickListener(mGoReply);
		rt.setOnClickListener(mGoRT);
		dm.setOnClickListener(mGoDM);
		
		goup = (ImageButton) findViewById(R.id.go_up);
		goup.setOnClickListener(mGoUpTo);
		
			
		Bundle bundle = getIntent().getExtras();
		// The starting intent must carry the Status under "status"; every view filled below reads
		// from it.
		stat = (Status)(bundle.get("status"));
		
		TextView tv  = (TextView) findViewById(R.id.ti_name);
		tv.setTextSize(17);
		tv.setTextColor(Color.GREEN);
		tv.setText(stat.getUser().getScreenName());
		
		pathView = (TextView) findViewById(R.id.pathview);
		pathView.setText(stat.getUser().getScreenName());

		tv  = (TextView) findViewById(R.id.ti_message);	
		tv.setTextSize(15);
		tv.setTextColor(Color.WHITE);
		
		// Wrap the first http:// link of the tweet in an anchor tag
		String text = stat.getText();
		int linkStart = text.indexOf("http://");
		if(linkStart != -1){
			String html = text.substring(linkStart);
			int linkEnd = html.indexOf(" ");
			if(linkEnd == -1) 
				linkEnd = html.indexOf(" ");
			if(linkEnd == -1) 
				linkEnd = html.length();

			String afterLink = html.substring(linkEnd);
			String link = html.substring(0,linkEnd);
			html = text.substring(0,linkStart);
			html +="<a href=\"" + link + "\">"+link+"</a>"+afterLink;
			// Without this movement method, taps on the anchor span would not open the link.
			tv.setMovementMethod(LinkMovementMethod.getInstance());
			text= html;
			}
		  Spanned ss =
	    	      Html.fromHtml(text);			
		tv.setText(ss);
		tv.setLinkTextColor(Color.YELLOW);

		tv  = (TextView) findViewById(R.id.ti_date);
		tv.setTextSize(15);
		tv.setTextColor(Color.CYAN);
		String date = stat.getCreatedAt().toLocaleString();
		tv.setText(date);
		
		ImageView iv =(ImageView)  findViewById(R.id.ti_icon);
		// The bitmap is looked up by the profile image URL string.
		Bitmap bm = ImageCache.getImage(stat.getUser().getProfileImageURL().toString());
        iv.setImageBitmap(bm);

		}
	
}
