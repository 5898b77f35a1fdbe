/*
 * Tests paging in the example publication. It covers horizontal swipes between articles, vertical
 * drags and snaps within an article, and links made with doArticleAndPageLink or
 * UIActionTest.goTo. The checks are on the current article and page, scroll offsets in screen
 * heights, and which articles are loaded or released. Gestures are built as MotionEvents, and the
 * main looper's fake clock is moved on by hand, with computeScroll called between steps. drag and
 * example are public and static: example copies the example folder into a JUnit temporary folder
 * with one string of publication.xml replaced.
 */
package com.allalin.androidreader.viewpager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.ReaderTestSupport;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.UIActionTest;
import com.allalin.androidreader.UIBase.longpage.LongpageScrollview;
import com.allalin.androidreader.UIBase.scrollable.ScrollableView;
import com.allalin.androidreader.core.ArticleScrollview;
import com.allalin.androidreader.core.PageImageView;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

/** Browsing the example: swiping between articles and dragging between the pages of one. */
@RunWith(RobolectricTestRunner.class)
public class PagingTest {

    /**
     * A fresh folder for each test, deleted after it, which example fills.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Drags a finger across the view, then lets it settle; Robolectric draws no frames, so computeScroll runs here. */
    public static void drag(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 5; i++) {
            // Five moves in even fifths, 10 ms apart. A drag from 300 to 20 in x passes through
            // 244, 188, 132, 76 and 20.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x1, y1, 0));
        // 60 steps of 16 ms, about a second of frames. computeScroll runs after each step so the
        // scroller moves on.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            view.computeScroll();
        }
        ReaderTestSupport.idle();
    }

    /** A copy of the example with from replaced by to in its XML. */
    public static File example(TemporaryFolder tmp, String from, String to) throws Exception {
        File folder = tmp.newFolder();
        // The example folder itself stays as it is. replace swaps every occurrence of from, and if
        // from is not found the file is written back unchanged.
        FileUtils.copyDirectory(ReaderTestSupport.EXAMPLE, folder);
        File xml = new File(folder, "publication.xml");
        FileUtils.writeStringToFile(xml, FileUtils.readFileToString(xml, "UTF-8").replace(from, to), "UTF-8");
        return folder;
    }

    @Test
    public void swipesRenderTheNewArticleWithItsNeighboursAndReleaseTheOneTwoAway() {
        TwixlReaderAndroidActivity reader = ReaderTestSupport.openExample();

        // A 280 px drag from right to left on the pager moves from article 0 to article 1.
        drag(reader.myPager, 300, 200, 20, 200);
        assertEquals(1, ReaderApplication.currentArticle);
        // The story's first page image has been decoded, and its neighbour, article 2, already
        // exists as a long page view.
        ViewGroup storyPages = (ViewGroup) reader.getItemAt(1).getChildAt(0);
        assertTrue(((PageImageView) storyPages.getChildAt(0)).isImageLoaded());
        assertTrue(reader.getItemAt(2) instanceof LongpageScrollview);

        drag(reader.myPager, 300, 200, 20, 200);
        assertEquals(2, ReaderApplication.currentArticle);
        assertEquals(1, ReaderApplication.previousArticle);
        // After the second swipe the cover is two articles away, and its skeleton entry has no
        // children left.
        assertEquals(0, reader.skeleton.get(0).getChildCount());
    }

    @Test
    public void aVerticalDragSnapsToTheNextPageOfTheArticle() {
        TwixlReaderAndroidActivity reader = ReaderTestSupport.openExample();
        reader.doArticleAndPageLink(1, 1, true);
        ReaderTestSupport.idle();
        View story = reader.getItemAt(1);

        // An upward drag of 100 px snaps a whole page: position 1, at a scroll of one screen
        // height.
        drag(story, 100, 400, 100, 300);
        assertEquals(1, ReaderApplication.getCurrentPagePosition());
        assertEquals((int) ReaderApplication.height, story.getScrollY());
    }

    /** A step back from the cover, the first page of all, leaves the cover shown. */
    @Test
    public void previousOnTheFirstPageOfAllKeepsItShown() {
        TwixlReaderAndroidActivity reader = ReaderTestSupport.openExample();
        ((ArticleScrollview) reader.getItemAt(0)).previous(true);
        ReaderTestSupport.idle();
        ViewGroup cover = (ViewGroup) reader.getItemAt(0).getChildAt(0);
        // The cover's image and multistate 5001 are still there, so the cover was not released.
        assertTrue(((PageImageView) cover.getChildAt(0)).isImageLoaded());
        assertNotNull(cover.findViewById(5001));
    }

    /** A drag as the last snap's 250 ms scroll ends scrolls at once; the page it lands on still gets its elements. */
    @Test
    public void aQuickSecondSwipeStillShowsTheNewPagesElements() {
        TwixlReaderAndroidActivity reader = UIActionTest.goTo(ReaderTestSupport.openExample(), 2, 1);
        ArticleScrollview story = (ArticleScrollview) reader.getItemAt(1);
        // One second lets the link's scroll and pending work finish before the snap under test
        // starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        story.next(true);
        // Moves the fake clock 1 ms at a time until the snap lands exactly on one screen height,
        // so the drag below starts as that scroll ends.
        for (int y = 0; y != (int) ReaderApplication.height; y = story.getScrollY()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            story.computeScroll();
        }
        // An upward drag of 200 px from 100,400.
        UIActionTest.drag(story, 100, 400, 0, -200);
        ReaderTestSupport.idle();
        assertNotNull(UIActionTest.onPage(reader, ScrollableView.class));
    }

    /** With an article put before the long read: a link to the last article releases the story, two away; then a link to the story's page. */
    private TwixlReaderAndroidActivity fromTheLastArticleToTheStory(int page) throws Exception {
        // A one-page article using the cover image is put before Longread, so links can reach 4.
        TwixlReaderAndroidActivity reader = ReaderTestSupport.open(example(tmp, "<article name=\"Longread\">",
                "<article name=\"Extra\"><page full=\"cover.png\" width=\"1024\" height=\"768\"/></article><article name=\"Longread\">"));
        // The inner goTo runs first, to 4, 1. The outer one then goes to 2 and the given page.
        return UIActionTest.goTo(UIActionTest.goTo(reader, 4, 1), 2, page);
    }

    @Test
    public void aLinkToAReleasedArticleShowsTheLinkedPage() throws Exception {
        TwixlReaderAndroidActivity reader = fromTheLastArticleToTheStory(2);
        // Page 2 is position 1, one screen height down.
        assertEquals(1, ReaderApplication.getCurrentPagePosition());
        assertEquals((int) ReaderApplication.height, reader.getItemAt(1).getScrollY());
    }

    @Test
    public void aLinkToPage3OfAReleasedArticleOpensIt() throws Exception {
        TwixlReaderAndroidActivity reader = fromTheLastArticleToTheStory(3);
        assertEquals(1, ReaderApplication.currentArticle);
        // Page 3 lies two screen heights down in the story's view.
        assertEquals(2 * (int) ReaderApplication.height, reader.getItemAt(1).getScrollY());
    }

    @Test
    public void withScrollingOffASwipeStaysOnTheArticle() throws Exception {
        // scrollEnabled="false" is added to the publication tag.
        TwixlReaderAndroidActivity reader = ReaderTestSupport.open(example(tmp, "<publication ", "<publication scrollEnabled=\"false\" "));

        // The swipe that moves to article 1 in the first test leaves both the pager item and the
        // current article at 0 here.
        drag(reader.myPager, 300, 200, 20, 200);
        assertEquals(0, reader.myPager.getCurrentItem());
        assertEquals(0, ReaderApplication.currentArticle);
    }
}
