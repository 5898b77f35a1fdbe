package com.allalin.kiosk;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import com.allalin.androidreader.LandingActivity;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.ReaderTestSupport;
import com.allalin.kiosk.IAP.PlayStoreHost;
import com.allalin.server.PublisherServer;
import com.android.vending.billing.InAppBillingService;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The store's host and publisher: the server stand-in with a store of two products whose zip is the
 * example publication, the Play billing stand-in with the paid one's price, the settings pointed at it, and the store opened from the launcher.
 */
public class KioskTestSupport {

    /**
     * Static and set by startStore. Tests edit files under data to change what the server serves.
     */
    public static File data;
    public static PublisherServer server;
    public static InAppBillingService playStore;

    /** Free "free-issue" and paid "paid-issue" in category Issues; "sub-year" and user alice unlock the paid one. */
    public static void startStore() throws IOException {
        data = Files.createTempDirectory("store").toFile();
        // Port 0 lets the server take a free port. getPort gives the one it got.
        server = PublisherServer.start(0, data);
        String url = "http://127.0.0.1:" + server.getPort();
        ReaderApplication.properties.put("serverUrl", url);
        ReaderApplication.properties.put("appType", "kiosk");
        // The cover goes to the path that the inventory's cover URLs name under the server's
        // address.
        FileUtils.copyFile(new File(ReaderTestSupport.EXAMPLE, "cover.png"), new File(data, "covers/cover.png"));
        // Both products get the same zipped example publication.
        zip(ReaderTestSupport.EXAMPLE, new File(data, "publications/free-issue.zip"));
        zip(ReaderTestSupport.EXAMPLE, new File(data, "publications/paid-issue.zip"));
        // Written with single quotes for readability. write turns every one into a double quote,
        // so no value here may contain an apostrophe.
        write("inventory.json", "{'storeTitle':'The Example Store','supportEmail':'support@example.com',"
                + "'categoriesDownloadTitle':'Issues to download','categories':['Issues'],'products':["
                + "{'identifier':'free-issue','title':'Free issue','category':'Issues','cover':'" + url + "/covers/cover.png','free':true},"
                + "{'identifier':'paid-issue','title':'Paid issue','category':'Issues','cover':'" + url + "/covers/cover.png','free':false}],"
                + "'subscriptions':[{'identifier':'sub-year','title':'One year','products':['paid-issue']}]}");
        write("users.json", "{'alice':{'password':'secret','products':['paid-issue']}}");
        // Must be installed before openStore, when the store binds to the billing service.
        playStore = PlayStoreHost.install();
        playStore.addSku("paid-issue", "inapp", "EUR 2.99");
        playStore.addSku("sub-year", "subs", "EUR 19.99");
    }

    /** Starts the launcher, then the store it opens, and waits until the grid shows the inventory or a toast tells why not. */
    public static KioskActivity openStore() {
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        // The store is built from the intent the launcher started, so it gets whatever the
        // launcher puts in it.
        KioskActivity store = Robolectric.buildActivity(KioskActivity.class, shadowOf(landing).getNextStartedActivity()).setup().get();
        // Waits for up to 5 seconds for products or a toast. The adapter is static and toasts are
        // not reset here, so on a second open in the same test a count or toast left from the
        // first ends the wait at once.
        for (long end = System.currentTimeMillis() + 5000; KioskActivity.adapter.getCount() == 0 && ShadowToast.shownToastCount() == 0
                && System.currentTimeMillis() < end; ) {
            ReaderTestSupport.idle();
        }
        // One more idle runs work queued after the first products or toast appeared.
        ReaderTestSupport.idle();
        return store;
    }

    /** The button of the grid's cell at that position. */
    public static Button action(KioskActivity store, int position) {
        // A new cell from the adapter reflecting the product's current state. Call again after a
        // change instead of keeping an old button.
        return (Button) KioskActivity.adapter.getView(position, null, (GridView) store.findViewById(R.id.gvProducts)).findViewById(R.id.btnProductAction);
    }

    public static void tap(View view) {
        view.performClick();
        ReaderTestSupport.idle();
    }

    public static void stop() {
        server.stop();
        // deleteQuietly ignores a folder that cannot be fully removed.
        FileUtils.deleteQuietly(data);
    }

    private static void write(String name, String json) throws IOException {
        FileUtils.writeStringToFile(new File(data, name), json.replace('\'', '"'), "UTF-8");
    }

    private static void zip(File folder, File zipFile) throws IOException {
        // Creates the publications folder the first time.
        zipFile.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (File file : FileUtils.listFiles(folder, null, true)) {
                // Entry names are relative to the folder, so its contents sit at the zip's root
                // without the folder's own name.
                out.putNextEntry(new ZipEntry(folder.toPath().relativize(file.toPath()).toString()));
                Files.copy(file.toPath(), out);
            }
        }
    }
}
