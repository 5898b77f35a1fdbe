package com.allalin.androidreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.allalin.server.PublisherServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The README's start: with the publisher's server stand-in running, the launcher opens the example in
 * the reader; the first screen is saved as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class LandingActivityTest {

    @Test
    public void startReachesTheReaderWithTheExample() throws Exception {
        // The reader gets its URL from getPort, so it reaches whichever port the server is
        // actually on.
        PublisherServer server = PublisherServer.start(0, new File("target/server"));
        ReaderApplication.properties.put("serverUrl", "http://127.0.0.1:" + server.getPort());
        TwixlReaderAndroidActivity reader = ReaderTestSupport.openExample();

        // Every article needs its own pager page, so the adapter count must equal the article
        // count.
        assertTrue(TwixlReaderAndroidActivity.articles.size() >= 3);
        assertEquals(TwixlReaderAndroidActivity.articles.size(), reader.myPager.getAdapter().getCount());

        ReaderTestSupport.saveScreen(reader, "first-screen.png");
        // The server is only stopped when the assertions before it pass.
        server.stop();
    }
}
