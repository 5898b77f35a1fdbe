/*
 * Tests how the reader turns taps and links into actions, and supplies touch and navigation
 * helpers that other UI tests reuse. tap converts an XML point to screen pixels with the reader's
 * scale and offsets, and drag sends the raw touch sequence. goTo follows a page link, and onPage
 * finds a view on the current page. Each test opens the example, or a copy edited by one text
 * replacement, then checks the reader's flags, the intents it started or its dialogs.
 */
package com.allalin.androidreader.UIBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.ReaderTestSupport;
import com.allalin.androidreader.TwixlReaderAndroidActivity;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

/** Buttons run their actions; links open the matching screen or app. Scale 1 on this screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land")
public class UIActionTest {

    /** A finger drag on view from x, y by dx, dy (a tap when both are 0); then 400 ms pass. */
    public static void drag(View view, float x, float y, float dx, float dy) {
        // All events share one down time so the view sees a single gesture; their event times step
        // 50 ms apart.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // With dx and dy both 0, both moves stay on the start point.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 150, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // The main looper's clock is advanced 400 ms, so handlers posted with delays up to that
        // run before the caller checks results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** Taps the current page of the reader at XML point x, y. */
    public static void tap(TwixlReaderAndroidActivity reader, double x, double y) {
        // With scale 1 and offsets 0, XML point 800,650 is pixel 800,650. At scale 320/768, x 800
        // would become 333.3 plus offsetX. Touches go to the current article's scroll view.
        drag(reader.getScrollView(ReaderApplication.currentArticle), (float) (ReaderApplication.offsetX + x * ReaderApplication.scale),
                (float) (ReaderApplication.offsetY + y * ReaderApplication.scale), 0, 0);
        // idle also waits for work the tap started on background threads.
        ReaderTestSupport.idle();
    }

    /** Follows a page link to the article's page (both from 1) and waits for its elements. */
    public static TwixlReaderAndroidActivity goTo(TwixlReaderAndroidActivity reader, int article, int page) {
        // The article is made 0-based for the reader, while the page is passed as given.
        reader.doArticleAndPageLink(article - 1, page, true);
        ReaderTestSupport.idle();
        return reader;
    }

    /** The first view of the given type on the reader's current page. */
    public static <T extends View> T onPage(TwixlReaderAndroidActivity reader, Class<T> type) {
        ViewGroup container = reader.getInteractiveContainer();
        for (int i = 0; i < container.getChildCount(); i++) {
            if (type.isInstance(container.getChildAt(i))) {
                return type.cast(container.getChildAt(i));
            }
        }
        // Returns null when no view matches; only direct children of the interactive container are
        // checked.
        return null;
    }

    /** Opens a copy of the example whose publication.xml has from replaced by to. */
    public static TwixlReaderAndroidActivity openChangedExample(String from, String to) throws IOException {
        // The XML keeps its name, and no TemporaryFolder rule is needed, so tests in other classes
        // can call this statically.
        File folder = Files.createTempDirectory("example").toFile();
        FileUtils.copyDirectory(ReaderTestSupport.EXAMPLE, folder);
        File xml = new File(folder, "publication.xml");
        FileUtils.writeStringToFile(xml, FileUtils.readFileToString(xml, "UTF-8").replace(from, to), "UTF-8");
        return ReaderTestSupport.open(folder);
    }

    @Test
    public void tappedButtonsFollowAPageLinkAndShowTheNextState() {
        TwixlReaderAndroidActivity reader = ReaderTestSupport.openExample();
        // 5001 is the multistate view that the button at 800,650 targets with nextState, as the
        // web overlay test's replacement shows.
        View multistate = reader.getInteractiveContainer().findViewById(5001);

        tap(reader, 800, 650);
        assertEquals(1, multistate.getTag(R.id.currentslide));

        tap(reader, 100, 650); // tp-pagelink://story/2
        assertEquals(1, ReaderApplication.currentArticle);
        // Link story/2 gives article index 1 and page position 1, so positions count from 0 while
        // links count from 1.
        assertEquals(1, ReaderApplication.getCurrentPagePosition());
    }

    @Test
    public void webOverlayShowsItsPageUntilItsCloseButtonIsTapped() throws Exception {
        // Replacing the button's nextState action turns the same button at 800,650 into a web
        // overlay of web.html.
        TwixlReaderAndroidActivity reader = openChangedExample("type=\"nextState\" target=\"5001\"", "type=\"webOverlay\" url=\"web.html\"");

        tap(reader, 800, 650);
        assertTrue(reader.isWeboverlayShown);
        View close = reader.mWeboverlay.findViewWithTag("closeview");
        // The overlay's first child is its WebView.
        WebView page = (WebView) reader.mWeboverlay.getChildAt(0);
        // The loaded URL must be the file path FileLocator resolves for web.html.
        assertEquals("file://" + FileLocator.getPathForUrl("web.html", reader, 0, 0, 0, false).getAbsolutePath(), shadowOf(page).getLastLoadedUrl());

        close.performClick();
        assertFalse(reader.isWeboverlayShown);
        // Closing removes the overlay from the view tree, not just hides it.
        assertEquals(null, reader.mWeboverlay.getParent());
    }

    @Test
    public void httpLinkOpensTheEmbeddedBrowserOrWithoutNetworkTheNoConnectionDialog() {
        TwixlReaderAndroidActivity reader = ReaderTestSupport.openExample();

        // An http link without external=true opens in the reader's embedded browser.
        reader.doWeblink("http://reader.example/news");
        WebView browser = (WebView) reader.mEmbeddedWebview.findViewById(R.id.wvEmbeddedBrowser);
        assertEquals("http://reader.example/news", shadowOf(browser).getLastLoadedUrl());
        assertTrue(reader.EmbeddedWebviewerShown);
        // Back closes the embedded browser and detaches it.
        reader.onBackPressed();
        assertFalse(reader.EmbeddedWebviewerShown);
        assertEquals(null, reader.mEmbeddedWebview.getParent());

        // With no active network, the same link brings up the no-connection dialog instead of the
        // browser.
        shadowOf((ConnectivityManager) reader.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        reader.doWeblink("http://reader.example/news");
        assertEquals(reader.getString(R.string.nointernetconnectionfound),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(reader.EmbeddedWebviewerShown);
    }

    @Test
    public void mailPhonePdfAndExternalBrowserLinksStartTheMatchingApps() {
        TwixlReaderAndroidActivity reader = ReaderTestSupport.openExample();

        reader.doWeblink("mailto:editor@reader.example");
        Intent mail = shadowOf(reader).getNextStartedActivity();
        // mailto keeps its URI and is sent with SENDTO.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:editor@reader.example", mail.getDataString());

        reader.doWeblink("callto:0123456");
        Intent call = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // A callto: link is rewritten to a tel: URI for the dialer.
        assertEquals("tel:0123456", call.getDataString());

        // A bare PDF name resolves through FileLocator to a local file. That file goes to an
        // external viewer with the PDF MIME type.
        reader.doWeblink("document.pdf");
        Intent pdf = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("application/pdf", pdf.getType());
        assertEquals(FileLocator.getPathForUrl("document.pdf", reader, 999, 0, 0, false).getPath(), pdf.getData().getPath());

        // external=true in the query sends an http link to an outside app instead of the embedded
        // browser.
        reader.doWeblink("http://reader.example/news?external=true");
        Intent web = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://reader.example/news?external=true", web.getDataString());
    }
}
