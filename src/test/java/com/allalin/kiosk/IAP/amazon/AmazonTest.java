/*
 * Runs the store in an application whose onCreate reports Amazon as the build manufacturer, so the
 * store takes the Amazon in-app purchasing path instead of Play billing. setUp starts the server
 * through KioskTestSupport, resets PurchasingManager and gives it a price for paid-issue. Each
 * test adds items or entitlements before openStore, and checks prices, a refused purchase, an
 * entitled download and the logged purchase updates.
 */
package com.allalin.kiosk.IAP.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.ReaderTestSupport;
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.KioskActivity;
import com.allalin.kiosk.KioskTestSupport;
import com.allalin.kiosk.R;
import com.amazon.inapp.purchasing.PurchasingManager;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/** The store on an Amazon device: Amazon's prices, purchases through its in-app purchasing, the user's purchase updates. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AmazonTest.AmazonDevice.class)
public class AmazonTest {

    /** The application on a device made by Amazon. */
    public static class AmazonDevice extends ReaderApplication {
        @Override
        public void onCreate() {
            // Set before super.onCreate, so the application's own start already sees this
            // manufacturer.
            ShadowBuild.setManufacturer("Amazon");
            super.onCreate();
        }
    }

    @Before
    public void setUp() throws Exception {
        KioskTestSupport.startStore();
        // PurchasingManager is used through static calls, so reset clears what an earlier test
        // added before this test's items go in.
        PurchasingManager.reset();
        PurchasingManager.addItem("paid-issue", "$2.99");
    }

    @After
    public void tearDown() {
        KioskTestSupport.stop();
    }

    @Test
    public void theGridShowsTheServersProductsWithAmazonsPrices() throws Exception {
        File inventory = new File(KioskTestSupport.data, "inventory.json");
        // Rewrites each "free":true to "free":false, so free-issue is sold too; with the $0.99
        // item added, cell 0 shows that price instead of Download.
        FileUtils.writeStringToFile(inventory, FileUtils.readFileToString(inventory, "UTF-8").replace("\"free\":true", "\"free\":false"), "UTF-8");
        PurchasingManager.addItem("free-issue", "$0.99");
        KioskActivity store = KioskTestSupport.openStore();
        assertEquals(2, KioskActivity.adapter.getCount());
        assertEquals("$0.99", KioskTestSupport.action(store, 0).getText().toString());
        assertEquals("$2.99", KioskTestSupport.action(store, 1).getText().toString());
    }

    @Test
    public void buyingAPaidProductFailsAndDownloadsNothing() {
        KioskActivity store = KioskTestSupport.openStore();
        // Without an entitlement the click starts nothing and writes nothing; one idle is all the
        // test waits before checking.
        KioskTestSupport.action(store, 1).performClick();
        ReaderTestSupport.idle();
        assertEquals(Product.Status.FOR_SALE, KioskActivity.adapter.getItem(1).getStatus());
        assertFalse(new File(store.getExternalFilesDir(null), "paid-issue").exists());
        assertNull(shadowOf(store).getNextStartedActivity());
    }

    @Test
    public void aPurchaseTheUserIsEntitledToDownloadsAndOpensTheProduct() {
        // Entitling paid-issue before the store opens is what lets the click download the product
        // and open it.
        PurchasingManager.entitle("paid-issue");
        KioskActivity store = KioskTestSupport.openStore();
        KioskTestSupport.action(store, 1).performClick();
        // Polls for up to 5 seconds until the status reaches DOWNLOADED.
        for (long end = System.currentTimeMillis() + 5000; KioskActivity.adapter.getItem(1).getStatus() != Product.Status.DOWNLOADED
                && System.currentTimeMillis() < end; ) {
            ReaderTestSupport.idle();
        }
        assertTrue(new File(store.getExternalFilesDir(null), "paid-issue/publication").isDirectory());
        assertEquals("paid-issue", shadowOf(store).getNextStartedActivity().getStringExtra("appPath"));
    }

    @Test
    public void theUsersPurchaseUpdatesAreReadThroughTheirTask() {
        PurchasingManager.entitle("paid-issue");
        KioskTestSupport.openStore();
        // Looks in the log under tag PurchaseUpdateAsyncTask for a line naming the SKU, so the
        // test depends on that log text.
        assertTrue(ShadowLog.getLogsForTag("PurchaseUpdateAsyncTask").stream().anyMatch(log -> log.msg.contains("Sku: paid-issue")));
    }
}
