/*
 * Gathers the app's shared constants: preference keys, numeric event codes for upload and download
 * tasks, list-loading flags, storage paths, server endpoints and size units. Upload codes run 0 to
 * 14 and download codes 10 to 20, so 10 to 14 occur in both sets and a handler must know which
 * kind of task sent a code. Storage paths are built at class load from the external storage
 * directory, in declaration order. Final fields with literal values are compile-time constants
 * copied into the classes that use them, so changing one needs those classes rebuilt. Values
 * joined from non-final fields are fixed at class load and do not follow later reassignments.
 */
package com.lorberex.serversman.util;

import android.os.Environment;

public class Globals {
	/**
	 * action name of intent that start DeviceManagementActivity
	 */
	public static final String DEVICE_ACTION_DEVICE_MANAGE = "action_device_manage";
	public static final int DEVICE_RESULT_ADD_ACCOUNT_OK = 123;
	/************************************ SHARED PREFERENCES KEY *************************************/
	public static final String PREFERENCES_FILE = "com.lorberex.serversman_preferences";
	/**
	 * Each PERS_KEY value is a key into the preferences; renaming one leaves data saved under the
	 * old key unread.
	 */
	public static final String PERS_KEY_LOCAL_ACCOUNT_USERID = "userid";
	public static final String PERS_KEY_LOCAL_ACCOUNT_PASSWORD = "password";
	public static final String PERS_KEY_LOCAL_ACCOUNT_BROKEN = "broken";
	public static final String PERS_KEY_LOCAL_ACCOUNT_EGID = "egid";
	public static final String PERS_KEY_LOCAL_ACCOUNT_EGID_PASSWORD = "egid_password";
	public static final String PERS_KEY_LOCAL_ACCOUNT_PROXY = "proxy";
	public static final String PERS_KEY_LOCAL_ACCOUNT_SNHOST = "snhost";
	public static final String PERS_KEY_LOCAL_ACCOUNT_REDIRECT = "redirect";
	public static final String PERS_KEY_LOCAL_ACCOUNT_LOCATION = "location";
	public static final String PERS_KEY_LOCAL_ACCOUNT_WEBACCESS = "webaccess";
	public static final String PERS_KEY_LOCAL_ACCOUNT_AUTOLOGIN = "autologin";
	public static final String PERS_KEY_LOCAL_ACCOUNT_GPS = "gps";
	public static final String PERS_KEY_LOCAL_ACCOUNT_AIRDISPLAY = "airdisplay";
	public static final String PERS_KEY_ACCOUNT_COUNT = "account_count";
	public static final String PERS_KEY_ACCOUNT_USERID_PREFIX = "pers_key_account_userid_prefix";
	// 对应每个用户好友的keys
	public static final String PERS_KEY_ACCOUNT_PASSWORD_PREFIX = "pers_key_account_password_prefix";
	public static final String PERS_KEY_ACCOUNT_NODENAME_PREFIX = "pers_key_account_nodename_prefix";
	public static final String PERS_KEY_ACCOUNT_DEVICENAME_PREFIX = "pers_key_account_devices_prefix";
	public static final String PERS_KEY_ACCOUNT_DEVPASS_PREFIX = "pers_key_account_devicepassword_prefix";
	public static final String PERS_KEY_ACCOUNT_NODETYPE_PREFIX = "pers_key_account_nodetype_prefix";
	public static final String PERS_KEY_ACCOUNT_LOCKKEY_PREFIX = "pers_key_account_lockkey_prefix";
	public static final String PERS_KEY_ACCOUNT_FOLDER_PREFIX = "pers_key_account_folder_prefix";
	public static final String PERS_KEY_ACCOUNT_DEVICES_COUNT_PREFIX = "pers_key_account_devices_count_prefix";

	/************************************ SHARED PREFERENCES KEY *************************************/

	// 记录 同步文件夹的账号密码的key
	public static final String PERS_KEY_SYNC_FOLDER_USERNAME = "pers_key_sync_folder_username";
	public static final String PERS_KEY_SYNC_FOLDER_PASSWORD = "pers_key_sync_folder_password";
	public static final String PERS_KEY_SYNC_FOLDER_REMOTE_FOLDER = "pers_key_sync_folder_remote_folder";
	public static final String PERS_KEY_CURRENT_REMOTE_PUSH_DEVICE_NAME="pers_key_current_remote_push_device_name";
	public static final String PERS_KEY_CURRENT_REMOTE_ACCESS_DEVICE_NAME="pers_key_current_remote_accass_device_name";
	// 上传账号密码
	public static final String PERS_KEY_UP_ACCOUNT_USERID_PREFIX = "pers_key_up_account_userid_prefix";
	public static final String PERS_KEY_UP_ACCOUNT_PASSWORD_PREFIX = "pers_key_up_account_password_prefix";
	// 记录 同步文件夹的是否显示缩略图key
	public static final String PERS_KEY_SHOW_THUMS = "show_thums";
	public static final String PERS_KEY_UP_ACCOUNT_COUNT="pers_key_up_account_count";
	/********************** 各个开关的TAG *************************************/
	// 拍照上传成功:0,用来显示传成功几张
	public final static int TAG_UP_EVENT_ADD_SUCCESS = 0;
	// 拍照上传已经存在了:1
	public final static int TAG_UP_EVENT_UPLOADTASK_EXITS = 1;
	// 上传的任务超过了限制:2
	public final static int TAG_UP_EVENT_UPLOAD_MORETHAN_ALLOW = 2;
	// 上传删除:3
	public final static int TAG_UP_EVENT_DELETE = 3;
	// 上传失败:4,用来显示失败几张
	public final static int TAG_UP_EVENT_FAILURE = 4;
	// 上传暂停:5
	public final static int TAG_UP_EVENT_PAUSE_SUCCESS = 5;
	// 上传完成:6
	public final static int TAG_UP_EVENT_FINISHED = 6;
	// 上传开始:7，不可以再删除和暂停功能
	public final static int TAG_UP_EVENT_START_UPLOAD_SUCCESS = 7;
	// 远程用户处于非上线状态:8
	public final static int TAG_UP_EVENT_USER_IS_OFF_LINE = 8;
	// 请求远程刷新列表
	public final static int TAG_UP_EVENT_REFRESH = 9;
	// 上传的本地文件丢失
	public final static int TAG_UP_FILE_LOSED = 10;
	// 当某个filedir被删除了之后,另外一个新建一个filedir,并且nodename相同,但path不存在
	public final static int TAG_UP_EVENT_NODENAME_NOT_EXITS = 12; // nodename不存在了
//	服务器返回错误文件已经存在
	public final static int TAG_UP_EVENT_FILE_EXITS_IN_SERVER = 11;
	//上传时传输超时
	public final static int TAG_UP_EVENT_REQUEST_TIME_OUT = 13;
	//上传时网络断开
	public final static int TAG_UP_EVENT_NETWORK_DISCONNECTED = 14;
	// 下载已经存在了
	public final static int TAG_DOWN_EVENT_TASK_EXITS = 10;
	// 下载的任务超过了限制
	public final static int TAG_DOWN_EVENT_DOWNLOADING_MORETHAN_ALLOW = 17;
	// 下载添加成功
	public final static int TAG_DOWN_EVENT_ADD_SUCCESS = 11;
	// 下载开始,不可删除和暂停功能
	public final static int TAG_DOWN_EVENT_START_DOWNLOAD_SUCCESS = 12;
	// 下载任务停止
	public final static int TAG_DOWN_EVENT_PAUSE_SUCCESS = 13;
	// 下载完成
	public final static int TAG_DOWN_EVENT_FINISHED = 14;
	// 下载失败
	public final static int TAG_DOWN_EVENT_FAILURE = 15;
	// 下载SdCard空间剩余不足
	public final static int TAG_DOWN_EVENT_SDCARD_LOWER = 16;
	// 下载SdCard卸载
	public final static int TAG_DOWN_EVENT_SDCARD_UN_MOUNT = 19;
	// 下载时，删除
	public final static int TAG_DOWN_EVENT_DELETE = 18;
	// 请求远程刷新列表
	public final static int TAG_DOWN_EVENT_REFRESH = 20;
	// 文件为空
	public final static int FLAG_OF_FILES_IS_EMPTY = 2;
	// 文件第一次数据填充成功
	public final static int FLAG_OF_FILES_FIRST_FILL_SUCCESS = 1;
	// 文件获取成功，不为空
	public final static int FLAG_OF_FILES_IS_NOT_EMPTY = 4;
	// 文件数据填充成功
	public final static int FLAG_OF_FILES_FILL_SUCCESS = 0;
	// 获取网络文件夹数据出错，清空清空适配器
	public final static int FLAG_OF_FILES_CLEAR_ADAPTER = 3;
	/**
	 * Completes the list-loading flags 0 to 5, each value used once, so they can share one switch.
	 */
	public static final int FLAG_OF_FILES_REFRESH = 5;

	// 上传任务单/多次加入的标志位
	public final static String TAG_OF_ADD_A_TASK_DOWN_OR_UPLOAD = "tag_of_add_a_task_down_or_upload";
	
	// 下载文件夹信息
	// 动态获取SD卡路径
   public final static String SDCARD = getSdCardName();
	/**
	 * The three paths below all start with this value, written out in full rather than built from
	 * it.
	 */
	public final static String appWww = "www";
	public final static String MystoragePath = "www/davroot/MyStorage";
	public final static String PhotoPath = "www/davroot/Share/photos";
	public final static String publicHtmlPath = "www/davroot/Share";
	/**
	 * SDCARD is declared above, so it is already set here; a field declared after this line would
	 * still be null when the concatenation runs.
	 */
	public static final String appDirectory = SDCARD + "/serversman";
	public static final String downLoadPath = appDirectory + "/download";
	public static final String LOG_PATH = appDirectory + "/logs";
	public static final String KEY_PATH = "path";
	public static final String KEY_USERNAME = "username";
	public static final String KEY_PASSWORD = "password";
	public static final String LOCALHOST = "127.0.0.1";
	/**
	 * The file-owner values run 0 to 3, each used once, with local as 0.
	 */
	public static final int TAG_OF_FILE_BELONG_TO_LOCAL = 0;
	public static final int TAG_OF_FILE_BELONG_TO_PC = 1;
	public static final int TAG_OF_FILE_BELONG_TO_PAD = 2;
	public static final int TAG_OF_FILE_BELONG_TO_PHONE = 3;

	/**
	 * FileType.getMIMEType returns this for directories and FileItem.isDirectory tests against it,
	 * so both depend on this one string.
	 */
	public static final String TAG_OF_CONTENT_TYPE_DIR = "httpd/unix-directory";
	// 网络请求错误TAG_ERROR_600：时时显示网络错误，cup正累的提示信息
	public final static String ERROR_600 = "err-600";
	public final static String ERROR_601 = "err-601";
	// 获取到egid的状态不存在的情况
	public final static String ERROR_602 = "err-602";
	// 获取到egid的状态存在的情况，但是是非法版本
	public final static String ERROR_603 = "err-603";
	// 3102服务器返回错误代码，设备未找到
	public final static String ERROR_3102 = "err-3102";
	// 3103服务器返回错误代码，无此操作权限
	public final static String ERROR_3103 = "err-3103";
	//密码可能被更改
	public final static String ERROR_3107 = "err-3107";
	public final static String ERROR_3110= "err-3110"; 
	//获取文件时，包路径
	public static  String GET_FILE_LISTS_API = "/do?action=sn.file.getList&path=/";
	public static String GET_FILE_CONTENT_API = "/do?action=sn.file.get&path=/";
	public static String SERVER_PORT = "8081";

	// 服务器地址
	public static String HTTP = "http://";
	public static String HTTPS = "https://";
	public static String SERVER_URL = "serversman.net";
	public static String API_SERVER_URL="http://snedit.dream.jp/sn/snode/api/";
	public static String API_SERVER_DOC="serversman.com";

	public static String SERVER_URL_DISK = "api.disk.serversman.net";
	/**
	 * Joined once at class load from HTTPS and SERVER_URL_DISK; reassigning either later leaves
	 * this value as it was.
	 */
	public static String API_SERVER_URL_DISK =HTTPS+SERVER_URL_DISK+"/smapi/";

	/**
	 * Copies SERVER_URL's value at class load; the two fields change independently afterwards.
	 */
	public static String SERVER_URL_JAPAN = SERVER_URL;
	public static String API_SERVER_DOC_JAPAN = API_SERVER_DOC;

	public final static String SUFFIX_TYPE="android";
	public static boolean supportType = true;
	
	/**
	 * Like CREATE_URL below, built once at class load from HTTP and API_SERVER_DOC.
	 */
	public static String  GETEGID_URL_ALL = HTTP+API_SERVER_DOC+"/sn/snode/api/getegid_all.jsp";
	public static String  CREATE_URL = HTTP+API_SERVER_DOC+"/sn/snode/api/create.jsp";
	/**
	 * Equals 120000; being non-final, other code may reassign it.
	 */
	public static int CONNECTION_TIMEOUT = 120 * 1000;
	//设置下载最大任务
	public static int DOWNLOAD_TASK_LIMIT = 1;
	//网络请求时，文件列表显示每页文件的张数
	public static int FILE_BROWSE_NEED_DIVIDE_PAGE_COUNT = 100;
	/**
	 * Divisors for byte counts, used with the KB and MB labels below: 3145728 / LETSMB gives 3,
	 * and 2048 / LETSKB gives 2.
	 */
	public final static int LETSKB = 1024;
	public final static int LETSMB = 1024 * 1024;
	public final static String KB = "KB";
	public final static String MB = "MB";
	public final static String BYTES = "Bytes";
	public static final String LOCALACCOUNT_NOT_EXITS = "localAccount_not_exits";
	//无线
	public final static int ISWIFI = 1;
	//移动网络
	public final static int IS3G = 2;

	/**
	 * Non-final and given no value, so it is null until some code sets it.
	 */
	public static String filetype;
	//任务上传，或下载时的tag
	public static final String UP_USER = "upuser";
	public static final String UP_PASS = "uppass";
	public static boolean IF_LOAD_THUMS=false;

	public static final int REQUESTCODE_BROWSE_REMOTE_FILES_SET_NET_WORK = 100;
	//发送邮件 彩信的相关常量
	public static final int SEND_AS_SMS=0;
	public static final int SEND_AS_MMS=1;
	public static final int SEND_AS_EMAIL_EXTRA_STREAM=2;
	public static final int SEND_AS_EMAIL_LINK=3;
	//列表页上标注是否升级："购买"，"立即升级"
	public static final boolean isMarketDemoVersion = false;
	/**
	 * Returns the external storage path with one trailing slash removed, so appending a slash-led
	 * suffix as appDirectory does gives no double slash. For example, "/mnt/sdcard/" becomes
	 * "/mnt/sdcard", while "/" alone is kept by the length check.
	 */
	public static String getSdCardName(){
		String path = Environment.getExternalStorageDirectory().toString();
		try{
			if(path.length()>1&&path.lastIndexOf("/")==(path.length()-1)){
				path=path.substring(0,path.length()-1);
			}
		}catch (Exception e){

		}
		return path;
	}
}
