/*
 * Plays a movie embedded in a reader page in a VideoView and builds an overlay bar of playback
 * controls for it. Most state lives in static fields (the VideoView, the movie being shown, the
 * controls layout and a countdown timer), so all instances share one nested movie and one control
 * bar. createScaleableMovie either starts a new movie or, when handed the movie already shown,
 * toggles the controls. initMovieControls inflates or reuses the controls and wires play/pause,
 * seeking and fullscreen to the static VideoView, and it is the only place the timer is created.
 * Fullscreen passes the movie and its position to MovieFullScreen and then tears the nested view
 * down.
 */
package com.allalin.androidreader.UIBase;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.MovieFullScreen;
import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.model.Scrollable;

public class UINestedMovie {

    public static RelativeLayout videocontrols;
    /**
     * Recomputed on every createScaleableMovie call and read by initMovieControls for the bar's
     * height and bottom alignment, so it is 0 until a movie has been created.
     */
    public static int MOVIE_CONTROLS_HEIGHT;
    public static CountDownTimer timer;
    public static VideoView mTvMovie;
    /**
     * Compared by reference in createScaleableMovie; resetting it to a fresh Movie means nothing
     * is shown, because no incoming movie can be that object.
     */
    public static Movie currentMovie = new Movie();
    public static String nestedmovietag = "nestedmovie";
    /**
     * The r-prefixed ints hold layout resource ids and are filled by setIds before any controls
     * are looked up.
     */
    protected int ribFullscreen;
    protected int ribPlayPause;
    protected int rsbSeekbar;
    protected int rtvProgressCurrent;
    protected int rtvProgressLeft;
    public boolean isMoviePlaying = false;
    public boolean isMovieFullscreen = false;
    Movie mMovie = new Movie();
    Util util = new Util();
    private SeekBar seekbar;
    private TwixlReaderAndroidActivity mActivity;
    /**
     * Grey at alpha 60 of 255, so the movie stays visible through the bar.
     */
    private int MOVIE_CONTROLS_BACKGROUND_COLOR = Color.argb(60, 163, 163, 163);

    public VideoView createScaleableMovie(TwixlReaderAndroidActivity activity, Movie movie, MovieLayoutType layoutType, int nestedX, int nestedY) {
        TMLog.ed(getClass(), "createScaleableMovie");

        mActivity = activity;

        // Converts 40 density-independent units to pixels, e.g. density 2.0 gives 80 px.
        MOVIE_CONTROLS_HEIGHT = (int) (40.0 * ReaderApplication.screenDensity);

        setIds();

        // Reference identity, not equality: a second tap on the same Movie object lands here,
        // while an equal but distinct object starts a new player.
        if (currentMovie == movie) {

            // Tapping the movie that is already shown toggles its controls
            if (movie.isShowControls()) {
                // The timer is null until initMovieControls has run, so toggling is skipped before
                // then; showing the bar restarts the 5-second countdown that hides it again.
                if (videocontrols != null && UINestedMovie.timer != null) {
                    if (videocontrols.getVisibility() != View.VISIBLE) {
                        videocontrols.setVisibility(View.VISIBLE);
                        timer.start();
                    } else {
                        videocontrols.setVisibility(View.INVISIBLE);
                        timer.cancel();
                    }
                }
            }

            // Null tells the caller that no new view was created for this tap.
            return null;

        } else {
            mTvMovie = new VideoView(activity);

            mMovie = movie;
            currentMovie = movie;
            mTvMovie.setTag(nestedmovietag);

            try {

                // Remote URLs go straight to the player; local ones come from the bundled assets
                // under magazine/ for magazine apps and from a FileLocator path otherwise.
                if (mMovie.getUrl().startsWith("http://") || mMovie.getUrl().startsWith("https://")) {
                    mTvMovie.setVideoPath(mMovie.getUrl());
                } else {
                    if (ReaderApplication.appType == Publication.Type.magazine) {

                        mTvMovie.setVideoURI(Uri.parse("file:///android_asset/magazine/" + mMovie.getUrl()));
                    } else {


                        mTvMovie.setVideoPath(FileLocator.getPathForUrl(mMovie.getUrl(), mActivity, 0, 0.0, 0.0, false).toString());
                    }
                }

                mTvMovie.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    public void onPrepared(MediaPlayer mp) {
                        // Reads the static currentMovie, so looping follows whichever movie is
                        // current when preparation finishes.
                        mp.setLooping(currentMovie.isLoop());
                        if (timer != null) {
                            timer.start();
                        }
                    }
                });

                // VideoView holds this request and begins playback once the player is prepared.
                mTvMovie.start();

                mTvMovie.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    public void onCompletion(MediaPlayer mp) {

                        // A poster-frame movie detaches its view and clears currentMovie, so the
                        // next tap on it builds a fresh player instead of toggling controls.
                        if (mMovie.isReturnToPosterFrame()) {
                            if (mTvMovie != null) {
                                RelativeLayout parentLayout = (RelativeLayout) mTvMovie.getParent();
                                if (parentLayout != null) {
                                    parentLayout.removeView(mTvMovie);
                                }
                            }
                            currentMovie = new Movie();
                        }

                        // The activity cleanup only runs while the player still reports playing.
                        if (mMovie.isReturnToPosterFrame()) {
                            if (mp.isPlaying()) {
                                if (mTvMovie != null) {
                                    mActivity.removePreviousMovies((RelativeLayout) mTvMovie.getParent());
                                }
                            }
                        }
                    }
                });

                mTvMovie.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        // Returning false leaves error reporting to VideoView's default handling.
                        return false;
                    }

                });
                if (seekbar != null) {
                    if (mTvMovie != null) {
                        // Before preparation VideoView reports a duration of -1; the timer's tick
                        // corrects the maximum later once it is known.
                        seekbar.setMax(mTvMovie.getDuration());
                    }
                }
            } catch (Exception e) {
                TMLog.e(getClass(), e);
            }

        }

        return mTvMovie;
    }

    public void pauseMovie() {
        TMLog.ed(UINestedMovie.class, "pauseMovie");

        if (mTvMovie != null) {
            mTvMovie.pause();
        }
    }

    /**
     * Resets all shared playback state, hides the controls and detaches the view; it calls
     * timer.cancel() directly, so initMovieControls must have created the timer first.
     */
    private void stopMovie() {

        TMLog.ed(UINestedMovie.class, "stopMovie");

        pauseMovie();
        currentMovie = new Movie();
        timer.cancel();
        isMoviePlaying = false;
        isMovieFullscreen = false;
        currentMovie = new Movie();

        if (videocontrols != null) {
            videocontrols.setVisibility(View.INVISIBLE);
        }

        if (mTvMovie != null) {
            RelativeLayout parentLayout = (RelativeLayout) mTvMovie.getParent();
            if (parentLayout != null) {
                parentLayout.removeView(mTvMovie);
            }
        }

    }

    /**
     * Builds or reuses the single control bar, positions it over the bottom edge of the movie and
     * binds its widgets to the static VideoView and a new timer; the returned layout must be added
     * by the caller.
     */
    public RelativeLayout initMovieControls(TwixlReaderAndroidActivity activity, Movie movie, final Scrollable scrollable) {

        TMLog.ed(getClass(), "initMovieControls");

        final int width = movie.getScaledW();
        final int height = movie.getScaledH();


        if (videocontrols == null) {
            // Inflated once and then reused, so later calls only reposition and rebind the same
            // views.
            videocontrols = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.video, null);
        }

        RelativeLayout.LayoutParams videocontrolslp = new RelativeLayout.LayoutParams(width, MOVIE_CONTROLS_HEIGHT);


        // Without a scrollable the bar uses scaled coordinates: scaled y 100, height 300 and an 80
        // px bar give a top margin of 320, plus the global vertical offset unless the article type
        // is "long".
        if (scrollable == null) {

            int moviey = movie.getScaledY();

            if (!ReaderApplication.currentArticleType.equals("long")) {
                moviey += ReaderApplication.offsetY;
            }

            videocontrolslp.setMargins(movie.getScaledX(), height - MOVIE_CONTROLS_HEIGHT + moviey, 0, 0);
        } else {

            // Inside a scrollable the unscaled movie position is combined with the scrollable's
            // content offset, while the height used is still the scaled one.
            int xPosition = (int) (movie.getX() + scrollable.getContentX());
            int yPosition = (int) (movie.getY() + (height - MOVIE_CONTROLS_HEIGHT) + scrollable.getContentY());

            videocontrolslp.setMargins(xPosition, yPosition, 0, 0);
        }

        videocontrols.setLayoutParams(videocontrolslp);
        videocontrols.setBackgroundColor(MOVIE_CONTROLS_BACKGROUND_COLOR);
        videocontrols.setTag("videocontrols");


        final TextView tvProgressCurrent = (TextView) videocontrols.findViewById(rtvProgressCurrent);

        final TextView tvProgressLeft = (TextView) videocontrols.findViewById(rtvProgressLeft);

        final ImageButton ibPlayPause = (ImageButton) videocontrols.findViewById(ribPlayPause);

        ibPlayPause.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // The icon shows the action that was just taken, and the timer runs only while
                // playing so the bar auto-hides during playback.
                if (!mTvMovie.isPlaying()) {
                    ibPlayPause.setImageResource(R.drawable.media_pause);
                    mTvMovie.start();
                    timer.start();
                } else {
                    ibPlayPause.setImageResource(R.drawable.media_play);
                    mTvMovie.pause();
                    timer.cancel();
                }
            }

        });

        // Kept in a field so createScaleableMovie can set its maximum when a later movie is
        // created.
        seekbar = (SeekBar) videocontrols.findViewById(R.id.sbSeekbar);

        if (mTvMovie != null) {
            seekbar.setMax(mTvMovie.getDuration());
        }

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {
                // Dragging cancels the timer; it is restarted only if the movie is still playing,
                // so a paused movie keeps its controls visible.
                if (mTvMovie.isPlaying()) {
                    timer.start();
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                //noop
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                if (fromTouch) {
                    timer.cancel();
                    // Progress is in milliseconds because the maximum was set from getDuration.
                    mTvMovie.seekTo(progress);
                    // Integer division truncates before the double conversion: 75400 ms becomes 75
                    // s, shown as 1:15.
                    double currentRuntime = mTvMovie.getCurrentPosition() / 1000;
                    int currentMinutes = (int) (currentRuntime / 60);
                    int currentSeconds = (int) (currentRuntime % 60);

                    tvProgressCurrent.setText(currentMinutes +
                            (currentSeconds < 10 ? ":0" : ":") + currentSeconds);
                }
            }
        });

        // Updates the progress labels and seekbar while visible; hides the controls after 5 seconds
        timer = new CountDownTimer(5000, 300) {
            // Every 300 ms refreshes both labels and the bar from the player: a 200000 ms movie at
            // 75 s shows 1:15 and -2:05.
            public void onTick(long millisUntilFinished) {
                if (mTvMovie != null) {
                    double currentDuration = mTvMovie.getCurrentPosition() / 1000;
                    int currentMinutes = (int) (currentDuration / 60);
                    int currentSeconds = (int) (currentDuration % 60);
                    tvProgressCurrent.setText(currentMinutes +
                            (currentSeconds < 10 ? ":0" : ":") + currentSeconds);

                    double total = mTvMovie.getDuration() / 1000;
                    double remaining = total - currentDuration;

                    int remainingMinutes = (int) (remaining / 60);
                    int remainingSeconds = (int) (remaining % 60);

                    tvProgressLeft.setText("-" + remainingMinutes +
                            (remainingSeconds < 10 ? ":0" : ":") + remainingSeconds);

                    // A maximum below 1 means the duration was unknown when set, so this tick sets
                    // it instead of moving the thumb.
                    if (seekbar.getMax() < 1) {
                        seekbar.setMax(mTvMovie.getDuration());
                    } else {
                        seekbar.setProgress(mTvMovie.getCurrentPosition());
                    }

                    if (videocontrols.getVisibility() == View.VISIBLE) {
                        if (mTvMovie.isPlaying()) {
                            ibPlayPause.setImageResource(R.drawable.media_pause);
                        } else {
                            ibPlayPause.setImageResource(R.drawable.media_play);
                        }
                    }
                }
            }

            // After 5 seconds the bar is hidden and the countdown restarts at once, so ticks keep
            // running while the controls are hidden.
            public void onFinish() {

                TMLog.ed(getClass(), "onFinish");

                if (videocontrols.getVisibility() == View.VISIBLE) {
                    videocontrols.setVisibility(View.INVISIBLE);
                }
                timer.cancel();
                timer.start();
            }
        };

        ImageButton ibFull = (ImageButton) videocontrols.findViewById(R.id.ibFullscreen);
        ibFull.invalidate();


        final ImageButton ibFullscreen = (ImageButton) videocontrols.findViewById(ribFullscreen);
        ibFullscreen.setEnabled(true);

        ibFullscreen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                clickFullscreen(width, height, v);
            }
        });
        return videocontrols;
    }


    private void clickFullscreen(int width, int height, View v) {

        TMLog.ed(getClass(), "clickFullscreen");

        if (!isMovieFullscreen) {
            isMovieFullscreen = true;

            RelativeLayout parent = (RelativeLayout) mTvMovie.getParent();

            goToFullscreenMovie((int) ReaderApplication.width, (int) ReaderApplication.height, parent, videocontrols);
        }
    }

    private void goToFullscreenMovie(int width, int height, RelativeLayout parent, RelativeLayout controls) {

        TMLog.ed(UINestedMovie.class, "goToFullscreenMovie");

        // The current position is read before stopMovie pauses and detaches the view, so the
        // fullscreen activity can resume from the same millisecond.
        Intent intent = new Intent(mActivity, MovieFullScreen.class);
        intent.putExtra("Movie", currentMovie);
        intent.putExtra("position", mTvMovie.getCurrentPosition());
        mActivity.startActivity(intent);
        stopMovie();
    }

    /**
     * Must run before initMovieControls looks up widgets, since the lookups use these fields.
     */
    private void setIds() {

        TMLog.ed(getClass(), "setIds");

        rsbSeekbar = R.id.sbSeekbar;
        rtvProgressCurrent = R.id.tvProgressCurrent;
        rtvProgressLeft = R.id.tvProgressLeft;
        ribPlayPause = R.id.ibPlayPause;
        ribFullscreen = R.id.ibFullscreen;

    }

    public static enum MovieLayoutType {
        VANILLA,
        MULTISTATE,
        SCROLLABLE;
    }


}
