/*
 * The download runs on a background AsyncTask, and the outcome is handled on the main thread. The
 * task's result is an int where 0 means success and any other value is an ErrorCodes constant. A
 * failure shows a toast with that code's message. Success marks the product DOWNLOADED, refreshes
 * the kiosk grid and starts the reader on the product's folder.
 */
package com.allalin.kiosk.IAP.tasks;

import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.util.ErrorCodes;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.KioskActivity;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads a product's publication, a zip, from the publisher's server, unpacks it into the app's
 * files folder under the product's folder, where the reader's kiosk mode looks for it, and opens it.
 */
public class DownloadHandler {

	/** Amazon purchase request ids, each with the product it asks for. */
	public static Map<String, Product> amazonRequestMap = new HashMap<String, Product>();

	public static void downloadPublication(final KioskActivity activity, final Product p) {
		TMLog.ed(DownloadHandler.class, "downloadPublication " + p.identifier);
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				// This is the same path InventoryTask checks to mark a product DOWNLOADED, so only
				// a finished unpack should leave it in place.
				File folder = new File(activity.getExternalFilesDir(null), p.identifier + "/publication");
				HttpURLConnection connection = null;
				try {
					connection = (HttpURLConnection) new URL(KioskUtil.serverUrl("publication", "product", p.identifier)).openConnection();
					// A 404 gives NOT_FOUND, and any other non-200 code gives SERVER_ERROR. In
					// both cases an earlier copy is left untouched, because the folder is deleted
					// only after these checks.
					if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
						return ErrorCodes.NOT_FOUND;
					} else if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						return ErrorCodes.SERVER_ERROR;
					}
					// The old copy is removed first so files from an earlier download don't mix
					// with the new one.
					FileUtils.deleteDirectory(folder);
					ZipInputStream zip = new ZipInputStream(connection.getInputStream());
					// Each getNextEntry positions the stream at that entry's data, so Files.copy
					// reads only the current entry's bytes.
					for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
						File file = new File(folder, entry.getName());
						if (entry.isDirectory()) {
							file.mkdirs();
						} else {
							// Files.copy fails when the parent folder is missing, and a file entry
							// can come before any directory entry for its folder.
							file.getParentFile().mkdirs();
							Files.copy(zip, file.toPath());
						}
					}
					zip.close();
					return 0;
				} catch (IOException e) {
					// An IO failure, including one in the middle of unpacking, removes the partial
					// folder so it isn't taken for a downloaded publication.
					TMLog.e(DownloadHandler.class, "Failed to download " + p.identifier, e);
					FileUtils.deleteQuietly(folder);
					return ErrorCodes.NO_CONNECTION;
				} finally {
					// This runs on every path, including the early error returns.
					if (connection != null) {
						connection.disconnect();
					}
				}
			}

			@Override
			protected void onPostExecute(Integer error) {
				// 0 is success; the ErrorCodes constants start at 1.
				if (error != 0) {
					Toast.makeText(activity, "The download failed: " + ErrorCodes.getMessage(error), Toast.LENGTH_LONG).show();
					return;
				}
				p.setStatus(Product.Status.DOWNLOADED);
				// The grid is redrawn so the product's button shows its new DOWNLOADED status.
				KioskActivity.adapter.notifyDataSetChanged();
				openPublication(activity, p);
			}
		}.execute();
	}

	/** Starts the reader in kiosk mode on the product's folder. */
	public static void openPublication(KioskActivity activity, Product p) {
		TMLog.ed(DownloadHandler.class, "openPublication " + p.identifier);
		FileLocator.reset();
		Intent intent = new Intent(activity, TwixlReaderAndroidActivity.class);
		// The extras tell the reader to run in kiosk mode, which product folder to use (by
		// identifier), and the title to show.
		intent.putExtra("appType", "kiosk");
		intent.putExtra("appPath", p.identifier);
		intent.putExtra("productTitle", p.title);
		activity.startActivity(intent);
	}
}
