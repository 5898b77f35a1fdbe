/*
 * Tests the movie and sound elements on the example's story pages, reached with UIActionTest's
 * helpers. UIMovie and UINestedMovie keep their playing view and controls in static fields, and
 * UISound keeps its stream the same way. Assertions read those fields after a tap or drag.
 * ShadowMediaPlayer must hold media info for a sound's resolved path before the player can load
 * it.
 */
package com.allalin.androidreader.UIBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.MovieFullScreen;
import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.ReaderTestSupport;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.scrollable.ScrollableView;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.model.Sound;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

/** Movies and sounds of the example's story page 1: movie at 100,100 480x270, sound at 700,100. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land")
public class UIMovieTest {

    @Test
    public void tappedMoviePlaysInlineAndItsFullscreenButtonGoesOnAtTheSamePosition() {
        // goTo takes 1-based numbers, so article 2 is the story.
        TwixlReaderAndroidActivity reader = UIActionTest.goTo(ReaderTestSupport.openExample(), 2, 1);

        // 300,200 falls inside the movie's 480x270 box, which starts at 100,100.
        UIActionTest.tap(reader, 300, 200);
        ShadowVideoView video = shadowOf(UIMovie.videoview);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(View.VISIBLE, UIMovie.videocontrols.getVisibility());

        // The position set here must reach the fullscreen activity through the intent's position
        // extra.
        UIMovie.videoview.seekTo(1500);
        UIMovie.videocontrols.findViewById(R.id.ibFullscreen).performClick();
        Intent intent = shadowOf(reader).getNextStartedActivity();
        assertEquals(MovieFullScreen.class.getName(), intent.getComponent().getClassName());
        assertEquals(1500, intent.getIntExtra("position", 0));
        assertEquals(1, ((Movie) intent.getSerializableExtra("Movie")).getId());

        MovieFullScreen screen = Robolectric.buildActivity(MovieFullScreen.class, intent).setup().get();
        // The fullscreen layout is the content view's first child, and its own first child is the
        // VideoView.
        FrameLayout layout = (FrameLayout) ((FrameLayout) screen.findViewById(android.R.id.content)).getChildAt(0);
        VideoView fullscreen = (VideoView) layout.getChildAt(0);
        ShadowVideoView full = shadowOf(fullscreen);
        assertEquals(1500, fullscreen.getCurrentPosition());
        assertEquals(ShadowVideoView.START, full.getCurrentVideoState());
        // Completing the movie closes the fullscreen screen.
        full.getOnCompletionListener().onCompletion(null);
        assertTrue(screen.isFinishing());
    }

    /** Story page 3's scrollable at 100,100 holds movie 3 at its top, 300x200. */
    @Test
    public void tappedMovieInAScrollablePlaysInItsPlaceWithControls() {
        TwixlReaderAndroidActivity reader = UIActionTest.goTo(ReaderTestSupport.openExample(), 2, 3);
        View placeholder = reader.getInteractiveContainer().findViewWithTag("Placeholder3");

        // Drag coordinates are pixels on the scrollable view itself. 150,100 lies inside the
        // 300x200 movie at its top.
        UIActionTest.drag(UIActionTest.onPage(reader, ScrollableView.class), 150, 100, 0, 0);
        assertEquals(ShadowVideoView.START, shadowOf(UINestedMovie.mTvMovie).getCurrentVideoState());
        assertEquals(placeholder.getParent(), UINestedMovie.mTvMovie.getParent());
        // The movie takes the placeholder's parent and the same layout params, so it plays exactly
        // in its place.
        assertEquals(placeholder.getLayoutParams(), UINestedMovie.mTvMovie.getLayoutParams());
        assertEquals(placeholder.getParent(), UINestedMovie.videocontrols.getParent());
        assertEquals(View.VISIBLE, UINestedMovie.videocontrols.getVisibility());
    }

    @Test
    public void autoplayMovieStartsOnlyAfterItsDelay() throws Exception {
        // The edit gives the movie autoplay with a 3 second delay.
        TwixlReaderAndroidActivity reader = UIActionTest.goTo(UIActionTest.openChangedExample("url=\"movie.mp4\"", "url=\"movie.mp4\" autoplay=\"true\" delay=\"3\""), 2, 1);

        assertFalse(ShadowVideoView.START == shadowOf(UIMovie.videoview).getCurrentVideoState());
        // The wait is in real time, and idle afterwards runs what was posted once the delay had
        // passed.
        Thread.sleep(3500);
        ReaderTestSupport.idle();
        assertEquals(ShadowVideoView.START, shadowOf(UIMovie.videoview).getCurrentVideoState());
    }

    @Test
    public void magazineMoviesPlayTheBundledFile() {
        TwixlReaderAndroidActivity reader = UIActionTest.goTo(ReaderTestSupport.openExample(), 2, 1);
        // appType is static, so the old value is restored in finally for later tests.
        Publication.Type type = ReaderApplication.appType;
        try {
            ReaderApplication.appType = Publication.Type.magazine;
            UIActionTest.tap(reader, 300, 200);
            // In magazine mode, the movie URL points into the app's bundled assets.
            assertEquals("file:///android_asset/magazine/movie.mp4", shadowOf(UIMovie.videoview).getVideoURIString());
            // The normal mode is restored for navigation; magazine mode is set again only for the
            // drag.
            ReaderApplication.appType = type;
            UIActionTest.goTo(reader, 2, 3);
            ReaderApplication.appType = Publication.Type.magazine;
            UIActionTest.drag(UIActionTest.onPage(reader, ScrollableView.class), 150, 100, 0, 0);
            assertEquals("file:///android_asset/magazine/movie.mp4", shadowOf(UINestedMovie.mTvMovie).getVideoURIString());
        } finally {
            ReaderApplication.appType = type;
        }
    }

    @Test
    public void tappedSoundPlaysAndASecondTapPausesIt() {
        TwixlReaderAndroidActivity reader = UIActionTest.goTo(ReaderTestSupport.openExample(), 2, 1);
        // Media info is registered under the same path FileLocator resolves, so it matches the
        // file the player is given.
        String sound = FileLocator.getPathForUrl("sound.mp3", reader, 0, 0.0, 0.0, false).toString();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound), new ShadowMediaPlayer.MediaInfo(5000, 0));

        UIActionTest.tap(reader, 750, 150);
        assertTrue(UISound.audiostream.isPlaying());

        UIActionTest.tap(reader, 750, 150);
        assertFalse(UISound.audiostream.isPlaying());
    }

    @Test
    public void aSoundThatFailedToLoadIsLoadedAgainOnTheNextTap() {
        TwixlReaderAndroidActivity reader = UIActionTest.goTo(ReaderTestSupport.openExample(), 2, 1);
        UIActionTest.tap(reader, 750, 150); // the player knows no sound.mp3 yet: loading fails
        assertFalse(UISound.audiostream.isPlaying());

        String sound = FileLocator.getPathForUrl("sound.mp3", reader, 0, 0.0, 0.0, false).toString();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Once the media info exists, the next tap loads the sound again rather than keeping the
        // failed state.
        UIActionTest.tap(reader, 750, 150);
        assertTrue(UISound.audiostream.isPlaying());
    }

    /** A second sound, 4, below the first; resumes with a delay come from autoplay sounds. */
    @Test
    public void aDelayedResumeDoesNotStartTheSoundThatTookOver() throws Exception {
        // Adds sound 4 at 700,300, below sound 1 at 700,100; both use sound.mp3.
        TwixlReaderAndroidActivity reader = UIActionTest.goTo(UIActionTest.openChangedExample("url=\"sound.mp3\"/>",
                "url=\"sound.mp3\"/><sound id=\"4\" x=\"700\" y=\"300\" w=\"100\" h=\"100\" url=\"sound.mp3\"/>"), 2, 1);
        String sound = FileLocator.getPathForUrl("sound.mp3", reader, 0, 0.0, 0.0, false).toString();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound), new ShadowMediaPlayer.MediaInfo(5000, 0));
        UIActionTest.tap(reader, 750, 150);
        Sound first = UISound.mSound;
        UISound.createAudio(reader, first, 0); // paused
        UISound.createAudio(reader, first, 2); // to resume in 2 s

        // Tapping sound 4 makes it the sound in UISound's shared stream.
        UIActionTest.tap(reader, 750, 350);
        UISound.createAudio(reader, UISound.mSound, 0); // sound 4 paused
        Thread.sleep(2500);
        // After the 2 s delay has passed, the stream, now paused on sound 4, must still be silent.
        assertFalse(UISound.audiostream.isPlaying());
    }
}
