package com.allalin.kiosk;

import static org.junit.Assert.assertEquals;

import com.allalin.androidreader.ReaderTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's store start: the publisher's server stand-in serves two products, the Play billing
 * stand-in knows the paid one's price, and the launcher opens the store; its screen is saved as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class KioskStartTest {

    @Test
    public void startShowsTheStore() throws Exception {
        // The store is started and stopped inside the test, which has no setUp or tearDown.
        KioskTestSupport.startStore();
        KioskActivity store = KioskTestSupport.openStore();
        assertEquals(2, KioskActivity.adapter.getCount());

        // The class's native graphics mode and qualifiers make this a real rendering at 1024x768
        // dp, landscape, mdpi.
        ReaderTestSupport.saveScreen(store, "store-screen.png");
        KioskTestSupport.stop();
    }
}
