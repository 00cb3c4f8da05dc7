/*
 * Shows a help page from an HTML raw resource in a full-screen WebView and reports back to the
 * caller through the activity result. onCreate loads the resource named by the HTMLRESID extra and
 * fills its %%PUBURL, %%WEBDAVURL and %%EMAIL placeholders from saved preferences. It also exposes
 * a script object under the name roid. Page scripts report a checkbox state through roid.checked,
 * which sets the static never flag. Following a non-mailto link then ends the activity with
 * RESULT_NEVER or RESULT_OK, according to that flag.
 */
package com.lorberex.serversman;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorberex.serversman.util.Globals;
import com.lorberex.serversman.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;

public class HowToWebView extends Activity {

	WebView webView;

	public static final int RESULT_CANCELLED = 7686;
	public static final int RESULT_OK        = 7687;
	public static final int RESULT_NEVER     = 7688;

	/**
	 * Shared between the script object and the link handler; reset on every onCreate so that a
	 * previous page's checkbox state does not carry over.
	 */
	public static boolean never = false;

	public static HowToWebView ht;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		never = false;
		ht = this;

		// Default result, kept if the user leaves with Back instead of following a link.
		setResult(RESULT_CANCELLED);

		// 引数を取得
		Bundle extras = getIntent().getExtras();
		// Without extras nothing is loaded and the activity stays blank.
		if (extras == null) {
		} else {
			// ここに引数の取得
			int htmlres = extras.getInt("HTMLRESID");

			// HTMLファイルをリソースから文字列で読み込みます
			webView = new WebView(this);
			String html = readTextFromResource(htmlres);

			// 必要であれば変数置換
			SharedPreferences settings = getSharedPreferences("com.lorberex.serversman_preferences", MODE_PRIVATE);
			String serversmanmail = settings.getString("mail_addr", "");
			String snhost         = settings.getString("snhost", "");
			// With snhost "abc" this gives Globals.HTTP + Globals.SERVER_URL + "/abc"; the WebDAV
			// form inserts ":" and the port before the slash.
			String serversmanurl = Globals.HTTP + Globals.SERVER_URL + "/" + snhost;
			String webdavurl     = Globals.HTTP + Globals.SERVER_URL + ":" + Globals.SERVER_PORT + "/" + snhost;
			html = html.replace("%%PUBURL", serversmanurl);
			html = html.replace("%%WEBDAVURL", webdavurl);
			html = html.replace("%%EMAIL", serversmanmail);

			// WebViewClientの設定
			webView.setWebViewClient(new Callback());
			// JavaScriptの許可
			webView.getSettings().setJavaScriptEnabled(true);

			// ファイルURLからのアクセスを許可
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
				webView.getSettings().setAllowFileAccessFromFileURLs(true);
			}

			// JavaScriptInterfaceの追加
			JsObj android = new JsObj(this);
			webView.addJavascriptInterface(android, "roid");

			// HTMLをビューに読み込む
			webView.loadDataWithBaseURL("about:blank", html, "text/html", "UTF-8", null);
			// ビューを指定
			setContentView(webView);
		}
	}

	// リンクをクリックした際、標準のブラウザが開かないようにする設定
	private class Callback extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			LogUtil.d("click", url);
			// A mailto link containing body= opens a send-mail chooser prefilled with the decoded
			// body, e.g. mailto:?body=Hi%20there gives "Hi there"; a mailto link without body= is
			// simply swallowed.
			if (url.startsWith("mailto:")) {
				int idx = url.indexOf("body=");
				if (idx != -1) {
					String body = url.substring(idx + 5);
					body = URLDecoder.decode(body);

					Intent intent = newEmailIntent(HowToWebView.this, null, null, body, null);

					startActivity(intent);
				}
				return(true);
			} else {
				// Any other link closes the page instead of navigating to it.
				if(never) {
					ht.setResult(RESULT_NEVER);
				} else {
					ht.setResult(RESULT_OK);
				}
				ht.finish();
			}

			return(true);
		}
	}

	class JsObj {
		private Context context;
		public JsObj(Context context) {
			this.context = context;
		}
		public void checked(String check) {
			if("true".equals(check)) {
				never = true;
			} else {
				never =false;
			}
			LogUtil.d("checked", check);
		}
	}

	public static Intent newEmailIntent(Context context , String address , String subject , String body , String cc) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
		intent.putExtra(Intent.EXTRA_TEXT, body);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_CC, cc);
		intent.setType("message/rfc822");
		return intent;
	}

	/**
	 * Reads in 8 KB chunks; on an IOException it returns whatever was read so far, decoded with
	 * the platform default charset.
	 */
	private String readTextFromResource(int resourceID) {
		InputStream raw = getResources().openRawResource(resourceID);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int len;
		try {
			while ((len = raw.read(buf, 0, 8192)) != -1) {
				stream.write(buf, 0, len);
			}
			raw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return stream.toString();
	}
}
