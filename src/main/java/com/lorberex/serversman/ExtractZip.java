/*
 * Unpacks a zip archive, whose path comes in the launching intent, into a folder beside it. In
 * direct mode onCreate starts the worker at once; otherwise two buttons choose between a folder
 * named after the archive and a name the user types, which is stored in NEW_FOLDERNAME. Each path
 * shows the progress dialog first and then starts a worker thread that runs ZipDecompresser.unzip.
 * unzip reads filename, directUse and NEW_FOLDERNAME from static fields and pushes progress into
 * the static dialog. The worker then dismisses the dialog and finishes the activity, setting
 * RESULT_OK only when unzip returned without throwing.
 */
package com.lorberex.serversman;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Extras read at launch are currentdir, filename and an optional directuse; the per-launch state
 * sits in static fields so that the static ZipDecompresser can reach it.
 */
public class ExtractZip extends Activity {

    // 提供ExtractZip进度的对话架构
    private static final int DIALOG_PROGRESS = 1;
    // Progress进度条的刻度值
    private static final int MAX_PROGRESS = 100;

    /**
     * Created in onCreateDialog when showDialog(DIALOG_PROGRESS) first runs; the workers dismiss
     * it without a null check, so every path calls showDialog before starting a thread.
     */
    private static ProgressDialog mProgressDialog;

    /**
     * Zip项目存放路径
     */
    private static String currentDir = "";
    /**
     * Zip文件名
     */
    private static String filename = "";
    /**
     * 直接使用本身的文件夹名
     */
    private static boolean directUse = false;
    /**
     * 新建文件夹名
     */
    private static String NEW_FOLDERNAME = "";

    /**
     * ExtractZip界面操作
     */
    Button goThisFolder = null;
    Button goNewFolder = null;

    /**
     * ExtractZip线程
     */
    volatile Thread thr = null;
    /**
     * ExtractZip2线程(不同点,指定的文件夹)
     */
    volatile Thread thr2 = null;

    /**
     * 指定的文件夹
     */
    private View.OnClickListener mFolder = new View.OnClickListener() {
        // Shows a text-entry dialog built from the extract_file layout; extraction starts only
        // from OK with a name that is non-empty after trimming, so Cancel or a blank name leaves
        // the screen as it was.
        public void onClick(View v) {
                // ExtractZip时的新建文件夹名(按钮控制)请客户输入范例
            LayoutInflater factory = LayoutInflater
                    .from(ExtractZip.this);
            final View extractView = factory.inflate(R.layout.extract_file,
                    null);
            final EditText nameInput = (EditText) extractView
                    .findViewById(R.id.extractfile);
            nameInput.setText("");
            new AlertDialog.Builder(ExtractZip.this)
                    .setIcon(R.drawable.alert_dialog_icon)
                    .setTitle(R.string.zip_folder_create)
                    .setView(extractView)
                    .setNegativeButton(
                            android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    // Noop.(不做任何事,点"取消"键,退出对话框)
                                }
                            })
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    String input = nameInput.getText()
                                            .toString().trim();
                                    if (input != null && !input.equals("")) {
                                        // Stored before the thread starts because unzip and the
                                        // cancel handler both read it; typing " pics " extracts
                                        // into a folder named pics beside the archive.
                                        NEW_FOLDERNAME = input;
                                        showDialog(DIALOG_PROGRESS);
                                        // 创建指定文件夹名并Zin解压(新线程)
                                        thr2 = new Thread(null, mRunnable2, "unzip2");
                                        thr2.start();
                                    }
                                }
                            }).show();

        }

    };

    /**
     * 原本的文件夹
     */
    private View.OnClickListener mFile = new View.OnClickListener() {
        public void onClick(View v) {
            // Clears any earlier typed name so unzip falls back to the archive's name without its
            // extension.
            NEW_FOLDERNAME = "";
            showDialog(DIALOG_PROGRESS);
            // Replaces the unstarted thread made in onCreate; a Thread can be started only once,
            // so each press needs a new one.
            thr = new Thread(null, mRunnable, "unzip");
            thr.start();
        }

    };

    /**
     * 以原本的文件夹名解压
     */
    private Runnable mRunnable = new Runnable() {
        // Runs on the "unzip" thread. The loop runs only while thr still points at this thread.
        // The cancel button sets thr to null, but an unzip already running is not interrupted.
        public void run() {
            Thread currentThr = Thread.currentThread();
            // If unzip throws, the exception is printed and the screen closes with no result.
            while (thr == currentThr) {
                try {
                    // Once the activity is finishing, the worker returns without touching the
                    // dialog or the result.
                    if (isFinishing())
                        return;

                    File zipfile = new File(filename);
                    ZipDecompresser zip = new ZipDecompresser();
                    zip.unzip(zipfile);
                    // Also reached when unzip returns early because the target folder already
                    // exists outside direct mode, so that case reports success too.
                    setResult(RESULT_OK);

                    mProgressDialog.dismiss();

                    // After finish the loop condition still holds, so the next pass ends at the
                    // isFinishing check.
                    finish();

                } catch (ZipException e) {
                    e.printStackTrace();
                    mProgressDialog.dismiss();
                    finish();
                } catch (IOException e) {
                    e.printStackTrace();
                    mProgressDialog.dismiss();
                    finish();
                }
            }
            // Cleared on exit so a later check of thr does not find a dead thread. Each press of
            // a button starts a new thread.
            thr = null;
        }
    };

    /**
     * 创建指定文件夹名
     */
    private Runnable mRunnable2 = new Runnable() {
        public void run() {
            Thread currentThr = Thread.currentThread();
            // The same loop as mRunnable, but controlled by thr2.
            while (thr2 == currentThr) {
                try {
                    if (isFinishing())
                        return;

                    File zipfile = new File(filename);
                    ZipDecompresser zip = new ZipDecompresser();
                    zip.unzip(zipfile);
                    setResult(RESULT_OK);

                    if (mProgressDialog != null) {
                        mProgressDialog.setProgress(90);
                    }

                    mProgressDialog.dismiss();

                    finish();

                } catch (ZipException e) {
                    e.printStackTrace();
                    mProgressDialog.dismiss();
                    finish();
                } catch (IOException e) {
                    e.printStackTrace();
                    mProgressDialog.dismiss();
                    finish();
                }
            }
            thr2 = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // filename is the archive path that the workers and the cancel handler turn into the
        // target folder.
        Bundle extras = getIntent().getExtras();
        currentDir = extras.getString("currentdir");
        filename = extras.getString("filename");

        // Any non-empty "directuse" extra turns on direct mode; the static flags are set anew on
        // each launch so that an earlier launch's choice does not carry over.
        directUse = !TextUtils.isEmpty(extras.getString("directuse"));
        NEW_FOLDERNAME = "";

        // Both threads are created up front; direct mode starts thr, and each button press makes
        // its own thread (thr for the original folder name, thr2 for a typed one).
        thr = new Thread(null, mRunnable, "unzip");
        thr2 = new Thread(null, mRunnable2, "unzip2");

        // 询问解压到原本的文件夹还是新建文件夹
        if (!directUse) {
            setContentView(R.layout.extractfileorfolder);

            goThisFolder = (Button) findViewById(R.id.extractfile);
            goNewFolder = (Button) findViewById(R.id.extractfolder);

            goThisFolder.setOnClickListener(mFile);
            goNewFolder.setOnClickListener(mFolder);
        } else {
            showDialog(DIALOG_PROGRESS);
            thr.start();
        }

    }

    /**
     * 创建对话框
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        // Only DIALOG_PROGRESS builds a dialog: a horizontal bar from 0 to MAX_PROGRESS with a
        // cancel button; any other id returns whatever mProgressDialog already holds, possibly
        // null.
        if (id == DIALOG_PROGRESS) {

            mProgressDialog = new ProgressDialog(this);

            mProgressDialog.setIcon(R.drawable.alert_dialog_icon);

            mProgressDialog.setTitle(R.string.extractzip_progress_title);

            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

            mProgressDialog.setMax(MAX_PROGRESS);

            mProgressDialog.setButton(getText(
                    R.string.extractzip_progress_cancle),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            thr = null;
                            thr2 = null;

                            // Rebuilds the target that unzip would use: /sdcard/a/b.zip maps to
                            // /sdcard/a/b, or to /sdcard/a/<typed name> when NEW_FOLDERNAME is
                            // set.
                            File zipFile = new File(filename);
                            String fileName = zipFile.getName();
                            String zipName = fileName.substring(0, fileName
                                    .lastIndexOf("."));
                            File folder = new File(zipFile.getParent(), zipName);
                            if (!NEW_FOLDERNAME.equals("")) {
                                folder = new File(zipFile.getParent(),
                                        NEW_FOLDERNAME);
                            }
                            if (!folder.exists()) {
                                ServersMan_Util.deleteAll(folder);
                            }
                        }
                    });

            // The second button has an empty label and a listener that does nothing.
            mProgressDialog.setButton2("", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }
        return mProgressDialog;
    }

    /**
     * Static nested class, so it sees the activity only through the static fields directUse,
     * NEW_FOLDERNAME and mProgressDialog; unzip calls setProgress from the worker thread.
     */
    public static class ZipDecompresser {

        /**
         * ALLNOMATCH and NOMATCH are the two failure results of getEncodeType(InputStream,
         * StringBuffer, String).
         */
        public static String ALLNOMATCH = "allnomatch";

        public static String NOMATCH = "error";

        private static String ENCODE = "ISO-8859-1";

        private static String ISO88591 = "ISO-8859-1";

        /**
         * 新建文件夹名
         */
        public static String NEWFOLDER = "";
        /**
         * Charset chosen for the current entry; each file entry overwrites it before its reader
         * and writer are built.
         */
        private String encode = "";

        /**
         * Turned false in unzip when no charset is detected for the archive's file name.
         */
        private boolean FILENAME_ENCODE_FOUND = true;

        /**
         * Static and shared by all instances; each unzip call appends the seven names to it.
         */
        private static ArrayList<String> encodeType = new ArrayList<String>();

        /**
         * Extracts every entry into a folder next to the archive. The folder is named after the
         * archive without its extension, or NEW_FOLDERNAME if that is set. In direct mode zipName
         * stays empty, so the target is the archive's own parent directory. Entries are copied byte
         * for byte.
         */
        public void unzip(File zipfile) throws ZipException, IOException {

            encodeType.add("UTF-8");
            encodeType.add("UTF-16");
            encodeType.add("MS932");
            encodeType.add("EUC_JP");
            encodeType.add("SJIS");
            encodeType.add("ISO-2022-JP");
            encodeType.add("Cp943");
            // The detector's result for the archive name only seeds encode and sets
            // FILENAME_ENCODE_FOUND; each file entry later gets its own detection.
            TestDetector detector = new TestDetector();

            if (mProgressDialog != null) {
                mProgressDialog.setProgress(5);
            }

            String fileName = zipfile.getName();
            encode = detector.DetectorCodeFileNameString(fileName);

            // ISO-8859-1 maps every byte to one character, so a reader or writer built with it
            // never rejects input.
            if (encode == null || encode.equals("")) {
                encode = ISO88591;
                FILENAME_ENCODE_FOUND = false;
            }

            String zipName = "";
            if (!directUse) {
                // The last dot is cut: b.zip gives b and a.b.zip gives a.b; a name without a dot
                // makes lastIndexOf return -1 and substring throw StringIndexOutOfBoundsException.
                zipName = fileName.substring(0, fileName.lastIndexOf("."));
            }

            // 建立Zip解压后的目录
            File zipDir = new File(zipfile.getParent(), zipName);

            // A typed folder name takes priority over both the archive name and direct mode's
            // parent directory.
            if (!NEW_FOLDERNAME.equals("")) {
                zipDir = new File(zipfile.getParent(), NEW_FOLDERNAME);
            }

            // mkdir creates one level only, which is enough because the parent holds the archive.
            // An existing folder ends the call at once unless in direct mode, where extraction
            // goes into the existing directory; the caller still treats an early return as
            // success.
            if (!zipDir.exists()) {
                if (!zipDir.mkdir()) {
                    throw new FileNotFoundException("create" + zipDir
                            + "error!");
                }
            } else {
                if (!directUse)
                    return;
            }

            if (mProgressDialog != null) {
                mProgressDialog.setProgress(10);
            }

            ZipFile zip = new ZipFile(zipfile);
            Enumeration<?> entries = zip.entries();
            // Progress starts at 30 and each entry adds 5, directory entries while below 90 and
            // file entries while below 80; twelve files in a row give 35, 40 and so on up to 80 on
            // the tenth, then stay there, and the end sets 99.
            int progress = 30;

            if (mProgressDialog != null) {
                mProgressDialog.setProgress(progress);
            }

            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                String entryName = entry.getName();

                File file = new File(zipDir, entryName);
                // Entries whose canonical path lands outside zipDir, such as names with ../
                // segments, are skipped without an error.
                if (!isInsideDir(zipDir, file)) {
                    continue;
                }

                // 如果所listed 项目是一个目录, 那么这些目录在此建立
                if (entry.isDirectory()) {
                    file.mkdirs();
                    if (progress < 90) {
                        progress += 5;
                    }
                    if (mProgressDialog != null) {
                        mProgressDialog.setProgress(progress);
                    }
                } else {
                    BufferedReader bufin = null;
                    BufferedWriter bufout = null;
                    try {
                        StringBuffer buff2 = new StringBuffer();

                        // 检测条目内容的编码
                        InputStream in2 = zip.getInputStream(entry);
                        encode = detector.DetectorCode(in2);
                        if (encode == null || encode.equals(""))
                            encode = ISO88591;

                        // The detector may have advanced the first stream, so it is closed and a
                        // second stream is opened so the copy starts at the entry's first byte.
                        in2.close();
                        in2 = zip.getInputStream(entry);
                        InputStreamReader inputCharTest = new InputStreamReader(
                                in2, encode);
                        bufin = new BufferedReader(inputCharTest);

                        // 假如指定Zip里的子目录不存在，则建立
                        if (!file.getParentFile().exists()) {
                            file.getParentFile().mkdirs();
                        }

                        // The entry's bytes are copied as they are; the reader and writer only
                        // close the streams.
                        FileOutputStream out2 = new FileOutputStream(file);
                        OutputStreamWriter outputCharTest = new OutputStreamWriter(
                                out2, encode);

                        if (progress < 80) {
                            progress += 5;
                        }
                        if (mProgressDialog != null) {
                            mProgressDialog.setProgress(progress);
                        }

                        bufout = new BufferedWriter(outputCharTest);
                        StringBuffer buff = new StringBuffer();

                        // read fills up to 8192 bytes and returns -1 at the end; only the first l
                        // bytes are written, so a final read of 1000 bytes writes exactly 1000.
                        byte[] bytes = new byte[8192];
                        while (true) {
                            int l = in2.read(bytes);
                            if (l == -1)
                                break;
                            out2.write(bytes, 0, l);
                        }
                        // bufout holds no characters, so flush only reaches down to out2.
                        bufout.flush();
                    } catch (FileNotFoundException e) {
                        throw e;
                    } catch (IOException e) {
                        throw e;
                    } finally {
                        // Closing the outer reader and writer also closes in2 and out2; errors on
                        // close are swallowed so they cannot replace an exception already on its
                        // way out.
                        if (bufin != null) {
                            try {
                                bufin.close();
                            } catch (IOException e) {
                            }
                        }
                        if (bufout != null) {
                            try {
                                bufout.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }
            }

            if (mProgressDialog != null) {
                mProgressDialog.setProgress(99);
            }
        }

        /**
         * Compares canonical paths, so .. segments and symbolic links are resolved first; equal
         * paths count as inside.
         */
        private static boolean isInsideDir(File dir, File file)
                throws IOException {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            // The trailing separator stops a sibling such as /x/ab from passing as inside /x/a.
            String prefix = base.endsWith(File.separator) ? base : base
                    + File.separator;
            return path.equals(base) || path.startsWith(prefix);
        }

        /**
         * Re-reads the string's ISO-8859-1 bytes in the charset from getEncodeType, or in
         * ISO-8859-1 when none is found, which returns characters up to U+00FF unchanged. It also
         * overwrites the static ENCODE, and returns an empty string after printing the trace if
         * the charset is unsupported.
         */
        public static String getDecode(String str) {
            ENCODE = getEncodeType(str);
            if (ENCODE == null) {
                ENCODE = ISO88591;
            }
            String encodeStr = "";
            try {
                encodeStr = new String(str.getBytes(ISO88591), ENCODE);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return encodeStr;
        }

        public static String getEncodeType(String str) {
            ArrayList<String> encodeTypeAll = new ArrayList<String>();
            for (String outEncode : encodeTypeAll) {
                String encodeStr = "";
                try {
                    encodeStr = new String(str.getBytes(ISO88591), outEncode);
                } catch (UnsupportedEncodingException e) {
                    return null;
                }
                if (encodeStr.equals(str)) {
                    return outEncode;
                }
            }
            return null;
        }

        /**
         * Decodes the stream to its end with the given charset, appends each character's code as
         * decimal digits (so 'A' becomes 65), then compares the result with buff. Returns encode
         * on a match, NOMATCH when the charset is unsupported or reading fails, and ALLNOMATCH
         * otherwise; the stream is left open.
         */
        public static String getEncodeType(InputStream in, StringBuffer buff,
                String encode) {
            BufferedReader bufin;
            StringBuffer buff2 = new StringBuffer();
            try {
                InputStreamReader inputCharTest = new InputStreamReader(in,
                        encode);
                bufin = new BufferedReader(inputCharTest);
                while (true) {
                    int l = bufin.read();
                    if (l == -1)
                        break;
                    buff2.append(l);
                }
            } catch (UnsupportedEncodingException e) {
                return NOMATCH;
            } catch (IOException e) {
                e.printStackTrace();
                return NOMATCH;
            }

            if (buff2.toString().equals(buff.toString())) {
                return encode;
            }
            return ALLNOMATCH;
        }
    }
}
