/*
 * Guesses a file's MIME type from its last extension through a static table filled once when the
 * class loads. It then opens the file in whatever app handles a view request for that type.
 * openFile calls getMIMEType, which checks for directories first, then lowercases the text from
 * the last dot and looks it up. Directories get the same type string that FileItem.isDirectory
 * tests for.
 */
package com.lorberex.serversman.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.HashMap;

public class FileType {
    /**
     * Keys include the leading dot and are lowercase, matching how getMIMEType builds its lookup
     * key; the map is written only in the static block below.
     */
    static HashMap<String, String> mime_map = new HashMap();
    static {
        mime_map.put(".3gp", "video/3gpp");
        mime_map.put(".apk", "application/vnd.android.package-archive");
        mime_map.put(".asf", "video/x-ms-asf");
        mime_map.put(".avi", "video/x-msvideo");
        mime_map.put(".bin", "application/octet-stream");
        mime_map.put(".bmp", "image/bmp");
        mime_map.put(".c", "text/plain");
        mime_map.put(".class", "application/octet-stream");
        mime_map.put(".conf", "text/plain");
        mime_map.put(".css", "text/css");
        mime_map.put(".cpp", "text/plain");
        mime_map.put(".doc", "application/vnd.ms-word");
        mime_map
                .put(".docx",
                        "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        mime_map
                .put(".xlsx",
                        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        mime_map
                .put(".pptx",
                        "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        // Maps to the same string as Globals.TAG_OF_CONTENT_TYPE_DIR.
        mime_map.put(".dir", "httpd/unix-directory");
        mime_map.put(".exe", "application/octet-stream");
        mime_map.put(".flv", "application/x-shockwave-flash");
        mime_map.put(".gif", "image/gif");
        mime_map.put(".gtar", "application/x-gtar");
        mime_map.put(".gz", "application/x-gzip");
        mime_map.put(".h", "text/plain");
        mime_map.put(".htm", "text/html");
        mime_map.put(".html", "text/html");
        mime_map.put(".jar", "application/java-archive");
        mime_map.put(".java", "text/plain");
        mime_map.put(".jpeg", "image/jpeg");
        mime_map.put(".jpg", "image/jpeg");
        mime_map.put(".js", "text/javascript");
        mime_map.put(".log", "text/plain");
        mime_map.put(".lzh", "application/x-lzh-compressed");
        mime_map.put(".m3u", "audio/x-mpegurl");
        mime_map.put(".m4a", "audio/mp4a-latm");
        mime_map.put(".m4b", "audio/mp4a-latm");
        mime_map.put(".m4p", "audio/mp4a-latm");
        mime_map.put(".m4u", "video/vnd.mpegurl");
        mime_map.put(".m4v", "video/x-m4v");
        mime_map.put(".mov", "video/quicktime");
        mime_map.put(".mp2", "audio/x-mpeg");
        mime_map.put(".mp3", "audio/mpeg");
        mime_map.put(".mp4", "video/mp4");
        mime_map.put(".mpc", "application/vnd.mpohun.certificate");
        mime_map.put(".mpe", "video/mpeg");
        mime_map.put(".mpeg", "video/mpeg");
        mime_map.put(".mpg", "video/mpeg");
        mime_map.put(".mpg4", "video/mp4");
        mime_map.put(".midi", "audio/midi");
        mime_map.put(".mpga", "audio/mpeg");
        mime_map.put(".msg", "application/vnd.ms-outlook");
        mime_map.put(".ogg", "audio/ogg");
        mime_map.put(".pdf", "application/pdf");
        mime_map.put(".png", "image/png");
        mime_map.put(".pps", "application/vnd.ms-powerpoint");
        mime_map.put(".ppt", "application/vnd.ms-powerpoint");
        mime_map.put(".prop", "text/plain");
        mime_map.put(".rar", "application/x-rar-compressed");
        mime_map.put(".rc", "text/plain");
        mime_map.put(".ram", "audio/x-pn-realaudio");
        mime_map.put(".rmvb", "audio/x-pn-realaudio");
        mime_map.put(".rtf", "application/rtf");
        mime_map.put(".sh", "text/plain");
        mime_map.put(".tar", "application/x-tar");
        mime_map.put(".tgz", "application/x-compressed");
        mime_map.put(".txt", "text/plain");
        mime_map.put(".wav", "audio/x-wav");
        mime_map.put(".wma", "audio/x-ms-wma");
        mime_map.put(".wmv", "video/x-ms-wmv");
        mime_map.put(".wps", "application/vnd.ms-works");
        mime_map.put(".xls", "application/vnd.ms-excel");
        mime_map.put(".xml", "text/xml");
        mime_map.put(".z", "application/x-compress");
        mime_map.put(".zip", "application/x-zip-compressed");
        // The empty-key entry is never reached by getMIMEType, which always keeps the dot in the
        // key it looks up; its "*/*" is what getMIMEType gives any file it does not know.
        mime_map.put("", "*/*");
    }

    /**
     * 根据文件获取mime类型,仅仅根据后缀名做判断
     *
     * @param f
     * @return
     */
    public static String getMIMEType(File f) {
        // A file name with no dot keeps this default, which any viewer may take.
        String type = "*/*";
        // Checked before the name, so a directory called "x.txt" still gets the directory type.
        if (f.isDirectory()) {
            return Globals.TAG_OF_CONTENT_TYPE_DIR;
        }
        String fName = f.getName();
        // lastIndexOf takes only the final extension: "backup.tar.gz" gives ".gz" and so
        // "application/x-gzip".
        int dotIndex = fName.lastIndexOf(".");
        if (dotIndex >= 0) {
            // The key keeps the dot and is lowercased, so "Report.PDF" becomes ".pdf" and maps to
            // "application/pdf". A name ending in a dot gives ".", which is not a key.
            String end = fName.substring(dotIndex, fName.length())
                    .toLowerCase();
            if (end == "")
                return Globals.TAG_OF_CONTENT_TYPE_DIR;
            type = mime_map.get(end);
            // An unknown extension such as ".xyz" gives "*/*", so any viewer may be offered.
            if (type == null)
                type = "*/*";
        }
        return type;
    }

    /**
     * Builds a view intent from f's URI and guessed type and starts it at once. The type comes
     * only from the name and the directory check, not from the file's contents.
     */
    public static void openFile(File f, Context context) {
        // The new-task flag added next lets a context that is not an Activity start the viewer,
        // which Android otherwise refuses.
        Intent intent = new Intent();
        //设置intent的Action属性
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        // A directory passes the directory type here, so the request goes to an app that handles
        // that type.
        String type = getMIMEType(f);
        // Uri.fromFile gives a file-scheme URI pointing straight at the path.
        intent.setDataAndType(Uri.fromFile(f), type);
        HashMap<String, String> map = new HashMap<String, String>();
        // startActivity throws ActivityNotFoundException when no app handles the type, and nothing
        // here catches it.
        context.startActivity(intent);
    }
}
