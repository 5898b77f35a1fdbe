/*
 * Drives the cover's multistate with synthetic taps, double taps and drags, and checks several
 * things: the state index the view keeps in its R.id.currentslide tag, its timer, an autoplay
 * sound or movie in a state, and its fullscreen layout. Most tests open a copy of the example with
 * one piece of XML swapped for another through UIActionTest.openChangedExample. The field reader
 * holds the reader in use so that touch and doubleTap can reach it. Timer tests pair real sleeps
 * with ReaderTestSupport.idle so that posted work runs before the tag is read.
 */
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
import com.allalin.androidreader.UIBase.UIMovie;
import com.allalin.androidreader.UIBase.UISound;
import com.allalin.androidreader.model.Movie;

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

    /**
     * Each test sets this before calling touch or doubleTap, since touch reads the current
     * article's scroll view from it.
     */
    private TwixlReaderAndroidActivity reader;

    /** One touch event on the current page at XML point x, y (scale 1, no offsets here), t ms after down. */
    private void touch(int action, long down, long t, float x, float y) {
        // The events go to the page's scroll view, not to the flipper, so they reach the
        // multistate through normal touch dispatch. The last argument, 0, is the meta state.
        reader.getScrollView(ReaderApplication.currentArticle).dispatchTouchEvent(MotionEvent.obtain(down, down + t, action, x, y, 0));
    }

    private void doubleTap(float x, float y) {
        // Each tap lasts 50 ms and the second starts 150 ms after the first, well inside the
        // platform's default 300 ms double-tap timeout.
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, 0, x, y);
        touch(MotionEvent.ACTION_UP, down, 50, x, y);
        touch(MotionEvent.ACTION_DOWN, down, 150, x, y);
        touch(MotionEvent.ACTION_UP, down, 200, x, y);
        // Runs what the gesture posted to the main looper before the caller reads any layout.
        ReaderTestSupport.idle();
    }

    @Test
    public void stateChangesOnASwipeStartingItsAutoplaySoundAndOnItsTimer() throws Exception {
        // Turns the self-closing tag of the state whose full image is state2.png into an element
        // holding an autoplaying sound.
        reader = UIActionTest.openChangedExample("full=\"state2.png\"/>",
                "full=\"state2.png\"><sound id=\"9\" x=\"0\" y=\"0\" w=\"9\" h=\"9\" url=\"sound.mp3\" auto=\"true\"/></state>");
        // ShadowMediaPlayer needs media info registered for a data source before a player on that
        // source can prepare. Here it is keyed on the path FileLocator gives and describes a 5000
        // ms track with no preparation delay.
        String sound = FileLocator.getPathForUrl("sound.mp3", reader, 0, 0.0, 0.0, false).toString();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // The flipper carries the multistate's XML id, 5001, as its view id.
        View vf = reader.getInteractiveContainer().findViewById(5001);

        // To the right: the previous state, wrapping round to the last.
        UIActionTest.drag(reader.getScrollView(ReaderApplication.currentArticle), 400, 250, 200, 0);
        ReaderTestSupport.idle();
        // With two states, stepping back from index 0 wraps to 1, the state that holds the sound.
        assertEquals(1, vf.getTag(R.id.currentslide));
        // audiostream is static, so the sound started by the state change can be checked without a
        // handle to it.
        assertTrue(UISound.audiostream.isPlaying());

        UIActionTest.tap(reader, 500, 300); // tapPlayPause: starts the timer, which moves on at once
        // The timer steps from 1 to 0, wrapping forward past the last state. The sleep and idle
        // let that step land before the tag is read.
        Thread.sleep(200);
        ReaderTestSupport.idle();
        assertEquals(0, vf.getTag(R.id.currentslide));
    }

    /** Looping, as an autoplay without loop stops by itself at the last state. */
    @Test
    public void tapPausesAnAutoplayingMultistateAndASecondTapGoesOn() throws Exception {
        // The interval drops to 1000 ms so that the 1500 ms wait below spans at least one step.
        reader = UIActionTest.openChangedExample("interval=\"2000\"", "interval=\"1000\" autoPlay=\"true\" loop=\"true\"");
        View vf = reader.getInteractiveContainer().findViewById(5001);

        UIActionTest.tap(reader, 500, 300);
        // The state shown when the tap paused the flipper, kept as the boxed Integer the tag
        // holds.
        Object paused = vf.getTag(R.id.currentslide);
        // 1500 ms is longer than the 1000 ms interval, so a flipper that was still running would
        // have moved on.
        Thread.sleep(1500);
        ReaderTestSupport.idle();
        assertEquals(paused, vf.getTag(R.id.currentslide));

        UIActionTest.tap(reader, 500, 300);
        Thread.sleep(200);
        ReaderTestSupport.idle();
        // With two states, resuming moves one step on: 0 becomes 1 and 1 becomes 0.
        assertEquals(1 - (Integer) paused, vf.getTag(R.id.currentslide));
    }

    /** Buttons at 784,100 and 784,250 step back without and with the action's loop. */
    @Test
    public void previousStateAtTheFirstStateWrapsOnlyWhenTheActionLoops() throws Exception {
        // The same taps and expected results are used with the multistate's loop off and on. This
        // shows the wrap follows the action's loop, not the multistate's.
        for (String loop : new String[] {"false", "true"}) {
            // Adds two buttons before the multistate, each 200 by 100 at x 784. The point 880,150
            // hits the upper one, whose previousState has no loop, and 880,300 hits the lower one,
            // whose action loops.
            reader = UIActionTest.openChangedExample("<multistate id=\"5001\"", "<button x=\"784\" y=\"100\" w=\"200\" h=\"100\"><action type=\"previousState\" target=\"5001\"/></button>"
                    + "<button x=\"784\" y=\"250\" w=\"200\" h=\"100\"><action type=\"previousState\" target=\"5001\" loop=\"true\"/></button><multistate loop=\"" + loop + "\" id=\"5001\"");
            View vf = reader.getInteractiveContainer().findViewById(5001);

            UIActionTest.tap(reader, 880, 150);
            // At state 0, a previousState without loop leaves the index at 0.
            assertEquals(0, vf.getTag(R.id.currentslide));
            UIActionTest.tap(reader, 880, 300);
            // With loop, it wraps from 0 to the last of the two states, index 1.
            assertEquals(1, vf.getTag(R.id.currentslide));
        }
    }

    /** Story page 3's multistate 5002 with an autoplay movie in its first state, reached by a link from the cover. */
    @Test
    public void aLinkFromTheCoverKeepsTheMovieOfTheLinkedPagesMultistate() throws Exception {
        // Adds an autoplay movie with id 9 inside state a of multistate 5002, then goes from the
        // cover to 2, 3 through UIActionTest.goTo.
        reader = UIActionTest.goTo(UIActionTest.openChangedExample("<state name=\"a\" file=\"state1.png\" full=\"state1.png\"/>",
                "<state name=\"a\" file=\"state1.png\" full=\"state1.png\"><movie id=\"9\" x=\"0\" y=\"0\" w=\"90\" h=\"90\" url=\"movie.mp4\" autoplay=\"true\"/></state>"), 2, 3);

        // The shared movie container has to sit in the interactive container now shown and carry
        // the model of movie 9.
        assertEquals(reader.getInteractiveContainer(), UIMovie.globalmoviecontainer.getParent());
        assertEquals(9, ((Movie) UIMovie.globalmoviecontainer.getTag()).getId());
    }

    /** Multistate 5002 names no initial slide; with its second state unnamed it still starts at the first. */
    @Test
    public void aStateWithoutANameIsNotTakenForTheInitialSlide() throws Exception {
        // Dropping name="b" leaves that state with no name.
        reader = UIActionTest.goTo(UIActionTest.openChangedExample("<state name=\"b\" ", "<state "), 2, 3);
        assertEquals(0, reader.getInteractiveContainer().findViewById(5002).getTag(R.id.currentslide));
    }

    @Test
    public void doubleTapGoesFullscreenAndBack() {
        reader = ReaderTestSupport.openExample();
        // Fullscreen is read from the activity's isMultistateFullscreen and from the layout params
        // of the flipper and of its indicator. The indicator is found by the tag "multistate"
        // followed by the id.
        MultistateViewFlipper vf = (MultistateViewFlipper) reader.getInteractiveContainer().findViewById(5001);
        View indicator = reader.getInteractiveContainer().findViewWithTag("multistate5001");

        // The point 500,300 lies inside multistate 5001, which spans 312 to 712 across and 100 to
        // 400 down.
        doubleTap(500, 300);
        assertTrue(reader.isMultistateFullscreen);
        assertEquals((int) ReaderApplication.width, vf.getLayoutParams().width);
        // 36 dp converted to pixels. The indicator's top margin is expected to sit this far above
        // the bottom edge.
        int bar = (int) (36 * ReaderApplication.screenDensity);
        assertEquals((int) ReaderApplication.height - bar, ((RelativeLayout.LayoutParams) indicator.getLayoutParams()).topMargin);

        // Back leaves fullscreen and restores the XML frame: 400 wide, 100 from the top.
        reader.onBackPressed();
        assertFalse(reader.isMultistateFullscreen);
        assertEquals(400, vf.getLayoutParams().width);
        assertEquals(100, ((RelativeLayout.LayoutParams) vf.getLayoutParams()).topMargin);

        // Multistate 5002 on story page 3: its fullscreen indicator sits at the bottom of that page.
        UIActionTest.goTo(reader, 2, 3);
        // The point 750,550 on that page falls on multistate 5002.
        doubleTap(750, 550);
        indicator = reader.getInteractiveContainer().findViewWithTag("multistate5002");
        // The expected top is three screen heights less the bar. Page 3's bottom edge lies three
        // heights down the article's content, so the margin is counted from the top of the
        // content.
        assertEquals(3 * (int) ReaderApplication.height - bar, ((RelativeLayout.LayoutParams) indicator.getLayoutParams()).topMargin);
    }
}
