/*
 * Drives the reader through opening a publication and checks the model and layout it ends with.
 * Each test uses the shared example folder, or a copy in a temporary folder with one text
 * replacement in its XML. It opens that through ReaderTestSupport, which resets the reader's
 * static state first. The assertions then read static fields of the reader activity and
 * ReaderApplication. These describe only the last publication opened, so every test must open
 * before it asserts.
 */
package com.allalin.androidreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;

import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.util.VersionUtil;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;

/** Opening a publication: choosing the XML, parsing it and laying the reader out. */
@RunWith(RobolectricTestRunner.class)
public class PublicationOpeningTest {

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so edited copies of the
     * example never reach another test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A copy of the example whose publication.xml, with from replaced by to, is saved as xmlName. */
    private File example(String xmlName, String from, String to) throws IOException {
        File folder = tmp.newFolder();
        FileUtils.copyDirectory(ReaderTestSupport.EXAMPLE, folder);
        File xml = new File(folder, "publication.xml");
        String text = FileUtils.readFileToString(xml, "UTF-8").replace(from, to);
        // The original is deleted before the write. If xmlName differs, the folder then holds only
        // the renamed XML; if it is publication.xml, the write recreates the file.
        xml.delete();
        FileUtils.writeStringToFile(new File(folder, xmlName), text, "UTF-8");
        return folder;
    }

    /** Starts the reader in mode appType on a copy of folder under appPath in the app's files folder. */
    private TwixlReaderAndroidActivity openAs(String appType, String appPath, File folder) throws IOException {
        // Unlike ReaderTestSupport.open, the copy goes to a subfolder named appPath, and the
        // reader is started directly rather than through the launcher.
        FileUtils.copyDirectory(folder, new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), appPath));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TwixlReaderAndroidActivity.class);
        // The appType and appPath extras choose the reader's mode and the folder it reads from.
        return ReaderTestSupport.start(intent.putExtra("appType", appType).putExtra("appPath", appPath));
    }

    @Test
    public void exampleLaysOutOneContainerPerArticleAsTallAsItsPages() {
        TwixlReaderAndroidActivity reader = ReaderTestSupport.openExample();
        // The example has three articles, so the pager holds three pages.
        assertEquals(3, reader.myPager.getAdapter().getCount());
        // The pager gives the containers it holds its own size, so the layout is read from a fresh pass.
        reader.clearViewsAndMakeSkeleton();

        assertEquals(3, reader.skeleton.size());
        // The first article is one page, so its container is one screen height; the second, three
        // pages, is three screen heights.
        assertEquals((int) ReaderApplication.height, reader.skeleton.get(0).getLayoutParams().height);
        assertEquals((int) (3 * ReaderApplication.height), reader.skeleton.get(1).getLayoutParams().height);
        // The third height is a length of 3000 XML units, scaled and rounded, plus the top offset.
        // On the default screen this is 3000 × 320/768 = 1250, plus 21.67, cast to 1271.
        assertEquals((int) (Math.round(3000 * ReaderApplication.scale) + ReaderApplication.offsetY), reader.skeleton.get(2).getLayoutParams().height);
        assertEquals("The story", TwixlReaderAndroidActivity.json_articles.get(1).getTitle());
        assertTrue(TwixlReaderAndroidActivity.publicationsettings.isValidPublication());
    }

    /** Default screen 320x470 portrait: the 1024x768 iPad XML is fitted by its 768 side and centred vertically. */
    @Test
    public void scaleAndOffsetsFollowTheXmlOnAPortraitScreen() {
        ReaderTestSupport.openExample();

        // The 768 side fits the 320 px width, so scale is 320/768 ≈ 0.4167 and nothing is left
        // over horizontally.
        assertEquals(320 / 768.0, ReaderApplication.scale, 1e-9);
        assertEquals(0, ReaderApplication.offsetX, 1e-9);
        // The 1024 side becomes 426.67 px. The remaining 43.33 px of the 470 is split evenly,
        // giving 21.67 above.
        assertEquals((470 - 1024 * 320 / 768.0) / 2, ReaderApplication.offsetY, 1e-9);
    }

    /** A 1280x800 tablet XML on a 1280x800 screen: scale 1, and the 48 px system bar correction is letterboxed. */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void scaleAndOffsetsFollowTheXmlOnALandscapeScreen() throws IOException {
        // Empty from and to leave the text as it was, so only the file name changes. The reader
        // must find the XML under that name.
        ReaderTestSupport.open(example("publication_1280x800.xml", "", ""));

        assertEquals("publication_1280x800.xml", TwixlReaderAndroidActivity.publicationFilename);
        assertEquals(1, ReaderApplication.scale, 1e-9);
        assertEquals(0, ReaderApplication.offsetX, 1e-9);
        // With scale 1 the XML fills the screen exactly, and the 24 px top offset is half of the
        // 48 px correction.
        assertEquals(24, ReaderApplication.offsetY, 1e-9);
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void previewPicksTheBestFittingXmlInItsFolder() throws IOException {
        File folder = example("publication.xml", "", "");
        // All three candidates are byte copies of the 1024x768 XML, so only their names differ.
        FileUtils.copyFile(new File(folder, "publication.xml"), new File(folder, "publication_667x375.xml"));
        FileUtils.copyFile(new File(folder, "publication.xml"), new File(folder, "publication_2560x1600.xml"));

        TwixlReaderAndroidActivity reader = openAs("preview", "preview", folder);

        assertEquals(Publication.Type.preview, ReaderApplication.appType);
        assertEquals("publication_667x375.xml", TwixlReaderAndroidActivity.publicationFilename);
        // The contents say 1024x768, so these dimensions must come from the chosen file's name.
        assertEquals(667, reader.xmlWidth);
        assertEquals(375, reader.xmlHeight);
        assertEquals(3, reader.skeleton.size());
    }

    @Test
    public void rightToLeftPublicationOpensOnItsLastArticle() throws IOException {
        // Flipping the reading direction makes the reader start on the last of three articles,
        // index 2, and the pager follows.
        TwixlReaderAndroidActivity reader = ReaderTestSupport.open(example("publication.xml", "left-to-right", "right-to-left"));

        assertEquals(2, ReaderApplication.currentArticle);
        assertEquals(2, reader.myPager.getCurrentItem());
    }

    /** The model goes through a real parcel; the XML is broken before recreation, so a new parse would fail. */
    @Test
    public void recreatedReaderTakesItsModelFromTheSavedState() throws IOException {
        TwixlReaderAndroidActivity first = ReaderTestSupport.openExample();
        Bundle state = new Bundle();
        first.onSaveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        // Writing the bundle into a Parcel and reading it back forces the model through real
        // parcelling. Without this, the same objects would just be handed over in memory.
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The test's class loader lets the bundle resolve the app's parcelable classes.
        Bundle restored = parcel.readBundle(getClass().getClassLoader());
        // This list is kept to prove below that the model after recreation is a new object.
        ArrayList<?> before = TwixlReaderAndroidActivity.articles;
        // Overwritten XML would make any new parse fail and end the activity, as the malformed-XML
        // test shows. So the activity not finishing shows the model came from the saved state.
        FileUtils.writeStringToFile(new File(first.getExternalFilesDir(null), "publication.xml"), "broken", "UTF-8");

        // setup(restored) hands the parcelled state to the new activity's creation.
        TwixlReaderAndroidActivity second = Robolectric.buildActivity(TwixlReaderAndroidActivity.class, first.getIntent()).setup(restored).get();
        ReaderTestSupport.idle();

        assertFalse(second.isFinishing());
        assertNotSame(before, TwixlReaderAndroidActivity.articles);
        assertEquals(3, TwixlReaderAndroidActivity.articles.size());
        assertEquals(3, second.skeleton.size());
        assertEquals(3, second.myPager.getAdapter().getCount());
    }

    /** The cover's button links to the story's second page, a PDF page; showing it renders the page into the cache. */
    @Test
    public void pdfPageIsRenderedIntoTheRenderCache() {
        TwixlReaderAndroidActivity reader = ReaderTestSupport.openExample();

        // The link is followed directly, without a tap.
        reader.checkForTpPagelink("tp-pagelink://story/2");
        ReaderTestSupport.idle();

        File[] rendered = new File(FileLocator.rootFolder, "external/pdf").listFiles();
        // Exactly one non-empty file must be rendered, under the FileLocator root in external/pdf.
        assertEquals(1, rendered.length);
        assertTrue(rendered[0].getName().startsWith("document.pdf_0_"));
        assertTrue(rendered[0].length() > 0);
    }

    @Test
    public void libraryModeTellsItsHostTheApplicationLoaded() throws IOException {
        openAs("library", "library", ReaderTestSupport.EXAMPLE);

        boolean loaded = false;
        // Every broadcast sent so far is scanned, since others may come before the one checked.
        for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // The host's broadcast uses the package name as its action and carries
            // load_application in its action extra.
            loaded |= RuntimeEnvironment.getApplication().getPackageName().equals(broadcast.getAction())
                    && "load_application".equals(broadcast.getStringExtra("action"));
        }
        assertTrue(loaded);
    }

    @Test
    public void exploreEditionShowsTheExpireBarFor6500Ms() {
        // The edition is set in the shared properties before the reader opens.
        ReaderApplication.properties.put("productEdition", "explore");
        TwixlReaderAndroidActivity reader = ReaderTestSupport.openExample();
        View expireBar = reader.findViewById(R.id.rlAnyoyingMessageContainer);

        assertEquals(View.VISIBLE, expireBar.getVisibility());
        // The bar is still shown at 6400 ms and gone 100 ms later, which pins its delay to between
        // 6400 and 6500 ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6400));
        assertEquals(View.VISIBLE, expireBar.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.GONE, expireBar.getVisibility());
    }

    @Test
    public void publicationOfANewerPublisherBuildShowsTheVersionWarning() throws IOException {
        // VersionUtil's shown state is shared between tests, so it is reset before the assertion
        // reads it.
        VersionUtil.resetDidShow();
        // publisherBuild 101, in place of the example's 100, is enough to bring up the warning.
        ReaderTestSupport.open(example("publication.xml", "publisherBuild=\"100\"", "publisherBuild=\"101\""));

        assertTrue(VersionUtil.isShowing());
    }

    @Test
    public void malformedXmlEndsOnTheErrorScreenWithItsMessage() throws IOException {
        // Removing the closing tag makes the XML malformed.
        TwixlReaderAndroidActivity reader = ReaderTestSupport.open(example("publication.xml", "</publication>", ""));

        Intent error = shadowOf(reader).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
        // The error message names the file that could not be read.
        assertTrue(error.getStringExtra("extraErrorMessage").startsWith("The publication could not be read (publication.xml)"));
        assertTrue(reader.isFinishing());
    }
}
