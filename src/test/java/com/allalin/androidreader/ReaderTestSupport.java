package com.allalin.androidreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.View;

import com.allalin.androidreader.model.Publication;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/** Opens publications in the reader the way the launcher does, and runs what it posts. */
public class ReaderTestSupport {

    /**
     * This path is relative to the working directory the tests run in.
     */
    public static final File EXAMPLE = new File("src/test/example");

    public static TwixlReaderAndroidActivity openExample() {
        return open(EXAMPLE);
    }

    /** Copies the folder into the app's files folder and starts the launcher, which opens the reader. */
    public static TwixlReaderAndroidActivity open(File publicationFolder) {
        try {
            // The folder's contents land directly in the root of the external files folder; openAs
            // uses a subfolder instead.
            FileUtils.copyDirectory(publicationFolder, RuntimeEnvironment.getApplication().getExternalFilesDir(null));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        // The launcher only starts the reader, so the reader is built here from the intent the
        // launcher recorded.
        return start(shadowOf(landing).getNextStartedActivity());
    }

    /** Starts the reader with the intent from a clean state, then waits for the parse and render. */
    public static TwixlReaderAndroidActivity start(Intent intent) {
        // The reader keeps its model in statics that outlive one activity. Without clearing them,
        // a previous test's articles, map or file name would carry over.
        TwixlReaderAndroidActivity.articles = new ArrayList<>();
        TwixlReaderAndroidActivity.json_articles = new ArrayList<>();
        TwixlReaderAndroidActivity.publicationsettings = new Publication();
        TwixlReaderAndroidActivity.publicationFilename = "publication.xml";
        ReaderApplication.currentArticle = 0;
        ReaderApplication.articlemap = new SparseIntArray();
        FileLocator.reset();
        // The singleton is destroyed first so that init binds it to this test's application.
        ImageLoader.getInstance().destroy();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(RuntimeEnvironment.getApplication()));
        TwixlReaderAndroidActivity activity = Robolectric.buildActivity(TwixlReaderAndroidActivity.class, intent).setup().get();
        // This waits up to 10 s for the adapter, which appears once parsing is done, or for
        // finishing on the error path. On timeout it returns anyway, and the caller's asserts
        // report the failure.
        for (long end = System.currentTimeMillis() + 10000; activity.myPager.getAdapter() == null && !activity.isFinishing()
                && System.currentTimeMillis() < end; ) {
            idle();
        }
        // One more pass runs what the new adapter posted.
        idle();
        return activity;
    }

    /** Draws the activity's window into a PNG file under target/. */
    public static void saveScreen(Activity activity, String name) throws IOException {
        View screen = activity.getWindow().getDecorView();
        // The window must already be laid out, because a width or height of 0 makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File("target", name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Runs the main looper until it stays quiet while background tasks finish. */
    public static void idle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The looper counts as done only after 5 quiet rounds in a row, 20 ms apart, so background
        // threads have time to post late. Any busy round resets the count, and a looper that never
        // goes quiet keeps this loop running.
        for (int quiet = 0; quiet < 5; ) {
            looper.idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            quiet = looper.isIdle() ? quiet + 1 : 0;
        }
    }
}
