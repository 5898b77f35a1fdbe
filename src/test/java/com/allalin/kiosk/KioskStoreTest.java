/*
 * Checks the store the launcher opens against the server started by KioskTestSupport: the
 * inventory's title, support address and category heading, the two products in the grid, and a
 * free download that unpacks and opens in the reader. Other tests check the toasts shown for a
 * missing zip, an unreachable server and a malformed inventory. setUp gives each test a fresh
 * temporary data folder and server, and tearDown stops them, so files a test deletes or rewrites
 * do not carry over.
 */
package com.allalin.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.ReaderTestSupport;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.model.Publication;
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.util.ErrorCodes;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The store from the launcher: the server's inventory in the grid, downloads and their failures. */
@RunWith(RobolectricTestRunner.class)
public class KioskStoreTest {

    @Before
    public void setUp() throws Exception {
        KioskTestSupport.startStore();
    }

    @After
    public void tearDown() {
        KioskTestSupport.stop();
    }

    @Test
    public void storeShowsTheInventoryAndOpensTheFreeProductAfterItsDownload() {
        KioskActivity store = KioskTestSupport.openStore();
        assertEquals("The Example Store", store.getTitle().toString());
        assertEquals("support@example.com", ((TextView) store.findViewById(R.id.tvSupportEmail)).getText().toString());
        assertEquals("Issues to download", ((TextView) store.findViewById(R.id.tvCategoriesDownloadTitle)).getText().toString());
        // The grid keeps inventory order: free-issue at position 0 and paid-issue at 1.
        assertEquals(2, KioskActivity.adapter.getCount());
        assertEquals("Free issue", KioskActivity.adapter.getItem(0).title);
        assertEquals("Download", KioskTestSupport.action(store, 0).getText().toString());

        // The tap starts the download, and the loop polls for up to 5 seconds until the status is
        // DOWNLOADED.
        KioskTestSupport.tap(KioskTestSupport.action(store, 0));
        for (long end = System.currentTimeMillis() + 5000; KioskActivity.adapter.getItem(0).getStatus() != Product.Status.DOWNLOADED
                && System.currentTimeMillis() < end; ) {
            ReaderTestSupport.idle();
        }
        assertEquals("Read", KioskTestSupport.action(store, 0).getText().toString());
        Intent intent = shadowOf(store).getNextStartedActivity();
        assertEquals("kiosk", intent.getStringExtra("appType"));
        // The reader is started from the intent the store sent, so it runs as the kiosk type and
        // loads the downloaded publication's articles.
        TwixlReaderAndroidActivity reader = ReaderTestSupport.start(intent);
        assertEquals(Publication.Type.kiosk, ReaderApplication.appType);
        assertTrue(TwixlReaderAndroidActivity.articles.size() >= 3);
        assertFalse(reader.isFinishing());

        // A second tap on a downloaded product opens it at once, with its identifier as appPath.
        KioskTestSupport.tap(KioskTestSupport.action(store, 0));
        assertEquals("free-issue", shadowOf(store).getNextStartedActivity().getStringExtra("appPath"));
    }

    @Test
    public void aProductTheServerDoesNotHoldStaysForDownload() {
        // With the zip gone, the server has nothing to send for free-issue.
        FileUtils.deleteQuietly(new File(KioskTestSupport.data, "publications/free-issue.zip"));
        KioskActivity store = KioskTestSupport.openStore();
        KioskTestSupport.tap(KioskTestSupport.action(store, 0));
        // The toast is the download-failed prefix followed by ErrorCodes' message for NOT_FOUND.
        assertEquals("The download failed: " + ErrorCodes.getMessage(ErrorCodes.NOT_FOUND), ShadowToast.getTextOfLatestToast());
        assertEquals("Download", KioskTestSupport.action(store, 0).getText().toString());
        assertNull(shadowOf(store).getNextStartedActivity());
    }

    @Test
    public void aServerThatIsDownOrAnswersAnErrorIsToldAndTheStoreStaysEmpty() throws Exception {
        String url = (String) ReaderApplication.properties.get("serverUrl");
        // Nothing is expected to listen on port 1 of the local host, so the inventory request
        // cannot connect.
        ReaderApplication.properties.put("serverUrl", "http://127.0.0.1:1");
        KioskTestSupport.openStore();
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(ErrorCodes.getMessage(ErrorCodes.NO_CONNECTION)));
        assertEquals(0, KioskActivity.adapter.getCount());

        ReaderApplication.properties.put("serverUrl", url);
        // A lone brace is not valid JSON, so loading the inventory ends in SERVER_ERROR and the
        // grid stays empty.
        FileUtils.writeStringToFile(new File(KioskTestSupport.data, "inventory.json"), "{", "UTF-8");
        KioskTestSupport.openStore();
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(ErrorCodes.getMessage(ErrorCodes.SERVER_ERROR)));
        assertEquals(0, KioskActivity.adapter.getCount());
    }
}
