/*
 * Opens a web page named by intent extras in a WebView with JavaScript and zoom enabled, under a
 * top bar showing the given title. readIntent must run before initWebView, because the top bar
 * reads title and titleBg, and the URL is loaded last. Followed links stay in this WebView,
 * downloads go to another app through ACTION_VIEW, and back walks the web history before closing.
 */
package com.renvivex.swstclient.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvivex.easiair.client.R;

public class BrowserActivity extends BaseActivity implements
		View.OnClickListener {
	public static final String EXTRA_URL = "url";
	public static final String EXTRA_TITLE = "key_title";
	public static final String EXTRA_TITLE_BG = "key_title_bg";

	/**
	 * Only TITLE_BG_DARK changes the top bar; any other value keeps the layout's own look.
	 */
	public static final int TITLE_BG_NORMAL = 0x00;
	public static final int TITLE_BG_DARK = 0x01;

	private WebView webView;

	private FrameLayout topBar;
	private ImageView backButton;
	private TextView titleView;

	private String url;
	private String title;
	private int titleBg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_browser);

		readIntent();

		initWebView();

		webView.loadUrl(url);
	}

	private void readIntent() {
		Intent intent = getIntent();
		// A missing URL or title extra leaves the field null; a missing background extra gives
		// TITLE_BG_NORMAL.
		url = intent.getStringExtra(EXTRA_URL);
		title = intent.getStringExtra(EXTRA_TITLE);
		titleBg = intent.getIntExtra(EXTRA_TITLE_BG, TITLE_BG_NORMAL);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		initTopBar();

		webView = ((WebView) findViewById(R.id.web_view));
		webView.setDownloadListener(new DownloadStarter());
		WebSettings settings = webView.getSettings();
		settings.setUseWideViewPort(true);
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(true);
		settings.setLoadWithOverviewMode(true);
		// Combined with built-in zoom controls, this keeps pinch zoom but hides the on-screen zoom
		// buttons.
		settings.setDisplayZoomControls(false);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the URL here and returning true keeps every followed link inside this
				// WebView rather than another app.
				view.loadUrl(url);
				return true;
			}
		});
	}

	private void initTopBar() {
		topBar = (FrameLayout) findViewById(R.id.top_bar);
		backButton = (ImageView) findViewById(R.id.back_imageView);
		titleView = (TextView) findViewById(R.id.title_textView);

		backButton.setOnClickListener(this);
		titleView.setText(title);

		if (TITLE_BG_DARK == titleBg) {
			topBar.setBackgroundResource(R.drawable.gradient_sub_top_bar);
			backButton.setImageResource(R.drawable.bg_back);
			titleView.setTextColor(Color.WHITE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_imageView:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Hands each download URL to whatever app views it. If no app can handle it,
	 * ActivityNotFoundException is caught and nothing happens.
	 */
	private class DownloadStarter implements DownloadListener {

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			Uri uri = Uri.parse(url);
			Intent intent;
			try {
				intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			} catch (ActivityNotFoundException ignored) {

			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back first steps through the page history; the activity closes only when there is no
		// earlier page.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected View getTopBarView() {
		return findViewById(R.id.top_bar);
	}
}
