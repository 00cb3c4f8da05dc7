/*
 * Builds browsable audio and video list pages for one node from the device's external media store.
 * refreshAudioList resets the shared static lists and maps, queries MediaStore into audioEntry and
 * videoEntry, gives each media folder a generated alias, and runs "ln -s" to link the folder under
 * the node's htdocs directory as a dot-prefixed name. It then renders each list by repeating a raw
 * item template once per entry and splicing the result into a page template at @MEDIALIST. The
 * lists, maps, context and node name are static fields, so the link and HTML steps depend on
 * refreshAudioList having filled them first.
 */
package com.lorberex.serversman;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.lorberex.serversman.util.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class Util_air_media{
    /**
     * Filled by getAudioAlbumList and getVideoList, which only append. refreshAudioList replaces
     * both lists with new ones on each run, so entries do not pile up across refreshes.
     */
    static ArrayList<AudioEntry> 	audioEntry 	    = new ArrayList<AudioEntry>();
    static ArrayList<VideoEntry> 	videoEntry 	    = new ArrayList<VideoEntry>();

    /**
     * Kind selectors passed to the link and HTML methods. Those methods test only for AUDIO, so
     * any other value is handled as video.
     */
    private static int AUDIO = 0;
    private static int VIDEO = 1;

    private static String BASE_ADDR = "http://media-server.example";
    private static String BASE_ADDR_NODE = "";

    /**
     * Cached by refreshAudioList. The query methods read mCon and the link step puts nodename into
     * each link target, so both must be set before those methods run.
     */
    static Context 	mCon 		   = null;
    static String nodename = "";

    /**
     * In the audio path pathBuketHashmap maps a parent folder path to its alias, such as
     * "serversman_album" or "serversman_album_2".
     */
    private static  HashMap pathHashmap   = new HashMap();
    private static  HashMap pathBuketHashmap   = new HashMap();

    /**
     * In the video path pathHashmap_video maps a MediaStore bucket id to that bucket's folder
     * path, and pathBuketHashmap_video maps the same bucket id to its alias.
     */
    private static  HashMap pathHashmap_video   = new HashMap();
    private static  HashMap pathBuketHashmap_video   = new HashMap();

    public Util_air_media() {
    }

    /**
     * The order matters. Each link step reads the list its query just filled, and setmediaHtml
     * runs last because setFileDataContact looks up the bucket keys and alias maps that the link
     * steps fill. serverKind and serverName are not read here.
     */
    public static void refreshAudioList(Context context, String serverKind, String serverName, String clientNodeName) {
        BASE_ADDR_NODE = BASE_ADDR + ":8081/" + clientNodeName;

        audioEntry = new ArrayList<AudioEntry>();
        videoEntry = new ArrayList<VideoEntry>();


        mCon = context;
        nodename = clientNodeName;

        // Fresh maps on each refresh make alias numbering start again from the base name, and
        // folders seen in an earlier run are not linked again.
        pathHashmap = new HashMap();
        pathBuketHashmap = new HashMap();
        getAudioAlbumList();
        createAudioVideoSymbolikLink(AUDIO);

        pathHashmap_video = new HashMap();
        pathBuketHashmap_video = new HashMap();
        getVideoList();
        createAudioVideoSymbolikLink(VIDEO);

        setmediaHtml(context);
    }

    /**
     * Writes the audio page and then the video page from the lists already loaded.
     */
    public static void setmediaHtml(Context context){
        mediaHtml(context, AUDIO);
        mediaHtml(context, VIDEO);
    }

    /**
     * HTML 파일 생성
     * @param context
     */
    public static void mediaHtml(Context context, int kind) {
        String base_dir ;
        if(kind == AUDIO)
            base_dir = ServersMan_Util.appDirectory + "/www/davroot/MyStorage/AirDisplay/AudioList/";
        else
            base_dir = ServersMan_Util.appDirectory + "/www/davroot/MyStorage/AirDisplay/VideoList/";


        ServersMan_Util.checkFolder(base_dir);
        StringBuffer		jsFile			= new StringBuffer();
        Resources 		res 	= context.getResources();



		/* Web Page HTML */
        if(kind == AUDIO) {
            // This is a two-stage render. setImgHtml expands the item template once per entry, and
            // setImgHtml2 inserts that markup into the page template before the result is written
            // as audiohtml.html.
            ServersMan_Util.setFileWrite(base_dir,
                    setImgHtml2(
                            setImgHtml(res.openRawResource(R.raw.svm_audiolist), kind),
                            res.openRawResource(R.raw.svm_audiohtml), kind),
                    "audiohtml.html");
        }
        else {
            ServersMan_Util.setFileWrite(base_dir,
                    setImgHtml2(
                            setImgHtml(res.openRawResource(R.raw.videolist), kind),
                            res.openRawResource(R.raw.videohtml), kind),
                    "videohtml.html");
        }

        System.gc();
    }


    private static String setImgHtml2(StringBuffer jsStr, InputStream fileRaw, int kind) {
        String		  newLine      	   = "";
        StringBuffer  newFileText     = new StringBuffer();
        String imgCont = "";
        String 		jsFile		= "";
        final String listKey    = "@MEDIALIST";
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
            jsFile = jsFile.replace(listKey, imgCont);
        }catch(Exception e){
            e.printStackTrace();
        }
        return jsFile;
    }

    /**
     * Loads the item template with its empty lines removed and hands it to setFileDataContact. If
     * reading throws, the initial empty StringBuffer is returned.
     */
    private static StringBuffer setImgHtml(InputStream jsFile, int kind) {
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
            imgCont = setFileDataContact(newFileText, kind);
        }catch(Exception e){
            e.printStackTrace();
        }
        return imgCont;
    }

    private static StringBuffer setFileDataContact(StringBuffer fileData, int kind) {
        String fileDataStr	    = fileData.toString();
        String mediaFullPath = "";
        //@MEDIALINK
        //@MEDIATITLE
        //@MEDIADISPLAY
        //@ALBUM
        //@DURATION
        //@ARTIST
        StringBuffer temp = new StringBuffer();
        String pathBuketHashmapValue;

        if(kind == AUDIO) {
            for (int i = 0; i < audioEntry.size(); i++) {
                mediaFullPath = audioEntry.get(i).data;
                mediaFullPath = getFilename(mediaFullPath);
                // Audio bucketid holds the folder path set by createAudioVideoSymbolikLink, so
                // this lookup returns that folder's alias and stores it on the entry.
                pathBuketHashmapValue = (String) pathBuketHashmap.get(audioEntry.get(i).bucketid);
                audioEntry.get(i).pathBuketHashmapValue = pathBuketHashmapValue;
                temp.append(
                        fileDataStr.replaceAll("@MEDIALINK", ServersMan_Util.setString("../../.." + audioEntry.get(i).data))
                                .replaceAll("@MEDIATITLE", ServersMan_Util.setString(audioEntry.get(i).data))
                                .replaceAll("@MEDIADISPLAY", ServersMan_Util.setString(audioEntry.get(i).title))
                                .replaceAll("@ALBUM", ServersMan_Util.setString(audioEntry.get(i).album))
                                .replaceAll("@DURATION", audioEntry.get(i).duration)
                                .replaceAll("@ARTIST", ServersMan_Util.setString(audioEntry.get(i).artist))
                );
            }
        }
        else{

            for (int i = 0; i < videoEntry.size(); i++) {
                mediaFullPath = videoEntry.get(i).data;
                mediaFullPath = getFilename(mediaFullPath);
                // Video entries are keyed by the MediaStore bucket_id. A null artist or
                // bucket_name becomes "" before substitution, and the video template is filled
                // with @FOLDER instead of @ALBUM.
                pathBuketHashmapValue = (String) pathBuketHashmap_video.get(videoEntry.get(i).bucket_id);
                videoEntry.get(i).pathBuketHashmapValue = pathBuketHashmapValue;
                temp.append(
                        fileDataStr.replaceAll("@MEDIALINK", ServersMan_Util.setString("../../.." + videoEntry.get(i).data))
                                .replaceAll("@MEDIATITLE", ServersMan_Util.setString(videoEntry.get(i).data))
                                .replaceAll("@MEDIADISPLAY", ServersMan_Util.setString(videoEntry.get(i).title))
                                .replaceAll("@DURATION", videoEntry.get(i).duration)
                                .replaceAll("@ARTIST", ServersMan_Util.setString(videoEntry.get(i).artist != null ? videoEntry.get(i).artist : ""))
                                .replaceAll("@FOLDER", ServersMan_Util.setString(videoEntry.get(i).bucket_name != null ? videoEntry.get(i).bucket_name : ""))
                );

            }
        }
        return temp;
    }

    /**
     * Assigns aliases and creates one symbolic link per distinct folder. Audio groups entries by
     * parent folder path, and video groups them by MediaStore bucket id.
     */
    public static void createAudioVideoSymbolikLink(int kind){
        String bucketid = null, bucketname = null, data = null;
        String pathResultAudio = null;
        if(kind == AUDIO) {

            for(int i = 0; i < audioEntry.size(); i++){
                bucketid = audioEntry.get(i).album_id;
                data = audioEntry.get(i).data;

                LogUtil.d("album_id", bucketid);
                LogUtil.d("audiodata", data);
                //폴더 경로로 해시맵 만들며 중복제거
                pathResultAudio = getFilePath(data);
                if(!pathBuketHashmap.containsKey(pathResultAudio)) {
                    //중복 bucketname 에 번호붙이기
                    String bucketNameSaveStr = "serversman_album";
                    // The first new folder gets "serversman_album". Later ones take the lowest
                    // free "_n" from 1 up to 999. If all of those are taken, the base name is
                    // reused.
                    if(pathBuketHashmap.containsValue(bucketNameSaveStr)) {
                        for (int n = 1; n < 1000; n++) {
                            String nameDuplicate = "serversman_album_" + Integer.toString(n);
                            if (pathBuketHashmap.containsValue(nameDuplicate) == false) {
                                bucketNameSaveStr = nameDuplicate;
                                break;
                            }
                        }
                    }
                    // Both branches store the folder path as the entry's bucketid, which is the
                    // key setFileDataContact uses to find the alias.
                    audioEntry.get(i).bucketid = pathResultAudio;
                    pathBuketHashmap.put(pathResultAudio, bucketNameSaveStr);
                }
                else{
                    audioEntry.get(i).bucketid = pathResultAudio;
                }
            }

            //해시맵으로 심볼릭 링크생성
            Iterator iteratorKey = pathBuketHashmap.keySet().iterator();
            while (iteratorKey.hasNext()) {
                String key = (String) iteratorKey.next();
                String[] cmd = { "ln", "-s", key, "/data/data/com.lorberex.serversman/www/davroot/htdocs/" + nodename + "/." + pathBuketHashmap.get(key) };
                LogUtil.d("CMD", "CMD=" + TextUtils.join(" ", cmd));
                ServersMan_Util.createLn(cmd);
            }
        }

        else{
                for(int i = 0; i < videoEntry.size(); i++){

                    bucketid = videoEntry.get(i).bucket_id;
                    bucketname = videoEntry.get(i).bucket_name;
                    data = videoEntry.get(i).data;

                    LogUtil.d("bucketid", bucketid);
                    LogUtil.d("bucketname", bucketname);
                    LogUtil.d("data", data);

                    //bucket id로 해시맵 만들며 중복제거
                    if(!pathHashmap_video.containsKey(bucketid)) {
                        pathHashmap_video.put(bucketid, getFilePath(data));

                        //중복 bucketname 에 번호붙이기
                        String bucketNameSaveStr = "serversman_video";
                        if(pathBuketHashmap_video.containsValue(bucketNameSaveStr)) {
                            for (int n = 1; n < 1000; n++) {
                                String nameDuplicate = "serversman_video_" + Integer.toString(n);
                                if (pathBuketHashmap_video.containsValue(nameDuplicate) == false) {
                                    bucketNameSaveStr = nameDuplicate;
                                    break;
                                }
                            }
                        }

                        pathBuketHashmap_video.put(bucketid, bucketNameSaveStr);
                    }
                }

                //해시맵으로 심볼릭 링크생성
                Iterator iteratorKey = pathHashmap_video.keySet().iterator();
                while (iteratorKey.hasNext()) {
                    String key = (String) iteratorKey.next();
                    String[] cmd = { "ln", "-s", (String) pathHashmap_video.get(key), "/data/data/com.lorberex.serversman/www/davroot/htdocs/" + nodename + "/." + pathBuketHashmap_video.get(key) };
                    LogUtil.d("CMD", "CMD=" + TextUtils.join(" ", cmd));
                    ServersMan_Util.createLn(cmd);
                }
        }
    }

    /**
     * Returns only the last path segment, such as "a.mp3".
     */
    static public String getFilename(String name) {
        File temp = new File(name);
        name = temp.getName();

        return name;
    }

    /**
     * File.getParent returns null when the path has no separator.
     */
    static public String getFilePath(String path) {
        File temp = new File(path);
        path = temp.getParent();

        return path;
    }

    /**
     * 오디오 목록
     */
    public static void getAudioAlbumList() {
        // Queries all external audio with no filter or sort. Cursor columns are read by their
        // position in mAudioProjection, and DISPLAY_NAME at index 4 is never read.
        ContentResolver cr = mCon.getContentResolver();
        AudioEntry aInfo = new AudioEntry();

        final String[]		mAudioProjection		={
                MediaStore.Audio.Media.ALBUM
                ,MediaStore.Audio.Media.ALBUM_ID
                ,MediaStore.Audio.Media.ARTIST
                ,MediaStore.Audio.Media.TITLE
                ,MediaStore.Audio.Media.DISPLAY_NAME
                ,MediaStore.Audio.Media.DATA
                ,MediaStore.Audio.Media.DURATION
                ,MediaStore.Audio.Media.DATE_ADDED
        };
        Cursor cs   = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                mAudioProjection,null,null,null);

        if (cs != null && cs.moveToFirst()) {
            do {
                AudioEntry zInfo = new AudioEntry();
                zInfo.album = cs.getString(0);
                zInfo.album_id = cs.getString(1);
                zInfo.artist = cs.getString(2);
                zInfo.title = cs.getString(3);
                zInfo.data = cs.getString(5);
                // DATE_ADDED is passed through getDate to produce the display date. Duration at
                // index 6 is formatted by getTime.
                zInfo.data_added_long = cs.getLong(7);
                String duration = getTime(cs.getLong(6));
                String data_added = ServersMan_Util.getDate(zInfo.data_added_long, mCon);
                zInfo.duration = duration;
                zInfo.data_added = data_added;
                audioEntry.add(zInfo);

            } while (cs.moveToNext());
            cs.deactivate();
            cs.close();
        }
    }

    /**
     * Queries all external video. Index 2 is the duration in milliseconds, indexes 5 and 6 are the
     * bucket id and name, and index 7 is the mini-thumbnail value.
     */
    public static void getVideoList() {
        ContentResolver cr = mCon.getContentResolver();
        VideoEntry vInfo = new VideoEntry();

        final String[]      mVideoProjection        = {
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.ARTIST,
                MediaStore.Video.Media.ALBUM,
                MediaStore.Video.VideoColumns.BUCKET_ID,
                MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Video.VideoColumns.MINI_THUMB_MAGIC,
                MediaStore.Video.Media.DATE_ADDED
        };

        Cursor cs   = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                mVideoProjection,null,null,null);

        if (cs != null && cs.moveToFirst()) {
            do {
                VideoEntry zInfo = new VideoEntry();
                zInfo.data = cs.getString(0);
                zInfo.title = cs.getString(1);
                zInfo.artist = cs.getString(3);
                zInfo.album = cs.getString(4);
                zInfo.bucket_id        = cs.getString(5);
                zInfo.bucket_name      = cs.getString(6);
                zInfo.minithumb    = cs.getInt(7);
                zInfo.data_added_long = cs.getLong(8);
                String duration = getTime(cs.getLong(2));
                String data_added = ServersMan_Util.getDate(zInfo.data_added_long, mCon);
                zInfo.duration = duration;
                zInfo.data_added = data_added;

                videoEntry.add(zInfo);

            } while (cs.moveToNext());
            cs.deactivate();
            cs.close();
        }
    }

    /**
     * Formats milliseconds as zero-padded HH:MM:SS, truncating partial seconds. For example,
     * 3,725,000 gives hours 1, leaves 125,000, then gives min 2 and sec 5, so the result is
     * "01:02:05". Values of 0 or less, and values of 24 hours or more, give "00:00:00".
     */
    public static String getTime(long timeMillis) {

        int hours = 0;
        int min = 0;
        int sec = 0;


        if ((0 < timeMillis ) && (timeMillis < 1000 * 60 * 60 * 24 )) {
            if (timeMillis >= 1000 * 60 * 60) {
                hours =  (int)(timeMillis/(1000 * 60 * 60));
                timeMillis = timeMillis - ((1000 * 60 * 60) * hours);
            }

            if (timeMillis >= 1000 * 60) {
                min =  (int)(timeMillis/(1000 * 60));
                sec =  (int)((timeMillis - ((1000 * 60) * min))/1000);
            }
            else if (timeMillis < 1000 * 60) {
                sec =  (int)(timeMillis/ 1000);
            }
        }

        String timeStr = "";
        timeStr = (hours > 9? Integer.toString(hours) : "0"+Integer.toString(hours)) + ":" + (min > 9? Integer.toString(min) : "0"+Integer.toString(min)) + ":" + (sec > 9? Integer.toString(sec) : "0"+Integer.toString(sec));

        return timeStr;

    }


    /**
     * MediaStore fields are copied in by getAudioAlbumList. bucketid is filled later by the link
     * step and pathBuketHashmapValue by setFileDataContact.
     */
    public static class AudioEntry {
        public String album = null;
        public String album_id = null;
        public String album_art = null;
        public String artist = null;
        public String title = null;
        public String display_name = null;
        public String data = null;
        public String duration = null;
        public String bucketid = null;// Bucket id
        public String pathBuketHashmapValue = null;
        public long data_added_long = 0L;
        public String data_added = null;
    }

    /**
     * bucket_id and bucket_name come from MediaStore and drive the video grouping.
     * pathBuketHashmapValue is filled by setFileDataContact.
     */
    public static class VideoEntry {
        public String title = null;
        public String data;//data path
        public String duration;//영상길이(HH:MM:SS)
        public String artist;
        public String album; // 앨범 타이틀
        public String	pathBuketHashmapValue = null;
        public String	bucket_id;	//버킷 아이디.
        public String	bucket_name;	//버킷 이름.
        public long  data_added_long = 0L; //추가한 시간.
        public int    minithumb;	//미니썸 일반
        public String data_added; // 추가한 날짜.
        public String bucketname;// Bucket name
        public String bucketid = null;// Bucket id
    }

}
