package com.allalin.androidreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.allalin.server.PublisherServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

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
        PublisherServer server = PublisherServer.start(0, new File("target/server"));
        ReaderApplication.properties.put("serverUrl", "http://127.0.0.1:" + server.getPort());
        TwixlReaderAndroidActivity reader = ReaderTestSupport.openExample();

        assertTrue(TwixlReaderAndroidActivity.articles.size() >= 3);
        assertEquals(TwixlReaderAndroidActivity.articles.size(), reader.myPager.getAdapter().getCount());

        View screen = reader.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        FileOutputStream out = new FileOutputStream("target/first-screen.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        server.stop();
    }
}
