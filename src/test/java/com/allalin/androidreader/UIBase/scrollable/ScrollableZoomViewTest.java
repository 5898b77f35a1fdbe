package com.allalin.androidreader.UIBase.scrollable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.UIActionTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


/** The example's scrollable made 600 wide: a 300 px frame over 600x900 of content, with a mail button at 0,800. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land")
public class ScrollableZoomViewTest {

    /** A drag by dx, dy from point 150, 250 of the scrollable. */
    private static void touch(View view, float dx, float dy) {
        // Zero dx and dy make this a tap at 150,250.
        UIActionTest.drag(view, 150, 250, dx, dy);
    }

    @Test
    public void pansBothWaysUpToTheContentsEdgesAndPassesTapsToItsButtons() throws Exception {
        TwixlReaderAndroidActivity reader = UIActionTest.goTo(UIActionTest.openChangedExample("contentW=\"300\"", "contentW=\"600\""), 2, 3);
        ScrollableZoomView view = UIActionTest.onPage(reader, ScrollableZoomView.class);
        View content = view.getChildAt(0);

        // A 700 px drag up stops at -600: the 900 px content height minus the 300 px frame.
        touch(view, 0, -700);
        assertEquals(-600, content.getTranslationY(), 0);
        touch(view, 0, 0); // a tap at 150,250: content point 150,850, on the mail button
        Intent mail = shadowOf(reader).getNextStartedActivity();
        assertEquals("mailto:editor@reader.example", mail.getDataString());

        // Sideways the limit is -300 (600 wide minus 300). A second -200 drag stops there and
        // leaves y at -600.
        touch(view, -200, 0);
        assertEquals(-200, content.getTranslationX(), 0);
        touch(view, -200, 0);
        assertEquals(-300, content.getTranslationX(), 0);
        assertEquals(-600, content.getTranslationY(), 0);
    }
}
