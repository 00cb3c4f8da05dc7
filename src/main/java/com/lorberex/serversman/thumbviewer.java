/*
 * Shows a grid of thumbnails for the device's gallery images whose file paths fall under the SD
 * card's DCIM folder, and lets the user open a single image in a viewer or hand it to
 * GalleryPublic. It can also copy every such image into the server's public_html/photos folder in
 * the background. The adapter constructor queries MediaStore for thumbnails, fills mItems and
 * thumbsIDList at matching indexes, and sets the static isGetInimg flag, which onCreate then
 * reads. A grid tap stores the position in the static selectPosition and shows a dialog whose
 * choice acts on that position.
 */
package com.lorberex.serversman;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.lorberex.serversman.util.LogUtil;
import com.lorberex.serversman.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class thumbviewer extends Activity {
	
	GridView g=null;
    ImageAdapter ia=null;
    
    /**
     * One Item per decoded thumbnail, in the same order as thumbsIDList, so a grid position
     * indexes both lists.
     */
    ArrayList<Item> mItems = new ArrayList<Item>();
    
    private static final String ITEM_OPEN = "open";
    private static final String ITEM_PUBLIC = "public";
    private static final int CAM_ID = Menu.FIRST; 
    /**
     * Static, so the tapped position set in the click listener is what the dialog's handler reads
     * later.
     */
    private static int selectPosition;
    private ContextMenu contextmenu;
    /**
     * Static and set by getThumbInfo inside the ImageAdapter constructor: true only when the
     * thumbnail cursor had at least one row.
     */
    private static boolean isGetInimg = false;
    private Context mContext ;
    /**
     * Holds MediaStore image IDs, not thumbnail IDs, one per grid cell.
     */
    private ArrayList<String> thumbsIDList;
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        
        // A single option whose id CAM_ID starts the copy of every DCIM image.
        menu.add( 0, CAM_ID, 0, getString(R.string.all_public));

        return true;
    }
    
    @Override
    public boolean onMenuItemSelected( int featureId, MenuItem item) {
    	
    	switch ( item.getItemId()) {
    		case CAM_ID:
	    		// The array holds three nulls; doInBackground ignores its parameters.
	    		String strList[]=new String[3];	    				
	    		Task myTask = new Task();
	    		myTask.execute(strList);
				// Shown at once, before the background copy finishes; onPostExecute shows the
				// result later.
				Toast.makeText( thumbviewer.this, getText(R.string.all_gallery_copyto) + "/public_html/photos" + getText(R.string.all_gallery_copyto_wait), Toast.LENGTH_LONG).show();
	    	return true;
	    	default:
	    	return super.onMenuItemSelected( featureId, item);
    	}
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	
    	  // Every showDialog id gets the same dialog, and the Activity caches it after the first
    	  // call.
    	  return new AlertDialog.Builder( thumbviewer.this)
    	              .setTitle(R.string.choise)
    	              .setItems(R.array.publicphoto, new DialogInterface.OnClickListener() {
    	                 @Override
    	                public void onClick( DialogInterface dialog, int which) {
						     //Get the resource array
    	                	 String[] menuHeaderArray = getResources().getStringArray(R.array.publicphoto_id);
    	                	 
    	                	 // Labels come from R.array.publicphoto and keys from
    	                	 // R.array.publicphoto_id, matched by the index which, so both arrays
    	                	 // must list entries in the same order.
    	                	 if(menuHeaderArray[which].equals( ITEM_OPEN)) {
    	                         ia.callImageViewer( selectPosition);
    	                   } else if(menuHeaderArray[which].equals( ITEM_PUBLIC)) {
    	                         ia.PublicImage( selectPosition);
    	                   } 						    
    	             }
    	     }).create();
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.svm_apicthumbsview);
        g=(GridView)findViewById(R.id.list);
        // Constructing the adapter runs getThumbInfo, which sets isGetInimg, so it must come
        // before the check below.
        ia=new ImageAdapter( this);
        
        // With no thumbnail rows the grid gets no adapter, only an empty-state image.
        if( isGetInimg) {
        	g.setAdapter(ia);
        	g.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        	
	            public void onItemClick(AdapterView parent, View v, int position, long id) {
	            	selectPosition = position;
	            	showDialog(1);
	            }
	        });
        } else {
        	ImageView v = new ImageView( this);
        	v.setBackgroundResource(R.drawable.ic_gallery_empty2);
        	// The empty view stays hidden unless it is added to the layout hierarchy by other
        	// code.
        	g.setEmptyView(v);
        }
    }
    
    public class ImageAdapter extends BaseAdapter {
        private String imgData;
        private String imgTitle;
        private String geoData;
        
        ImageAdapter( Context c){
        	mContext = c;
        	thumbsIDList = new ArrayList<String>();
        	// Runs the MediaStore queries on the UI thread and decodes each thumbnail here.
        	isGetInimg = getThumbInfo();
        }
        
        public boolean deleteSelected( int selectPosition) {
        	return true;
        }
        
        public final void PublicImage(int position) {
        	String imgID = thumbsIDList.get( selectPosition );
        	//get real path name
    		Intent intent = new Intent();
    		intent.setClass( mContext, GalleryPublic.class);
    		// Fills imgData and imgTitle as a side effect; the two extras below read those fields,
    		// not values returned by the call.
    		getImageInfo( imgData, geoData, thumbsIDList.get( position) );
    		intent.putExtra("Data", imgData);
    		intent.putExtra("FileName", imgTitle);
        	startActivity( intent);
        }
        
        public final void callImageViewer(int selectPosition) {
    		Intent i = new Intent();
    		// Sets imgData to the image's file path, which the Intent below turns into a file Uri.
    		getImageInfo( imgData, geoData, thumbsIDList.get( selectPosition) );
			i.setAction(Intent.ACTION_VIEW);
			i.setDataAndType(Uri.fromFile( new File( imgData )), "image/*");
			startActivity(i);
    	}
		
    	@Override
        public int getCount() {
            return mItems.size();
        }

        public Object getItem(int position) {
            // Returns the position itself, not an Item.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when the grid recycles a cell, so only new cells get the 85 by 85
         * pixel size, padding and center-crop scaling.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView i = null; 

            if (convertView == null) {
                i = new ImageView( mContext);
                i.setLayoutParams( new AbsListView.LayoutParams(85, 85));

                i.setAdjustViewBounds(true);
                i.setScaleType(ImageView.ScaleType.CENTER_CROP);
                i.setPadding(8, 8, 8, 8);
            } else {
                i = (ImageView) convertView;
            }
            // If the lookup throws, the cell is returned without setting a bitmap.
            try {
            	Bitmap bmp = mItems.get( position ).mThumb;
	
	            if(bmp != null) {
	            	i.setImageBitmap(bmp);
	            }
            } catch( Exception e) {
            	
            }
            return i;
        }

        public boolean getThumbInfo(){
	
			String[] mediaColumns = {
				MediaStore.Images.Media._ID,
				MediaStore.Images.Media.DATA
			};
			
			String[] thumColumns = {
				MediaStore.Images.Thumbnails._ID,
				MediaStore.Images.Thumbnails.DATA,
				MediaStore.Images.Thumbnails.IMAGE_ID
			};
			
			Cursor thumCursor;
	
	        // Newest thumbnails first, by descending thumbnail ID.
	        thumCursor = managedQuery(
	                MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, thumColumns, null,
	                null, MediaStore.Images.Thumbnails._ID + " DESC");
	
	        HashMap imgIDs = new HashMap();
	        if ( thumCursor != null && thumCursor.moveToFirst()) {
	        	int hit = 0;
	            do{ 
	                // imgIDs maps a hit counter to the thumbnail ID; an entry is overwritten when
	                // that row is not kept, because hit only advances on success.
	                imgIDs.put( Integer.toString( hit ), thumCursor.getString(0) );
	                String thumbPath = thumCursor.getString(1);
	                //get more info of this picture
	                imgData = null;
	                // imgData is set to null on the line above, so an image with no MediaStore row
	                // keeps imgData null and is skipped by the check below.
	                getImageInfo( imgData, geoData, thumCursor.getString( 2 ));
	                // getBucketId only lowercases, so this is a case-insensitive substring test;
	                // with a base of /sdcard, the path /sdcard/DCIM/Camera/A.JPG becomes
	                // /sdcard/dcim/camera/a.jpg, which contains /sdcard/dcim.
	                if( imgData != null && getBucketId( imgData ).contains(getBucketId( ServersMan_Util.SDCARD + "/DCIM" ))) {
	                	BitmapFactory.Options options = new BitmapFactory.Options();
	                	// Decodes at a quarter of the width and height, one sixteenth of the
	                	// pixels, to keep grid memory low.
	                	options.inSampleSize = 4;
	                	Bitmap curThumb = BitmapFactory.decodeFile(thumbPath, options);
	                	if ( curThumb != null ) {
	                		thumbsIDList.add( thumCursor.getString( 2 ) );
	                		
	                		mItems.add(new Item(Item.TYPE_ALL_IMAGES, thumCursor.getString(0), "ALL" ));
	                    	// hit equals the index of the Item just added while mItems starts
	                    	// empty, so this attaches the bitmap to that Item.
	                    	mItems.get(hit).mThumb = curThumb;
	                    	hit++;
	                	}
	                }
	            }while (thumCursor.moveToNext());
	
	            thumCursor.deactivate();
	            thumCursor.close();
	            // Returns true when the cursor had rows, even if none of them passed the DCIM
	            // filter.
	            return true;
	        }
	        return false;
        }
        
        /**
         * Writes its results into the adapter fields imgData, imgTitle and geoData; callers read
         * those fields after it returns.
         */
        public void getImageInfo( String dataPath, String geoInfo, String imgID) {
    		String[] projection = new String[] {
    			    MediaStore.Images.Media.TITLE,
    			    MediaStore.Images.Media.DATA,
    			    MediaStore.Images.Media.LATITUDE,
    			    MediaStore.Images.Media.LONGITUDE,
    			    MediaStore.Images.Media.BUCKET_DISPLAY_NAME
    			};
    		Cursor cursor = thumbviewer.this.managedQuery(
			      MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
			      projection, // Select the fields
			      "_ID=\'" + imgID + "\'",
			      null, // Don't select any sub-set
			      null // Default order
			);
			if(cursor != null && cursor.moveToFirst()) {          
				    int dataColumn = cursor.getColumnIndex(
				        MediaStore.Images.Media.DATA);
				    // Both titleColumn and dataColumn take the DATA column index, so imgTitle gets
				    // the same file path as imgData.
				    int titleColumn = cursor.getColumnIndex(
				        MediaStore.Images.Media.DATA);
				    int latitudeColumn = cursor.getColumnIndex(
				        MediaStore.Images.Media.LATITUDE);
				    int longitudeColumn = cursor.getColumnIndex( 
				        MediaStore.Images.Media.LONGITUDE);
				    	// The loop runs at most once because item becomes 1 after the first row.
				    	int item = 0;
			            // only the first row is read
			            while (item <= 0) {
			            	imgData = cursor.getString( dataColumn );
			            	imgTitle = cursor.getString( titleColumn );
			            	// Formed as "latitude,longitude"; getDouble gives 0.0 for a null
			            	// column, so 0.0,0.0 appears when no location is stored.
			            	geoData = cursor.getDouble( latitudeColumn ) + "," + cursor.getDouble( longitudeColumn );
					        LogUtil.i("gallery",geoData );
			            	item++;
			            	LogUtil.d("BUCKET_DISPLAY_NAME","BUCKET_DISPLAY_NAME="+cursor.getString( 4 ));
			            	if (!cursor.moveToNext()) {
			            		break;
			            	}
			            }
			            cursor.deactivate();
			            cursor.close();
			    }
			}
        
    }

    /**
     * compareTo orders by type, then by name ignoring case, then by ID; for types 0 and 2 it
     * returns -2, so the ALL_IMAGES item comes first.
     */
    static class Item implements Comparable<Item> {
        public static final int TYPE_ALL_IMAGES     = 0;
        public static final int TYPE_ALL_VIDEOS     = 1;
        public static final int TYPE_CAMERA_IMAGES  = 2;
        public static final int TYPE_CAMERA_VIDEOS  = 3;
        public static final int TYPE_NORMAL_FOLDERS = 4;
        public static final int TYPE_NONE = -1;
        
        public int mType;
        public String mId;
        public String mName;
        public Bitmap mThumb;
        /**
         * Not assigned anywhere in this class.
         */
        public Uri mFirstImageUri;

        public Item(int itemType, String id, String name) {
            mType = itemType;
            mId = id;
            mName = name;
        }

        @Override
        public int compareTo(Item another) {
            int result = mType - another.mType;
            if (result == 0) {
                result = mName.compareToIgnoreCase(another.mName);
                if (result == 0) {
                    result = mId.compareTo(another.mId);
                }
            }
            return result;
        }
    }
    
    class ItemInfo {
    	Bitmap bitmap;
    	int count;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    protected void onDestroy() {
    	super.onDestroy();
    }
    
    /**
     * execute copy image for all file on microsd 
     */
    public void publicAllLinkFile() {
    	
    	// Full DCIM image paths, gathered from MediaStore.
    	ArrayList<String> imgInfo = getAllImageInfo();
    	String link_name = "";
    	// Names of files already in the photos folder, used to skip copies.
    	ArrayList<String> alreadyImgInfo = getAllAlreadyImageInfo();
    	
    	for (int i =0;i< imgInfo.size() ; i++) {
    		// Takes the text after the last dot and lowercases it, so IMG_01.JPG gives jpg; a path
    		// without a dot gives the whole path, which matches no extension.
    		String fExt = imgInfo.get(i).substring(imgInfo.get(i).lastIndexOf(".")+1, imgInfo.get(i).length()).toLowerCase();
    		if(fExt.equals("jpg") || fExt.equals("gif") || fExt.equals("png") ||
    			fExt.equals("jpeg") || fExt.equals("bmp") ){
    			File publicPhoto = new File(imgInfo.get(i));
    			link_name = ServersMan_Util.filterFilename( imgInfo.get(i) );
    			// Comparison is by the filtered file name, so a second image that filters to an
    			// existing name is not copied.
    			if ( !alreadyImgInfo.contains(link_name) ) {
    				Util.copyFile( imgInfo.get(i), link_name, ServersMan_Util.appDirectory + "/www/davroot/public_html/photos/" );
    			}
    		}
    	}

    }
    
    public ArrayList<String> getAllAlreadyImageInfo() {
    	ArrayList<String> publicPhotoArray = new ArrayList<String>();
    	String filepath = ServersMan_Util.appDirectory + "/www/davroot/public_html/photos/";
    	File photosDir = new File( filepath );
		// Each name in the folder listing is a bare file name without the directory, matching the
		// form of link_name.
		String[] photoFileList = photosDir.list();
		for( int i=0; i < photoFileList.length; i++ ) {
			if( photoFileList[i] != null && !photoFileList[i].equals("")) {
				publicPhotoArray.add(photoFileList[i]);
			}
		}
    	
    	return publicPhotoArray;
    }
    
    public ArrayList<String> getAllImageInfo() {
    	String[] proj = { MediaStore.Images.Media._ID,
    			MediaStore.Images.Media.DATA
    		};
    	ArrayList<String> sdImagePath = new ArrayList<String>();
    	// Ordered by bucket display name, so images are copied folder by folder.
    	Cursor imagecursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
    										proj, 
    										null,
    										null,
    										MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
    	if(imagecursor != null) {
    		if (imagecursor.moveToFirst()) {
    			int dataColumn = imagecursor.getColumnIndex(
		        MediaStore.Images.Media.DATA);
    			do{
			    	// The same case-insensitive DCIM substring test used for the grid.
			    	if( getBucketId( imagecursor.getString( dataColumn )  ).contains(getBucketId( ServersMan_Util.SDCARD + "/DCIM" )) ) {
		    			sdImagePath.add( imagecursor.getString( dataColumn ) );
			    	}
    			} while( imagecursor.moveToNext() );
    	   }
        }
    	imagecursor.close();
    	return sdImagePath;
    }
    
    /**
     * Returns the lowercased path rather than a numeric bucket ID; the DCIM filters rely on it for
     * case-insensitive matching.
     */
    public String getBucketId(String path) {
    	return path.toLowerCase();
    }
    
    private class Task extends AsyncTask<String, Integer, Integer> {
    	@Override
        protected Integer doInBackground( String... param) {
    		try {
    			// Runs the whole copy on a worker thread; any exception ends it early and yields
    			// 0.
    			publicAllLinkFile();
    		} catch (Exception e) {
    			e.printStackTrace();
    			// The framework passes the 0 to onPostExecute on the UI thread, which shows the failure.
    			return 0;
    		}
    		return 1;
    	}
    	
    	@Override
    	protected void onPostExecute( Integer status) {
    		// Runs on the UI thread, so the toasts and the publicImg call are allowed here.
    		if ( status == 1) {
    			String host = "";
    			SharedPreferences prefs = getSharedPreferences ("com.lorberex.serversman_preferences", MODE_PRIVATE);
    			// The host is read from the app's default preferences file; an empty string is
    			// passed if snhost was never saved.
    			host = prefs.getString( "snhost", "");
    			ServersMan_Util.publicImg(thumbviewer.this, host);
    			Toast.makeText( thumbviewer.this, getText(R.string.all_gallery_copyto_finish) + "/public_html/photos" + getText(R.string.all_gallery_copyto_confirm), Toast.LENGTH_LONG).show();
    		} else {
    			// Also shown when the copy stops partway, since an exception after some files are
    			// copied still yields 0.
    			Toast.makeText( thumbviewer.this, R.string.file_create_error, Toast.LENGTH_LONG).show();
    		}
    	}
    }
}
