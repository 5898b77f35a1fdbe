package com.allalin.androidreader.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Publication;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Opens a linked PDF in the PDF viewer of the device.
 */
public class PdfUtil {

	/**
	 * url comes encoded. A web PDF is handed on by its url; a PDF of the publication by its file,
	 * which for a magazine is first copied out of the assets, as other apps cannot read those.
	 * Without a PDF viewer startActivity throws, and the caller shows its error.
	 */
	public static void handlePdf(Activity activity, String url) throws IOException {
		TMLog.ed(PdfUtil.class, "handlePdf");
		url = Uri.decode(url);
		Uri uri;
		if (url.startsWith("http://") || url.startsWith("https://")) {
			uri = Uri.parse(url);
		} else {
			// Page 999 asks for the PDF itself rather than a rendered page.
			File pdf = FileLocator.getPathForUrl(url, activity, 999, 0, 0, false);
			if (ReaderApplication.appType == Publication.Type.magazine) {
				// Copies to the app's external files folder under the same relative name,
				// overwriting any earlier copy. The FileLocator result is not used then.
				pdf = new File(activity.getExternalFilesDir(null), url);
				FileUtils.copyInputStreamToFile(activity.getAssets().open("magazine/" + url), pdf);
			}
			uri = Uri.fromFile(pdf);
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/pdf");
		activity.startActivity(intent);
	}
}
