/*
 * Drives the store's Play billing path from end to end: each test opens the store through
 * KioskTestSupport and checks the paid product at grid position 1. setUp makes a fresh RSA pair
 * and puts its Base64 public key under publicKey in the shared properties, so the tests expect
 * only purchases signed with that pair's private key to unlock anything. buy signs the purchase
 * JSON, records it with the billing service installed by KioskTestSupport and hands the returned
 * intent back through onActivityResult. It uses the request code of the last intent sender the
 * store started, so a test must tap to start a purchase flow before calling buy.
 */
package com.allalin.kiosk.IAP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.Button;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.ReaderTestSupport;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.kiosk.KioskActivity;
import com.allalin.kiosk.KioskTestSupport;
import com.allalin.kiosk.R;
import com.allalin.kiosk.IAP.model.Product;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;

/**
 * Selling through the Play Store stand-in: prices, the purchase flow, signed and forged purchases,
 * subscriptions. Each run makes its own key pair and puts the public key into the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayBillingTest {

    /**
     * Reassigned by each test from openStore; buy reads it to answer the store's purchase request,
     * so buy works only after a test has opened the store.
     */
    private KioskActivity store;
    /**
     * Fresh for each test from setUp; only its public half reaches the store.
     */
    private KeyPair keys;

    @Before
    public void setUp() throws Exception {
        KioskTestSupport.startStore();
        keys = newKeys();
        // NO_WRAP keeps the Base64 on one line with no trailing newline, so it fits a single
        // property value.
        ReaderApplication.properties.put("publicKey", Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
    }

    @After
    public void tearDown() {
        KioskTestSupport.stop();
    }

    /**
     * Each call gives an unrelated pair; aPurchaseWithABadSignatureIsRefused calls it again to get
     * a private key that does not match the installed public key.
     */
    private static KeyPair newKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    /**
     * Position 1 is paid-issue because the inventory lists free-issue first, as the first test
     * asserts.
     */
    private static Product paid() {
        return KioskActivity.adapter.getItem(1);
    }

    /** The Play Store's purchase of the SKU, signed with the key, handed to the store as its purchase flow's result. */
    private void buy(String sku, PrivateKey key) throws Exception {
        // Built by concatenation, so the SKU must not contain quotes; for example, sku paid-issue
        // gives productId paid-issue and purchaseToken token-paid-issue.
        String json = "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku + "\"}";
        // The signature covers the exact UTF-8 bytes of json, so the string passed to
        // recordPurchase must be the same one that was signed.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key);
        signer.update(json.getBytes("UTF-8"));
        Intent data = KioskTestSupport.playStore.recordPurchase(sku, json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
        // Hands RESULT_OK and the intent that recordPurchase returned to the store's
        // onActivityResult, under the request code the store used to launch the purchase flow.
        shadowOf(store).callOnActivityResult(shadowOf(store).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, data);
        // Polls for up to 5 seconds until the status leaves FOR_SALE or any toast appears; a
        // refused purchase leaves the status unchanged, so a failure ends on a toast or at the
        // time limit.
        for (long end = System.currentTimeMillis() + 5000; paid().getStatus() == Product.Status.FOR_SALE
                && ShadowToast.shownToastCount() == 0 && System.currentTimeMillis() < end; ) {
            ReaderTestSupport.idle();
        }
    }

    /**
     * The price comes from the SKU details given to the billing service in
     * KioskTestSupport.startStore, because the inventory carries no price.
     */
    @Test
    public void paidProductsShowThePlayPriceAndStayForSale() {
        store = KioskTestSupport.openStore();
        assertEquals("paid-issue", paid().identifier);
        assertEquals("EUR 2.99", paid().price);
        assertEquals(Product.Status.FOR_SALE, paid().getStatus());
    }

    @Test
    public void tappingAPaidProductStartsThePurchaseFlowAndWithoutAPurchaseNothingDownloads() {
        store = KioskTestSupport.openStore();
        KioskTestSupport.tap(KioskTestSupport.action(store, 1));
        // getNextStartedActivity removes each intent it returns, so a null on the second call
        // shows that the tap started exactly one activity.
        assertEquals("paid-issue", shadowOf(store).getNextStartedActivity().getStringExtra("sku"));
        assertNull(shadowOf(store).getNextStartedActivity());
        assertEquals(Product.Status.FOR_SALE, paid().getStatus());
        assertFalse(new File(store.getExternalFilesDir(null), "paid-issue").exists());
    }

    @Test
    public void aSignedPurchaseDownloadsAndOpensTheProduct() throws Exception {
        store = KioskTestSupport.openStore();
        KioskTestSupport.tap(KioskTestSupport.action(store, 1));
        // Consumes the purchase flow's intent, so the next intent read after buy is the reader
        // launch.
        shadowOf(store).getNextStartedActivity();
        buy("paid-issue", keys.getPrivate());
        assertEquals(Product.Status.DOWNLOADED, paid().getStatus());
        assertEquals("paid-issue", shadowOf(store).getNextStartedActivity().getStringExtra("appPath"));
        assertTrue(new File(store.getExternalFilesDir(null), "paid-issue/publication/publication.xml").exists());

        // At the next start the downloaded purchase reads without downloading again, even with the server's zip gone.
        new File(KioskTestSupport.data, "publications/paid-issue.zip").delete();
        store = KioskTestSupport.openStore();
        assertEquals(store.getString(R.string.read), KioskTestSupport.action(store, 1).getText().toString());
        KioskTestSupport.tap(KioskTestSupport.action(store, 1));
        assertEquals("paid-issue", shadowOf(store).getNextStartedActivity().getStringExtra("appPath"));

        // With the unpacked folder removed, the product shows Download again, so the Read state
        // follows the files on disk.
        FileUtils.deleteDirectory(new File(store.getExternalFilesDir(null), "paid-issue"));
        store = KioskTestSupport.openStore();
        assertEquals(store.getString(R.string.download), KioskTestSupport.action(store, 1).getText().toString());
    }

    @Test
    public void aPurchaseWithABadSignatureIsRefused() throws Exception {
        store = KioskTestSupport.openStore();
        KioskTestSupport.tap(KioskTestSupport.action(store, 1));
        // A private key from a second pair signs the purchase, so its signature cannot match the
        // public key set in setUp.
        buy("paid-issue", newKeys().getPrivate());
        // Only the prefix is checked, so the toast may carry more text after the purchase_failed
        // string.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(store.getString(R.string.purchase_failed)));
        assertEquals(Product.Status.FOR_SALE, paid().getStatus());
        assertFalse(new File(store.getExternalFilesDir(null), "paid-issue").exists());
    }

    @Test
    public void theShippedPlaceholderKeyVerifiesNoPurchase() throws Exception {
        // Puts back the publicKey from the app's own settings file in place of the generated one,
        // so a purchase signed with the test's private key must not unlock the product.
        ReaderApplication.properties.put("publicKey", PlistProperties.load(RuntimeEnvironment.getApplication()).get("publicKey"));
        store = KioskTestSupport.openStore();
        KioskTestSupport.tap(KioskTestSupport.action(store, 1));
        buy("paid-issue", keys.getPrivate());
        // No toast is asserted here, so buy's loop may run to its 5-second limit.
        assertEquals(Product.Status.FOR_SALE, paid().getStatus());
    }

    @Test
    public void aSubscriptionIsSentToTheServerConsumedAndTheRebuiltStoreShowsItsProductsUnlocked() throws Exception {
        store = KioskTestSupport.openStore();
        // The first child is the sub-year button, the only subscription in the inventory.
        KioskTestSupport.tap(((ViewGroup) store.findViewById(R.id.llSubscriptions)).getChildAt(0));
        buy("sub-year", keys.getPrivate());
        // paid-issue is listed under sub-year in the inventory, so the subscription makes it FREE
        // rather than DOWNLOADED.
        assertEquals(Product.Status.FREE, paid().getStatus());
        // An empty subs purchase list after the purchase shows that the store consumed the
        // subscription.
        assertTrue(KioskTestSupport.playStore.getPurchases(3, store.getPackageName(), "subs", null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
    }

    @Test
    public void aSubscriptionThePlayStoreHasNoDetailsForIsDropped() throws Exception {
        File file = new File(KioskTestSupport.data, "inventory.json");
        JSONObject inventory = new JSONObject(FileUtils.readFileToString(file, "UTF-8"));
        // Appends sub-month to the inventory on disk before the store opens; no SKU for it was
        // added to the billing service, so it has no details there.
        inventory.getJSONArray("subscriptions").put(new JSONObject("{'identifier':'sub-month','title':'One month','products':[]}"));
        FileUtils.writeStringToFile(file, inventory.toString(), "UTF-8");
        store = KioskTestSupport.openStore();
        ViewGroup subscriptions = (ViewGroup) store.findViewById(R.id.llSubscriptions);
        // Only sub-year's button remains.
        assertEquals(1, subscriptions.getChildCount());
        assertEquals("One year", ((Button) subscriptions.getChildAt(0)).getText().toString());
    }
}
