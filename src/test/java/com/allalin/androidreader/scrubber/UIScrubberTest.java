/*
 * Starts the reader as a library host would, with extras asking for the old scrubber, on a screen
 * at least 600 dp wide. Then it checks three things: a tap on a page shows the scrubber, a click
 * on one of its entries opens that article, and 5 seconds of fake time hide the scrubber again.
 */
package com.allalin.androidreader.scrubber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.ReaderTestSupport;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.topbar.UITopbarTest;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;

/** The old bottom scrubber, which a library host asks for on tablets. */
@RunWith(RobolectricTestRunner.class)
public class UIScrubberTest {

    @Test
    @Config(qualifiers = "sw600dp")
    public void aTapShowsTheScrubberWhichOpensTheChosenArticleAndHidesAfterItsTimeout() throws Exception {
        // The example is copied under the app's external files dir as library, the name the
        // appPath extra passes.
        FileUtils.copyDirectory(ReaderTestSupport.EXAMPLE, new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "library"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TwixlReaderAndroidActivity.class)
                .putExtra("appType", "library").putExtra("appPath", "library").putExtra("useOldScrubber", true);
        TwixlReaderAndroidActivity reader = ReaderTestSupport.start(intent);
        reader.doArticleAndPageLink(1, 1, true);
        ReaderTestSupport.idle();
        UIScrubber scrubber = (UIScrubber) reader.findViewById(R.id.oldScrubberBottomBar);

        // The tap at 5,5 on article 1's view uses the topbar test's helper, so the looper is idled
        // for the show delay.
        UITopbarTest.tap(reader.getItemAt(1), 5, 5);
        assertTrue(scrubber.isShown());
        ((ViewGroup) scrubber.getChildAt(0)).getChildAt(2).performClick();
        assertEquals(2, ReaderApplication.currentArticle);
        assertEquals(2, reader.myPager.getCurrentItem());

        // Five seconds of fake time on the main looper let the scrubber's hide timeout run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertFalse(scrubber.isShown());
    }
}
