package com.allalin.androidreader.UIBase.scrollable;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.UIActionTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


/** The example's scrollable on story page 3: a 300 px frame over 900 px of content, here with paging on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land")
public class ScrollableViewTest {

    /** Drags a finger on the scrollable from y by distance (up when negative) and returns where it settles. */
    private static int drag(ScrollableView view, float y, float distance) {
        // Starts at x 150, inside the 300 px frame, and moves vertically only.
        UIActionTest.drag(view, 150, y, 0, distance);
        view.computeScroll(); // nothing draws here, which would end the smooth scroll
        return view.getScrollY();
    }

    /**
     * Frames of 300 px over 900: a long paging drag up shows the next frame, up to the last, and a
     * long drag down the previous one; a short drag snaps back to the frame shown.
     */
    @Test
    public void longDragsPageThroughTheContentAndBackAndShortDragsSnapBack() throws Exception {
        TwixlReaderAndroidActivity reader = UIActionTest.goTo(UIActionTest.openChangedExample("showScrollbars=\"true\">", "enablePaging=\"true\">"), 2, 3);
        ScrollableView view = UIActionTest.onPage(reader, ScrollableView.class);
        // The interactive layer lies over the image strips.
        ViewGroup layers = (ViewGroup) view.getChildAt(0);
        assertEquals(ScrollableInteractiveContainer.class, layers.getChildAt(1).getClass());

        // From 0, a 200 px drag up (two thirds of a frame) pages on to 300.
        assertEquals(300, drag(view, 250, -200));
        assertEquals(600, drag(view, 250, -200));
        // 600 is the last frame (900 - 300), so a further drag up stays there.
        assertEquals(600, drag(view, 250, -200));
        // 50 px down is a short drag and snaps back to 600.
        assertEquals(600, drag(view, 50, 50));
        assertEquals(300, drag(view, 50, 200));
        // 50 px up from 300 is also short and snaps back.
        assertEquals(300, drag(view, 250, -50));
        assertEquals(0, drag(view, 50, 200));
    }
}
