package com.allalin.androidreader.UIBase;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Publication;

/**
 * The publication's background music, looping while the reader is shown. It is silent while a
 * sound or movie plays and while the activity is paused. Static, so it keeps playing across the
 * recreation of the activity.
 */
public class UIBackgroundMusic {

	private static MediaPlayer player;
	private static String playerUrl;
	private static boolean otherAudioPlaying;
	/**
	 * Music plays only while both flags are false and a player exists; resume checks all three.
	 */
	private static boolean activityPaused;

	/**
	 * Music already set up for the same file keeps its position, e.g. after a rotation.
	 */
	public static void setup(TwixlReaderAndroidActivity activity, int article) {
		TMLog.ed(UIBackgroundMusic.class, "setup article " + article);
		String url = TwixlReaderAndroidActivity.publicationsettings.getBackgroundMusic();
		// Same file and a live player: return without touching it, so the position is kept.
		if (player != null && url.equals(playerUrl)) {
			return;
		}
		if (player != null) {
			// The old player is released before the new file replaces it.
			player.release();
			player = null;
		}
		playerUrl = url;
		// The new track is not held silent by a sound that started before it.
		otherAudioPlaying = false;
		// An empty name means no music: player stays null, so pause and resume do nothing.
		if (url.equals("")) {
			return;
		}
		try {
			player = new MediaPlayer();
			if (ReaderApplication.appType == Publication.Type.magazine) {
				// An asset may lie inside the package file, so it is read through the descriptor
				// with its offset and length.
				AssetFileDescriptor afd = ReaderApplication.getAppContext().getAssets().openFd("magazine/" + url);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			} else {
				player.setDataSource(FileLocator.getPathForUrl(url, activity, 0, 0.0, 0.0, false).toString());
			}
			player.setLooping(true);
			// prepare is synchronous, so resume can start the player straight away.
			player.prepare();
			// resume rather than start, so a paused activity or a playing sound keeps it silent.
			resume();
		} catch (Exception e) {
			TMLog.e(UIBackgroundMusic.class, "Failed to play background music " + url, e);
			// With player null, the next setup tries again, even for the same file.
			player = null;
		}
	}

	/**
	 * A new article stops the sounds and movies of the one left, so the music comes back.
	 */
	public static void pageChanged(int article) {
		TMLog.ed(UIBackgroundMusic.class, "pageChanged " + article);
		otherAudioStopped();
	}

	public static void otherAudioStarted() {
		TMLog.ed(UIBackgroundMusic.class, "otherAudioStarted");
		otherAudioPlaying = true;
		pause();
	}

	public static void otherAudioStopped() {
		TMLog.ed(UIBackgroundMusic.class, "otherAudioStopped");
		otherAudioPlaying = false;
		resume();
	}

	public static void onActivityPause() {
		TMLog.ed(UIBackgroundMusic.class, "onActivityPause");
		activityPaused = true;
		pause();
	}

	public static void onActivityResume() {
		TMLog.ed(UIBackgroundMusic.class, "onActivityResume");
		activityPaused = false;
		resume();
	}

	private static void pause() {
		if (player != null && player.isPlaying()) {
			player.pause();
		}
	}

	private static void resume() {
		if (player != null && !otherAudioPlaying && !activityPaused && !player.isPlaying()) {
			player.start();
		}
	}
}
