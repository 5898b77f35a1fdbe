/*
 * Plays one sound at a time through a single static MediaPlayer and remembers which Sound owns it.
 * createAudio first asks UIMovie to stop a movie, then either loads and prepares a different
 * sound, replacing a playing player, or, for the same sound id, toggles between pause and resume.
 * Background music is told when this audio starts or stops, and each newly loaded sound is
 * reported to analytics. Magazine apps read sounds from bundled assets and others from a
 * FileLocator path; stopSound releases a playing player and forgets the sound.
 */
package com.allalin.androidreader.UIBase;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.allalin.androidreader.Analytics;
import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.model.Sound;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class UISound {

    public static MediaPlayer audiostream;
    /**
     * Holds the current Sound by reference; delayed start tasks compare against it, so replacing
     * or clearing it cancels their effect.
     */
    public static Sound mSound;

    public static void createAudio(
            final TwixlReaderAndroidActivity activity, final Sound sound, final int delay) {

        TMLog.ed(UISound.class, "createAudio");

        UIMovie uiMovie = new UIMovie();
        uiMovie.stopMovieBecauseSoundStarted(activity);

        // First click
        if (mSound == null || (sound.getId() != mSound.getId())) {
            // Set before loading so a retap during the delay counts as the same sound; it is
            // cleared again if loading fails.
            mSound = sound;

            // Only a playing player is stopped and released; a paused or finished one is kept and
            // reset for reuse.
            if (audiostream != null && audiostream.isPlaying()) {
                audiostream.stop();
                audiostream.release();
                audiostream = null;
            }

            if (audiostream == null) {
                audiostream = new MediaPlayer();
            } else {
                audiostream.reset();
            }

            try {

                loadSoundFromStorage(activity, sound);

                audiostream.prepare();
                UIBackgroundMusic.otherAudioStarted();

                trackAnalytics(sound);

                audiostream
                        .setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                            public void onPrepared(MediaPlayer mp) {
                                // The delay is in seconds and runs on a Timer thread: a delay of 2
                                // starts playback after 2000 ms, and only if this sound is still
                                // current.
                                if (delay > 0) {
                                    new Timer().schedule(new TimerTask() {
                                        public void run() {
                                            // Not if another sound or a stop has replaced it meanwhile.
                                            if (mSound == sound) {
                                                audiostream.start();
                                            }
                                        }
                                    }, delay * 1000);
                                } else {
                                    audiostream.start();
                                }
                                mp.setLooping(sound.isLoop());
                            }

                        });
                audiostream
                        .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                            public void onCompletion(MediaPlayer mp) {

                                // A looping sound never completes, so only a one-shot sound gives
                                // the background music its turn back.
                                if (!mp.isLooping()) {
                                    UIBackgroundMusic.otherAudioStopped();
                                }
                            }

                        });

            } catch (Exception e) {
                TMLog.e(UISound.class, "Error in creating audio stream");
                // Clearing the sound makes the next tap retry the load rather than toggle a broken
                // player.
                mSound = null;
            }
        } else {
            // Same sound again: pause it if playing, otherwise resume

            if (audiostream != null) {
                // Same sound tapped again: pausing hands audio back to background music, and
                // resuming takes it again before the optional delay.
                if (audiostream.isPlaying()) {
                    audiostream.pause();

                    UIBackgroundMusic.otherAudioStopped();
                } else {
                    UIBackgroundMusic.otherAudioStarted();
                    if (delay > 0) {
                        new Timer().schedule(new TimerTask() {
                            public void run() {
                                if (mSound == sound) {
                                    audiostream.start();
                                }
                            }
                        }, delay * 1000);
                    } else {
                        audiostream.start();
                    }
                }
            }
        }
    }

    public static void stopSound() {
        // Only a playing player is released; a paused player and its sound stay in place.
        if (audiostream != null && audiostream.isPlaying()) {
            audiostream.stop();
            audiostream.release();
            audiostream = null;
            mSound = null;
        }
    }

    private static void trackAnalytics(Sound sound) {

        TMLog.ed(UISound.class, "trackAnalytics");

        String analyticsName = sound.getAnalyticsName();
        String id = Integer.toString(sound.getId());
        // An empty analytics name falls back to the id, e.g. id 12 is reported as "sound" and
        // "12".
        Analytics.trackPageView(false,
                new String[]{
                        "sound",
                        !analyticsName.equals("") ? analyticsName : id
                }
        );
    }

    private static void loadSoundFromStorage(
            TwixlReaderAndroidActivity activity, Sound sound) throws IOException {

        TMLog.ed(UISound.class, "loadSoundFromStorage");

        if (ReaderApplication.appType == Publication.Type.magazine) {

            AssetFileDescriptor afd = ReaderApplication.getAppContext().getAssets().openFd("magazine/" + sound.getUrl());
            // The offset and length select the sound inside the packaged asset file; the
            // descriptor is closed once the data source holds it.
            audiostream.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
        } else {
            audiostream.setDataSource(
                    FileLocator.getPathForUrl(
                            sound.getUrl(), activity, 0, 0.0, 0.0, false
                    ).toString()
            );
        }
    }
}
