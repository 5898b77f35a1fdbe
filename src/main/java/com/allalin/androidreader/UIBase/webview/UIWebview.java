package com.allalin.androidreader.UIBase.webview;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMFile;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Webviewer;

/**
 * A web viewer on a page, in a state or in a scrollable: shows the viewer's url, which may be
 * relative to the publication.
 */
public class UIWebview extends WebView {

	/**
	 * A link whose url contains this opens in the browser of the device.
	 */
	public static String EXTERNAL_BROWSER_STRING = "external=true";

	private FrameLayout layout;

	/**
	 * Builds the viewer and wraps it in its frames. The caller adds getLayout() to the container,
	 * not this view.
	 */
	public UIWebview(final TwixlReaderAndroidActivity activity, Webviewer webviewer, RelativeLayout container, final FrameLayout customViewContainer) {
		super(activity);
		TMLog.ed(getClass(), "UIWebview");

		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Web and local pages load in the viewer itself; page links, mail, phone and
				// links marked for the browser leave it through the activity.
				if (url.contains(EXTERNAL_BROWSER_STRING) || !(url.startsWith("http") || url.startsWith("file:"))) {
					activity.doWeblink(url);
					return true;
				}
				// Returning false lets the web view load the url itself.
				return false;
			}
		});
		// A video the page plays fullscreen is shown in the activity's custom view container.
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
				customViewContainer.addView(view);
				customViewContainer.setVisibility(View.VISIBLE);
			}

			@Override
			public void onHideCustomView() {
				// This clears everything in the container, not only the view this page added.
				customViewContainer.removeAllViews();
				customViewContainer.setVisibility(View.GONE);
			}
		});

		// ArticleScrollview.removePreviousAutoPlay finds web viewers by exactly this nesting:
		// FrameLayout > FrameLayout > LinearLayout > FrameLayout > UIWebview.
		FrameLayout webviewFrame = new FrameLayout(activity);
		webviewFrame.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		LinearLayout linearLayout = new LinearLayout(activity);
		linearLayout.addView(webviewFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		FrameLayout innerFrame = new FrameLayout(activity);
		innerFrame.addView(linearLayout);
		layout = new FrameLayout(activity);
		layout.addView(innerFrame);

		// A relative url becomes a file url, e.g. "html/a.html" under the magazine assets.
		loadUrl(TMFile.getWebviewUrl(webviewer.getUrl()));
	}

	/**
	 * The outer frame, which the caller places at the viewer's frame.
	 */
	public FrameLayout getLayout() {
		return layout;
	}

	/**
	 * Stops the page, so its sound or video ends when the viewer leaves the screen.
	 */
	public void unloadWebview() {
		TMLog.ed(getClass(), "unloadWebview");
		stopLoading();
		// stopLoading halts only a load still in progress. Loading about:blank replaces the
		// running page, which is what stops its scripts and media.
		loadUrl("about:blank");
	}
}
