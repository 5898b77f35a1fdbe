/*
 * Runs the reader under Robolectric against a publisher server that leaves each batch it receives
 * as a file in a temporary folder. The first test reads two pages, runs the stop handling, and
 * checks three things: the provider's cursors are closed, both tables are emptied, and one batch
 * holds the session and both views tied by its id. The second test dispatches while nothing
 * listens on the server's port and checks that the rows come back as NEW. It then restarts the
 * server on that port and checks that the rows go out. rows reads the database directly, and
 * waitFor turns the main looper until a condition holds.
 */
package com.allalin.androidreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.allalin.androidreader.viewpager.PagingTest;
import com.allalin.kiosk.analytics.TMAnalytics;
import com.allalin.kiosk.database.TMAnalyticsContentProvider;
import com.allalin.server.PublisherServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Sessions and page views recorded while reading go to the stand-in server in one batch. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Each test starts its own server, and stopServer stops it after the test.
     */
    private PublisherServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void readingTwoPagesSendsTheSessionAndItsViewsInOneBatch() throws Exception {
        File data = temp.newFolder();
        // The port is read back from the server, and the server URL then uses it.
        server = PublisherServer.start(0, data);
        ReaderApplication.properties.put("serverUrl", "http://127.0.0.1:" + server.getPort());

        TwixlReaderAndroidActivity reader = ReaderTestSupport.openExample();
        // Swipes to the second page; the two page views are stored at once, but no session row is
        // written yet.
        PagingTest.drag(reader.myPager, 300, 200, 20, 200);
        assertEquals(0, rows("sessions", null));
        assertEquals(2, rows("views", null));

        // What the reader's onStop does.
        Robolectric.setupContentProvider(CursorKeepingProvider.class, TMAnalyticsContentProvider.AUTHORITY);
        // The list is static, so it is cleared before this run's queries.
        CursorKeepingProvider.cursors.clear();
        Analytics.onStop();
        // Both tables being empty means the batch was taken and its rows were deleted.
        waitFor(() -> rows("sessions", null) + rows("views", null) == 0);
        // One query per table, sessions and views.
        assertEquals(2, CursorKeepingProvider.cursors.size());
        for (Cursor cursor : CursorKeepingProvider.cursors) {
            assertTrue(cursor.isClosed());
        }

        String[] batches = data.list();
        // Exactly one batch file, so the sessions and views went out together.
        assertEquals(1, batches.length);
        JSONObject batch = new JSONObject(new String(Files.readAllBytes(new File(data, batches[0]).toPath()), "UTF-8"));
        JSONArray sessions = batch.getJSONArray("sessions");
        JSONArray views = batch.getJSONArray("views");
        assertEquals(1, sessions.length());
        assertEquals("0/1", views.getJSONObject(0).getString("page"));
        assertEquals("1/1", views.getJSONObject(1).getString("page"));
        String session = sessions.getJSONObject(0).getString("session");
        assertEquals(session, views.getJSONObject(0).getString("session"));
        assertEquals(session, views.getJSONObject(1).getString("session"));
    }

    @Test
    public void rowsRefusedWhileTheServerIsDownGoOutOnTheNextDispatch() throws Exception {
        File data = temp.newFolder();
        server = PublisherServer.start(0, data);
        int port = server.getPort();
        // Stopping the server leaves nothing listening at that port, so the send fails.
        server.stop();
        ReaderApplication.properties.put("serverUrl", "http://127.0.0.1:" + port);

        ReaderTestSupport.openExample();
        Analytics.trackPageView(false, "weblink", "http://example.com/");
        TMAnalytics.dispatch(RuntimeEnvironment.getApplication(), false);
        // dispatch has already marked the rows BUSY before returning, so none of them is NEW.
        assertEquals(0, rows("views", "status = 0"));
        // After the failed send, both views are NEW (status 0) again.
        waitFor(() -> rows("views", "status = 0") == 2);

        // Restarts on the same port, so the URL set above reaches it.
        server = PublisherServer.start(port, data);
        TMAnalytics.dispatch(RuntimeEnvironment.getApplication(), false);
        // The second dispatch sends the rows, they are deleted, and one batch file results.
        waitFor(() -> rows("views", null) == 0);
        assertEquals(1, data.list().length);
    }

    /** The analytics provider, keeping the cursors that it hands out. */
    public static class CursorKeepingProvider extends TMAnalyticsContentProvider {
        /**
         * Static, so the test can reach the cursors from the provider instance that Robolectric
         * creates.
         */
        static final List<Cursor> cursors = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
            cursors.add(cursor);
            return cursor;
        }
    }

    /** Counts rows in the provider's database, whatever their status unless a selection is given. */
    private static long rows(String table, String selection) {
        // Opens the file read-only, bypassing the provider, whose queries would see NEW rows only.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("analytics.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        long count = DatabaseUtils.queryNumEntries(db, table, selection);
        db.close();
        return count;
    }

    /** Runs the main looper while the send runs on its background thread. */
    private static void waitFor(BooleanSupplier done) {
        // Fails after 10 seconds; each turn idles the main looper so that results posted by the
        // background send can run.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ReaderTestSupport.idle();
        }
    }
}
