package com.allalin.androidreader;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Publication;

/**
 * Plays the "Movie" extra over the whole screen with playback controls, from the "position"
 * extra in milliseconds. It closes when the movie ends, or on back.
 */
public class MovieFullScreen extends Activity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

	private Movie movie;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TMLog.ed(getClass(), "onCreate");
		// Back in the reader, the next autoplay pass then skips fullscreen movies, so an autoplay
		// fullscreen movie does not start again at once.
		TwixlReaderAndroidActivity.showMovieFullScreen = false;
		// Callers must put a Movie under "Movie"; both onCreate and onPrepared read it without a
		// check.
		movie = (Movie) getIntent().getSerializableExtra("Movie");

		VideoView videoview = new VideoView(this);
		FrameLayout layout = new FrameLayout(this);
		layout.setBackgroundColor(Color.BLACK);
		// Wrap-content and centred on black, so the video keeps its own size and the rest of the
		// screen stays black.
		layout.addView(videoview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setContentView(layout);

		// The movie is found as UIMovie finds it.
		String url = movie.getUrl();
		// Remote URLs are streamed, a magazine app reads from its assets, and any other app reads
		// from the file FileLocator resolves.
		if (url.startsWith("http://") || url.startsWith("https://")) {
			videoview.setVideoPath(url);
		} else if (ReaderApplication.appType == Publication.Type.magazine) {
			videoview.setVideoURI(Uri.parse("file:///android_asset/magazine/" + url));
		} else {
			videoview.setVideoPath(FileLocator.getPathForUrl(url, this, 0, 0.0, 0.0, false).toString());
		}
		videoview.setMediaController(new MediaController(this));
		videoview.setOnPreparedListener(this);
		videoview.setOnCompletionListener(this);
		// Seeks before starting, so playback continues where the inline movie was; without the
		// extra it starts at 0 ms.
		videoview.seekTo(getIntent().getIntExtra("position", 0));
		videoview.start();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		TMLog.ed(getClass(), "onPrepared");
		// A looping movie never completes, so only back closes it.
		mp.setLooping(movie.isLoop());
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		TMLog.ed(getClass(), "onCompletion");
		finish();
	}
}
