/*
 * Browses the online app market in a WebView and installs apps chosen from it. With no url extra
 * it loads the default market page. With one, it reads a local HTML file, replaces %%NODE with the
 * saved snhost and shows the result. Clicking a download: link asks for confirmation, then
 * downloads the named file into MyStorage/Apps on a worker thread and starts ExtractZip for a
 * result. When ExtractZip returns RESULT_OK, the zip is deleted and a completion message is shown.
 */
package com.lorberex.serversman;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lorberex.serversman.util.LogUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.util.ByteArrayBuffer;

public class MarketWebView extends Activity {
	WebView webView;
	/**
	 * Prefix for download URLs; only the default-page branch reassigns it, so pages loaded from a
	 * local file still download from this base.
	 */
	private String urlBase = "https://vendor.example/app/market/";
	static Context mContext;
	ImageButton goup = null;
	String url = null;
	String title = null;

	private TextView pathView;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;

		// 引数を取得
		Bundle extras = getIntent().getExtras();
		// Both extras are optional; a missing title shows "Market" and a missing url loads the
		// default page.
		if (extras != null) {
			// ここに引数の取得
			url = extras.getString("url");
			title = extras.getString("title");
		}

		setContentView(R.layout.market_webview);

		goup = (ImageButton) findViewById(R.id.go_up);
		goup.setOnClickListener(mGoUp);

		pathView = (TextView) findViewById(R.id.pathview);
		if (TextUtils.isEmpty(title)) {
			pathView.setText("Market");
		} else {
			pathView.setText(title);
		}

		webView = (WebView) findViewById(R.id.wv1);
		webView.setWebViewClient(new Callback());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);

		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setBlockNetworkImage(false);
		// setScrollBarStyle
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		if (TextUtils.isEmpty(url)) {
			url = "https://vendor.example/app/market/";
			webView.loadUrl(url);
			urlBase = url;
		} else {
			String html = "";
			try {
				FileInputStream fis = new FileInputStream(url.substring(7));
				html = ServersMan_Util.readStream(fis);
				fis.close();
			} catch (Exception e) {
			}
			// SharedPreferencesよりSNノード名を取得し変数置換
			SharedPreferences settings = getSharedPreferences("com.lorberex.serversman_preferences", MODE_PRIVATE);
			String snhost = settings.getString("snhost", "");
			html = html.replace("%%NODE", snhost);
			// Using the original url as the base lets relative links and resources in the page
			// resolve against the file's location.
			webView.loadDataWithBaseURL(url, html, "text/html", "utf-8", null);
		}
	}

	private OnClickListener mGoUp = new OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	/**
	 * Canonical paths resolve .. and symbolic links, and the trailing separator keeps the
	 * directory itself and siblings such as AppsOld from counting. E.g. the filename ../x.zip
	 * resolves to MyStorage/x.zip and is rejected.
	 */
	private static boolean isInsideDirectory(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		return targetPath.startsWith(basePath + File.separator);
	}

	private class Callback extends WebViewClient {
		private ProgressDialog dialog_ = null;

		public Callback() {
			super();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// A new progress dialog is created for each page load and dismissed in onPageFinished.
			dialog_ = new ProgressDialog(view.getContext());
			dialog_.setMessage(getString(R.string.filebrowser_get_data_and_waiting));
			dialog_.show();
		};

		@Override
		public void onPageFinished(WebView view, String url) {
			if (dialog_ != null) {
				dialog_.dismiss();
				dialog_ = null;
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url) {
			LogUtil.d("click", url);
			if (url.startsWith("download:")) {
				// download:foo.zip gives foo.zip, which is used both as the URL suffix and as the
				// local file name.
				final String filename = url.substring(9);
				new AlertDialog.Builder(mContext).setTitle(R.string.Install_application)
						.setMessage(filename)
						.setPositiveButton(getString(R.string.account_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								String fullurl = urlBase + filename;
								File appsDir = new File(ServersMan_Util.appDirectory
										+ "/www/davroot/MyStorage/Apps");
								File appFile = new File(appsDir, filename);
								// the download runs off the UI thread; the unzip is started back on it
								new Thread(new Runnable() {
									public void run() {
										try {
											// A name that would land outside Apps stops the
											// download silently, with no message.
											if (!isInsideDirectory(appsDir, appFile)) {
												return;
											}
											URL u = new URL(fullurl);
											HttpURLConnection c = (HttpURLConnection) u.openConnection();
											c.setRequestMethod("GET");
											c.connect();
											InputStream in = c.getInputStream(); // 変数inにURLから読み取ったデータが直接入力されるので、これを配列に格納
											BufferedInputStream bis = new BufferedInputStream(in);
											int available = in.available();
											// Only the initial capacity depends on available; the
											// buffer grows as bytes are appended. E.g. available
											// 3600 gives 200, and 0 gives 720000.
											ByteArrayBuffer baf = new ByteArrayBuffer(available > 0 ? 720000 / available : 720000); // 変数inから値を順番に読み取り、その都度配列に追加していく
											int b;
											while ((b = bis.read()) != -1) {
												baf.append((byte) b);
											} // 1バイトでファイルに書き込む場合はFileOutputStreamにデータをbyte[]のまま渡す
											FileOutputStream fos = new FileOutputStream(appFile);
											fos.write(baf.toByteArray());
											fos.close(); // ストリームを閉じる
											// Kept in a static field so that onActivityResult can
											// delete it after extraction.
											zipfile = appFile;
											Intent intent = new Intent();
											intent.setClass(MarketWebView.this, ExtractZip.class);
											intent.putExtra("currentdir", ServersMan_Util.appDirectory
													+ "/www/davroot/MyStorage/Apps");
											intent.putExtra("filename", zipfile.getAbsolutePath());
											intent.putExtra("directuse", "true");
											// ExtractZip is started from the UI thread, and its
											// result arrives in onActivityResult with
											// GET_ZIPRESULT.
											runOnUiThread(new Runnable() {
												public void run() {
													startActivityForResult(intent, GET_ZIPRESULT);
												}
											});
										} catch (Exception e) {
											// Any failure, including a bad URL or a network error,
											// removes the partial file and shows a
											// connection-failed toast.
											appFile.delete();
											runOnUiThread(new Runnable() {
												public void run() {
													Toast.makeText(mContext, R.string.connection_failed, Toast.LENGTH_LONG).show();
												}
											});
										}
									}
								}).start();
							}
						}).setNegativeButton(getString(R.string.account_cancle), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();

				return (true);
			} else {
				// Other links load normally inside the WebView.
				return(false);
			}
		}
	}

	// 解凍 Result ///////////////////////////////////
	static final int GET_ZIPRESULT = 1212;

	static File zipfile;

	/**
	 * A non-OK result from ExtractZip leaves the downloaded zip in place.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case RESULT_OK:
			if (requestCode == GET_ZIPRESULT) {
				if (zipfile != null) {
					zipfile.delete();
					String message = "     " + getString(R.string.setup_completion) + "     ";
					new AlertDialog.Builder(mContext).setMessage(message).setPositiveButton(
							getString(R.string.account_ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
				}
			}
			break;
		default:
			break;
		}
	}
}
