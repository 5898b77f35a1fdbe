/*
 * Shows a sign-in form in a WebView inside an AlertDialog and routes the page's navigations to
 * handleUrls. show sizes the dialog from the screen, loads the sign-in form with the stored token
 * and keeps the dialog in the static alert field, which close and dismiss also use. handleUrls
 * treats tp-* URLs as commands: reopen the dialog, close it and restart in-app setup, or clear the
 * token and then close. Other URLs with a "do" query parameter are loaded, and a sign-in action
 * also starts a background task.
 */
package com.allalin.kiosk.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.kiosk.IAP.IAPManager;
import com.allalin.kiosk.IAP.tasks.EntitlementsSignupTask;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.KioskActivity;
import com.allalin.kiosk.R;
import com.allalin.kiosk.entitlements.EntitlementsUtil;

public class EntitlementsDialog {
	
	public static final String ACTION_SIGNIN = "signin";
	public static final String ENTITLEMENTS_SIGNIN = "tp-entitlements-signin://self";
	public static final String ENTITLEMENTS_REGISTER = "tp-entitlements-register://self"; 
	public static final String ENTITLEMENTS_DIALOG_CLOSE = "tp-close://self";
	public static final String ENTITLEMENTS_CLEAR_TOKEN = "tp-entitlements-clear-token://self";
	public static AlertDialog alert;

	public static void show(Context c, boolean forcedSignupForm) {

		//Setup the dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		
		// The dialog side is 80% of the shorter screen side, e.g. a 1200x1920 portrait screen
		// gives 960.
		int dialogSize;
		if (ReaderApplication.height > ReaderApplication.width) {
			dialogSize = (int) (ReaderApplication.width * 0.8);
		} else {
			dialogSize = (int) (ReaderApplication.height * 0.8);
		}
		
		//The Dialog
		LayoutInflater layoutInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		View dialogView = layoutInflater.inflate(R.layout.entitlements_form, null);		
		builder.setView(dialogView);
	
		//Setup the Webview
		WebView myWebView = (WebView) dialogView.findViewById(R.id.wvEntitlementsSignup);
	    // The WebView is made a square of dialogSize, and the window is later set 50 larger per
	    // side, e.g. 1010 for 960.
	    ViewGroup.LayoutParams layoutParams = myWebView.getLayoutParams();
	    layoutParams.height = dialogSize;
	    layoutParams.width = dialogSize;
	    myWebView.setLayoutParams(layoutParams);
	    
	    final WebSettings wvSettings = myWebView.getSettings();
	    wvSettings.setJavaScriptEnabled(true);
	    
	    //Pass every loaded url to handleUrls
			final class MyWebViewClient extends WebViewClient {
			    @Override
			    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			    	EntitlementsDialog.handleUrls(url, view);			
			    	// handleUrls acts on tp-* commands and "do" URLs; the WebView loads only the others.
			    	return url.startsWith("tp-") || !TextUtils.isEmpty(Uri.parse(url).getQueryParameter("do"));
			    }				
			}
	
			myWebView.setWebViewClient(new MyWebViewClient());
			
			// The stored entitlements token goes into the form URL as its "token" parameter.
			String url = EntitlementsUtil.urlForAction("signin_form", "token", KioskUtil.getEntitlementsToken(c));
			
			myWebView.loadUrl(url);
			// When sign-in is forced or required, back cannot close the dialog; otherwise
			// cancelling returns to the grid through the listener below.
			if(forcedSignupForm || PlistProperties.isEntitlementsRequired()) {
				builder.setCancelable(false);
			}else {
				builder.setCancelable(true);
			}
			
			// Only one dialog is kept, so a previous one is dismissed first, including when the
			// sign-in URL reopens it.
			if(alert != null) alert.dismiss();
			alert = builder.create();
			
			alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					KioskActivity.showGridView(0);
					
				}
			});
			
			//Show the dialog
			alert.show();
			// Set after show() so these window settings apply to the dialog as shown.
			alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); //Transparent background
			alert.getWindow().setLayout(dialogSize + 50, dialogSize + 50);
	}
	
	public static void handleUrls(String url, WebView webView) {
		Uri uri = Uri.parse(url);
		if(url.equals(ENTITLEMENTS_SIGNIN)) {
			show(KioskActivity.mKioskActivity, false);
			return;
		}else {
			// The register URL matches no branch and does nothing.
			if(!url.equals(ENTITLEMENTS_REGISTER)) {
				if(url.equals(ENTITLEMENTS_DIALOG_CLOSE)) {
					closeEntitlementsDialogAndRestartInAppConfig();
				}else {
					if(url.equals(ENTITLEMENTS_CLEAR_TOKEN)) {
						KioskUtil.clearEntitlementsToken(KioskActivity.mKioskActivity);
						closeEntitlementsDialogAndRestartInAppConfig();
					}else {
						String action;			
						// Without a "do" parameter the action stays empty and nothing is loaded.
						if(uri.getQueryParameter("do") == null) {
							action = "";
						}else {
							action = uri.getQueryParameter("do");
						}
						
						if(!action.equals("")) {
							
							// The task gets the WebView and the parsed URI, and the page's
							// original URL is reloaded while it runs.
							if(action.equals(ACTION_SIGNIN)) {
								//Run the sign-in request in the background
								EntitlementsSignupTask signupTask = new EntitlementsSignupTask(webView, uri);
								signupTask.execute();	

								loadUrl(webView, webView.getOriginalUrl());
 							}else {
								// Any other "do" action loads the URL itself.
								loadUrl(webView, url);
							}
						}
					}
				}
			}
						
		}
	}
	
	private static void closeEntitlementsDialogAndRestartInAppConfig() {
		if(alert != null) alert.dismiss();
		KioskActivity.showGridView(0);
		IAPManager.takeoff(KioskActivity.mKioskActivity, KioskActivity.mKioskActivity);
	}
	
	/**
	 * The load is posted to the WebView's queue, so it runs on the UI thread after the current
	 * callback returns.
	 */
	private static void loadUrl(final WebView wv, final String url) {
		wv.post(new Runnable() {
		    public void run() {
		          wv.loadUrl(url);
		     }
		});
	}
	
	/**
	 * Does nothing when no dialog exists or it is not showing.
	 */
	public static void dismiss() {
		if(alert != null && alert.isShowing()) {
			alert.dismiss();
		}
	}
}
