/*
 * Opens a page in an in-app WebView, titled from the extras. For a notice, a pool thread posts
 * NOTICEREAD with the nid while the page loads, without waiting for or checking the reply. finish
 * then reports the row's position back to the caller.
 */
package com.selvovel;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selvovel.util.CreateJsonCmd;
import com.selvovel.util.CustomerHttpClient;
import com.selvovel.util.ThreadPool;

/**
 * Shows a page (extras "title" and "url"). Opened from a notice (extras "nid" and "position"), it
 * tells the server the driver has read it (NOTICEREAD) and returns the row's position as its result
 * code on every way out, so the list marks that row read.
 */
public class HtmlActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.htmlactivity);
		initTopBar(getIntent().getStringExtra("title"), null, null, this);
		WebView webView = (WebView) findViewById(R.id.myorderwebview);
		// A plain WebViewClient keeps link taps inside this WebView instead of handing them to an
		// external browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
		final String nid = getIntent().getStringExtra("nid");
		if (nid != null) {
			ThreadPool.execTread(new Runnable() {
				@Override
				public void run() {
					CustomerHttpClient.post(getHttpUrl(), CreateJsonCmd.createCmd("NOTICEREAD", getDriverBh(), new String[] { nid }));
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_include_topbar_back) {
			finish();
		}
	}

	@Override
	public void finish() {
		// Overriding finish covers both the top bar's back button and the system Back key, since
		// both end here.
		if (getIntent().hasExtra("position")) {
			setResult(getIntent().getIntExtra("position", 0));
		}
		super.finish();
	}
}
