/*
 * Checks the error screen end to end. A plain activity launches it through ErrorActivity.start,
 * and the screen built from that intent must show the message. Its report button must send the log
 * file as an attachment, and that file must exist.
 */
package com.allalin.androidreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.allalin.androidreader.extra.TMLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ErrorActivityTest {

    @Test
    public void showsTheMessageAndReportsAProblemWithTheLogAttached() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        ErrorActivity.start(from, "The publication could not be read");
        // Under Robolectric, start only records the intent. It is taken back here so the error
        // screen is built from exactly what start produced.
        Intent started = shadowOf(from).getNextStartedActivity();

        ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class, started).setup().get();
        assertEquals("The publication could not be read", ((TextView) error.findViewById(R.id.errorLayoutMessage)).getText().toString());

        error.findViewById(R.id.buttonReport).performClick();
        // The button starts an intent that carries the real send intent under EXTRA_INTENT, as a
        // chooser does, so the test unwraps it first.
        Intent mail = shadowOf(error).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        File log = new File(error.getExternalFilesDir(null), TMLog.LOG_FILE);
        // The attachment is a file URI of the log in the app's external files folder.
        assertEquals(Uri.parse("file://" + log), mail.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue("the message was flushed to the attached log", log.exists());
    }
}
