/*
 * Tests the top bar using taps synthesised on a Robolectric reader's page views. It covers showing
 * and hiding the bar, its contents list and Back entry, and a bookmark kept across two readers
 * opened in turn. Views are looked up by class and text in the activity's static root with a
 * depth-first search. tap is public so that other tests can use it.
 */
package com.allalin.androidreader.topbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.ReaderTestSupport;
import com.allalin.androidreader.TwixlReaderAndroidActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The bar a tap on an empty spot of a page brings up: title, contents, bookmark and back. */
@RunWith(RobolectricTestRunner.class)
public class UITopbarTest {

    /** Taps the view at x, y and waits for the bar's animation delay. */
    public static void tap(View view, float x, float y) {
        // Both events take t as their down time. The up follows 50 ms later, far below the
        // platform's long-press timeout.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // 400 ms of fake time runs the bar's delayed work without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** The first view under root of the given class, or with the given text. */
    private static <T extends View> T find(View root, Class<T> type, String text) {
        // The cast to TextView happens only when text is given. A non-null text with a type that
        // is not a TextView would fail the cast.
        if (type.isInstance(root) && (text == null || ((TextView) root).getText().toString().equals(text))) {
            return type.cast(root);
        }
        // The search is depth first over children in order, so the first match in that order is
        // returned, or null if there is none.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens the example on the story, whose first page has a free spot at its top left corner, and taps there. */
    private static TwixlReaderAndroidActivity openWithTopbar() {
        TwixlReaderAndroidActivity reader = ReaderTestSupport.openExample();
        // Links to 1, 1 and idles so the page's views exist before the tap.
        reader.doArticleAndPageLink(1, 1, true);
        ReaderTestSupport.idle();
        tap(reader.getItemAt(1), 5, 5);
        return reader;
    }

    @Test
    public void aTapOnAnEmptySpotShowsTheBarWithTheTitleAndASecondHidesIt() {
        TwixlReaderAndroidActivity reader = openWithTopbar();
        // topbar and root are static on the activity, so they are read without the instance.
        assertTrue(TwixlReaderAndroidActivity.topbar.isVisible());
        assertTrue(find(TwixlReaderAndroidActivity.root, TextView.class, "The story").isShown());

        // The same tap a second time hides the bar.
        tap(reader.getItemAt(1), 5, 5);
        assertFalse(TwixlReaderAndroidActivity.topbar.isVisible());
    }

    @Test
    public void theContentsOpenAnotherArticleAndBackReturnsToThePageBefore() {
        TwixlReaderAndroidActivity reader = openWithTopbar();
        find(TwixlReaderAndroidActivity.root, TextView.class, "Contents").performClick();
        ListView toc = find(TwixlReaderAndroidActivity.root, ListView.class, null);
        // Row 2 of the list is the article the item click below opens.
        assertEquals("A long read", toc.getAdapter().getItem(2));

        // performItemClick takes a view, a position and an id. No row view is needed here, so null
        // is passed.
        toc.performItemClick(null, 2, 2);
        assertEquals(2, ReaderApplication.currentArticle);
        assertEquals(2, reader.myPager.getCurrentItem());
        assertFalse(toc.isShown());

        // Back returns to the article the contents list was opened from, 1.
        find(TwixlReaderAndroidActivity.root, TextView.class, "Back").performClick();
        assertEquals(1, ReaderApplication.currentArticle);
        assertEquals(1, reader.myPager.getCurrentItem());
    }

    @Test
    public void aBookmarkSurvivesARestartOfTheReader() {
        openWithTopbar();
        find(TwixlReaderAndroidActivity.root, TextView.class, "Bookmark").performClick();

        // This opens a second reader in the same test, so the Bookmarked label can only come from
        // what the first one saved.
        openWithTopbar();
        assertTrue(find(TwixlReaderAndroidActivity.root, TextView.class, "Bookmarked").isShown());
        find(TwixlReaderAndroidActivity.root, TextView.class, "Contents").performClick();
        // When bookmarked, the story's row is prefixed with a star, U+2605, and a space.
        assertEquals("\u2605 The story", find(TwixlReaderAndroidActivity.root, ListView.class, null).getAdapter().getItem(1));
    }
}
