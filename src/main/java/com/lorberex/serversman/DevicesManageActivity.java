/*
 * Shows the user's remote storage accounts as a sectioned list, with one row per device, and lets
 * the user open, unlock, add, edit or remove those devices. onCreate wires the buttons, then
 * refreshAdapter rebuilds the sections from locally saved accounts, wrapping each account in a
 * MyAdapter. Each row pings its node on a background thread and records the result in onlineStat,
 * which decides whether a tap opens FileBrowser or, for an iPhone, sends a push instead. Account
 * and view state sit in static fields shared by the static refreshAdapter, the row listeners and
 * the context-menu handler, so onCreate must run before any refresh.
 */
package com.lorberex.serversman;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorberex.serversman.beans.Account;
import com.lorberex.serversman.beans.DevicesListAdapter;
import com.lorberex.serversman.beans.RemoteAccount;
import com.lorberex.serversman.beans.RemoteFileItem;
import com.lorberex.serversman.util.Globals;
import com.lorberex.serversman.util.LogUtil;
import com.lorberex.serversman.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class DevicesManageActivity extends Activity {
	/**
	 * Request code for the settings screen; onActivityResult only looks at the result code.
	 */
	private static final int LAUNCHED_ACTIVITY = 1;
	static final int MENU_REMOVE = 0;
	static final int MENU_EDIT = 1;
	/**
	 * Set to true when the screen is started with ACTION_SEND_FILE_TO_DEVICE; it is only assigned
	 * here.
	 */
	private static boolean SEND_FILE_FLAG = false;
	/**
	 * Two-letter language code of the device; "ja" turns on the "diskx" placeholder row in
	 * refreshAdapter and MyAdapter.
	 */
	private static String myLocale="ja";
	/**
	 * Stays -1 until the first refreshAdapter, then holds the number of saved accounts, counting
	 * duplicate usernames.
	 */
	public static int uploadAccountCount=-1;

	public static String ACTION_SEND_FILE_TO_DEVICE = "action_send_file_to_device";

	/**
	 * Any thread can send what == 1 to rebuild the list; the static views must already be set by
	 * onCreate.
	 */
	public static Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				refreshAdapter();
			}
		}
	};

	/**
	 * Login read from preferences in onCreate; autoRegistRemoteAccount and the iPhone push both
	 * use it.
	 */
	private static String MAIL_ADDR;

	private static String PASSWORD;

	/**
	 * Selection captured when a context menu opens, then read in onContextItemSelected; the menu
	 * must open before an item is handled.
	 */
	private static Account mSelectedAccount;

	private static String mSelectedDevice, mSelectedNode, mSelectedPass,
			mSelectedType, mSelectedFolder, mSelectedLockkey;

	static TextView device_manage_title;

	static DevicesListAdapter adapter;

	static Context mContext;

	static TextView deviceEmpty;

	private static LinearLayout devices_empty_layout;

	static LayoutInflater mInflater;
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The title feature must be requested before content is set, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// An empty language code falls back to "ja", so the placeholder logic still has a locale
		// to compare.
		myLocale= getResources().getConfiguration().locale.getLanguage();
		if(TextUtils.isEmpty(myLocale)){
			myLocale="ja";
		}
		SharedPreferences settings = getSharedPreferences(Globals.PREFERENCES_FILE, MODE_PRIVATE);
		MAIL_ADDR = settings.getString("mail_addr", ""); // mailaddr
		PASSWORD = settings.getString("password", ""); // password
		setContentView(R.layout.device_manage);

		list = (ListView) findViewById(R.id.device_list);

		((ImageButton) findViewById(R.id.device_add_account))
				.setOnClickListener(onButtonClickListenerAddAccount);
		((ImageButton) findViewById(R.id.device_refresh))
				.setOnClickListener(onButtonClickListenerRefresh);
		((ImageButton) findViewById(R.id.device_bookmark))
				.setOnClickListener(onButtonClickListenerBookmark);

		device_manage_title = (TextView) findViewById(R.id.device_manage_title);

		mInflater = LayoutInflater.from(this);
		mContext = this;

		
		deviceEmpty = (TextView) findViewById(R.id.devices_empty);
		devices_empty_layout = (LinearLayout) findViewById(R.id.devices_empty_layout);

		adapter = new DevicesListAdapter(this, mInflater);

		Intent intent = getIntent();
		String action = intent.getAction();

		device_manage_title.setText(R.string.dma_remote_device_title);
		
		list.setFocusable(true);

		// 设置listview的分割线
		GradientDrawable gd;
		gd = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,
				new int[] { 0x00000000, 0xff888888, 0x00000000 });
		list.setDivider(gd);
		list.setDividerHeight(2);
		list.setBackgroundColor(Color.GRAY);
		// Send mode only changes the title text here and sets SEND_FILE_FLAG.
		if (ACTION_SEND_FILE_TO_DEVICE.equals(action)) {
			SEND_FILE_FLAG = true;
			device_manage_title.setText(R.string.dma_select_remote_device);
		}

		// This first refresh sets uploadAccountCount, which the next lines read to decide on auto
		// registration.
		refreshAdapter();
		// Snapshot taken before auto registration, so the timer still sees 0 even after accounts
		// have been fetched.
		final int uploadBak=uploadAccountCount;
		if(uploadBak==0){
			//如果没有已添加的账户  从本地帐号去抓取
			autoRegistRemoteAccount();
			refreshAdapter();
		}
		// Daemon timer: the first tick, 500 ms later, is posted to the UI thread and cancels the
		// timer, so the help page opens at most once.
		Timer timer = new Timer(true);
		final Handler handler = new Handler();
		timer.schedule(new TimerTask() {
			private int tickcount=0;
	      public void run() {
	    	  handler.post(new Runnable() {
	              public void run() {
	            	  tickcount++;
			    	  if(tickcount==1){
						timer.cancel();
						if(uploadBak==0){
							final Intent intent = new Intent();
							intent.setClass(mContext, HowToWebView.class);
							intent.putExtra("HTMLRESID", R.raw.howtosmaccess);
							mContext.startActivity(intent);
						}
			    	  }
	              }
	          });
	      }
	      }, 500, 100);
	}

	View.OnClickListener onButtonClickListenerRefresh = new View.OnClickListener() {
		public void onClick(View v) {
			refreshAdapter();
		}
	};
	
	View.OnClickListener onButtonClickListenerBookmark = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				Intent intent = new Intent(mContext, BookmarkBrowser.class);
				mContext.startActivity(intent);
			}catch (Exception e) {
				LogUtil.i("err",e.toString());
			}
		}
	};

	View.OnClickListener onButtonClickListenerAddAccount = new View.OnClickListener() {
		public void onClick(View v) {
			new AlertDialog.Builder(mContext)
					.setTitle(R.string.dma_add_device)
					.setMessage(R.string.dma_summaryaccount)
					.setPositiveButton(getString(R.string.dma_auto),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									autoRegistRemoteAccount();
									refreshAdapter();
								}
							})
					.setNegativeButton(getString(R.string.dma_customize),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Intent intent = new Intent(mContext,
											Acount_settings.class);
									intent.setAction(Globals.DEVICE_ACTION_DEVICE_MANAGE);
									((Activity) mContext).startActivityForResult(intent,LAUNCHED_ACTIVITY);
								}
							}).show();
		}
	};

	static ListView list;

	/**
	 * Builds an unsaved placeholder account with one device "diskx" on node "-": empty password,
	 * type "unregist", folder "/" and no lock.
	 */
	private static Account createDiskxAccount(String user_name) {

		Account ac = new Account(user_name, "");
		HashMap<String, String> dm = new HashMap<String, String>();
		HashMap<String, String> np = new HashMap<String, String>();
		HashMap<String, String> nt = new HashMap<String, String>();
		HashMap<String, String> fm = new HashMap<String, String>();
		HashMap<String, String> lm = new HashMap<String, String>();
		dm.put("diskx", "-");
		np.put("-", "");
		nt.put("-", "unregist");
		fm.put("-", "/");
		lm.put("-", "");
		ac.deviceAndNodenameMaps = dm;
		ac.nodeAndPasswordMaps = np;
		ac.nodeAndNodetypeMaps = nt;
		ac.nodeAndDefaultFolderMaps = fm;
		ac.nodeAndLockKeyMaps = lm;
		return ac;
	}

	/**
	 * Rebuilds every section from saved accounts. Example: saved accounts [a, b, a] give sections
	 * a and b, and the first "a" wins. With none saved and locale "ja", a single diskx placeholder
	 * section is shown under the stored mail address.
	 */
	private static void refreshAdapter() {
		ArrayList<Account> devices = Util
				.getRemoteAccounts(DevicesManageActivity.mContext);
		ArrayList<String> keySet = new ArrayList<String>();
		// devices.size() is read before the null check below, so Util must return a list.
		uploadAccountCount = devices.size();
		adapter.clear();
		deviceEmpty.setVisibility(View.GONE);
		devices_empty_layout.setVisibility(View.GONE);

		if (devices == null || devices.size() == 0) {
			if(myLocale.equals("ja")){
			SharedPreferences settings = mContext.getSharedPreferences(Globals.PREFERENCES_FILE, MODE_PRIVATE);
			String user_name = settings.getString("mail_addr", ""); // mailaddr
			Account a = createDiskxAccount(user_name);
			// MyAdapter is an inner class, so it needs an enclosing instance: the screen itself,
			// which mContext holds.
			adapter.addSection(user_name, ((DevicesManageActivity) mContext).new MyAdapter(a, mInflater));
			list.setAdapter(adapter);
			}

		} else {
			// keySet keeps usernames in the order they appear, so each username gets exactly one
			// section.
			for (Account device : devices) {
				if (!keySet.contains(device.username)) {
					keySet.add(device.username);
					adapter.addSection(device.username, ((DevicesManageActivity) mContext).new MyAdapter(
							device, mInflater));
				}
			}
			list.setAdapter(adapter);
		}
	}

	/**
	 * Adapts one account's device map to rows: keys[i] is the device type and values[i] is its
	 * node name.
	 */
	class MyAdapter extends BaseAdapter {

		Account account;
		LayoutInflater mInflater;
		String _type = "";

		/**
		 * Both arrays come from the same HashMap at the same moment, so a key and its value share
		 * an index.
		 */
		Object[] keys;
		Object[] values;
		// 1 once the node has answered the ping
		int[] onlineStat;

		/**
		 * Under "ja", an account whose username matches the stored mail and that has no "disk"
		 * device gets "diskx" → "-" written into its own map, adding a row.
		 */
		public MyAdapter(Account ac, LayoutInflater inflater) {
			account = ac;
			mInflater = inflater;
			HashMap<String, String> dm = ac.deviceAndNodenameMaps;
			if(myLocale.equals("ja")){
				if(!dm.containsKey("disk")){
			String user_name = mContext.getSharedPreferences(Globals.PREFERENCES_FILE,
					MODE_PRIVATE).getString("mail_addr", ""); // mailaddr

						if(user_name.equals(ac.username)){
			createDiskxAccount(ac.username);
							dm.put("diskx", "-");
						}
				}
			}
			
			// getCount reads the live map size, so keys, values and onlineStat stay in step only
			// while the map is unchanged after this constructor.
			Set<String> set = dm.keySet();
			Collection<String> values2 = dm.values();
			keys = set.toArray();
			values = values2.toArray();
			onlineStat = new int[set.size()];
		}

		public int getCount() {
			return account.deviceAndNodenameMaps.size();
		}

		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int arg0) {
			return 0;
		}

		/**
		 * Reuses a recycled row if one is given, then sets icon, label, colour, ping, click and
		 * context-menu handlers for the device at fposition.
		 */
		public View getView(final int fposition, View preView,
				ViewGroup parentView) {
			View view = preView;

			if (view == null) {
				view = mInflater.inflate(R.layout.device_item, null);
			}

			final RemoteFileItem dirFile = new RemoteFileItem();

			ImageView iv = (ImageView) view.findViewById(R.id.device_image);
			final TextView txv = (TextView) view.findViewById(R.id.nodename);
			final String type = (String) keys[fposition];
			final String nodeName = (String) values[fposition];
			txv.setText(nodeName);

			// Icon and label are chosen by device type; an unknown type keeps the recycled icon
			// but clears the label.
			if ("android".equals(type)) {
				iv.setImageResource(R.drawable.serversman_android_logo_48x48);
			} else if ("win".equals(type)) {
				iv.setImageResource(R.drawable.serversman_win_logo_48x48);
			} else if ("photo".equals(type)) {
				iv.setImageResource(R.drawable.serversman_photo_logo_48x48);
			} else if ("iphone".equals(type)) {
				iv.setImageResource(R.drawable.serversman_iphone_logo_48x48);
			} else if ("ipad".equals(type)) {
				iv.setImageResource(R.drawable.serversman_ipad_logo_48x48);
			} else if ("nas".equals(type)) {
				iv.setImageResource(R.drawable.serversman_cas_logo_48x48);
			} else if ("vps".equals(type)) {
				iv.setImageResource(R.drawable.serversman_vps_logo_48x48);
			} else if ("wm".equals(type)) {
				iv.setImageResource(R.drawable.serversman_wm_logo_48x48);
			} else if ("sd".equals(type)) {
				iv.setImageResource(R.drawable.serversman_sd_logo_48x48);
			} else if ("disk".equals(type)) {
				iv.setImageResource(R.drawable.serversman_disk_logo_48x48);
				txv.setText("Disk");
			} else if ("diskx".equals(type)) {
				iv.setImageResource(R.drawable.serversman_disk_logo_48x48);
				// Fixed label for the unregistered disk placeholder.
				txv.setText("Disk 未登録 - Diskを申し込む -");
			} else if ("logitec_win".equals(type)) {
				iv.setImageResource(R.drawable.serversman_bizcas_logo_48x48);
			}else{
				txv.setText("");
			}

			if (getCount() == 1 || fposition == 0) {
			}
			final Handler mHandler = new Handler();
			// The password is looked up by node name (nodeName), not by device type. An empty
			// password shows the name in red and skips the ping.
			final String pa = account.nodeAndPasswordMaps.get(nodeName);

			// Colour before the ping: grey for the placeholder, red when there is no password,
			// otherwise grey with the icon faded to 20% until the ping answers.
			if ("diskx".equals(type)) {
				txv.setTextColor(mContext.getResources().getColor(R.color.DKGRAY));
			} else if (TextUtils.isEmpty(pa)) {
				txv.setTextColor(mContext.getResources().getColor(R.color.RED));
			} else {
				txv.setTextColor(mContext.getResources().getColor(R.color.DKGRAY));
				AlphaAnimation animation = new AlphaAnimation(1f, 0.2f);
				animation.setDuration(200);
				animation.setFillAfter(true);
				iv.startAnimation(animation);
			}
			view.setBackgroundResource(android.R.drawable.list_selector_background);
			String url = "";
			// Ping target by type: node "abc" becomes HTTP + SERVER_URL + ":8080/abc/",
			// logitec_win uses HTTPS without the port, and "disk" uses the disk API URL.
			if (!"disk".equals(type)) {
				if("logitec_win".equals(type)){
					url = Globals.HTTPS + Globals.SERVER_URL+"/"+nodeName+"/";
				} else {
					url = Globals.HTTP + Globals.SERVER_URL+":8080/"+nodeName+"/";
			}
			} else {
				url = Globals.API_SERVER_URL_DISK;
			}
			// Reset on every bind, so a row counts as offline until its new ping succeeds.
			onlineStat[fposition] = 0;
			final String pingUrl = url;
			// Rows without a password never ping, so their onlineStat stays 0.
			if (!TextUtils.isEmpty(pa)) {
				new Thread(new Runnable() {
					public void run() {
						// The ping runs off the UI thread; mHandler was made on the UI thread, so
						// the posted view updates run there. White text means the node answered,
						// black means it did not; both fade the icon back in.
						if (ServersMan_Util.pingNode(pingUrl)) {
							mHandler.post(new Runnable() {
								public void run() {
									txv.setTextColor(mContext.getResources()
											.getColor(R.color.white));
									onlineStat[fposition] = 1;

								}
							});
							mHandler.post(new Runnable() {
								public void run() {

									AlphaAnimation animation = new AlphaAnimation(
											0.2f, 1f);
									animation.setDuration(400);
									animation.setFillAfter(true);
									iv.startAnimation(animation);
								}
							});
						} else {
							mHandler.post(new Runnable() {
								public void run() {
									txv.setTextColor(mContext.getResources()
											.getColor(R.color.BLACK));
								}
							});
							mHandler.post(new Runnable() {
								public void run() {
									AlphaAnimation animation = new AlphaAnimation(
											0.2f, 1f);
									animation.setDuration(400);
									animation.setFillAfter(true);
									iv.startAnimation(animation);
								}
							});
						}
					}

				}).start();
			}

			// A tap branches on placeholder, SD type, missing password, online node, or offline
			// iPhone.
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// Opens the disk sign-up page in a browser; if no app can handle it, nothing
					// happens.
					if ("diskx".equals(type)) {
						try {
							Intent intent = new Intent(
									Intent.ACTION_VIEW, Uri
											.parse("http://storage.example/disk/"));
							mContext.startActivity(intent);
						} catch (ActivityNotFoundException anfe) {
						}

					} else if (mContext
							.getString(R.string.dma_device_type_sd).equals(
									type)) {
						// The SD type is compared with a localized string resource, and it only
						// shows an alert whose button does nothing.
						new AlertDialog.Builder(mContext).setTitle(
								R.string.alert).setMessage(
								R.string.filebrowser_confirm_browse_photo_alert).setPositiveButton(R.string.confirm,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {

									}
								}).show();
					} else {

						// Root entry for FileBrowser: empty path, with node and password looked up
						// through the device type.
						dirFile.path = "";
						dirFile.username = account.username;
						dirFile.nodename = account.deviceAndNodenameMaps
								.get(type);
						dirFile.password = account.nodeAndPasswordMaps
								.get(dirFile.nodename);
						dirFile.contenttype = "httpd/unix-directory";
						// With no stored password, the user is asked for one and it is checked by
						// ServersMan_Util.chkEgid before anything is saved.
						if (TextUtils.isEmpty(dirFile.password)) {
							final EditText edtInput = new EditText(mContext);
							new AlertDialog.Builder(mContext).setTitle(
									"Enter password").setView(edtInput)
									.setPositiveButton("OK",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													String password = edtInput
															.getText()
															.toString()
															.trim();
													String nodename = ServersMan_Util.chkEgid(
															DevicesManageActivity.this,
															account.username,
															password, type,true);
													// For "disk", only the string "null" counts as
													// success and becomes node "-"; any other answer
													// becomes null, so nothing is stored.
													if (type.equals("disk")) {
														if (null != nodename) {
															if (nodename
																	.equals("null")) {
																nodename = "-";
															} else {
																nodename = null;
															}
														}
													}

													// A non-null node stores the password under that
													// node, saves the account and rebuilds the list.
													if (null != nodename) {
														account.nodeAndPasswordMaps
																.put(nodename,
																		password);
														Util.saveAccountMessageToLocal(
																account,
																mContext, false);
														LogUtil.d("TTTT",nodename);
														refreshAdapter();
													}
												}
											})
									.setNegativeButton("Cancel",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
												}
											}).show();

						} else {
							// Opening needs a ping that succeeded for this row's current bind.
							if (onlineStat[fposition] != 0) {
								String rootPath = account.nodeAndDefaultFolderMaps
										.get(dirFile.nodename);
								dirFile.href = "";
								// Strips one trailing slash, then one leading slash, leaving "/"
								// alone. Example: "/photos/" gives path "photos/" and href
								// "/photos"; "/" keeps both empty.
								if (rootPath.endsWith("/")
										&& rootPath.length() > 1) {
									rootPath = rootPath.substring(0,
											rootPath.length() - 1);
								}
								if (rootPath.startsWith("/")
										&& rootPath.length() > 1) {
									rootPath = rootPath.substring(1);
								}
								if (!rootPath.equals("/")
										&& !rootPath.equals("")) {
									dirFile.path = rootPath + "/";
									dirFile.href = "/" + rootPath;
								}

								dirFile.file_belong_to = 1;
								dirFile.parentFileDir = null;
								dirFile.remoteDeviceName = type;
								dirFile.name = "root";
								Intent intent = new Intent(mContext,
										FileBrowser.class);
								intent.setAction("key_allocate_dir_action");
								intent.putExtra("key_allocate_dir", dirFile);
								 LogUtil.d("dirfile",
								 dirFile.toString());
								final String lock = account.nodeAndLockKeyMaps
										.get(dirFile.nodename);

								// With no lock key the browser opens at once;
								// FileBrowser.stopItself is called before each start.
								if (null == lock || lock.equals("")) {
									FileBrowser.stopItself();
									mContext.startActivity(intent);
								} else {
									final EditText edtInput = new EditText(
											mContext);
									// Digits only, with a sign allowed and no decimal point; OK
									// opens only on an exact match, and a wrong entry just closes
									// the dialog.
									edtInput.setKeyListener(new DigitsKeyListener(
											true, false));
									final AlertDialog ad = new AlertDialog.Builder(
											mContext)
											.setTitle("Enter lock number")
											.setView(edtInput)
											.setPositiveButton(
													"OK",
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int whichButton) {
															String input = edtInput
																	.getText()
																	.toString()
																	.trim();
															if (input
																	.equals(lock)) {
																FileBrowser
																		.stopItself();
																mContext.startActivity(intent);
															}
														}
													})
											.setNegativeButton(
													"Cancel",
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int whichButton) {
														}
													}).show();
									// Forces the soft keyboard open while the lock field has
									// focus.
									edtInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
										public void onFocusChange(View v, boolean hasFocus) {
											if (hasFocus) {
												ad.getWindow().setSoftInputMode(
														WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
											}
										}
									});
									
									// Enter on key release checks the lock too, dismissing the
									// dialog on a match; returning false lets other keys through.
									edtInput.setOnKeyListener(new View.OnKeyListener() {
										public boolean onKey(View v, int keyCode, KeyEvent event) {
											if((event.getAction() == KeyEvent.ACTION_UP)
													&& keyCode == KeyEvent.KEYCODE_ENTER)
											{
												String input = edtInput.getText()
														.toString().trim();
												if (input.equals(lock)) {
													FileBrowser.stopItself(); 
													mContext.startActivity(intent);
													ad.dismiss();
													return true;
												} else {
													return false;
												}
											}else{
												return false;
											}
										}
									});
								}
							} else {
								LogUtil.d("TAG",type);
								// Offline rows do nothing except iPhone, which gets a push sent
								// with the stored login and a toast if it succeeds.
								if ("iphone".equals(type)) {
									String nodename = account.deviceAndNodenameMaps
											.get(type);
									boolean sendResult = ServersMan_Util
											.sendAPNSToNode(MAIL_ADDR,
													PASSWORD, nodename);

									if (sendResult) {
										Toast.makeText(mContext,
												"Send APNS to iPhone!",
												Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
				}

			});
			// Long press on a real device stores its account, node and settings in the static
			// selection fields; the placeholder gets no menu.
			view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				public void onCreateContextMenu(ContextMenu menu, View v,
						ContextMenu.ContextMenuInfo menuInfo) {

					if (type.equals("diskx")) {
						return;
					}
					mSelectedAccount = account;
					mSelectedDevice = type;
					mSelectedNode = account.deviceAndNodenameMaps.get(type);

					mSelectedPass = account.nodeAndPasswordMaps
							.get(mSelectedNode);
					mSelectedType = account.nodeAndNodetypeMaps
							.get(mSelectedNode);
					mSelectedFolder = account.nodeAndDefaultFolderMaps
							.get(mSelectedNode);
					mSelectedLockkey = account.nodeAndLockKeyMaps
							.get(mSelectedNode);
					menu.setHeaderTitle(R.string.dma_accmenu);
					menu.add(0, MENU_REMOVE, 0, R.string.dma_acmenu_remove);
					menu.add(0, MENU_EDIT, 0, R.string.dma_acmenu_edit);

				}
			});

			return view;
		}

	}

	/**
	 * Fetches this login's nodes from the server and rewrites the saved account. A null reply
	 * leaves storage untouched; otherwise the account for MAIL_ADDR is removed first, so its
	 * devices are rebuilt from the server list alone.
	 */
	private void autoRegistRemoteAccount() {

		ArrayList<RemoteAccount> rs = ServersMan_Util.getNode(this, MAIL_ADDR, PASSWORD);

		if (rs == null) {
			return;
		}

		Util.removeOneRemoteAccount(MAIL_ADDR, this);

		// The suffixes listed below are skipped; each remaining node is keyed by suffix, so a
		// repeated suffix keeps the last host.
		for (RemoteAccount r : rs) {
			// 不显示mini  android   mcloud_iphone   mcloud_mac
			if (r.suffix.equals("mini") || r.suffix.equals("android")
					|| r.suffix.equals("mcloud_iphone")
					|| r.suffix.equals("mcloud_mac")) {
				continue;
			}
			// Loaded again for each node, so several nodes of one username build up one account,
			// which is saved again after each addition.
			Account ac = Util.getRemoteAccount(this, r.username);

			boolean isnew = false;

			HashMap<String, String> dm = null;
			HashMap<String, String> np = null;
			HashMap<String, String> nt = null;
			HashMap<String, String> fm = null;
			HashMap<String, String> lm = null;

			if (ac == null) {
				isnew = true;
				ac = new Account(r.username, r.password);

				dm = new HashMap<String, String>();
				np = new HashMap<String, String>();
				nt = new HashMap<String, String>();
				fm = new HashMap<String, String>();
				lm = new HashMap<String, String>();
			} else {
				dm = ac.deviceAndNodenameMaps;
				np = ac.nodeAndPasswordMaps;
				nt = ac.nodeAndNodetypeMaps;
				fm = ac.nodeAndDefaultFolderMaps;
				lm = ac.nodeAndLockKeyMaps;
			}

			// The device suffix maps to the host, and the host keys the password, type "normal",
			// root folder "/" and an empty lock.
			dm.put(r.suffix, r.snhost);
			np.put(r.snhost, r.password);
			nt.put(r.snhost, "normal");
			fm.put(r.snhost, "/");
			lm.put(r.snhost, "");

			ac.deviceAndNodenameMaps = dm;
			ac.nodeAndPasswordMaps = np;
			ac.nodeAndNodetypeMaps = nt;
			ac.nodeAndDefaultFolderMaps = fm;
			ac.nodeAndLockKeyMaps = lm;
			Util.saveAccountMessageToLocal(ac, this, isnew);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)  
		{  
	  
		// DEVICE_RESULT_ADD_ACCOUNT_OK and RESULT_OK both reload the list.
		if (resultCode == Globals.DEVICE_RESULT_ADD_ACCOUNT_OK) {
			refreshAdapter();
		} else if (resultCode == RESULT_OK) {
			refreshAdapter();
	} 

	}	

	/**
	 * Remove deletes the selected node and reloads; Edit opens the settings screen prefilled with
	 * the selection, and its result comes back through onActivityResult.
	 */
	public boolean onContextItemSelected(MenuItem item) {

		if (item.getItemId() == MENU_REMOVE) { // 删除当前选中的node

			Util.removeOneRemoteNode(mSelectedAccount.username, mSelectedNode,
					mContext);
			DevicesManageActivity.refreshAdapter();
		} else if (item.getItemId() == MENU_EDIT) { // 修改当前选中的node
			Intent intent = new Intent();
			intent.setClass(mContext, Acount_settings.class);
			intent.putExtra("user", mSelectedAccount.username);
			intent.putExtra("pass", mSelectedPass);
			intent.putExtra("device", mSelectedDevice);
			intent.putExtra("node", mSelectedNode);
			intent.putExtra("type", mSelectedType);
			intent.putExtra("folder", mSelectedFolder);
			intent.putExtra("lock", mSelectedLockkey);
			startActivityForResult(intent,LAUNCHED_ACTIVITY);
		}
		// The base handler is called after either action, so its result is what gets returned.
		return super.onContextItemSelected(item);
	}

}
