/*
 * Builds an HTML image list for one node from the device's image thumbnails. refreshImgList resets
 * the static list and maps and records the context and node name. getThumbInfo then walks the
 * thumbnail rows, looks up each source image by id, and keeps one entry per distinct image path.
 * createImageSymbolikLink links each bucket's folder under the node's htdocs directory as a
 * dot-prefixed alias built from the bucket name, and ImgHtml expands an item template per entry
 * into a page template at @IMGLIST. Every step reads the static state set by refreshImgList, so
 * that method must run first.
 */
package com.lorberex.serversman;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.lorberex.serversman.util.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class Util_air_photo {

    private static String FilePath = "";
    private static String IMG_DIR = ServersMan_Util.appDirectory + "/www/davroot/MyStorage/AirDisplay/ImageList";
    static final String NAME_COLUMN     = android.provider.ContactsContract.Contacts.DISPLAY_NAME;
    static final int MODE_ALL_CONTACTS 	= 10;
    int mMode = DEFAULT_MODE;
    Uri mUri;
    static final int DEFAULT_MODE = MODE_ALL_CONTACTS;
    static final int     MODE_GROUP 			  = 5;
    private static final int MINI_THUMB_DATA_FILE_VERSION = 3;
    /* Minithumb */
    private static final int          sBytesPerMiniThumb 	= 10000;
    private static Uri  sThumbURI = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
    private static final byte[] sMiniThumbData   = new byte[sBytesPerMiniThumb];
    protected RandomAccessFile  mMiniThumbData;
    static Context mCon = null;
    static String nodename = "";
    /**
     * Filled only by getThumbInfo. Each image path appears at most once, and each entry has a
     * non-null path, bucket id and bucket name.
     */
    static ArrayList<PhotoEntry> photoCont      = new ArrayList<PhotoEntry>();

    /**
     * pathHashmap maps a bucket id to its folder path, and pathBuketHashmap maps the same id to
     * the link alias.
     */
    private static  HashMap pathHashmap   = new HashMap();
    private static  HashMap pathBuketHashmap   = new HashMap();
    public Util_air_photo() {
    }

    /**
     * The order matters. The link and HTML steps read the entries that getImgList collects, and
     * mCon must be set before getThumbInfo queries MediaStore.
     */
    public static void refreshImgList(Context context, String clientNodeName) {
        photoCont = new ArrayList<PhotoEntry>();
        pathHashmap = new HashMap();
        pathBuketHashmap = new HashMap();

        mCon = context;
        nodename = clientNodeName;

        getImgList(); //이미지 정보
        setImgHtml(context); //HTML파일 생성
    }

    public static void getImgList() {
        getThumbInfo();
        createImageSymbolikLink();
    }

    /**
     * Aliases come from bucket names. For example, two buckets both named "Camera" become "Camera"
     * and "Camera_1", tried up to "_999". The first entry seen in a bucket fixes its folder path.
     */
    public static void createImageSymbolikLink(){

        for(int i = 0; i < photoCont.size(); i++){
            String bucketid = photoCont.get(i).bucketid;
            String imgdata = photoCont.get(i).imgdata;
            String bucketname = photoCont.get(i).bucketname;

            LogUtil.d("createImageSymbolikLink", "bucketid=" + bucketid);
            LogUtil.d("createImageSymbolikLink", "imgdata=" + imgdata);
            LogUtil.d("createImageSymbolikLink", "bucketname=" + bucketname);

            //bucket id로 해시맵 만들며 중복제거
            if(bucketid != null && !pathHashmap.containsKey(bucketid)) {
                pathHashmap.put(bucketid, getFilePath(imgdata));

                //중복 bucketname 에 번호붙이기
                if(pathBuketHashmap.containsValue(bucketname)) {
                    for (int k = 1; k < 1000; k++) {
                        String nameDuplicate =  (bucketname + "_" + Integer.toString(k));
                        if (pathBuketHashmap.containsValue(nameDuplicate) == false) {
                            bucketname = nameDuplicate;
                            break;
                        }
                    }
                }
                pathBuketHashmap.put(bucketid, bucketname);
            }
        }

        //해시맵으로 심볼릭 링크생성
        Iterator iteratorKey = pathHashmap.keySet().iterator();
        while (iteratorKey.hasNext()) {
            String key = (String) iteratorKey.next();
            // Creates one link per bucket at ".../htdocs/<nodename>/.<alias>" pointing to the
            // bucket's folder.
            String[] cmd = { "ln", "-s", (String) pathHashmap.get(key), "/data/data/com.lorberex.serversman/www/davroot/htdocs/" + nodename + "/." + pathBuketHashmap.get(key) };
            LogUtil.d("CMD", "CMD=" + TextUtils.join(" ", cmd));
            ServersMan_Util.createLn(cmd);
        }
    }

    public static void setImgHtml(Context context) {
        ImgHtml(context);
    }

    /**
     * Writes imagelist.html into the ImageList folder. The item markup is built by the
     * one-argument setImgHtml and then spliced in by setImgHtml2.
     */
    public static void ImgHtml(Context context) {
        FilePath =  ServersMan_Util.appDirectory + "/www/davroot/MyStorage/AirDisplay/ImageList/";
        ServersMan_Util.checkFolder(FilePath);
        StringBuffer		jsFile			= new StringBuffer();
        Resources 		res 	= context.getResources();

		/* Web Page HTML */
        ServersMan_Util.setFileWrite(FilePath, setImgHtml2(setImgHtml(res.openRawResource(R.raw.imglist)),res.openRawResource(R.raw.imghtml)), "imagelist.html");
        jsFile = new StringBuffer();
        System.gc();
    }


    private static String setImgHtml2(StringBuffer jsStr, InputStream fileRaw) {
        String		  newLine      	   = "";
        StringBuffer  newFileText     = new StringBuffer();
        String imgCont = "";
        String 		jsFile		= "";
        final String imgListKey = "@IMGLIST";

        try{
            imgCont = jsStr.toString();

            BufferedReader fileCont = new BufferedReader(new InputStreamReader(fileRaw));
            while((newLine = fileCont.readLine()) != null){
                if (newLine != null && !newLine.equals("")) {
                    newFileText.append(newLine);
                    newFileText.append("\n");
                }
            }
            fileCont.close();

            jsFile = newFileText.toString();
            jsFile = jsFile.replace(imgListKey, imgCont);
        }catch(Exception e){
            e.printStackTrace();
        }
        return jsFile;
    }

    /**
     * Reads the item template without its empty lines and expands it per entry. If reading throws,
     * it returns an empty StringBuffer.
     */
    private static StringBuffer setImgHtml(InputStream jsFile) {
        String		  newLine      	   = "";
        StringBuffer  newFileText     = new StringBuffer();
        StringBuffer imgCont = new StringBuffer();
        try{
            BufferedReader fileCont = new BufferedReader(new InputStreamReader(jsFile));
            while((newLine = fileCont.readLine()) != null){
                if (newLine != null && !newLine.equals("")) {
                    newFileText.append(newLine);
                    newFileText.append("\n");
                }
            }
            fileCont.close();
            imgCont = setFileDataContact(newFileText);
        }catch(Exception e){
            e.printStackTrace();
        }
        return imgCont;
    }


    private static StringBuffer setFileDataContact(StringBuffer fileData) {
        String fileDataStr	    = fileData.toString();
        final String imgSrcKey = "@IMGSRC";
        final String imgLinkKey = "@IMGLINK";
        final String imgTitleKey = "@IMGTITLE";
        String imgPath = "";
        String pathBuketHashmapValue;
        StringBuffer temp = new StringBuffer();


        for (int i = 0; i < photoCont.size(); i++) {
            temp.append(fileDataStr.replaceAll(imgSrcKey, "../../../.AirDisplayThumbImglist/"+
                    getFilename(photoCont.get(i).thumdata))
                    .replaceAll(imgLinkKey, ServersMan_Util.setString("../../.." + photoCont.get(i).imgdata))
                    .replaceAll(imgTitleKey, ServersMan_Util.setString(photoCont.get(i).imgdata)));
                    imgPath = photoCont.get(i).imgdata;
                    imgPath = getFilename(imgPath);
                    pathBuketHashmapValue = (String)pathBuketHashmap.get(photoCont.get(i).bucketid);
                    photoCont.get(i).pathBuketHashmapValue = pathBuketHashmapValue;
        }
        return temp;
    }

    public static String getFilename(String name) {
        File temp = new File(name);
        name = temp.getName();

        return name;
    }

    public static String getFilePath(String path) {
        File temp = new File(path);
        path = temp.getParent();

        return path;
    }

    /**
     * Returns true when the thumbnail query yields at least one row, and false for a null or empty
     * cursor. Rows are read in descending _ID order, so when an image has several thumbnails, the
     * highest-id one supplies thumdata. A duplicate image path is found by a linear scan of
     * photoCont.
     */
    public static boolean getThumbInfo(){
        ContentResolver cr = mCon.getContentResolver();
        PhotoEntry thumbDataEntry = new PhotoEntry();

        final String[] mThumbColumns = new String[] {
                MediaStore.Images.Thumbnails._ID,
                MediaStore.Images.Thumbnails.DATA,
                MediaStore.Images.Thumbnails.IMAGE_ID };

        Cursor cs = cr.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                mThumbColumns, null, null, MediaStore.Images.Thumbnails._ID+" DESC");
        if(cs != null && cs.moveToFirst()) {
            do {
                PhotoEntry zInfo = new PhotoEntry();
                zInfo.thumdata = cs.getString(1);

                // The IMAGE_ID column gives the source image's _ID. getImageInfo fills the entry
                // in place, or leaves its image fields null when no image matches, and the check
                // below then drops it.
                zInfo = getImageInfo(zInfo, cs.getString(2));

                if (zInfo.bucketid != null && zInfo.imgdata != null && zInfo.bucketname != null) {
                    boolean isCheck = false;
                    for (int chk = 0; chk < photoCont.size(); chk++) {
                        if (zInfo.imgdata.equals(photoCont.get(chk).imgdata) == true) {
                            isCheck = true;
                            break;
                        }
                    }
                    if (isCheck == false)
                        photoCont.add(zInfo);
                }

            } while (cs.moveToNext());
            cs.deactivate();
            cs.close();
            return true;
        }
        return false;
    }

    /**
     * Selects the image by _ID, comparing it against the quoted id text. If several rows match,
     * the last one read sets the fields, and if none match the entry is returned unchanged.
     * Columns are read by position: 1 is the path, 4 and 5 are the bucket id and name, and 7 is
     * DATE_ADDED.
     */
    public static PhotoEntry getImageInfo(PhotoEntry photoEntry, String _id){
        ContentResolver cr = mCon.getContentResolver();

        final String[] mImageColumns = new String[] {
                MediaStore.Images.Media.TITLE,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.LATITUDE,
                MediaStore.Images.Media.LONGITUDE,
                MediaStore.Images.ImageColumns.BUCKET_ID,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.DATE_ADDED};

        Cursor cs = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                mImageColumns, MediaStore.Images.Media._ID+"=" + "'" + _id + "'", null, null);

        if(cs != null && cs.moveToFirst()) {
            do {
                photoEntry.imgdata = cs.getString(1);
                photoEntry.bucketid = cs.getString(4);
                photoEntry.bucketname = cs.getString(5);
                photoEntry.data_added_long = cs.getLong(7);
                photoEntry.data_added = ServersMan_Util.getDate(photoEntry.data_added_long, mCon);
            } while (cs.moveToNext());
            cs.deactivate();
            cs.close();
        }
        return photoEntry;
    }

    /**
     * thumdata comes from the thumbnail row, and the image and bucket fields come from
     * getImageInfo. pathBuketHashmapValue is set by setFileDataContact.
     */
    public static class PhotoEntry {
        public String thumdata;
        public String imgdata;
        public String data_added;
        public String imgfolder;
        public String bucketid; //Bucket id
        public String bucketname;
        public String pathBuketHashmapValue = null; //pathBuketHashmap 의 value 값
        public long data_added_long = 0L;
    }
}
