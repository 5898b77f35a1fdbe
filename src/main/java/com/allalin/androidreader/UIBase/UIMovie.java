/*
 * Builds and runs the inline movie player for a Movie on an article page. createMovie works out
 * the frame's position and size, reads the video's own width and height from file metadata to fit
 * its aspect ratio, and puts a VideoView into a new container. Depending on the movie, it also
 * adds a control bar and a close button, then inserts the container into the page. Static fields
 * hold one shared current movie, its view, container, controls and countdown timer, and the
 * playing and fullscreen flags, so every instance and the static methods act on the same player.
 * stopMovie resets that shared state, after which most callers remove the container from the
 * scroll view's first child. Fullscreen playback is handed to the MovieFullScreen activity through
 * an Intent carrying the movie and a start position.
 */
package com.allalin.androidreader.UIBase;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.allalin.androidreader.Analytics;
import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.MovieFullScreen;
import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Publication;

import java.util.Timer;
import java.util.TimerTask;

/**
 * An instance records the movie, activity and delay of its last createMovie call, and acts as the
 * touch, prepared, completion and close-click listener for the view it builds.
 */
public class UIMovie implements View.OnTouchListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, View.OnClickListener {

	/**
	 * Light grey with alpha 60 of 255, so the video stays visible under the control bar.
	 */
	private int MOVIE_CONTROLS_BACKGROUND_COLOR = Color.argb(60, 163, 163, 163);
	/**
	 * Seconds to wait before playback starts; handed to startMovie.
	 */
	private int mDelay;
	private Movie mMovie;
	private TwixlReaderAndroidActivity mActivity;

	/**
	 * Resource ids of the control views; setIds fills them and initMovieControls looks the views
	 * up by them.
	 */
	private int rsbSeekbar;
	private int rtvProgressCurrent;
	private int rtvProgressLeft;
	private int ribPlayPause;
	private int ribFullscreen;

	/**
	 * Static, so pauseMovie and every instance reach the same view; each new createMovie replaces
	 * it.
	 */
	protected static VideoView videoview;
	/**
	 * Layout type of the last created movie; handleMultistateMovies checks it.
	 */
	private static MovieLayoutType parentType;
	/**
	 * Set in createMovie before the player is even prepared, and cleared only by stopMovie.
	 */
	public static boolean isMoviePlaying;
	public static boolean isMovieFullscreen;
	public static CountDownTimer timer;

	/**
	 * A fresh Movie means no current movie; createMovie compares ids against it to skip rebuilding
	 * the same movie.
	 */
	public static Movie currentMovie = new Movie();
	public static RelativeLayout videocontrols;
	public static RelativeLayout globalmoviecontainer;
	public static MediaController ctlr;

	/**
	 * Time of the last touch that was acted on; onTouch ignores touches within 200 ms of it.
	 */
	private long previous;
	/**
	 * Non-null only once addCloseButton has run; onTouch hides the controls only when it exists.
	 */
	private ImageView closeview;

	public static enum MovieLayoutType {
		VANILLA, MULTISTATE, SCROLLABLE
	}

	/**
	 * Returns the new container, or null when a movie with the same id is already current. nestedX
	 * and nestedY are the parent's offset, used only for MULTISTATE and SCROLLABLE.
	 */
	public RelativeLayout createMovie(TwixlReaderAndroidActivity activity, Movie m, MovieLayoutType layouttype, int nestedX, int nestedY, RelativeLayout interactiveContainter, int delay) {
		TMLog.ed(getClass(), "createMovie");
		this.mActivity = activity;
		this.mMovie = m;
		parentType = layouttype;
		this.mDelay = delay;

		// 40 dp in pixels; at density 2 this is 80.
		int MOVIE_CONTROLS_HEIGHT = (int) (40 * ReaderApplication.screenDensity);

		// Stops any sound before the movie starts.
		UISound.stopSound();
		// Must run before initMovieControls, which finds views by these ids.
		setIds();

		if (currentMovie.getId() != m.getId()) {

			// Removes the previous movie's container from the scroll view's first child before the
			// shared statics are replaced.
			ScrollView scrollview = activity.getScrollView(ReaderApplication.currentArticle);
			RelativeLayout mRl = (RelativeLayout) scrollview.getChildAt(0);

			if ((videoview != null) && (globalmoviecontainer != null)) {
				try {
					mRl.removeView(globalmoviecontainer);
				} catch (Exception e) {
					TMLog.e(
							getClass(),
							"Failed to remove view",
							e);
				}
			}

			// Movies inside multistate or scrollable objects are positioned against the parent's
			// nestedX/nestedY and the raw scale. Others use the movie's scaled coordinates, placed
			// on the current page by getRelativeParam.
			boolean isNested = (layouttype == MovieLayoutType.MULTISTATE) || (layouttype == MovieLayoutType.SCROLLABLE);

			int movieX;
			int movieY;
			if (isNested) {
				movieX = (int) Math.round((m.getX() * ReaderApplication.scale) + nestedX);
				movieY = (int) Math.round((m.getY() * ReaderApplication.scale) + nestedY);
			} else {
				movieX = (int) Math.round(m.getScaledX());
				movieY = (int) Math.round(m.getScaledY());
			}

			// Frame size in scaled pixels, which the video is fitted into.
			int moview = (int) Math.round(m.getW() * ReaderApplication.scale);
			int movieh = (int) Math.round(m.getH() * ReaderApplication.scale);

			double movieHeight;
			double movieWidth;
			// These default to the frame's own size, so for remote URLs or failed metadata reads
			// the ratio matches the frame and the video fills it.
			double movieRealWidth = mMovie.getW() * ReaderApplication.scale;
			double movieRealHeight = mMovie.getH() * ReaderApplication.scale;

			// Only local files are probed for metadata; http and https URLs keep the defaults.
			if (!mMovie.getUrl().startsWith("http://") && !mMovie.getUrl().startsWith("https://")) {
				try {
					MediaMetadataRetriever retriever = new MediaMetadataRetriever();
					try {
						if (ReaderApplication.appType == Publication.Type.magazine) {
							// In magazine apps the file is an asset under magazine/, so the
							// retriever needs the descriptor plus its start offset and length
							// within the package.
							AssetFileDescriptor afd = ReaderApplication.getAppContext().getAssets().openFd("magazine/" + mMovie.getUrl());
							retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
							afd.close();
						} else {
							retriever.setDataSource(FileLocator.getPathForUrl(mMovie.getUrl(), mActivity, 0, 0.0, 0.0, false).toString());
						}
						// Double.valueOf throws if the metadata key is absent. The catch then keeps
						// the frame-based size.
						movieRealWidth = Double.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
						movieRealHeight = Double.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
					} finally {
						// Released in finally so the retriever is freed even when a metadata read
						// throws.
						retriever.release();
					}
				} catch (Exception e) {
					// Any failure is only logged; the frame-sized defaults then stand.
					TMLog.e(
							getClass(),
							e);
				}
			}

			// Fits the movie's own aspect ratio inside the moview x movieh frame. Example: a
			// 400x300 frame and 1920x1080 video give 300 high and 1920*300/1080 = 533 wide, which
			// the clamp below cuts back to 400x225.
			if (moview > movieh) {
				if (movieRealWidth > movieRealHeight) {
					movieHeight = movieh;
					movieWidth = (movieRealWidth * movieh) / movieRealHeight;
				} else {
					movieWidth = moview;
					movieHeight = (movieRealHeight * moview) / movieRealWidth;
				}
			} else {
				// Portrait or square frame. Example: a 300x400 frame with a 1080x1920 video takes
				// the inner else, giving 400 high and 1080*400/1920 = 225 wide, which fits without
				// a clamp.
				if (movieRealWidth > movieRealHeight) {
					movieWidth = moview;
					movieHeight = (movieRealHeight * moview) / movieRealWidth;
				} else {
					movieHeight = movieh;
					movieWidth = (movieRealWidth * movieh) / movieRealHeight;
				}
			}

			// At most one of the two clamps applies, rescaling both sides so neither exceeds the
			// frame.
			if (movieWidth > moview) {
				movieWidth = moview;
				movieHeight = (movieRealHeight * moview) / movieRealWidth;
			} else if (movieHeight > movieh) {
				movieHeight = movieh;
				movieWidth = (movieRealWidth * movieh) / movieRealHeight;
			}

			// Recorded before the views are built, so a second createMovie for this id returns
			// null.
			currentMovie = m;
			globalmoviecontainer = new RelativeLayout(activity);
			globalmoviecontainer.setTag(m);

			RelativeLayout.LayoutParams containerparams;

			// The top margin places the movie on the current page within the scrolling content.
			// Example: page 2, height 1000, movieY 50, offsetY 10 gives 2*1000 + 60 = 2060.
			if (layouttype == MovieLayoutType.MULTISTATE) {
				isMovieFullscreen = false;
				containerparams = new RelativeLayout.LayoutParams(moview, movieh);
				containerparams.setMargins((int) (movieX + ReaderApplication.offsetX), (int) (((ReaderApplication.getCurrentPagePosition()) * ReaderApplication.height) + (movieY + ReaderApplication.offsetY)), 0, 0);
			} else if (layouttype == MovieLayoutType.SCROLLABLE) {
				// Scrollable parents take the nested coordinates directly, with no page or offset
				// shift.
				isMovieFullscreen = false;
				containerparams = new RelativeLayout.LayoutParams(moview, movieh);
				containerparams.setMargins(movieX, movieY, 0, 0);
			}
			else {
				// The last argument is true for every article type except "long".
				containerparams = activity.getRelativeParam(movieX, movieY, moview, movieh, !ReaderApplication.currentArticleType.equals("long"));
			}

			videoview = new VideoView(activity);
			videoview.setTag(Integer.valueOf(m.getId()));

			// Marked playing right away; the flag is what createFullscreenMovie and
			// handleMultistateMovies test.
			isMoviePlaying = true;
			// With no analytics name the view is tracked by movie id; otherwise as "movie" plus
			// the name.
			if ("".equals(m.getAnalyticsName())) {
				Analytics.trackPageView(false, new String[]{String.valueOf(m.getId())});
			} else {
				Analytics.trackPageView(false, new String[]{"movie", m.getAnalyticsName()});
			}

			try {
				if (!mMovie.getUrl().startsWith("http://") && !mMovie.getUrl().startsWith("https://")) {
					if (ReaderApplication.appType == Publication.Type.magazine) {
						// Magazine assets are played through an android_asset file URI rather than
						// a path.
						videoview.setVideoURI(Uri.parse("file:///android_asset/magazine/" + mMovie.getUrl()));
					} else {
						videoview.setVideoPath(FileLocator.getPathForUrl(mMovie.getUrl(), mActivity, 0, 0.0, 0.0, false).toString());
					}
				} else {
					// Remote URLs are streamed as given.
					videoview.setVideoPath(mMovie.getUrl());
				}
				// onPrepared applies looping and starts the control timer once the player is
				// ready.
				videoview.setOnPreparedListener(this);

				// With a delay, startMovie schedules the start on a Timer thread.
				startMovie(mDelay);

				videoview.setOnCompletionListener(this);
				// Returning false leaves the error unhandled, so VideoView applies its default
				// error handling.
				videoview.setOnErrorListener(new MediaPlayer.OnErrorListener() {

					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						return false;
					}
				});
			} catch (Exception e) {
				TMLog.e(
						getClass(),
						e);
			}

			// The video is sized to the fitted dimensions and centred in the frame; when controls
			// are shown, the black container background fills the rest.
			RelativeLayout.LayoutParams centerlp = new RelativeLayout.LayoutParams((int) movieWidth, (int) movieHeight);

			centerlp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			centerlp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

			globalmoviecontainer.addView(videoview, centerlp);

			if (m.isShowControls()) {
				LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated without a parent; lpcontrols positions it when it is added.
				videocontrols = (RelativeLayout) inflater.inflate(R.layout.video, null);
				videocontrols.setBackgroundColor(MOVIE_CONTROLS_BACKGROUND_COLOR);
				videocontrols.setTag("videocontrols");
				videocontrols.setVisibility(View.VISIBLE);

				RelativeLayout.LayoutParams lpcontrols = new RelativeLayout.LayoutParams(moview, MOVIE_CONTROLS_HEIGHT);
				// The top margin puts the bar along the frame's bottom edge. Example: movieh 300
				// at density 2 gives an 80 px bar at margin 220.
				lpcontrols.setMargins(0, movieh - MOVIE_CONTROLS_HEIGHT, 0, 0);

				// Starting the touch clock now means a touch within 200 ms of creation is ignored.
				previous = System.currentTimeMillis();
				videoview.setOnTouchListener(this);

				globalmoviecontainer.addView(videocontrols, lpcontrols);
				globalmoviecontainer.setBackgroundColor(Color.BLACK);

				// The close button is added only for movies that do not return to the poster
				// frame.
				if (!m.isReturnToPosterFrame()) {
					addCloseButton();
				}

				// The screen width and height passed here reach clickFullscreen unchanged.
				initMovieControls(videocontrols, (int) ReaderApplication.width, (int) ReaderApplication.height, mMovie);
			}

			globalmoviecontainer.setLayoutParams(containerparams);

			// Vanilla movies go at the child index equal to the article's page count unless the
			// container is empty; other types are appended.
			if (layouttype == MovieLayoutType.VANILLA) {
				int articlePageCount = activity.getCurrentArticle().getPagescount();
				if (interactiveContainter.getChildCount() == 0) {
					interactiveContainter.addView(globalmoviecontainer);
				} else {
					interactiveContainter.addView(globalmoviecontainer, articlePageCount);
				}
			} else {
				interactiveContainter.addView(globalmoviecontainer);
			}

			return globalmoviecontainer;
		}

		return null;
	}

	/**
	 * Stops and removes any inline movie, then opens MovieFullScreen from position 0. No inline
	 * view is created.
	 */
	public void createFullscreenMovie(TwixlReaderAndroidActivity activity, Movie m) {
		UISound.stopSound();

		if (isMoviePlaying) {
			stopMovie();

			ScrollView scrollview = activity.getScrollView(ReaderApplication.currentArticle);
			RelativeLayout mRl = (RelativeLayout) scrollview.getChildAt(0);

			if ((videoview != null) && (globalmoviecontainer != null)) {
				try {
					mRl.removeView(globalmoviecontainer);
				} catch (Exception e) {
					TMLog.e(
							UIMovie.class,
							"Failed to remove view",
							e);
				}
			}
		}

		Intent intent = new Intent(activity, MovieFullScreen.class);
		intent.putExtra("Movie", m);
		intent.putExtra("position", 0);

		activity.startActivity(intent);
	}

	/**
	 * Acts only when a movie is playing and the last one created was MULTISTATE; it stops it and
	 * removes its container.
	 */
	public void handleMultistateMovies(TwixlReaderAndroidActivity activity) {
		if (isMoviePlaying) {
			if ((parentType != null) && parentType.equals(MovieLayoutType.MULTISTATE)) {

				stopMovie();

				RelativeLayout mRl = (RelativeLayout) activity.getScrollView(ReaderApplication.currentArticle).getChildAt(0);

				if ((videoview != null) && (globalmoviecontainer != null)) {
					try {
						mRl.removeView(globalmoviecontainer);
					} catch (Exception e) {
						TMLog.e(
								UIMovie.class,
								"Failed to remove view",
								e);
					}
				}
			}
		}
	}

	/**
	 * Stops and removes unconditionally, whatever the layout type.
	 */
	public void stopMovieBecauseSoundStarted(TwixlReaderAndroidActivity activity) {
		stopMovie();
		RelativeLayout mRl = (RelativeLayout) activity.getScrollView(ReaderApplication.currentArticle).getChildAt(0);

		if ((videoview != null) && (globalmoviecontainer != null)) {
			try {
				mRl.removeView(globalmoviecontainer);
			} catch (Exception e) {
				TMLog.e(
						UIMovie.class,
						"Failed to remove view",
						e);
			}
		}
	}

	/**
	 * Resetting currentMovie lets the same movie be created again later.
	 */
	private void showUnableToPlayDialog(TwixlReaderAndroidActivity activity) {
		TMLog.ed(getClass(), "showUnableToPlayDialog");

		Toast.makeText(activity, activity.getResources().getString(R.string.UnablePlayVideo), Toast.LENGTH_SHORT).show();
		currentMovie = new Movie();
	}

	/**
	 * Wires the play/pause, seek and fullscreen controls and creates the shared CountDownTimer
	 * that refreshes progress and auto-hides the bar. The listeners read the static timer field
	 * when they fire, which by then holds the one assigned at the end.
	 */
	private void initMovieControls(RelativeLayout videocontrols, final int width, final int height, final Movie m) {
		TMLog.ed(getClass(), "initMovieControls");

		final TextView tvProgressCurrent = (TextView) videocontrols.findViewById(rtvProgressCurrent);
		final TextView tvProgressLeft = (TextView) videocontrols.findViewById(rtvProgressLeft);

		final ImageButton ibPlayPause = (ImageButton) videocontrols.findViewById(ribPlayPause);
		ibPlayPause.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Pausing cancels the timer so the bar stays up; playing restarts the countdown.
				if (videoview.isPlaying()) {
					ibPlayPause.setImageResource(R.drawable.media_play);
					pauseMovie(false);
					timer.cancel();
				} else {
					ibPlayPause.setImageResource(R.drawable.media_pause);
					startMovie(0);
					timer.start();
				}
			}
		});

		final SeekBar seekbar = (SeekBar) videocontrols.findViewById(rsbSeekbar);

		// Before preparation VideoView reports a duration of -1, so onTick resets the max while it
		// is below 1.
		seekbar.setMax(videoview.getDuration());

		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Dragging cancels the timer in onProgressChanged; it is restarted here only if
				// playback continues.
				TMLog.ed(getClass(), "onStopTrackingToucb");

				if (videoview.isPlaying()) {
					timer.start();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				TMLog.ed(getClass(), "onProgressChanged");

				// Only user drags seek; the progress that onTick sets has fromUser false and is
				// ignored here.
				if (fromUser) {
					timer.cancel();
					videoview.seekTo(progress);

					// Integer division keeps whole seconds. Example: position 75,400 ms gives 75
					// s, shown as 1:15; with a 200,000 ms duration, 125 s remain, shown as -2:05.
					double temp = videoview.getCurrentPosition() / 1000;
					int minutes = (int) (temp / 60);
					int seconds = (int) (temp % 60);

					tvProgressCurrent.setText(minutes + (seconds < 10 ? ":0" : ":") + seconds);

					temp = (videoview.getDuration() / 1000) - temp;
					minutes = (int) (temp / 60);
					seconds = (int) (temp % 60);

					tvProgressLeft.setText("-" + minutes + (seconds < 10 ? ":0" : ":") + seconds);
				}
			}
		});

		final ImageButton ibFullscreen = (ImageButton) videocontrols.findViewById(ribFullscreen);
		ibFullscreen.setEnabled(true);

		ibFullscreen.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickFullscreen(width, height, v);
			}
		});

		// Counts down 5 s, ticking every 300 ms to refresh the labels and seek bar. When it ends
		// it hides the bar and restarts itself, so the refresh goes on while it runs.
		timer = new CountDownTimer(5000, 300) {

			@Override
			public void onTick(long millisUntilFinished) {

				double temp = videoview.getCurrentPosition() / 1000;
				int minutes = (int) (temp / 60);
				int seconds = (int) (temp % 60);

				tvProgressCurrent.setText(minutes + (seconds < 10 ? ":0" : ":") + seconds);

				temp = (videoview.getDuration() / 1000) - temp;
				minutes = (int) (temp / 60);
				seconds = (int) (temp % 60);

				tvProgressLeft.setText("-" + minutes + (seconds < 10 ? ":0" : ":") + seconds);

				// A max below 1 means the duration was not known earlier, so it is read again
				// instead of moving the bar.
				if (seekbar.getMax() < 1) {
					seekbar.setMax(videoview.getDuration());
				} else {
					seekbar.setProgress(videoview.getCurrentPosition());
				}

				// The icon is updated only while the bar can be seen.
				if (videocontrols.getVisibility() == View.VISIBLE) {
					if (videoview.isPlaying()) {
						ibPlayPause.setImageResource(R.drawable.media_pause);
					} else {
						ibPlayPause.setImageResource(R.drawable.media_play);
					}
				}
			}

			@Override
			public void onFinish() {
				if (videocontrols.getVisibility() == View.VISIBLE) {
					videocontrols.setVisibility(View.INVISIBLE);
				}

				// Cancel then start restarts the 5 s loop.
				timer.cancel();
				timer.start();
			}

		};

	}

	/**
	 * delay is in seconds. The delay runs on a Timer thread, which posts start() to the UI thread.
	 */
	private void startMovie(int delay) {
		TMLog.ed(getClass(), "startMovie");

		// Tells the background music that other audio is starting before any delay.
		UIBackgroundMusic.otherAudioStarted();
		if (delay > 0) {
			Timer t = new Timer();
			TimerTask mT = new TimerTask() {
				@Override
				public void run() {
					videoview.post(() -> videoview.start());
				}
			};
			// Seconds to milliseconds: a delay of 3 schedules the start after 3000 ms.
			t.schedule(mT, delay * 1000);
		} else {
			videoview.start();
		}
	}

	/**
	 * The flag ensures repeated taps open the fullscreen activity only once; stopMovie clears it
	 * again.
	 */
	private void clickFullscreen(final int width, final int height, View v) {
		TMLog.ed(getClass(), "clickFullscreen");

		if (isMovieFullscreen == false) {
			isMovieFullscreen = true;

			RelativeLayout parent = (RelativeLayout) videoview.getParent();
			RelativeLayout controls = (RelativeLayout) parent.findViewWithTag("videocontrols");

			goToFullscreenMovie(width, height, parent, controls);
		}
	}

	/**
	 * Passes the current position so fullscreen playback resumes where the inline movie was, then
	 * stops the inline player.
	 */
	private void goToFullscreenMovie(int width, int height, RelativeLayout parent, RelativeLayout controls) {
		TMLog.ed(getClass(), "goToFullscreenMovie");

		Intent intent = new Intent(mActivity, MovieFullScreen.class);
		intent.putExtra("Movie", currentMovie);
		intent.putExtra("position", videoview.getCurrentPosition());
		mActivity.startActivity(intent);

		stopMovie();
	}

	/**
	 * Static so other classes can pause the shared view. When the call comes from the background
	 * music code, otherAudioStopped is not called back.
	 */
	public static void pauseMovie(boolean fromBackgroundMusicUtil) {
		TMLog.ed(UIMovie.class, "pauseMovie");

		if (videoview != null) {
			videoview.pause();
		}
		if (!fromBackgroundMusicUtil) {
			UIBackgroundMusic.otherAudioStopped();
		}
	}

	private void setIds() {
		TMLog.ed(getClass(), "setIds");

		rsbSeekbar = R.id.sbSeekbar;
		rtvProgressCurrent = R.id.tvProgressCurrent;
		rtvProgressLeft = R.id.tvProgressLeft;
		ribPlayPause = R.id.ibPlayPause;
		ribFullscreen = R.id.ibFullscreen;
	}

	/**
	 * Touches closer than 200 ms apart are ignored. Otherwise this toggles the bar, hiding it only
	 * when a close button exists, and restarts the hide countdown. Returning false leaves the
	 * event unconsumed.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		TMLog.ed(getClass(), "onTouch");

		if ((System.currentTimeMillis() - previous) > 200) {
			previous = System.currentTimeMillis();

			if ((videocontrols != null) && (videocontrols.getVisibility() == View.VISIBLE) && (closeview != null)) {
				videocontrols.setVisibility(View.INVISIBLE);
			} else if (videocontrols != null) {
				videocontrols.setVisibility(View.VISIBLE);
			}

			if (timer != null) {
				timer.cancel();
				timer.start();
			}
		}

		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		TMLog.ed(getClass(), "onCompletion");

		// Returning to the poster frame stops the movie and resets the shared state.
		if (mMovie != null && mMovie.isReturnToPosterFrame()) {
			stopMovie();
		}

		// Non-looping movies release the background music when they finish.
		if (mMovie != null && !mMovie.isLoop()) {
			UIBackgroundMusic.otherAudioStopped();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		TMLog.ed(getClass(), "onPrepared");

		// Looping is applied to the MediaPlayer, which is only reachable here.
		mp.setLooping(mMovie.isLoop());

		// The timer exists only after initMovieControls, so for movies without controls it is left
		// alone.
		if (mMovie.isShowControls() && (timer != null)) {
			timer.start();
		}
	}

	/**
	 * Needs globalmoviecontainer to exist already. It adds a 30 dp square close image at the
	 * top-left, inset 5 px, with this instance handling its clicks.
	 */
	private void addCloseButton() {
		TMLog.ed(getClass(), "addCloseButton");

		Drawable closeDrawable = mActivity.getResources().getDrawable(R.drawable.webpopupclose);
		closeview = new ImageView(mActivity);
		closeview.setImageDrawable(closeDrawable);
		closeview.setTag("closeview");
		RelativeLayout.LayoutParams closeview_lp = new RelativeLayout.LayoutParams((int) (ReaderApplication.screenDensity * 30), (int) (ReaderApplication.screenDensity * 30));
		closeview_lp.setMargins(5, 5, 0, 0);
		closeview.setOnClickListener(this);
		globalmoviecontainer.addView(closeview, closeview_lp);
	}

	@Override
	public void onClick(View v) {
		TMLog.ed(getClass(), "onClick");

		// The close view is recognised by its tag; other clicks do nothing.
		if ((v.getTag() != null) && v.getTag().equals("closeview")) {
			stopMovie();

			RelativeLayout mRl = (RelativeLayout) mActivity.getScrollView(ReaderApplication.currentArticle).getChildAt(0);

			if ((videoview != null) && (globalmoviecontainer != null)) {
				try {
					mRl.removeView(globalmoviecontainer);
				} catch (Exception e) {
					TMLog.e(
							UIMovie.class,
							"Failed to remove view",
							e);
				}
			}
		}
	}

	/**
	 * Resetting currentMovie lets the same movie be created again; the timer may be null if
	 * controls were never set up.
	 */
	private void stopMovie() {
		TMLog.ed(getClass(), "stopMovie");

		pauseMovie(false);
		currentMovie = new Movie();

		if (timer != null) {
			timer.cancel();
		}

		isMoviePlaying = false;
		isMovieFullscreen = false;

		UIBackgroundMusic.otherAudioStopped();
	}

	/**
	 * Hides the movie controls.
	 */
	public static void movieCleanup() {
		TMLog.ed(UIMovie.class, "movieCleanup");
		// Only hides the bar; playback and the shared flags are left unchanged.
		if (videocontrols != null) {
			videocontrols.setVisibility(View.INVISIBLE);
		}
	}

}
