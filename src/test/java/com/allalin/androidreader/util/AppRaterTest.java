/*
 * Checks that the rating dialog appears only once both the launch count and the days since first
 * launch pass AppRater's thresholds, and not again after it has been declined. ShadowAlertDialog's
 * latest dialog serves as the signal of a prompt.
 */
package com.allalin.androidreader.util;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.AlertDialog;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.ReaderTestSupport;
import com.allalin.androidreader.TwixlReaderAndroidActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {

    @Test
    public void theReaderAsksForARatingOnlyAfterEnoughLaunchesAndDays() {
        // Turns on rating in the app's properties before the reader starts.
        ReaderApplication.properties.put("allowAppRating", true);
        TwixlReaderAndroidActivity reader = ReaderTestSupport.openExample();
        for (int i = 1; i < AppRater.LAUNCHES_UNTIL_PROMPT; i++) {
            AppRater.app_launched(reader);
        }
        assertNull("enough launches, but too soon", ShadowAlertDialog.getLatestAlertDialog());

        // A first launch one day beyond DAYS_UNTIL_PROMPT, in milliseconds. With 7 days, for
        // example, that is 8 * 86,400,000 ms ago.
        long daysAgo = System.currentTimeMillis() - (AppRater.DAYS_UNTIL_PROMPT + 1) * 24L * 60 * 60 * 1000;
        // commit writes synchronously, so the reader opened next reads this date.
        reader.getSharedPreferences("apprater", 0).edit().putLong("date_firstlaunch", daysAgo).commit();
        reader = ReaderTestSupport.openExample();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(prompt);

        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ReaderTestSupport.idle();
        AppRater.app_launched(reader);
        // assertSame shows no new dialog was built, because the latest one is still the dialog
        // that was declined.
        assertSame("declined, so never asked again", prompt, ShadowAlertDialog.getLatestAlertDialog());
    }
}
