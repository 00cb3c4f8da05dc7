/*
 * Shows the images in the media store's external table as a grid of 100 by 100 pixel cells and
 * toasts an image's DATA path when its cell is tapped. onCreate runs one managed query for _ID and
 * DATA sorted by BUCKET_DISPLAY_NAME. ImageAdapter and the click listener share that cursor, each
 * moving it to the drawn or tapped position before reading. setThumbInfo copies the paths into
 * thumbsDataList and then closes the cursor, after which the adapter can no longer read rows.
 */
package com.lorberex.serversman;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;

public class GalleryThumb extends Activity {

    private Context mContext;
    
	private ArrayList<String> thumbsIDList;                  //缩略画像列表
    private ArrayList<String> thumbsDataList;                  //缩略画像列表

    private GridView gallery;
    private ImageView image;
    /**
     * Owned by the activity through managedQuery; its row order gives the grid order.
     */
    private Cursor cursor;                                      //缩略画像信息光标
    /**
     * Holds the _ID column index after onCreate and the DATA index once a cell has been tapped.
     */
    private int column_index;                                   //列序号

    /** 调用onCreateメソ`ド */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Galleryのl生、设定
        setContentView(R.layout.gallerythumb);    
        gallery = (GridView) findViewById(R.id.gallery);
        thumbsDataList = new ArrayList<String>();

        // 获取缩略画像路径
        String[] projection = {
        				MediaStore.Images.Media._ID,
        				MediaStore.Images.Media.DATA
            };

		// A null selection returns all rows; sorting by bucket name keeps images of one folder
		// next to each other.
		cursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
        		MediaStore.Images.Media.BUCKET_DISPLAY_NAME);

		// getColumnIndexOrThrow throws IllegalArgumentException when the column is absent, instead
		// of returning -1.
		column_index = cursor
			.getColumnIndexOrThrow(MediaStore.Images.Media._ID);

        gallery = (GridView) findViewById(R.id.gallery);
        gallery.setAdapter(new ImageAdapter(this));
        
        // 点击事件（预览）
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                // 获取内容
                String[] proj = { MediaStore.Images.Media.DATA };
                column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                // Grid positions equal cursor rows because getCount is the cursor's count, so the
                // third cell reads row 2.
                cursor.moveToPosition(position);
                String imgurl = cursor.getString(column_index);
                Toast.makeText(GalleryThumb.this, imgurl, Toast.LENGTH_LONG).show();
 
            }
        });


    }

    /* 缩略画像信息设定 */
    public void setThumbInfo(){

        if (cursor != null) {
            // moveToFirst is false on an empty result, so nothing is added.
            if (cursor.moveToFirst()) {

				int id = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                int pic = cursor.getColumnIndex(MediaStore.Images.Media.DATA);

            do {

                String thumbID = cursor.getString(id);
                String thumbsData = cursor.getString(pic);

                    // Only rows with a non-null _ID add their DATA path; the path itself may be
                    // null.
                    if (thumbID != null) {
                        thumbsDataList.add(cursor.getString(pic));                    
                    }
            } while (cursor.moveToNext()); 
            }
      }
        
        cursor.close();
    }    

    /* 缩略画像列表表示 */
    public class ImageAdapter extends BaseAdapter {
        
        /**
         * Reads the first attribute of the Gallery1 styleable as a resource id, 0 when unset, and
         * recycles the array so it can be reused.
         */
        public ImageAdapter(Context c) {
            // 当前context内容获取
            mContext = c;

            // i/o读取属性
            TypedArray a = obtainStyledAttributes(R.styleable.Gallery1);

            // 定义返回取得的值（标准Gal）
            // 获取此位置的属性（标准Gal）
            mGalleryItemBackground   = a.getResourceId(0, 0);

            // 属性取得
            a.recycle();
        }

        // 定义Gal（标准Gal）
        int mGalleryItemBackground;

        // 缩略画像数量获取（返回）
        public int getCount() {
            return cursor.getCount();
        }

        // 缩略画像item属性获取
        public Object getItem(int position) {
            // The position serves as both item and id; the row data stays in the cursor.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }


        /**
         * Makes a new ImageView for each call without reusing convertView, and moves the shared
         * cursor to the cell's row before reading its _ID.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            // imageView实例生成
            ImageView iv = new ImageView(mContext);

            // 获取画像信息
            cursor.moveToPosition(position);
            int id = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID); 
            
            // 缩略画像ID获取
            String thumbsID = cursor.getString(id);

            // 缩略画像ID设定
            if (thumbsID != null) {
                // The _ID column is a bare row id: the picture's content URI ends with it.
                iv.setImageURI(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, thumbsID));
            }
            
            // 画像大小设定
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // 画像大小调整
            iv.setLayoutParams(new GridView.LayoutParams(100,100));
            
            // 画像大小是否调整
            iv.setAdjustViewBounds(false);
            
            return iv;
        }    
    }

}
