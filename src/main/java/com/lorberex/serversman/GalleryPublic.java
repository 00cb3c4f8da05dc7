/*
 * Copies one image, named by the FileName extra, into one of two folders under the app's web root
 * and then hands it to ServersMan_Util.publicImg. onCreate fills filename, fullFilename and the
 * host name from preferences, and shows the name and size. Each destination button sets FilePath,
 * starts a Task and finishes the screen at once, so the copy runs on an AsyncTask thread while the
 * activity closes. Task returns 1 only when Util.copyFile reports success, and only then does
 * onPostExecute pass the host name to publicImg.
 */
package com.lorberex.serversman;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lorberex.serversman.util.Util;

import java.io.File;

public class GalleryPublic extends Activity {
	
    private static final String SERVERSMAN_URL 		= "http://serversman.example/";          //服务 URL
    private static final String SERVERSMAN_URL_PHOTO = "photos/";              				 //服务 URL
 
    /**
     * Static, and read again from preferences in each onCreate.
     */
    private static String NODE = "";                    //ノ`ド名称
    private String NODE_PHOTO = "";                		//ノ`ド照片URL
    private static final String PhotosXml 		= "photos.xml"; 				//XML文件名
    private static final String PhotosHtml 		= "photos.html";				//HTML文件名 
    private String DATE = "";						//日期
    private String IMG_FILE_NAME = "";				//photosnode内的画像
    private String IMG_FILE_NODE_URL = "";			//画像访问url
    /**
     * filename holds the name after ServersMan_Util.filterFilename and is shown on screen and put
     * into the image URL; fullFilename keeps the FileName extra as passed. Both go to
     * Util.copyFile.
     */
    private String filename = "";					                    //ファイル名称
    private String fullFilename = "";					                    //ファイル名称
    private String FilePath = "";                                      //コピ`先フォルダ

    private static final String ulLi1 = "<li class=\"arrow\"><a href=\"";                  //リスト要素
    private static final String ulLi2 = "\">";	 														//リスト要素
    private static final String ulLi3 = "</a></li>";	 												//リスト要素
    private static final String ulImgStart = "<ul>";	 												//リスト要素
    private static final String ulXmlImgStart = "</lastBuildDate>";	 									//リスト要素

	// コピ`先「公ゞフォルダ」
	private View.OnClickListener mGoPublicHtml = new View.OnClickListener() {

		// FilePath is set before the task starts because copyFile reads it on the background
		// thread; the toast and finish do not wait for the copy.
		public void onClick(View v) {

 	    	FilePath = ServersMan_Util.appDirectory + "/www/davroot/public_html/photos/";
       	    // The three null parameters are ignored by doInBackground.
       	    new Task().execute(null, null, null);
       	    
            Toast.makeText(GalleryPublic.this, "/public_html/photos" + getString(R.string.gallery_public), Toast.LENGTH_LONG).show();
            
            finish();
		}

	};	
	
	// コピ`先「マイストレ`ジャ`」
	private View.OnClickListener mGoMystorage = new View.OnClickListener() {

		public void onClick(View v) {

 	    	FilePath = ServersMan_Util.appDirectory + "/www/davroot/MyStorage/Pictures/";
       	    new Task().execute(null, null, null);
       	    
	        Toast.makeText(GalleryPublic.this, "/MyStorage/Pictures" + getString(R.string.gallery_public), Toast.LENGTH_LONG).show();

            finish();
		}

	};	
	
	// キャンセル
	private View.OnClickListener mGoCancle = new View.OnClickListener() {

		public void onClick(View v) {
			
			finish();
		
		}

	};
	
	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getFullFilename() {
		return fullFilename;
	}

	public void setFullFilename(String fullFilename) {
		this.fullFilename = fullFilename;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.gallerypublic);

        String data = "";
        
        //呼び出し元からのデ`タ

        Bundle extras = getIntent().getExtras();  
        data = extras.getString("Data");
        String file = extras.getString("FileName");
        setFullFilename(file);
        filename = ServersMan_Util.filterFilename(file);
        
        //パ`ミッション中のノ`ド名称
        NODE = getSharedPreferences("com.lorberex.serversman_preferences", MODE_PRIVATE).getString("snhost", "");
        
        // ノ`ドURL取得
        NODE_PHOTO = SERVERSMAN_URL + NODE + "/" + SERVERSMAN_URL_PHOTO;
		
		DATE = Util.createName(System.currentTimeMillis());
		IMG_FILE_NAME = filename;
		// With snhost abc and file x.jpg, this is the service URL followed by abc/photos/x.jpg.
		IMG_FILE_NODE_URL = NODE_PHOTO + IMG_FILE_NAME;
    	
        //ファイル名の表示
        TextView namev = (TextView) findViewById(R.id.public_filename);
        namev.setText(getString(R.string.gallery_img) + filename);

		// ファイルサイズを获得
        // 单位バイト
		long filesize = new File(file).length();
        //ファイルサイズの表示
        TextView sizev = (TextView) findViewById(R.id.public_filesize);
        // File.length returns 0 for a missing path, so the size line then shows the size of 0
        // bytes.
        sizev.setText(getString(R.string.gallery_img_size) + Util.getFileSize(filesize));
        
		// 保存先「公ゞフォルダ」
		Button gohtml = (Button) findViewById(R.id.publichtml_img);        
		// 保存先「マイストレ`ジャ`」
		Button gostorage = (Button) findViewById(R.id.mystorage_img);
		// キャンセルボタン
        Button go = (Button) findViewById(R.id.savecancle_img);
        
		gohtml.setOnClickListener(mGoPublicHtml);		
		gostorage.setOnClickListener(mGoMystorage);		
        go.setOnClickListener(mGoCancle);


	}

	private class Task extends AsyncTask<String, Integer, Integer> {
	    /**
	     * Returns 1 once the copy is made and 0 after a failure, so publicImg runs only for a copy.
	     * Calling onPostExecute(0) here runs on the background thread and matches no case.
	     */
	    protected Integer doInBackground(String... param) {
	        try {
	            return copyFile() ? 1 : 0;
	        } catch (Exception e) {
	            e.printStackTrace();
	            onPostExecute(0);
	        }
	        return 0;
	    }

	    // finish
	    protected void onPostExecute(Integer result) {
	        // Runs on the UI thread; 1 rereads snhost from the same preferences file used in
	        // onCreate and publishes with it, and any other value does nothing.
	        switch (result) {
	            case 1://成功
	            	String node = getSharedPreferences("com.lorberex.serversman_preferences", MODE_PRIVATE).getString("snhost", "");
	            	ServersMan_Util.publicImg(GalleryPublic.this, node);	
	            	break;
	            default:
	                break;
	        }
	    }
	}
	
    /**
     *コピ`机能
     * 
     */
	private boolean copyFile(){
	       
	            // Returns Util.copyFile's result directly; an exception it throws is caught in
	            // doInBackground.
	            return Util.copyFile(fullFilename, filename, FilePath);
	}

}
