/*
 * Checks the publication's background music. It must play looping once the reader opens, fall
 * silent while a page sound plays, resume when that sound is paused, and play again after a move
 * to another article.
 */
package com.allalin.androidreader.UIBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.ReaderTestSupport;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.topbar.UITopbarTest;
import com.allalin.androidreader.viewpager.PagingTest;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UIBackgroundMusicTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void theMusicPlaysPausesWhileASoundPlaysAndComesBackOnTheNextArticle() throws Exception {
        // The backgroundMusic attribute is added to the publication tag.
        File folder = PagingTest.example(tmp, "<publication ", "<publication backgroundMusic=\"music.mp3\" ");
        // The example's sound file is copied to music.mp3, so the music has real data.
        FileUtils.copyFile(new File(folder, "sound.mp3"), new File(folder, "music.mp3"));
        File files = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        final List<MediaPlayer> music = new ArrayList<MediaPlayer>();
        for (String name : new String[] {"music.mp3", "sound.mp3"}) {
            // ShadowMediaPlayer only loads sources it has media info for, so both files get a 1000
            // ms entry under their paths in the files folder.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(files, name).getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // Every MediaPlayer created is recorded; the first one is the background music, made when
        // the reader opens.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> music.add(player));

        TwixlReaderAndroidActivity reader = ReaderTestSupport.open(folder);
        MediaPlayer player = music.get(0);
        assertEquals(DataSource.toDataSource(new File(files, "music.mp3").getPath()), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());

        reader.doArticleAndPageLink(1, 1, true);
        ReaderTestSupport.idle();
        // This taps the sound at 750,150 on the story's first page, which silences the music.
        UITopbarTest.tap(reader.getItemAt(1), (float) (ReaderApplication.offsetX + 750 * ReaderApplication.scale),
                (float) (ReaderApplication.offsetY + 150 * ReaderApplication.scale));
        assertFalse(player.isPlaying());
        UISound.createAudio(reader, UISound.mSound, 0); // the sound pauses, as a second tap does
        assertTrue(player.isPlaying());
        UISound.createAudio(reader, UISound.mSound, 0); // and resumes
        assertFalse(player.isPlaying());

        // Moving to the third article brings the music back, even though the sound was last left
        // playing.
        reader.doArticleAndPageLink(2, 1, true);
        assertTrue(player.isPlaying());
    }
}
