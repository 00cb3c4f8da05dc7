/*
 * Runs an Android service that configures and starts a natively implemented HTTP server, then
 * answers calls back from that native side. onCreate reads the stored credentials and options,
 * passes them to the native setters, creates the server and registers its callbacks. The public
 * static methods (sendAccess, isDisconnect, authuser, getIpv6, refreshUpload, processAPIs and
 * others) report events by broadcasting ACTION intents, rewrite HTML files on storage, or build
 * JSON/XML replies. Those methods use the static con and settings2 fields set in onCreate, so none
 * of them works before onCreate has run.
 */
package com.lorberex.serversman;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.lorberex.serversman.util.LogUtil;
import com.lorberex.serversman.util.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Date;
import java.text.SimpleDateFormat;

public class ServersManLighttpdService extends Service {
	public static final String				ACTION_SMS				= "ServersManService_SMS";
	/**
	 * Action of every broadcast sent here; receivers tell events apart by the boolean extras
	 * "connect", "destroy", "access" and "disconnect".
	 */
	public static final String				ACTION					= "ServersManService";
	public static final String				PREFERENCES_FILE		= "com.lorberex.serversman_preferences";
	private static final String				SERVERSMAN_URL			= "http://service.example/";
	private static final String				SERVERSMAN_URL_PHOTO	= "photos/";
	private static final String				SERVERSMAN_URL_MOVIE	= "movies/";
	/**
	 * Computed once at class load; it is declared before appDirectory and INDEXHTML so that their
	 * static initialisers already see the trimmed path.
	 */
	public static final String				SDCARD					= getSdCardName();
	public static final String				appDirectory			= SDCARD + "/ServersMan";
	public static final String				ROOT1					= "/data/data/com.lorberex.serversman/www/davroot/htdocs";
	/**
	 * Read by onDestroy to decide whether the native server is stopped; every write in this class
	 * sets it to true.
	 */
	static volatile boolean					onDestroyStophttpd		= true;
	private static String					FilePath				= "";
	public static final String				INDEXHTML				= appDirectory + "/www/davroot/public_html/index.html";
	public static final String				publicHtmlPath			= "www/davroot/public_html";
	public static final String				PhotoPath				= "www/davroot/public_html/photos";
	public static final String				MovPath					= "www/davroot/public_html/movies";
	private static String					NODE					= "";
	private static String					NODE_PHOTO				= "";
	private static String					DATE					= "";
	private static String					NODE_MOVIE				= "";
	/**
	 * Last address handed to getIpv6, reported as "elip" by the sn.device.getIP API.
	 */
	private static volatile String			elIPAddress				= "";
	/**
	 * Set only by exchangeLocalIp, and reported as "ip" by the sn.device.getIP API.
	 */
	private static volatile String			localIPAddress			= "";

	/**
	 * Node name from the "snhost" preference; refreshUpload cuts paths after it to find the folder
	 * an upload landed in.
	 */
	private static volatile String			mNode					= "";
	public static String					made					= "made";
	/**
	 * The running service instance, kept statically so the static entry points can broadcast, read
	 * preferences and cast back to the service.
	 */
	public static Context					con 					= null;
	private static final String				ulImgStart				= "<ul>";
	private static final String				ulLi1					= "<li class=\"arrow\"><a href=\"";
	private static final String				ulLi2					= "\">";
	private static final String				ulLi3					= "</a></li>";
	private static final String				PhotosHtml				= "photos.html";
	// XML
	private static final String				PhotosXml				= "photos.xml";
	private static final String				ulXmlImgStart			= "</lastBuildDate>";
	private static final String				moviesXml				= "movies.xml";
	private static final String				moviesHtml				= "movies.html";
	public static NotificationManager		mNM;
	public SharedPreferences				settings;
	/**
	 * Same preference file as in onCreate; getIpv6 and exchangeLocalIp read and store
	 * "localIpaddr" through it.
	 */
	public static SharedPreferences			settings2;
	private final IBinder					mBinder					= new LocalBinder();
	static {
		System.loadLibrary("mamade2");
	}

	/**
	 * Handed out by onBind so that a client bound in the same process can reach this instance
	 * through getService.
	 */
	public class LocalBinder extends Binder {
		ServersManLighttpdService getService() {
			return ServersManLighttpdService.this;
		}
	}

	@Override
	public void onCreate() {
		onDestroyStophttpd = true;
		con = this;
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		ServersMan_Util.deleteipv6addr();

		 // When the storage check fails, receivers get connect=false and destroy=true, and the
		 // teardown in onDestroy runs directly before returning, so no native configuration
		 // happens.
		 if(!ServersMan_Util.checkLighttpdSdcard()){
			Toast.makeText(this, R.string.sdcard_error, Toast.LENGTH_LONG)
			.show();
			 Intent it = new Intent(ACTION);
			 it.putExtra("connect", false);
			 it.putExtra("destroy", true);
			 con.sendBroadcast(it);
			 onDestroyStophttpd = true;
			 this.onDestroy();
	         return;
		 }
		 
		SharedPreferences sp = this.getSharedPreferences(PREFERENCES_FILE,
				Context.MODE_PRIVATE);
		String egid = sp.getString("egid", "");
		String egid_password = sp.getString("egid_password", "");
		String broken = sp.getString("broken", "");
		String snhost = sp.getString("snhost", "");
		// Only the exact stored value "V6" selects location 1; anything else, including a
		// preference that is not a String (getString then throws), leaves 0.
		int iLocation = 0;
		try {
			String t = sp.getString("location", "");
			if(!TextUtils.isEmpty(t) && t.equals("V6")) {
				iLocation = 1;
			}
		}catch(Exception e) {
			iLocation = 0;
		}
		// mNode and settings2 are set before the credential check, so refreshUpload and getIpv6
		// have them even when the server is not created.
		mNode = snhost;
		settings2 = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		// Without all three stored values the method returns early: the service keeps running, but
		// no native server is configured or started.
		if (egid.equals("") || egid_password.equals("")
				|| broken.equals("")) {
			return;
		}
		
		String eluid;
		
		// All configuration is pushed to the native side before createHttpd; the top directory is
		// ROOT1 plus the node name, so snhost "abc" gives ROOT1 + "/abc/".
		setHttpdConf(SDCARD + "/ServersMan/www/lighttpd.conf");
		setUploadTempDir(SDCARD + "/ServersMan/www");
		setSdcardDir(SDCARD);
		setTopDir(ROOT1 + "/" + snhost + "/");
		setUseDirect(1);
		setParam(egid, egid_password, broken);
		setIPv6Location(iLocation);
		eluid = ServersMan_Util.getElsuid();
		LogUtil.d("MY", "eluid"+eluid);
		// A missing unique id is passed on as the literal "nothing".
		if(eluid == "" || eluid == null || eluid.equals("nothing")) eluid = "nothing";
		ELS_make_unique_id(eluid);
		// Callback registration follows createHttpd in this order.
		createHttpd();
		setConnecCallback2();
		setCloseCallback();
		setAccessCallback();
		setFileCreateCallback();
		setDisconnectCallback();
		setFileDeleteCallback();
		setFileAuthCallback();
		setBasicAuthCallback();
		setGetAddrListCallback();
		setListCopyCallback();
		LogUtil.d("MY", "EL run!");
	}

	private volatile Looper	mServiceLooper;
	private volatile ServiceHandler	mServiceHandler;

	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}
	}

	@Override
	public void onDestroy() {
		LogUtil.d("TTTT","Light onDestroy()");
		ElLog.put("Stop ServersMan Service.");
		 ServersMan_Util.deleteipv6addr();
		Intent it = new Intent(ACTION);
		it.putExtra("connect", false);
		it.putExtra("destroy", true);
		con.sendBroadcast(it);
		if(onDestroyStophttpd == true) stopHttpd();
		mNM.cancel(R.string.local_service_id);
		stopSelf();
	}

	public native String stringFromJNI();

	public native String unimplementedStringFromJNI();
	
	public static native void setCloseCallback();
	public static native void setConnecCallback2();		// Client Connectのコールバックを登録する
	public static native void setHttpdConf(String conf); // LigHTTPDのConfPathを登録する
	public static native void setUploadTempDir(String conf); // Upload Tmpのpathを登録する
	public static native void setAccessCallback(); // Lighttpdからのアクセスのコールバックを登録する
	public static native void setDisconnectCallback(); // while EL elDISCONNECT コールバックを登録する
	public static native void setSdcardDir(String conf); // SDCardのPathを登録する
	public static native void setTopDir(String conf); // EL top directoryのpathを登録する
	public static native void setUseDirect(int conf); // 使用するローカルディレクトリを指定する
	public static native void setParam(String c, String d, String e); // 使用するEGIDなど登録する
	public static native void stopHttpd();
	public static native void createHttpd();
	public static native void setFileDeleteCallback(); //while File deletedのコールバックを登録する
	public static native void setFileAuthCallback(); // ファイル認証のコールバックを登録する
	public static native void setFileCreateCallback(); // ファイル作成のコールバックを登録する
	public static native void setBasicAuthCallback(); // Basic認証のコールバックを登録する
	public static native void ELS_make_unique_id(String a);
	public static native void setGetAddrListCallback();
	public static native void setListCopyCallback();
	public static native void setIPv6Location(int location);
	public static native void setTooLarge(int toolarge);

	/**
	 * The URL is only logged; receivers just get access=true. Always returns 0.
	 */
	public static int sendAccess(String a) {
		LogUtil.d("sendAccess","sendAccess URL="+a);
		Intent it = new Intent(ACTION);
		it.putExtra("access", true);
		con.sendBroadcast(it);
		return 0;
	}

	/**
	 * Sends two broadcasts in order: first connect=false with destroy=true, then disconnect=true.
	 * The service itself is not stopped here.
	 */
	public static int isDisconnect(int a) {
		LogUtil.d("TTTT","isDisconnect ..... status = "+a);
		 ServersMan_Util.deleteipv6addr();
		Intent itStop = new Intent(ACTION);
		itStop.putExtra("connect", false);
		itStop.putExtra("destroy", true);
		con.sendBroadcast(itStop);
		Intent it = new Intent(ACTION);
		it.putExtra("disconnect", true);
		con.sendBroadcast(it);
		return 0;
	}

	public static int deletedfile(String fn) {

		return 0;
	}

	/**
	 * Stores the file name in a static on ServersMan_Util, where authuser later picks it up to
	 * name its log file.
	 */
	public static int authfile(String afile) {
		ServersMan_Util.authFilename = afile;
		LogUtil.d("authFilename", afile);
		return 0;
	}
	
	/**
	 * Records the user name and, when authfile has stored a file name, writes it to that name plus
	 * ".authlog". FileWriter without append replaces the file, so authfile("/x/a.jpg") followed by
	 * authuser("guest") leaves "/x/a.jpg.authlog" holding just "guest\n". The notification is
	 * shown whether or not the log was written.
	 */
	public static int authuser(String auser) {
		ServersMan_Util.authUser = auser;
		FileWriter fw = null;
		LogUtil.d("authUser", auser);
		if(ServersMan_Util.authFilename != null && ServersMan_Util.authFilename != "") {
			try {
	            fw = new FileWriter(ServersMan_Util.authFilename+".authlog");
	            fw.write(auser+"\n");
	            fw.flush();
	            fw.close();        
	        }catch(Exception e) {
	            e.printStackTrace();
	        }
		}
		ServersMan_Util.showExchangeFileNotification(con,auser);
		return 0;
	}

	public static int reeluid(String reeluid) {
		LogUtil.d("reeluid","reeluid="+reeluid);
		return 0;
	}
	
	public static int basicauth(String ba) {
		LogUtil.d("BasicAuth",ba);
		return 0;
	}
	
	/**
	 * Returns the whole content of smsaddr.log under the app directory, or null when the file is
	 * missing, unreadable or cannot be opened.
	 */
	public static String getaddr() {
		String result = null;
		File f = new File(ServersMan_Util.appDirectory+"/www/smsaddr.log");
		if(f.exists() && f.canRead()) {
			try {
				result = ServersMan_Util.readStream(new FileInputStream(f));
				return result;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}	
		}
		else {
			return null;
		}
		
		return null;
	}
	
	/**
	 * Finds the directory just below the node that contains the uploaded file. For
	 * "/root/node/upload/pic.jpg" with mNode "node", the file name is cut off to give
	 * "/root/node/upload", "node" is found at index 6, and substring(6+4+1) gives "upload". The
	 * file is "pic.jpg". Math.min keeps the cut inside the string when the node name ends the
	 * path. Only a case-insensitive "upload" folder registers the file. The return value is always
	 * 11.
	 */
	public static int refreshUpload(String path) {
		LogUtil.d("refreshUpload","refreshUpload");
		String file = "";
		int idx = -1;
		String tmpPath = path;
		if(tmpPath.endsWith("/")) {
			tmpPath = tmpPath.substring(0, path.length()-1);
		}
		idx = tmpPath.lastIndexOf("/");
		if(idx != -1) {
			tmpPath = tmpPath.substring(0,idx);
		}
		idx = tmpPath.lastIndexOf(mNode);
		if(idx != -1) {
			tmpPath = tmpPath.substring(Math.min(idx+mNode.length()+1, tmpPath.length()));
		}
		idx  = path.lastIndexOf("/");
		if(idx != -1) {
			file = path.substring(idx+1);
		}
		LogUtil.d("refreshUpload","dir:"+tmpPath+" file:"+file);
		if(file != "" && tmpPath != "") {
			if(tmpPath.toLowerCase().equals("upload")) {
				ServersMan_Util.addUploadFile(file, con);
			}
		}
		return 11;
	}
	
	/**
	 * Walks up the parents of path, collecting the trailing components, until a parent whose
	 * canonical path differs from its plain path is found. It then returns that canonical path
	 * plus the collected tail. For "/a/link/b.txt", where /a/link resolves to "/s/t", the first
	 * step already differs, giving "/s/t/b.txt". If no parent differs, the result is "". A parent
	 * whose canonicalisation throws is skipped.
	 */
	public static String getRealPath(String path) {
		String all = "";
		String result = "";
		String []list;
		File file2 = new File(path);
		int i = 0;
		list = path.split("/");
		int count = list.length;
		String f = "";
		String parent;
		if(list != null) {
			for(i=0;i<count-1;i++) {
				parent = file2.getParent();
				file2 = file2.getParentFile();
				try {
					f = file2.getCanonicalPath();
				}catch(Exception e) {
					e.printStackTrace();
					continue;
				}
				all = "/"+list[count-i-1] + all;
				if(f != null && parent != null && !f.equals(parent)) {
					result = f + all;
					break;
				}
			}
		}
		return result;
	}

	public static int refreshHtml(String path) {
		LogUtil.d("refreshHtml","refreshHtml");
		return 0;
	}

	/**
	 * Builds the ongoing status notification; API 26 and later need the channel id from the string
	 * resource. Tapping it opens ServersManMain with nowPlay=true. The id local_service_id is
	 * shared with onDestroy's cancel and the alert message notification, which replaces this one.
	 */
	public void showNotification() {
		CharSequence text = getText(R.string.local_service_started);
		Notification notification;
		Notification.Builder builder;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder = new Notification.Builder(getApplicationContext(),getApplicationContext().getString(R.string.notifyChannelDefault));
		} else {
			builder = new Notification.Builder(getApplicationContext());
		}
		builder.setTicker(text);
		builder.setSmallIcon(R.drawable.lighttpd_status);
		builder.setWhen(System.currentTimeMillis());
		builder.setContentText(text);
		builder.setAutoCancel(false);
		Intent intent = new Intent(this, ServersManMain.class);
		intent.putExtra("nowPlay", true);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
		builder.setContentIntent(contentIntent);
		builder.setOngoing(true);
		notification = builder.build();
		mNM.notify(R.string.local_service_id, notification);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * 
	 * IPv6のコールバック
	 * 
	 * アプリへbroadcastするのと、IPアドレスをキャッシュします
	 * 
	 */
	public static int getIpv6(String a) {
		LogUtil.d("ipv6", "ipv6 address is:" + a);
		Intent it = new Intent(ACTION);
		ElLog.put("IPv6 adress is " + a);
		elIPAddress = a;
		if (a.equals("0.0.0.0")) {
			LogUtil.d("TTTT", "getipv6 error");
			ElLog.put("SignUp Failed.");
			it.putExtra("connect", false);
			it.putExtra("destroy", false);
			con.sendBroadcast(it);
			((ServersManLighttpdService) con).stopSelf();
			onDestroyStophttpd = true;
			((Service)con).onDestroy();
			return 0;
		} else {
			
			 // The login page is rewritten only when the current local address differs from the
			 // one saved in "localIpaddr".
			 String oldIp = settings2.getString("localIpaddr", "");
			 String newIp = Util.getIpAddr();
			 LogUtil.d("TTTT","old localip:"+oldIp);
			 LogUtil.d("TTTT","new localip:"+newIp);
			 if(!newIp.equals(oldIp)) {
				exchangeLocalIp(oldIp, newIp);
			 }
			
			
			LogUtil.d("TTTT", "getipv6 success");
			ElLog.put("SignUp Complete.");
			it.putExtra("connect", true);
			it.putExtra("destroy", false);
			con.sendBroadcast(it);
			LogUtil.d("TTTT", "broadcast connect");
			((ServersManLighttpdService) con).showNotification();
		}
		setIpv6(a);
		return 1;
	}

	/**
	 * 
	 * ローカルIPアドレスの書き換え
	 * 
	 * @param oldIp
	 * @param newIp
	 */
	private static void exchangeLocalIp(String oldIp, String newIp) {
		 StringBuffer sb = new StringBuffer();
		 String buffer;
			try {
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(ServersMan_Util.LOGINHTML)));
			while((buffer = br.readLine()) != null) {
			if(buffer != null && !buffer.equals("")) {
			sb.append(buffer);
			sb.append("\n");
			}
			}
			br.close();
			buffer = sb.toString();
			// 旧IPが未保存の場合は置換しない
			if(!oldIp.equals("")) {
				buffer = buffer.replace(oldIp, newIp);
			}
			BufferedWriter bw = new BufferedWriter(new FileWriter(ServersMan_Util.LOGINHTML));
			bw.write(buffer);
			bw.flush();
			bw.close();
			}catch(Exception e) {
			e.printStackTrace();
			}
		 SharedPreferences.Editor editor = settings2.edit();
		 editor.putString("localIpaddr", newIp);
		 editor.commit();
		 localIPAddress = newIp;
	}

	/**
	 * Rewrites index.html with every "%%IPV6" placeholder replaced by the address and blank lines
	 * dropped. When no placeholder is left, for example after an earlier successful call, the file
	 * is not written again. Any I/O error is ignored.
	 */
	private static void setIpv6(String ipv6) {
		StringBuffer sb = new StringBuffer();
		String buffer;
		try {
		BufferedReader br = new BufferedReader(new FileReader(ServersManLighttpdService.INDEXHTML));
		while((buffer = br.readLine()) != null) {
		if(buffer != null && !buffer.equals("")) {
		sb.append(buffer);
        sb.append("\n");
		}
		 }
		br.close();
		buffer = sb.toString();
		if(!buffer.contains("%%IPV6")) return;
		// replaceAll treats its arguments as a regular expression and a replacement string, so a
		// '$' or '\' in the address would be read as replacement syntax.
		buffer = buffer.replaceAll("%%IPV6", ipv6);
		BufferedWriter bw = new BufferedWriter(new FileWriter(ServersManLighttpdService.INDEXHTML));
		bw.write(buffer);
		bw.flush();
		bw.close();
		}catch(Exception e) {
		}
	}

	/**
	 * Removes one trailing slash from the external storage path; the length check keeps a bare "/"
	 * as it is.
	 */
	public static String getSdCardName() {
		String pa = Environment.getExternalStorageDirectory().toString();
		try {
			if (pa.length() > 1
					&& pa.lastIndexOf("/") == (pa.length() - 1)) {
				pa = pa.substring(0,
						pa.length() - 1);
			}
		} catch (Exception e) {
		}
		return pa;
	}

	/**
	 * mkdir creates only the last path level, and its result is not checked, so a missing parent
	 * leaves the folder uncreated without any signal.
	 */
	public static void checkFolder(String folderName) {
		File folder = new File(folderName);
		if (folder.exists() == true) {
			return;
		}
		folder.mkdir(); // フォルダー作成
	}

	/**
	 * Replaces the contents of pa + "/" + f with the buffer's text; failures are only printed.
	 */
	public static void setFileWrite(String pa, StringBuffer sb, String f) {
		try {
			new File(pa + "/" + f);
			BufferedWriter fw = new BufferedWriter(new FileWriter(pa + "/" + f));
			fw.write(sb.toString());
			fw.flush();
			fw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gives a name made of the date digits, an underscore and the time digits, built from the
	 * given epoch milliseconds.
	 */
	public static String createName(long time) {
		return DateFormat.format("yyyyMMdd_kkmmss", time).toString();
	}

	public static int refreshPhoto(String path) {
		return 0;
	}
	
	/**
	 * Answers API requests found in url: format 0 builds JSON, 1 builds XML, and any other value
	 * leaves "none". Actions are found by substring, so a URL can match several of them; their
	 * blocks run in the order location, profile, IP, alert, vibrate, public_html, and each later
	 * match overwrites ret. Each feature answers only when its "index_*" preference is on.
	 */
	public static String processAPIs(int format,String url) {
		String ret = "none";
		boolean GPS = false;
		boolean public_html = false;
		boolean twitter = false;
		boolean ipaddress = false;
		boolean status = false;
		boolean alert = false;
		boolean vibra = false;
		if(url.contains("action=sn.location.getLocation")) {
			GPS = true;
		}
		if(url.contains("action=sn.device.getIP")) {
			ipaddress = true;
		}
		if(url.contains("action=sn.device.getStatus")) {
			status = true;
		}
		if(url.contains("action=mobile.device.vibrate")){
			vibra = true;
		}
		if(url.contains("action=sn.people.getProfile")) {
			twitter = true;
		}
		if(url.contains("action=mobile.device.public_html")) {
			public_html = true;
		}
		if(url.contains("action=mobile.device.alertmessage")) {
			alert = true;
		}
		String lat = "";
		String lng = "";
		String datetime = "";
		int Gps_switch = 0;
		int Photo_switch = 0;
		int Movie_switch = 0;
		int Music_switch = 0;
		int Twitter_switch = 0;
		int Alert_switch = 0;
		int Vibrate_switch = 0;
		SharedPreferences setting = con.getSharedPreferences(PREFERENCES_FILE,
				Context.MODE_PRIVATE);
		if (setting.getBoolean("index_gps", false)) {
			Gps_switch = 1;
		}
		if (setting.getBoolean("index_photo", false)) {
			Photo_switch = 1;
		}
		if (setting.getBoolean("index_movie", false)) {
			Movie_switch = 1;
		}
		if (setting.getBoolean("index_music", false)) {
			Music_switch = 1;
		}
		if(setting.getBoolean("index_twitter", false)) {
			Twitter_switch = 1;
		}
		if(setting.getBoolean("index_message", false)) {
			Alert_switch = 1;
		}
		if(setting.getBoolean("index_vibration",false)) {
			Vibrate_switch = 1;
		}
		
		
		String t = "";
		// The location comes from three lines of the rawgps file: latitude, longitude and time. A
		// missing file leaves lat empty.
		if(GPS) {
			File f = new File("/data/data/com.lorberex.serversman/www/davroot/rawgps");
			try {
			LogUtil.d("gps","gps in");
			BufferedReader br = new BufferedReader(new FileReader(f));
			lat = br.readLine();
			try {
				lng = br.readLine();
				datetime = br.readLine();
				try {
					LogUtil.d("gps","lat:"+lat+"  lng:"+lng+"  time:"+datetime);
					br.close();
				}catch(Exception e) {
				}
			}catch(Exception e) {
				datetime = "";
			}
			}catch(Exception e) {
				lat = "";
			}
			switch(format) {
			case 0:		// JSON
				// When location sharing is off the reply still carries status 200, with zero
				// coordinates and an empty time.
				if (Gps_switch != 0) {
					ret = String
					.format("{\"response\":"
							+ "{\"action\":\"sn.location.getLocation\","
							+ "\"provider\":{ \"id\": 1,\"type\": \"gps\"},"
							+ "\"coodinate\": {"
							+ "\"lat\":\"%s\",\"lng\":\"%s\",\"datetime\": \"%s\", \"alt\": null },"
							+ "\"mestat\": { \"status\": 200}}}", lat, lng, datetime);
				}
				else {
					ret = "{\"response\":"
						+ "{\"action\":\"sn.location.getLocation\","
						+ "\"provider\":{ \"id\": 1,\"type\": \"gps\"},"
						+ "\"coodinate\": {"
						+ "\"lat\":\"0\",\"lng\":\"0\",\"datetime\": \"\", \"alt\": null },"
						+ "\"mestat\": { \"status\": 200}}}";
				}
				break;
			case 1:	// XML
				if (Gps_switch != 0) {
					ret = String
					.format("<?xml version=\"1.0\"?>\n<coordinate>"
							+ "\n<lat>%s</lat>\n<lng>%s</lng>"
							+ "\n<datetime>%s</datetime></coordinate>",
							lat, lng, datetime);
				}
				else {
					ret = "<?xml version=\"1.0\"?>\n<coordinate>"
						+ "\n<lat>0</lat>\n<lng>0</lng>"
						+ "\n<datetime></datetime></coordinate>";
				}
				break;
			}
		}
		if(twitter) {
		// With the feature on, the stored "twi_screenName" is returned with status 200 when it is
		// not empty. In every other case the reply carries an empty value and status 404.
		t = setting.getString("twi_screenName", "");
		switch(format) {
		case 0:		// JSON
			if(Twitter_switch != 0) {
				if(t.length() > 0) {
					
				ret = String
				.format("{\"response\":"
						+ "{\"action\":\"sn.person.getProfile\","
						+ "\"twitter\":\"%s\","
						+ "\"mestat\":{\"status\": 200}}}", t);
				}
				else {
				ret = "{\"response\":"
							+ "{\"action\":\"sn.person.getProfile\","
							+ "\"twitter\":\"\","
							+ "\"mestat\":{\"status\": 404}}}";
				}
			}
			else {
				ret = String
				.format("{\"response\":"
						+ "{\"action\":\"sn.person.getProfile\","
						+ "\"twitter\":\"\","
						+ "\"mestat\":{\"status\": 404}}}", t);
			}
			break;
		case 1:	// XML
			if(Twitter_switch != 0) {
				if(t.length() > 0) {
					ret = String.format("<?xml version=\"1.0\"?>\n<response>"
							+ "<action>sn.people.getProfile</action>\n"
									+ "<twitter>%s</twitter>\n"
									+ "<mestat>\n<status>200</status>\n"
									+ "</mestat>\n</response>",t);
				}
				else {
					ret = "<?xml version=\"1.0\"?>\n<response>"
							+ "<action>sn.people.getProfile</action>\n"
									+ "<twitter></twitter>\n"
									+ "<mestat>\n<status>404</status>\n"
									+ "</mestat>\n</response>";
				}
			}
			else {
				ret = "<?xml version=\"1.0\"?>\n<response>"
						+ "<action>sn.people.getProfile</action>\n"
								+ "<twitter></twitter>\n"
								+ "<mestat>\n<status>404</status>\n"
								+ "</mestat>\n</response>";
			}
			break;
		}
		}
		// The IP reply needs no preference switch and always carries status 200.
		if(ipaddress) {
			switch(format){
			case 0: // JSON :)
				ret = String.format("{\"response\":"
					+ "{\"action\":\"sn.device.getIP\","
					+ "\"elip\":\"%s\",\"ip\":\"%s\","
					+ "\"mestat\":{\"status\": 200"
					+ "}" + "}" + "}",elIPAddress,localIPAddress);
			break;
			case 1: // XML :<
				ret = String.format("<?xml version=\"1.0\"?>\n<response><action>sn.device.getIP</action>\n<elip>%s</elip>\n<ip>%s</ip>\n<mestat>\n<status>200</status>\n</mestat>\n</response>",elIPAddress,localIPAddress);
				break;
			}
		}
		if(alert) {
			// The message is everything after the first "msg=", later parameters included. Without
			// "msg=" the alert block sets no reply at all.
			int offset = url.indexOf("msg=");
			if(offset != -1) {
				if(Alert_switch != 0) {
				String strMessage = url.substring(offset+4);
				String utf8Str = "";
				try {
					 // Percent-decoded as UTF-8, so "msg=hi%20there" becomes "hi there". If
					 // decoding throws, the empty catch skips the logging and vibration, but the
					 // notification below still shows the raw text.
					 utf8Str = URLDecoder.decode(strMessage, "UTF-8");
					strMessage = utf8Str;
					long ts = System.currentTimeMillis();
				    Date date = new Date(ts);
				    BufferedWriter osw=null;
				    try {
						// Opened in append mode, so each message adds one timestamped line to
						// GETMESSAGE.
						FileOutputStream stream=new FileOutputStream(ServersMan_Util.GETMESSAGE,true);
						osw = new BufferedWriter(new OutputStreamWriter(stream,"UTF-8"));
				    }catch(UnsupportedEncodingException e) {
				    	e.printStackTrace();
				    }catch(FileNotFoundException e) {
				    	e.printStackTrace();
				    }
				    
				    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/M/dd HH:mm:ss");
				    try {
						osw.append(sdf.format(date)+" " + strMessage + "\n");
					}catch(IOException e) {
				    	e.printStackTrace();
				    }
						try {
							osw.close();
						}catch(IOException e) {
							e.printStackTrace();
						}
					
					Vibrator vibrator = (Vibrator)con.getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(300);
					
				}catch(Exception e) {
									}
				// Posted under local_service_id, so the message replaces the ongoing status
				// notification; FLAG_NO_CLEAR keeps it from being cleared by the user.
				Intent intent = new Intent(con,ServersManMain.class);
				PendingIntent contentIntent = PendingIntent.getActivity(con, 0, intent, 0);
				Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
						? new Notification.Builder(con, con.getString(R.string.notifyChannelDefault)) : new Notification.Builder(con);
				Notification notification = builder.setSmallIcon(R.drawable.lighttpd_status).setTicker(strMessage).setContentText(strMessage)
						.setWhen(System.currentTimeMillis()).setContentIntent(contentIntent).build();
				notification.flags = Notification.FLAG_NO_CLEAR;
				mNM.notify(R.string.local_service_id, notification); 
				}
				switch(format) {
				case 0:		// JSON
					if(Alert_switch != 0) {
						ret = "{\"response\":{\"action\":\"mobile.device.alertmessage\""
								+ ",\"mestat\":{\"status\": 200}"
								+ "}}";
					}
					else {
						ret = "{\"response\":{\"action\":\"mobile.device.alertmessage\""
								+ ",\"mestat\":{\"status\": 404}"
								+ "}}";
					}
					break;
				case 1:	// XML
					if(Alert_switch != 0) {
						ret = "<?xml version=\"1.0\"?>\n" +
								"<response><action>mobile.device.alertmessage</action>\n"
								+"<mestat>\n"
								+ "<status>200</status>\n</mestat>\n</response>";
					}
					else {
						ret = "<?xml version=\"1.0\"?>\n" +
								"<response><action>mobile.device.alertmessage</action>\n"
								+"<mestat>\n"
								+ "<status>404</status>\n</mestat>\n</response>";
					}
					break;
				}
			}
		}
		if(vibra) {
			// The 300 ms vibration happens only when "index_vibration" is on; the reply is still
			// built when it is off, with status 404.
			if(Vibrate_switch != 0) {
				Vibrator vibrator = (Vibrator)con.getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(300);
			}
	            switch(format) {
				case 0:		// JSON
					if(Vibrate_switch != 0) {
						ret = "{\"response\":{\"action\":\"mobile.device.vibrate\""
								+ ",\"mestat\":{\"status\": 200}"
								+ "}}";
					}
					else {
						ret = "{\"response\":{\"action\":\"mobile.device.vibrate\""
								+ ",\"mestat\":{\"status\": 404}"
								+ "}}";
					}
					break;
				case 1:	// XML
					if(Vibrate_switch != 0) {
						ret = "<?xml version=\"1.0\"?>\n" +
								"<response><action>mobile.device.vibrate</action>\n"
								+"<mestat>\n"
								+ "<status>200</status>\n</mestat>\n</response>";
					}
					else {
						ret = "<?xml version=\"1.0\"?>\n" +
								"<response><action>mobile.device.vibrate</action>\n"
								+"<mestat>\n"
								+ "<status>404</status>\n</mestat>\n</response>";
					}
					break;
				}
	           
		}
		// Reports each preference switch as 0 or 1; "recordings" and "nowplaying" are always 0.
		if(public_html) {
			switch(format) {
			case 0:
				ret = String
				.format("{\"response\":{\"action\":\"mobile.device.public_html\","
								+ "\"gps\":\"%d\",\"photos\":\"%d\",\"movies\":\"%d\","
								+ "\"recordings\":\"%d\",\"music\":\"%d\",\"twitter\":\"%d\",\"nowplaying\":\"%d\","
								+ "\"sendmessage\":\"%d\",\"sendvibration\":\"%d\",\"mestat\":{\"status\": 200}}"
								+ "}",
								Gps_switch, Photo_switch,
								Movie_switch, 0, Music_switch,
								Twitter_switch,0,Alert_switch,Vibrate_switch);
				break;
			case 1:
				ret = String
				.format("<?xml version=\"1.0\"?>"
						+ "\n<response><action>mobile.device.public_html</action>\n"
								+ "<gps>%d</gps>\n"
								+ "<photos>%d</photos>\n"
								+ "<movies>%d</movies>\n"
								+ "<recordings>%d</recordings>\n"
								+ "<music>%d</music>\n"
								+ "<twitter>%d</twitter>\n"
								+ "<nowplaying>%d</nowplaying>\n"
								+ "<sendmessage>%d</sendmessage>\n"
								+"<sendvibration>%d</sendvibration>\n<mestat>\n"
								+ "<status>200</status>\n</mestat>\n</response>",
								Gps_switch, Photo_switch,
								Movie_switch, 0, Music_switch,
								Twitter_switch,0,Alert_switch,Vibrate_switch);
				break;
			}
		}
		LogUtil.d("processAPIs","format:"+Integer.toString(format)+"  type:"+url);
		return ret;
	}
}
