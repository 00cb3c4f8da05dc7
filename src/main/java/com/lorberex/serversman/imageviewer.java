/*
 * Displays one image file whose path arrives in the "Data" intent extra, titled with the last "/"
 * segment of the "FileName" extra. The file is decoded at half width and height into a bitmap,
 * which is recycled when the activity is destroyed.
 */
package com.lorberex.serversman;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TabHost;

public class imageviewer extends Activity {
	
	  private TabHost mTabHost;

	  private static final int GAL_ID = 1;
      private static final int CAM_ID = 2;
      
      private Bitmap bmp ;
      private ImageView image;

	  @Override
	  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.svm_apicimageview);
	    
	    loadTabContents();
	   
	  }
	 
	  private void loadTabContents(){
		  Log.i("DEb","in "+String.valueOf(System.currentTimeMillis()));
			
	        image = (ImageView) findViewById(R.id.imgdisplay);
	        
	        Bundle b = getIntent().getExtras();
	        String Data = b.getString("Data");
	        String fullfilename = b.getString("FileName");
	        String[] filenames = fullfilename.split("/");
	        // For example, "photos/2/a.jpg" gives the title "a.jpg", and a name with no "/" is
	        // used whole.
	        setTitle(filenames[filenames.length-1]);
	        Matrix m = new Matrix();
	        // Scaling by 1.0 keeps the copied bitmap at the decoded size.
	        m.postScale(1.0f,1.0f);

	        if (Data == null) Log.i("NULL", "null");
	        
	        if (bmp == null) {
	        	BitmapFactory.Options options = new BitmapFactory.Options();
	            // A sample size of 2 halves each side, so a 2048x1536 image is decoded as
	            // 1024x768, about a quarter of the memory.
	            options.inSampleSize = 2;
				bmp=BitmapFactory.decodeFile(Data, options);
	            // decodeFile returns null when the file cannot be decoded, and the view is then
	            // given that null.
	            if (bmp != null) bmp=Bitmap.createBitmap(bmp , 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
	            image.setImageBitmap(bmp);
	            Log.i("DEbF","in "+String.valueOf(System.currentTimeMillis()));
	        }
          
	  }
	  
	  @Override
	  protected void onDestroy() {
		 
		  super.onDestroy();
		 
		  // Frees the pixel memory as soon as the screen goes away.
		  if (bmp != null) bmp.recycle();
	  }
	  
	  @Override
	  protected void onPause(){
		  System.gc();
		  
		  super.onPause();
	  
	  }
	  @Override
	  protected void onResume(){
		  Log.i("DEb","in "+"imgresume");
		  super.onResume();	
		 
	  }
	 
	
}
