package com.allalin.androidreader.UIBase.webview;

import android.graphics.Color;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.TMLog;

/**
 * A web page shown over the reader by a button's action, with a close button in its corner. The
 * close button is tagged "closeview" and handled by the activity's onClick, which removes this
 * overlay from the reader's root.
 */
public class TMWeboverlayWebview extends RelativeLayout {

	private TwixlReaderAndroidActivity activity;
	private WebView webview;
	private ImageView closeview;

	public TMWeboverlayWebview(TwixlReaderAndroidActivity activity, String url) {
		super(activity);
		TMLog.ed(getClass(), "TMWeboverlayWebview");
		this.activity = activity;
		// Black at alpha 128 of 255 dims the reader under the page.
		setBackgroundColor(Color.argb(128, 0, 0, 0));

		// 30 dp is both the border around the page and the close button's size; at density 2 that
		// is 60 px.
		int margin = (int) (30 * ReaderApplication.screenDensity);
		webview = new WebView(activity);
		webview.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps followed links inside this view instead of opening a
		// browser.
		webview.setWebViewClient(new WebViewClient());
		RelativeLayout.LayoutParams webviewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		webviewParams.setMargins(margin, margin, margin, margin);
		addView(webview, webviewParams);

		closeview = new ImageView(activity);
		closeview.setImageResource(R.drawable.webpopupclose);
		closeview.setTag("closeview");
		closeview.setOnClickListener(activity);
		// Sits in the top left corner, inside the margin, so it does not cover the page.
		addView(closeview, new RelativeLayout.LayoutParams(margin, margin));

		webview.loadUrl(url);
	}

	/**
	 * Lays the overlay over the reader's root; rotation is locked while it is shown.
	 */
	public void show() {
		TMLog.ed(getClass(), "show");
		// Locked before the overlay is added.
		Util.lockRotation(activity);
		TwixlReaderAndroidActivity.root.addView(this, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The activity keeps the overlay, so back and page changes can close it.
		activity.mWeboverlay = this;
		activity.isWeboverlayShown = true;
	}

	/**
	 * Closes the overlay the way its close button does.
	 */
	public void hide() {
		TMLog.ed(getClass(), "hide");
		// Passes the close button as the clicked view, as a tap on it would.
		activity.closeWebOverlay(closeview);
	}

	/**
	 * Runs however the overlay is closed, by its button, back or a page change.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		webview.stopLoading();
		// Cleared here, so every way of closing the overlay resets the flag.
		activity.isWeboverlayShown = false;
	}
}
