package com.allalin.androidreader.UIBase.multistate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.ReaderTestSupport;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.UIActionTest;
import com.allalin.androidreader.UIBase.UISound;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;


/** The example cover's multistate 5001 at 312,100 (400x300), states "one" and "two", crossfading in 300 ms. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land")
public class MultistateViewFlipperTest {

    private TwixlReaderAndroidActivity reader;

    /** One touch event on the current page at XML point x, y (scale 1, no offsets here), t ms after down. */
    private void touch(int action, long down, long t, float x, float y) {
        reader.getScrollView(ReaderApplication.currentArticle).dispatchTouchEvent(MotionEvent.obtain(down, down + t, action, x, y, 0));
    }

    @Test
    public void stateChangesOnASwipeStartingItsAutoplaySoundAndOnItsTimer() throws Exception {
        reader = UIActionTest.openChangedExample("full=\"state2.png\"/>",
                "full=\"state2.png\"><sound id=\"9\" x=\"0\" y=\"0\" w=\"9\" h=\"9\" url=\"sound.mp3\" auto=\"true\"/></state>");
        String sound = FileLocator.getPathForUrl("sound.mp3", reader, 0, 0.0, 0.0, false).toString();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound), new ShadowMediaPlayer.MediaInfo(5000, 0));
        View vf = reader.getInteractiveContainer().findViewById(5001);

        // To the right: the previous state, wrapping round to the last.
        UIActionTest.drag(reader.getScrollView(ReaderApplication.currentArticle), 400, 250, 200, 0);
        ReaderTestSupport.idle();
        assertEquals(1, vf.getTag(R.id.currentslide));
        assertTrue(UISound.audiostream.isPlaying());

        UIActionTest.tap(reader, 500, 300); // tapPlayPause: starts the timer, which moves on at once
        Thread.sleep(200);
        ReaderTestSupport.idle();
        assertEquals(0, vf.getTag(R.id.currentslide));
    }

    @Test
    public void doubleTapGoesFullscreenAndBack() {
        reader = ReaderTestSupport.openExample();
        MultistateViewFlipper vf = (MultistateViewFlipper) reader.getInteractiveContainer().findViewById(5001);
        View indicator = reader.getInteractiveContainer().findViewWithTag("multistate5001");

        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, 0, 500, 300);
        touch(MotionEvent.ACTION_UP, down, 50, 500, 300);
        touch(MotionEvent.ACTION_DOWN, down, 150, 500, 300);
        touch(MotionEvent.ACTION_UP, down, 200, 500, 300);
        ReaderTestSupport.idle();
        assertTrue(reader.isMultistateFullscreen);
        assertEquals((int) ReaderApplication.width, vf.getLayoutParams().width);
        int bar = (int) (36 * ReaderApplication.screenDensity);
        assertEquals((int) ReaderApplication.height - bar, ((RelativeLayout.LayoutParams) indicator.getLayoutParams()).topMargin);

        reader.onBackPressed();
        assertFalse(reader.isMultistateFullscreen);
        assertEquals(400, vf.getLayoutParams().width);
        assertEquals(100, ((RelativeLayout.LayoutParams) vf.getLayoutParams()).topMargin);
    }
}
