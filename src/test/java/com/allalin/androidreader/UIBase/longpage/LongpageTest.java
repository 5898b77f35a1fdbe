package com.allalin.androidreader.UIBase.longpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.ReaderTestSupport;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.viewpager.PagingTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LongpageTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The example's long page made twice as tall: seven strips of 2/3 screen, of which three are held at a time. */
    @Test
    public void aLongPageDecodesItsStripsAndMovesThemWhileItScrolls() throws Exception {
        TwixlReaderAndroidActivity reader = ReaderTestSupport.open(PagingTest.example(tmp, "height=\"3000\"", "height=\"6000\""));
        reader.doArticleAndPageLink(2, 1, true);
        ReaderTestSupport.idle();
        LongpageScrollview longpage = (LongpageScrollview) reader.getItemAt(2);
        ViewGroup strips = (ViewGroup) ((ViewGroup) longpage.getChildAt(0)).getChildAt(0);
        ImageView first = (ImageView) strips.getChildAt(0);
        // Strip height of two thirds of the screen. Every margin asserted below is a multiple of
        // it.
        int split = (int) (ReaderApplication.height * 2 / 3d);

        // Four image views: the three held strips and, at index 3, the short last strip checked
        // below.
        assertEquals(4, strips.getChildCount());
        assertNotNull(((BitmapDrawable) first.getDrawable()).getBitmap());
        assertEquals(0, ((RelativeLayout.LayoutParams) first.getLayoutParams()).topMargin);
        // The last strip holds the image rows below the seven full ones: 750 - 7 * 93.
        assertEquals(99, ((BitmapDrawable) ((ImageView) strips.getChildAt(3)).getDrawable()).getBitmap().getHeight());

        // One pixel into the second strip. The first view has left the screen, so it moves down
        // below the other two held strips, to 3 * split.
        longpage.scrollTo(0, split + 1);
        assertEquals(3 * split, ((RelativeLayout.LayoutParams) first.getLayoutParams()).topMargin);
        // One pixel back above the boundary puts the first view back at the top.
        longpage.scrollTo(0, split - 1);
        assertEquals(0, ((RelativeLayout.LayoutParams) first.getLayoutParams()).topMargin);
        // A jump of several strips moves the held strips all the way, down and back up.
        longpage.scrollTo(0, 3 * split + 1);
        // A jump into the fourth strip moves the second view too, to 4 * split, not only the
        // first.
        assertEquals(4 * split, ((RelativeLayout.LayoutParams) strips.getChildAt(1).getLayoutParams()).topMargin);
        // Straight back to 0 after a jump of several strips.
        longpage.scrollTo(0, 0);
        assertEquals(0, ((RelativeLayout.LayoutParams) first.getLayoutParams()).topMargin);
    }
}
