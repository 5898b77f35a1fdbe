/*
 * Checks in Robolectric that the image sequence on story page 3 steps through its frames and wraps
 * round. It reads the top left pixel of the shown bitmap, then moves the main looper's fake clock
 * on before the next read.
 */
package com.allalin.androidreader.UIBase.imagesequence;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.allalin.androidreader.ReaderTestSupport;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.UIActionTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The example's sequence on story page 3: frames/1.png red, 2.png green, 3.png blue, 10 a second, looping. */
@RunWith(RobolectricTestRunner.class)
public class UIImageSequenceTest {

    @Test
    public void showsItsFramesInNameOrderAndLoops() {
        TwixlReaderAndroidActivity reader = UIActionTest.goTo(ReaderTestSupport.openExample(), 2, 3);
        UIImageSequence sequence = UIActionTest.onPage(reader, UIImageSequence.class);

        // There are four reads for three frames. The fourth expects red again, so the test passes
        // only if the sequence goes back to its first frame after the third.
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.RED};
        for (int color : colors) {
            assertEquals(color, ((BitmapDrawable) sequence.getDrawable()).getBitmap().getPixel(0, 0));
            // 100 ms is one frame at 10 a second. idleFor runs the delayed main-thread tasks due
            // in that span without real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
