package com.allalin.androidreader.UIBase.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.allalin.androidreader.R;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;

/**
 * The browser that web links open in, over the whole reader; the root of
 * R.layout.embedded_webview. Its close button or back hides it.
 */
public class UIEmbeddedWebbrowser extends LinearLayout {

	private TwixlReaderAndroidActivity activity;
	private WebView webview;

	public UIEmbeddedWebbrowser(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Must run after this layout is inflated, since it looks the web view up among its children.
	 * It keeps the activity so that hide() can clear the shown flag.
	 */
	public void attendWebviewer(TwixlReaderAndroidActivity activity, String url) {
		TMLog.ed(getClass(), "attendWebviewer");
		this.activity = activity;
		webview = (WebView) findViewById(R.id.wvEmbeddedBrowser);
		webview.getSettings().setJavaScriptEnabled(true);
		// Links on the page open in this browser, not in another app.
		webview.setWebViewClient(new WebViewClient());
		webview.loadUrl(url);

		findViewById(R.id.ivEmbeddedBrowserClose).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
	}

	public void hide() {
		TMLog.ed(getClass(), "hide");
		webview.stopLoading();
		// The view is removed only while it is still attached, so calling hide() again after the
		// close button does no harm.
		if (getParent() != null) {
			((ViewGroup) getParent()).removeView(this);
		}
		// The flag is cleared even when the view was already detached.
		activity.EmbeddedWebviewerShown = false;
	}
}
