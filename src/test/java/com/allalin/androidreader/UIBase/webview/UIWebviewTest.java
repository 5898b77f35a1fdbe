/*
 * Checks the web viewer on the example page reached by goTo 2, 2. It loads web.html from the
 * publication's files, and after a link to another page it has been switched to about:blank and
 * its layout taken out of the view tree.
 */
package com.allalin.androidreader.UIBase.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderTestSupport;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.UIActionTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UIWebviewTest {

    /** The example's story page 2 has a web viewer on web.html; leaving the page unloads it. */
    @Test
    public void webViewerLoadsItsUrlAndIsUnloadedWhenThePageIsLeft() {
        TwixlReaderAndroidActivity reader = UIActionTest.goTo(ReaderTestSupport.openExample(), 2, 2);

        ViewGroup container = reader.getInteractiveContainer();
        // The viewer's layout is taken as the last child of the interactive container. The viewer
        // itself sits four ViewGroups down inside it.
        ViewGroup layout = (ViewGroup) container.getChildAt(container.getChildCount() - 1);
        UIWebview webview = (UIWebview) ((ViewGroup) ((ViewGroup) ((ViewGroup) layout.getChildAt(0)).getChildAt(0)).getChildAt(0)).getChildAt(0);
        String file = FileLocator.getPathForUrl("web.html", reader, 0, 0, 0, false).getAbsolutePath();
        assertEquals("file://" + file, shadowOf(webview).getLastLoadedUrl());

        reader.doArticleAndPageLink(1, 3, true);
        assertEquals("about:blank", shadowOf(webview).getLastLoadedUrl());
        // The same layout object is checked, so a null parent means it was removed rather than
        // replaced.
        assertTrue(layout.getParent() == null);
    }
}
