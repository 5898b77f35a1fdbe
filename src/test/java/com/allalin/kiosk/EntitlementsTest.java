package com.allalin.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.ReaderTestSupport;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.dialogs.EntitlementsDialog;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.URL;

/** Sign-in from the store: the server's form in the dialog's web view, its tp-* links and the token. */
@RunWith(RobolectricTestRunner.class)
public class EntitlementsTest {

    @Before
    public void setUp() throws Exception {
        KioskTestSupport.startStore();
        // Zero width and height leave the form to be sized from the display metrics, which
        // assertFormFitsTheScreen checks with no publication opened.
        ReaderApplication.width = ReaderApplication.height = 0;
    }

    @After
    public void tearDown() {
        KioskTestSupport.stop();
    }

    static WebView webView() {
        return (WebView) EntitlementsDialog.alert.findViewById(R.id.wvEntitlementsSignup);
    }

    /** What the web view shows, read from the server, as the host's web view renders nothing. */
    static String page() throws IOException {
        // Fetches the last loaded URL a second time over HTTP, so each call is a new request to
        // the server.
        return IOUtils.toString(new URL(shadowOf(webView()).getLastLoadedUrl()), "UTF-8");
    }

    /** The web view loading a URL, as a tap on a link or the form's submit does; true when the app takes it over. */
    static boolean load(String url) {
        // Calls the web view client directly. True means the app took the URL over and the web
        // view would not load it itself.
        boolean handled = shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), url);
        // Runs posted work so a closed dialog or a saved token is visible to the next assertion.
        ReaderTestSupport.idle();
        return handled;
    }

    /** The form is a square of 80% of the screen's shorter side, though no publication was opened. */
    static void assertFormFitsTheScreen(KioskActivity store) {
        // Example: a 480x800 pixel display gives (int) (480 * 0.8) = 384 for both width and
        // height.
        int side = (int) (Math.min(store.getResources().getDisplayMetrics().widthPixels, store.getResources().getDisplayMetrics().heightPixels) * 0.8);
        // A zero side would let the equality checks below pass against an empty layout.
        assertTrue(side > 0);
        assertEquals(side, webView().getLayoutParams().width);
        assertEquals(side, webView().getLayoutParams().height);
    }

    /** Signs in through the form and waits for the sign-in's answer to replace the form. */
    static void signIn(String username, String password) {
        String form = shadowOf(webView()).getLastLoadedUrl();
        // The parameters are not URL-encoded, so usernames and passwords used here must avoid '&',
        // '=' and spaces.
        assertTrue(load(PlistProperties.getServerUrl() + "/entitlements?do=signin&appKey=" + PlistProperties.getAppKey()
                + "&username=" + username + "&password=" + password));
        // Polls for up to 5 seconds until another URL is loaded. On timeout it returns silently,
        // and the page and token assertions that follow fail instead.
        for (long end = System.currentTimeMillis() + 5000; form.equals(shadowOf(webView()).getLastLoadedUrl()) && System.currentTimeMillis() < end; ) {
            ReaderTestSupport.idle();
        }
    }

    @Test
    public void signingInUnlocksTheUsersProductsAndClearingTheTokenSignsOut() throws Exception {
        KioskActivity store = KioskTestSupport.openStore();
        store.findViewById(R.id.btnSignin).performClick();
        assertFormFitsTheScreen(store);
        assertTrue(page().contains("<input name=\"password\""));

        signIn("alice", "secret");
        assertFalse(KioskUtil.getEntitlementsToken(store).isEmpty());
        assertTrue(page().contains("Signed in as alice"));
        assertTrue(load(EntitlementsDialog.ENTITLEMENTS_DIALOG_CLOSE));
        assertFalse(EntitlementsDialog.alert.isShowing());
        // Item 1 is "paid-issue", which alice's products in users.json unlock.
        assertEquals(Product.Status.FREE, KioskActivity.adapter.getItem(1).getStatus());

        store.findViewById(R.id.btnSignin).performClick();
        // The return value is not checked here. Only the cleared token and the relocked product
        // count.
        load(EntitlementsDialog.ENTITLEMENTS_CLEAR_TOKEN);
        assertEquals("", KioskUtil.getEntitlementsToken(store));
        assertEquals(Product.Status.FOR_SALE, KioskActivity.adapter.getItem(1).getStatus());
    }

    @Test
    public void aStoreThatRequiresSignInShowsTheFormAndAWrongPasswordIsRefused() throws Exception {
        // Set before the store opens, so the form shows on the store's own start without a tap.
        ReaderApplication.properties.put("entitlementsRequired", true);
        KioskActivity store = KioskTestSupport.openStore();
        assertTrue(EntitlementsDialog.alert.isShowing());
        assertFormFitsTheScreen(store);
        signIn("alice", "wrong");
        assertEquals("", KioskUtil.getEntitlementsToken(store));
        assertTrue(page().contains("The sign-in was refused."));
    }
}
