/*
 * Shows the upload and download tasks as a list with progress bars, and starts those transfers on
 * background threads. All tasks share one static list, with the newest first. Each task thread
 * writes its byte counts, percent and status into its own TaskItem. It then posts a list refresh
 * through the static handler and, if asked, updates an ongoing status bar notification keyed by
 * its uniq value. Before a transfer starts it waits while more than three others are active.
 * Tapping a row opens a finished download or offers to cancel a running transfer.
 */
package com.lorberex.serversman;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.lorberex.serversman.beans.Account;
import com.lorberex.serversman.beans.FileItem;
import com.lorberex.serversman.beans.RemoteFileItem;
import com.lorberex.serversman.util.FileType;
import com.lorberex.serversman.util.Globals;
import com.lorberex.serversman.util.LogUtil;
import com.lorberex.serversman.util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class UpDownProgress extends ListActivity {

	/**
	 * Set only in onCreate; the adapter reads status strings through it and the click dialogs show
	 * alerts on it.
	 */
	static Context mContext;
	private TextView pathView;

	/**
	 * Shared by the UI thread and every transfer thread; copy-on-write lets worker threads iterate
	 * it in the counters while the UI adds or removes tasks.
	 */
	static CopyOnWriteArrayList<TaskItem> mTaskItem = new CopyOnWriteArrayList<TaskItem>();
	/**
	 * Null until onCreate runs; each worker checks for null before it posts a refresh.
	 */
	static UpDownProgressAdapter adapter = null;
	ImageButton goup = null;
	/**
	 * Created when the class initializes; worker threads post notifyDataSetChanged through it,
	 * since they cannot touch the list view themselves.
	 */
	static final Handler mHandler = new Handler();

	private static final String TAG = "UpDownProgress"; 

	public static String SERVER_PORT = "8080";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_item_progress);
		mContext = this;
		pathView = (TextView) this.findViewById(R.id.pathview);
		pathView.setText(R.string.updw_title);
		goup = (ImageButton) this.findViewById(R.id.go_up);
		goup.setOnClickListener(mGoUpTo);
		adapter = new UpDownProgressAdapter(this);
		setListAdapter(adapter);
	}


	/**
	 * Polls getLeftSyncTasks once a second and shows the count in an indeterminate dialog until it
	 * reaches zero. For example, with two tasks still in begin or doing state the dialog reads
	 * "Sync... left 2".
	 */
	public static void waitTaskDone(final Context context){	
		final ProgressDialog dialog = new ProgressDialog(context);
		dialog.setIndeterminate(true);
		// A Handler built with no Looper argument binds to the calling thread, so this method must
		// be called from a thread that has a Looper; the dialog calls posted here run there.
		final Handler handler = new Handler();

		new Thread(new Runnable() {	
			public void run() {
				boolean showflag = false;
				while(true) {
					final int left = getLeftSyncTasks();

					handler.post(new Runnable(){
						public void run () {
							dialog.setMessage("Sync... left " + left);	
						}
					});
					// show is posted only on the first pass, while the message is updated on every
					// pass.
					if (!showflag) {
						handler.post(new Runnable(){
							public void run () {
								dialog.show();	
							}
						});
						showflag = true;
					}
					try {
						Thread.sleep(1000);
					} catch (Exception e) {

						e.printStackTrace();
					}
					// The count is checked only after the sleep, so the dialog stays up about one
					// second even when nothing is pending.
					if (left == 0) {
						dialog.dismiss();
						break;
					}
				}
			} 
		}).start(); 
	}

	/**
	 * Only closes the screen; the tasks live in the static list on their own threads and keep
	 * running.
	 */
	private View.OnClickListener mGoUpTo = new View.OnClickListener() {
		public void onClick(View v) {

			final int id = v.getId();
			if (id == R.id.go_up) {
				UpDownProgress.this.finish();
			}
		}

	};

	/**
	 * Row count comes from the shared task list; getItem returns the position itself, not the
	 * task.
	 */
	private static class UpDownProgressAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public UpDownProgressAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return (mTaskItem != null) ? mTaskItem.size() : 0;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates a new row on every call without reusing convertView. It picks a status string
		 * by direction and status, fills the %%file and %%node placeholders, and shows bytes
		 * done/total and the percent.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			convertView = mInflater.inflate(R.layout.download_progress, null);

			ViewHolder holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.status_text);
			holder.pbar = (ProgressBar) convertView.findViewById(R.id.status_progress);
			holder.size = (TextView) convertView.findViewById(R.id.size_text);
			holder.percent = (TextView) convertView.findViewById(R.id.percent_text);
			String filename = mTaskItem.get(position).getFileName();
			String nodename = mTaskItem.get(position).getNodeName();
			int status = mTaskItem.get(position).status(); 

			if (mTaskItem != null) {
				if (position < mTaskItem.size()) {
					// This default stays only when kindOfTask is neither upload nor download.
					String text = "Progressing " + filename;
					if (mTaskItem.get(position).kindOfTask == TASK_DOWNLOAD) {
						if (status == TASK_STATUS_BEGIN) {
							text = mContext.getString(R.string.updw_down_begin);
						}
						if (status == TASK_STATUS_DOING) {
							text = mContext.getString(R.string.updw_down_doing);
						}
						if (status == TASK_STATUS_DONE) {
							text = mContext.getString(R.string.updw_down_done);
						}
						if (status == TASK_STATUS_ERROR) {
							text = mContext.getString(R.string.updw_down_error);
						}
						if (status == TASK_STATUS_CANCELLED) {
							text = mContext.getString(R.string.updw_down_cancelled);
						}
						text = text.replace("%%file", filename);
						text = text.replace("%%node", nodename);						
						// Downloads and uploads use different progress drawables, so direction can
						// be told apart by colour.
						holder.pbar.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progress_down));
					} else if (mTaskItem.get(position).kindOfTask == TASK_UPLOAD) {
						if (status == TASK_STATUS_BEGIN) {
							text = mContext.getString(R.string.updw_up_begin);
						}
						if (status == TASK_STATUS_DOING) {
							text = mContext.getString(R.string.updw_up_doing);
						}
						if (status == TASK_STATUS_DONE) {
							text = mContext.getString(R.string.updw_up_done);
						}
						if (status == TASK_STATUS_ERROR) {
							text = mContext.getString(R.string.updw_up_error);
						}
						if (status == TASK_STATUS_CANCELLED) {
							text = mContext.getString(R.string.updw_up_cancelled);
						}
						text = text.replace("%%file", filename);
						text = text.replace("%%node", nodename);						
						holder.pbar.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progress_up));
					}
					holder.name.setText(text);
					holder.pbar.setProgress(mTaskItem.get(position).getPercent());	
					long max = mTaskItem.get(position).max();
					long now = mTaskItem.get(position).now();
					holder.size.setText(Util.getFileSize(now) + "/"
							+ Util.getFileSize(max));
					holder.percent.setText(Integer.toString(mTaskItem.get(position).getPercent()) + "%");
				} else {
					holder.name.setText("");	
					holder.pbar.setProgress(100);
					holder.percent.setText("100%");
				}
			} else {
				holder.name.setText("");		 
				holder.percent.setText("100%");	
				holder.pbar.setProgress(100);
			}
			return convertView;
		}

		static class ViewHolder {

			TextView name;
			ProgressBar pbar;
			TextView size;
			TextView percent;
		}

	}
	/**
	 * Counts tasks in begin or doing state, that is, not done, cancelled or error. For example,
	 * statuses begin, doing, done give 2.
	 */
	public static int getLeftSyncTasks() {
		int total = 0;
		if (mTaskItem.isEmpty())
			return total;
		for (TaskItem tt : mTaskItem) {
			int status = tt.status(); 
			if ((status != TASK_STATUS_DONE) &&	(status != TASK_STATUS_CANCELLED) && (status != TASK_STATUS_ERROR)) {
				total++;
			}			
		}
		return total;
	}

	/**
	 * Counts only tasks in doing state. Transfer threads use it as a throttle: a waiting thread is
	 * still in begin state and so does not count itself. With 4 doing it sleeps; with 3 it
	 * proceeds.
	 */
	public static int getLeftSyncTasksExceptWaitBegin() {
		int total = 0;
		if (mTaskItem.isEmpty())
			return total;
		for (TaskItem tt : mTaskItem) {
			int status = tt.status(); 
			if ((status != TASK_STATUS_DONE) &&	(status != TASK_STATUS_CANCELLED) && (status != TASK_STATUS_ERROR) && (status != TASK_STATUS_BEGIN)) {
				total++;
			}			
		}
		return total;
	}

	/**
	 * Direction and status codes stored in TaskItem; statuses 2, 3 and 4 are final and end the
	 * counters above.
	 */
	static final int TASK_UPLOAD = 0;
	static final int TASK_DOWNLOAD = 1;
	static final int TASK_STATUS_BEGIN = 0;
	static final int TASK_STATUS_DOING = 1;
	static final int TASK_STATUS_DONE = 2;
	static final int TASK_STATUS_CANCELLED = 3;
	static final int TASK_STATUS_ERROR = 4;

	/**
	 * Progress state written by a transfer thread and read on the UI thread by the adapter and the
	 * click handler.
	 */
	abstract class TaskItem {
		int kindOfTask; // 0:upload 1:download
		int status; // 0:begin 1:doing 2:done 3:cancelled 4:error	
		int percent;
		/**
		 * When false, the subclass constructors create no Notification, so the notification field
		 * stays null and every notification update is skipped.
		 */
		boolean notify = true;
		/**
		 * Set by doStop from the UI; the transfer loops poll it after each step.
		 */
		boolean stopflag = false;
		/**
		 * max is the expected length in bytes and now is the bytes moved so far; both start at 0.
		 */
		long max;
		long now;
		/**
		 * Assigned only by DownThread after a download that was not stopped.
		 */
		String localPath;
		String fileName;
		String nodeName;
		public  int getPercent() {
			return percent;
		}
		public  String getFileName() {
			return fileName;
		}		
		public  String getNodeName() {
			return nodeName;
		}						
		public void doStop() {
			stopflag = true;
		}
		public boolean isStop() {
			return stopflag;
		}

		public int kindOfTask() {
			return kindOfTask;
		}

		public int status () {
			return status;
		}

		public String localPath() {
			return localPath;
		}

		public long max() {
			return max;
		}
		public long now() {
			return now;
		}		
		public boolean isNotify() {
			return notify;
		}		
	}

	/**
	 * Same as the four-argument form with a status bar notification.
	 */
	public void downLoadTask(FileItem srcFileItem, String dest, Context c) {
		downLoadTask(srcFileItem, dest, c, true);
	}

	/**
	 * The current time in milliseconds, cast to int, is the notification id. The task is put at
	 * the head of the list before its thread starts, so it shows at once in begin state. A failing
	 * constructor, for example a source that is not a RemoteFileItem, is only logged and no task
	 * is added.
	 */
	public void downLoadTask(FileItem srcFileItem, String dest, Context c, boolean notify) {		
		try {
			int uniq = (int) System.currentTimeMillis();
			DownThread dt = new DownThread(srcFileItem, dest, c, uniq,notify);       
			mTaskItem.add(0,dt);			
			new Thread(dt).start();     		

		} catch (Exception e) {
			LogUtil.e("UpDownProgress", "getUrlInputStream error : " + e.toString());
		}

	} 
	/**
	 * Same as the five-argument form with a status bar notification.
	 */
	public boolean upLoadTask(Account account, FileItem sourceFileItem, String folder, Context c) {
		return upLoadTask(account, sourceFileItem, folder, c, true);
	}

	/**
	 * Checks that the target node answers before queuing the upload. Returns true once the thread
	 * has started, and false if the ping fails or anything throws.
	 */
	public boolean upLoadTask(Account account, FileItem sourceFileItem, String folder, Context c, boolean notify) {
		try {
			String remotepath;
			// The probe URL depends on device type: "disk" uses the disk API URL, "logitec_win"
			// uses HTTPS with the node name, and any other type uses HTTP on port 8080 with the
			// node name.
			if ("disk".equals(account.currentDeviceType)) {
				remotepath = Globals.API_SERVER_URL_DISK;

			}
			else if ("logitec_win".equals(account.currentDeviceType)) {
				remotepath = Globals.HTTPS + Globals.SERVER_URL + "/" + account.currentNodename + "/";
			}
			else {
				remotepath = Globals.HTTP + Globals.SERVER_URL + ":8080" + "/" + account.currentNodename + "/";
			}

			if (ServersMan_Util.pingNode(remotepath) == false) {
				LogUtil.d(TAG, "offline");
				// The alert is built on the caller's context c; its button only dismisses it.
				new AlertDialog.Builder(c).setTitle(R.string.alert).setMessage(R.string.updw_offline)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {							
					public void onClick(DialogInterface dialog, int which) {				

					}
				}).show();			
				return false;
			}


			int uniq = (int) System.currentTimeMillis();
			UpThread ut = new UpThread(account, sourceFileItem, c, folder, uniq, notify);
			mTaskItem.add(0,ut);
			new Thread(ut).start();


			return true;

		} catch (Exception e) {
			LogUtil.e("UpDownProgress", "getUrlInputStream error : " + e.toString());
		}
		return false;
	} 

	/**
	 * One upload. run builds the target URL and sends the file as a multipart POST on a separate
	 * thread, while the loop here polls the byte count.
	 */
	class UpThread extends TaskItem implements Runnable {

		Context context;
		FileItem uploadItem;
		int uniq;
		boolean isDiskDevice = false;
		Account remoteAccount;


		/**
		 * These are volatile because the upload listener and the request thread write them while
		 * run's polling loop reads them.
		 */
		private volatile long total = 0;
		private volatile String result = null;
		private volatile boolean failed = false;
		private volatile DefaultHttpClient httpclient = null;
		private volatile HttpPost method = null;

		Notification notification;
		Intent intent;
		PendingIntent pendingIntent;
		NotificationManager notificationManager;
		String folder;
		FileItem localFileItem;

		/**
		 * Turns folder into a path relative to the node. After one trailing slash is removed, the
		 * text after the last occurrence of the node name and one separator is kept. Example:
		 * "/a/node1/docs/" with node "node1" becomes "/a/node1/docs"; p is 3, so
		 * substring(3+5+1=9) gives "docs".
		 */
		public UpThread(final Account remoteAccount, FileItem sourceFileItem, Context c, String folder, int uniq, boolean notify) {	
			this.now = 0;
			this.max = 0;			
			this.notify = notify;			
			this.remoteAccount = remoteAccount;
			this.uniq = uniq;
			this.context = c;
			this.folder = "";
			if (folder.endsWith("/")) {
				folder = folder.substring(0, folder.length() - 1);
			}
			if ("disk".equals(remoteAccount.currentDeviceType)) {	
				isDiskDevice = true;
			}

			if (!isDiskDevice) {
				int p = folder.lastIndexOf(remoteAccount.currentNodename);
				if (p != -1 ) {
					this.folder = folder.substring(p + remoteAccount.currentNodename.length() + 1);
				}
				else {
					this.folder = folder;
				}

			}
			else {
				// Disk devices map the folder through ServersMan_Util.getDiskRemoteFolderPath
				// instead.
				this.folder = ServersMan_Util.getDiskRemoteFolderPath(folder);
			}

			localFileItem = sourceFileItem;
			uploadItem = sourceFileItem;
			fileName = sourceFileItem.name;

			kindOfTask = TASK_UPLOAD;
			status = TASK_STATUS_BEGIN;
			nodeName = remoteAccount.currentNodename;
			// Overwrites the uniq argument with the current time, so the notification id and the
			// intent extra use this value.
			this.uniq = (int) System.currentTimeMillis();
			// The ongoing flag keeps the notification until it is cancelled; tapping it opens this
			// activity with the "uniq" extra. Every task uses request code 0.
			if (this.notify) {
				this.notification = new Notification (R.drawable.icon,
						this.context.getString(R.string.updw_down_begin_up_notify), System.currentTimeMillis());
				intent = new Intent(this.context, UpDownProgress.class);
				intent.putExtra("uniq", this.uniq);
				pendingIntent	= PendingIntent.getActivity(this.context, 0, intent, 0);
				this.notification.flags |= Notification.FLAG_ONGOING_EVENT;
				this.notification.contentView = new RemoteViews(this.context.getPackageName(),  R.layout.progress_on_notification);

				this.notification.contentIntent = pendingIntent;
				this.notification.contentView.setTextViewText(R.id.status_text, "Upload in progress");
				this.notification.contentView.setProgressBar(R.id.status_progress, 100, 0, false);
				notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.notify(this.uniq, notification);
			}

		}	

		public void run() {

			try {

				File sf = new File(uploadItem.path);
				String username = uploadItem.username;
				String password = uploadItem.password;
				String nodeName = remoteAccount.currentNodename;				
				String remotepath;

				// Every non-disk case posts to the HTTPS server URL followed by node/folder/.
				if (!isDiskDevice) {


					if (!folder.equals("upload")) {
						if (remoteAccount.currentDeviceType.equals("logitec_win"))
							remotepath = Globals.HTTPS + Globals.SERVER_URL + "/" + nodeName + "/" + folder + "/";
						else
							remotepath = Globals.HTTPS + Globals.SERVER_URL + "/" + nodeName + "/" + folder + "/";
					}
					else {
						remotepath = Globals.HTTPS + Globals.SERVER_URL + "/" + nodeName + "/" + folder + "/";
					}					
				}
				else {
					// Disk uploads go to the shared upLoad endpoint, and the folder travels as the
					// "path" form field added below.
					remotepath = Globals.API_SERVER_URL_DISK + "upLoad/";
				}

				// limit the number of transfers running at once
				while (getLeftSyncTasksExceptWaitBegin() > 3) {			
					Thread.sleep(500);
				}
				httpclient = new DefaultHttpClient();
				String remotepathtest = ServersMan_Util.getRedirectedURL(remotepath);
				method = new HttpPost(remotepathtest);

				// Basic auth is built from the file item's own username and password, not from the
				// account.
				method.addHeader("Authorization", "Basic "
						+ new String(Base64.encodeBase64((username + ":" + password).getBytes())));  

				// Turns off Expect: 100-continue so the body is sent without waiting for an
				// interim reply.
				httpclient.getParams().setParameter("http.protocol.expect-continue",false);

				CountingMultipartEntity.ProgressListener listener = new CountingMultipartEntity.ProgressListener() {
					public void transferred(long num) {
						total = num;						
					}
				};
				CountingMultipartEntity multipartEntity = new CountingMultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE,null, 
						Charset.forName("UTF-8"),
						listener);

				FileBody fbody =  new FileBody(sf);

				if (isDiskDevice) {					
					multipartEntity.addPart("path",new StringBody("/" + folder,Charset.forName("UTF-8")));
				}


				multipartEntity.addPart("file", fbody);

				method.setEntity(multipartEntity);
				// For a multipart entity the length covers the part headers and boundaries as well
				// as the file, so the percent measures the whole request body.
				long fileLength = multipartEntity.getContentLength();
				this.max = fileLength;
				LogUtil.d(TAG, method.getRequestLine().toString());
				// The request runs on its own thread so this loop can report progress and abort.
				// failed is written before result, so once the loop sees result as non-null,
				// failed already holds the outcome; a status of 400 or more counts as failure.
				new Thread(
						new Runnable() {
							public void run() {
								try {
									HttpResponse hr = httpclient.execute(method);
									failed = hr.getStatusLine().getStatusCode() >= 400;
									result = hr.getStatusLine().toString();
									LogUtil.d(TAG, "Upload result:" + result);

								} catch (Exception e) {
									e.printStackTrace();
									LogUtil.d(TAG, "Error:" + e.getMessage());
									failed = true;
									result = e.toString();
								}
							}
						}
				).start();
				long oldp = 0;

				status = TASK_STATUS_DOING;				
				// Busy-waits with yield. The percent is total*100/fileLength; for example, 512000
				// of 2048000 gives 25. The notification and list refresh only when the percent
				// changes.
				while (true) {
					Thread.yield();
					this.now = total;
					long p = total * 100 / fileLength;

					if (oldp != p) {
						this.percent = (int) p;
						if (this.notification != null) {
							notification.contentView.setProgressBar(R.id.status_progress, 100, this.percent, false);
							notificationManager.notify(this.uniq, notification);
						}
						if (adapter != null) {
							mHandler.post(new Runnable() {
								public void run() {
									try {
										adapter.notifyDataSetChanged();
									}
									catch (Exception e) {
										Looper.prepare();
										Looper.loop();
									}

								}
							});
						}		
						oldp = p;		
					}


					// On completion the notification is removed and the status becomes error or
					// done; only success forces 100%.
					if(result != null) {
						if (this.notification != null) {
							notificationManager.cancel(this.uniq);
						}
						status = failed ? TASK_STATUS_ERROR : TASK_STATUS_DONE;
						if (!failed)
							this.percent = 100;
						break;
					}
					// Cancellation aborts the POST, which ends the request thread's execute call.
					if (isStop()) {
						status = TASK_STATUS_CANCELLED;
						if (this.notification != null) {
							notificationManager.cancel(this.uniq);
						}
						method.abort();
						break;
					}
				}
				// One last refresh so the list shows the final status.
				if (adapter != null) {
					mHandler.post(new Runnable() {
						public void run() {
							try {
								adapter.notifyDataSetChanged();
							}
							catch (Exception e) {
								Looper.prepare();
								Looper.loop();
							}

						}
					});
				}
			} catch(Exception e) {
				// Any failure while preparing or polling marks the task as error.
				status = TASK_STATUS_ERROR;
				e.printStackTrace();
				LogUtil.d(TAG, "Error:" + e.getMessage());
			}
		} // run



	}


	/**
	 * One download, streamed to downloadDir under the remote file's name.
	 */
	class DownThread extends TaskItem implements Runnable {

		Context context;
		RemoteFileItem remoteFileItem;
		FileItem downloadItem;
		String downloadDir;
		int uniq;

		Notification notification;
		Intent intent;
		PendingIntent pendingIntent;
		NotificationManager notificationManager;
		public DownThread(FileItem sourceFileItem, String dest, Context c, int uniq, boolean notify) {			
			this.now = 0;
			this.max = 0;	
			this.notify = notify;
			this.uniq = uniq;
			this.context = c;
			// The source must be a RemoteFileItem; its path, credentials and timestamp drive the
			// request.
			this.remoteFileItem = (RemoteFileItem) sourceFileItem;
			downloadItem = sourceFileItem;
			fileName = downloadItem.name;
			this.downloadDir = dest;
			kindOfTask = TASK_DOWNLOAD;
			status = TASK_STATUS_BEGIN;	
			nodeName = downloadItem.nodename;
			if (this.notify) {
				this.notification = new Notification (R.drawable.icon,
						this.context.getString(R.string.updw_down_begin_dw_notify), System.currentTimeMillis());
				intent = new Intent(this.context, UpDownProgress.class);
				intent.putExtra("uniq", this.uniq);
				pendingIntent	= PendingIntent.getActivity(this.context, 0, intent, 0);
				this.notification.flags |= Notification.FLAG_ONGOING_EVENT;
				this.notification.contentView = new RemoteViews(this.context.getPackageName(),  R.layout.progress_on_notification);

				this.notification.contentIntent = pendingIntent;
				this.notification.contentView.setTextViewText(R.id.status_text, "Download in progress");
				this.notification.contentView.setProgressBar(R.id.status_progress, 100, 0, false);
				notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.notify(this.uniq, this.notification);
			}

		}	

		public void run() {

			BufferedOutputStream fos  = null;
			InputStream is = null; 
			HttpEntity he = null;
			try {
				// limit the number of transfers running at once
				while (getLeftSyncTasksExceptWaitBegin() > 3) {			
					Thread.sleep(500);
				}

				// Rejects names that resolve outside the download directory before any request is
				// made.
				File target = resolveInDownloadDir(downloadItem.name);
				String path = ServersMan_Util.getRedirectedURL(remoteFileItem.path);
				// The request goes to the redirected URL with the item's credentials, and the body
				// is streamed from the returned entity.
				he = Util.getUrlHttpEntity(path, null, remoteFileItem.username, remoteFileItem.password);
				is = he.getContent();
				fos = new BufferedOutputStream( new FileOutputStream(target));


				long fileLength = he.getContentLength();
				this.max = fileLength;
				double total = 0;
				int oldp = -1;
				int p = 0;

				// Data is copied in 32 KiB chunks, and progress is updated after each one.
				byte[] data = new byte[32768];
				int currentRead = 0;
				status = TASK_STATUS_DOING;
				while ((currentRead = is.read(data)) != -1) {
					fos.write(data, 0, currentRead);
					total+=currentRead; 
					this.now = (long) total;

					// total is a double so the division keeps its fraction; for example,
					// 49152/98304*100 gives 50.
					p =  (int) (total / fileLength * 100);
					if (oldp != p) {
						this.percent = p;
						if (this.notification != null) {
							notification.contentView.setProgressBar(R.id.status_progress, 100, p, false);
							notificationManager.notify(this.uniq, notification);
						}
						if (adapter != null) {
							mHandler.post(new Runnable() {
								public void run() {
									try {
										adapter.notifyDataSetChanged();
									}
									catch (Exception e) {
										Looper.prepare();
										Looper.loop();
									}
								}
							});
						}
						oldp = p;		
					}
					Thread.yield();
					// Stopping is checked after each chunk; breaking leaves the partial file on
					// disk with status cancelled.
					if (isStop()) {
						status = TASK_STATUS_CANCELLED;
						LogUtil.d(TAG, "Interrupterd");
						break;
					}							
				}   		


				// Reached on both full completion and cancel: the notification is removed and the
				// streams are closed.
				if (this.notification != null) {
					notificationManager.cancel(this.uniq);
				}
				is.close();
				fos.flush();
				fos.close();
				// Only an unstopped download records localPath and marks done. The local timestamp
				// is set to the remote datetimeLong when it is non-zero, and a failure there is
				// only logged or ignored.
				if (isStop() == false) {	
					this.localPath = this.downloadDir + "/" + downloadItem.name ;

					try {
						if (remoteFileItem.datetimeLong != 0) {
							File lf = new File(this.localPath);
							boolean re = lf.setLastModified(remoteFileItem.datetimeLong);
							if (re == false)
								LogUtil.d(TAG, "download timestamp failed");
						}
					}catch (Exception e) {

					}
					status = TASK_STATUS_DONE;
					this.percent = 100;

				}
				if (adapter != null) {
					mHandler.post(new Runnable() {
						public void run() {
							try {
								adapter.notifyDataSetChanged();
							}
							catch (Exception e) {
								Looper.prepare();
								Looper.loop();
							}
						}
					});
				}


			} catch(InterruptedException e) {
				try {
					status = TASK_STATUS_ERROR;

					if (notificationManager != null)
						notificationManager.cancel(this.uniq);
					if (is != null)
						is.close();

					if (fos != null) {
						fos.flush();
						fos.close();
					}

				} 	catch (Exception e1) {

					e1.printStackTrace();
				}
			} catch(Exception e) {
				e.printStackTrace();
				status = TASK_STATUS_ERROR;
				if (notificationManager != null)
					notificationManager.cancel(this.uniq);
				if (adapter != null) {
					mHandler.post(new Runnable() {
						public void run() {
							adapter.notifyDataSetChanged();
						}
					});
				}
			}
		} // run

		/**
		 * Compares canonical paths so that ".." segments and links are resolved first. Example:
		 * downloadDir "/sdcard/dl" with name "../x" resolves to "/sdcard/x", which does not start
		 * with "/sdcard/dl/", so the status becomes error and an IOException is thrown.
		 */
		private File resolveInDownloadDir(String name) throws IOException {
			String base = new File(this.downloadDir + "/").getCanonicalPath();
			File target = new File(this.downloadDir + "/" + name);
			String dest = target.getCanonicalPath();
			// The trailing separator stops a sibling such as "/sdcard/dl2" from matching
			// "/sdcard/dl"; a base that already ends in one, such as the root, is used as is.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			if (!dest.startsWith(prefix)) {
				status = TASK_STATUS_ERROR;
				throw new IOException("Invalid file name: " + name);
			}
			return target;
		}
	}


	/**
	 * Acts only on finished downloads, offering to open them, and on transfers in doing state,
	 * offering to cancel them. Other rows ignore the tap.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int selectionRowID,
			long id) {



		if (mTaskItem != null) {
			if ((mTaskItem.size() > selectionRowID)) {
				final TaskItem ti = mTaskItem.get(selectionRowID);
				int status = ti.status();
				if (status == TASK_STATUS_DONE) {
					if (ti.kindOfTask == TASK_DOWNLOAD) {
						new AlertDialog.Builder(this).setTitle(R.string.updw_downloaded_file)
						.setMessage(R.string.updw_downloaded_file_open)
						.setPositiveButton(R.string.confirm, 
								new DialogInterface.OnClickListener() {							
							public void onClick(DialogInterface dialog, int which) {				

								// When the dialog is confirmed, the task is read again at the same
								// position from the current list.
								if (mTaskItem != null) {
									if ((mTaskItem.size() > selectionRowID)) {
										TaskItem ti = mTaskItem.get(selectionRowID);

										try {
											String extension = "";
											File file = new File(ti.localPath());
											// The extension is the text after the last dot, in
											// lower case; "Photo.JPG" gives "jpg" and opens the
											// image viewer.
											int i = file.getName().lastIndexOf(".");
											if (i != -1) {       
												extension = file.getName().substring(i + 1).toLowerCase();
											}

											if (extension.equals("jpg") || extension.equals("jpeg") || extension.equals("png") || extension.equals("bmp") || extension.equals("gif")) {
												Intent intent = new Intent(UpDownProgress.this, ImageFileViewActivity.class);
												intent.putExtra("file", file.getPath());
												UpDownProgress.this.startActivity(intent);
											}
											else {
												// Any other type is handed to FileType.openFile; a
												// missing handler activity leads to the alert below.
												FileType.openFile(file, mContext);
											}
										}
										catch (ActivityNotFoundException e) {
											new AlertDialog.Builder(mContext)
											.setTitle(R.string.ActivityNotFoundException_title)
											.setMessage(R.string.ActivityNotFoundException)
											.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int whichButton) {
												}
											}).
											show();
										}									

									}
								}

							}
						})
						.setNegativeButton(R.string.cancle, null).show();


					}
				} else if (status == TASK_STATUS_DOING) {
					new AlertDialog.Builder(this).setTitle(R.string.alert)
					.setMessage(R.string.cancle_progres)
					.setPositiveButton(R.string.confirm, 
							new DialogInterface.OnClickListener() {							
						public void onClick(DialogInterface dialog, int which) {				

							if (mTaskItem != null) {
								if ((mTaskItem.size() > selectionRowID)) {
									TaskItem ti = mTaskItem.get(selectionRowID);
									// The flag is set before the task leaves the list, so the
									// thread still sees it, stops its loop and marks itself
									// cancelled, even though the row is gone.
									ti.doStop();
									mTaskItem.remove(ti);
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}
								}
							}
						}
					})
					.setNegativeButton(R.string.cancle, null)
					.show();
				}

			}
		}
	}



}
