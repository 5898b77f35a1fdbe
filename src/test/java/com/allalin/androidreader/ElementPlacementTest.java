package com.allalin.androidreader;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.allalin.androidreader.UIBase.UIActionTest;
import com.allalin.androidreader.core.PageImageView;
import com.allalin.androidreader.viewpager.PagingTest;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * A 1024x768 publication on a wider screen: scale 800/768, offsetX 106.67. Elements go where their
 * tap areas are, offsetX + x * scale across and page * height + offsetY + y * scale down.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class ElementPlacementTest {

    /**
     * Every kind is placed at 100,100 with size 50, so all of them expect the same left and top.
     */
    private static final String ELEMENTS = "<button x=\"100\" y=\"100\" w=\"50\" h=\"50\"/>"
            + "<sound id=\"7\" x=\"100\" y=\"100\" w=\"50\" h=\"50\" url=\"sound.mp3\"/>"
            + "<movie id=\"8\" x=\"100\" y=\"100\" w=\"50\" h=\"50\" url=\"movie.mp4\" autoplay=\"true\"/>"
            + "<imagesequence x=\"100\" y=\"100\" w=\"50\" h=\"50\" basepath=\"frames\" framerate=\"10\"/>"
            + "<scrollable x=\"100\" y=\"100\" w=\"50\" h=\"50\" file=\"scroll.png\" contentW=\"50\" contentH=\"150\"/>"
            + "<webviewer x=\"100\" y=\"100\" w=\"50\" h=\"50\" url=\"web.html\"/>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Each kind at 100,100 on story page 2 and on the long page; with the debug overlays on, the movie has one too. */
    @Test
    public void elementsOnPage2AndOnALongPageSitOverTheirTapAreas() throws Exception {
        // With the overlays on, the movie gets an overlay of its own, giving 7 views from 6 kinds.
        ReaderApplication.properties.put("showInteractiveElements", true);
        File folder = PagingTest.example(tmp, "<webviewer x=\"100\" y=\"400\" w=\"400\" h=\"300\" url=\"web.html\"/>", ELEMENTS);
        File xml = new File(folder, "publication.xml");
        // The long page's self-closing tag becomes an open one, so ELEMENTS becomes its children.
        FileUtils.writeStringToFile(xml, FileUtils.readFileToString(xml, "UTF-8").replace("longPage=\"true\"/>", "longPage=\"true\">" + ELEMENTS + "</page>"), "UTF-8");

        TwixlReaderAndroidActivity reader = UIActionTest.goTo(ReaderTestSupport.open(folder), 2, 2);
        // One 800 pixel page above, plus 100 * 800 / 768 = 104.17, giving 104.
        assertAt(reader.getInteractiveContainer(), 800 + 104);
        // On the long page no page lies above, so only the 104 remains.
        assertAt(UIActionTest.goTo(reader, 3, 1).getInteractiveContainer(), 104);
    }

    /** The movie and its overlay, the sound area, button, image sequence, scrollable and web viewer. */
    private static void assertAt(ViewGroup container, int top) {
        int elements = 0;
        for (int i = 0; i < container.getChildCount(); i++) {
            View view = container.getChildAt(i);
            // PageImageView children are the page images, not elements, and are not counted.
            if (!(view instanceof PageImageView)) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                // 106.67 + 100 * 800 / 768 = 210.83, which is 211 when rounded.
                assertEquals(view + " left", 211, params.leftMargin);
                assertEquals(view + " top", top, params.topMargin);
                elements++;
            }
        }
        // Six kinds of element plus the movie's overlay.
        assertEquals(7, elements);
    }
}
