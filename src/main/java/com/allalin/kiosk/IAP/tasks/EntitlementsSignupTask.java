package com.allalin.kiosk.IAP.tasks;

import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.WebView;

import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.entitlements.EntitlementsUtil;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs the sign-in the entitlements form asked for: sends the form's "do=signin" query (app key,
 * username, password) to the publisher's server, keeps the token it answers, and shows the outcome
 * in the form's web view: the form with the token when signed in, or with the refusal.
 */
public class EntitlementsSignupTask extends AsyncTask<Void, Void, Boolean> {

	private WebView mWebView;
	private Uri mUri;
	private String mToken = "";
	/**
	 * Stays when the connection fails or the server's refusal can't be read.
	 */
	private String mError = "The sign-in failed.";

	public EntitlementsSignupTask(WebView webView, Uri uri) {
		mWebView = webView;
		mUri = uri;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		TMLog.ed(getClass(), "doInBackground");
		HttpURLConnection connection = null;
		try {
			// The form's query is passed on exactly as encoded, not decoded and encoded again.
			connection = (HttpURLConnection) new URL(PlistProperties.getServerUrl() + "/entitlements?" + mUri.getEncodedQuery()).openConnection();
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				mToken = new JSONObject(IOUtils.toString(connection.getInputStream(), "UTF-8")).getString("token");
				// Stored before the form reloads, so the next inventory request carries it.
				KioskUtil.setEntitlementsToken(mWebView.getContext(), mToken);
				return true;
			}
			// Any non-200 answer is read as JSON with an error field; if that fails, the default
			// message is kept.
			mError = new JSONObject(IOUtils.toString(connection.getErrorStream(), "UTF-8")).getString("error");
		} catch (Exception e) {
			TMLog.e(getClass(), "Signing in failed", e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean signedIn) {
		if (signedIn) {
			mWebView.loadUrl(EntitlementsUtil.urlForAction("signin_form", "token", mToken));
		} else {
			mWebView.loadUrl(EntitlementsUtil.urlForAction("signin_form", "error", mError));
		}
	}
}
