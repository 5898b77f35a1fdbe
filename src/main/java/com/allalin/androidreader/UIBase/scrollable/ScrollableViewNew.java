/*
 * Builds a vertically scrolling view for one Scrollable model, with the PDF page drawn in a
 * background container and sounds, movie placeholders, autoplay movies and web viewers placed in
 * an interactive container stacked over it. A touch listener records where each gesture starts.
 * During a move it gives the gesture back to the enclosing article scroll view on a wide
 * horizontal swipe, or on a vertical drag past the top or bottom edge. On release it snaps to a
 * page when paging is enabled. onScrollChanged keeps the two border flags that the listener reads.
 * A single tap is offered first to the scrollable's own tap targets, then to the activity's
 * page-level tap check.
 */
package com.allalin.androidreader.UIBase.scrollable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.VideoView;

import com.epapyrus.plugpdf.core.PDFDocument;
import com.epapyrus.plugpdf.core.viewer.PageView;
import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.UINestedMovie;
import com.allalin.androidreader.UIBase.UISound;
import com.allalin.androidreader.UIBase.webview.UIWebview;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Scrollable;
import com.allalin.androidreader.model.Sound;
import com.allalin.androidreader.model.Webviewer;

import java.io.File;

/**
 * A vertical ScrollView holding one RelativeLayout that stacks the interactive layer (movies,
 * web viewers) over the PDF page background, with optional page-by-page snapping and hand-off of
 * touches to the enclosing article scroll view at the content edges.
 */
public class ScrollableViewNew extends ScrollView {

    /**
     * The constructor casts its context to this activity type, so the view can only be created
     * from that activity.
     */
    private TwixlReaderAndroidActivity mActivity;

    private int IMAGE_SPLIT_HEIGHT;
    private int lowImage = 1;
    private int highImage = 1;
    private int lowImagePosition = 1;
    private int highImagePosition = 1;
    /**
     * Written by onScrollChanged and read on ACTION_MOVE; they start as top true and bottom false,
     * matching the initial scroll offset of 0.
     */
    private boolean hitBorderTop;
    private boolean hitBorderBottom;

    private double latestVerticalHeight;
    private double latestVerticalImageHeight;
    private int maxImagePosition;
    private int pageWidth;
    private int pageHeight;
    private int imageWidth;
    private int imageHeight;
    private int highImageY;
    private int lowImageY;

    private Bitmap bitmap1;
    private Bitmap bitmap2;
    private Bitmap bitmap3;
    private Bitmap bitmaplatest;

    private ImageView imageview1;
    private ImageView imageview2;
    private ImageView imageview3;
    private ImageView imageviewlatest;

    private BitmapFactory.Options bitmapOptions;
    private BitmapRegionDecoder bitmapDecoder;
    private int SPLIT_HEIGHT = (int) (ReaderApplication.height * 2.0 / 3.0);

    /**
     * Created on the constructing thread; scrollSmooth posts to it so the smooth scroll runs after
     * the current touch event has been handled.
     */
    private Handler mHandler = new Handler();

    private int totalItems;

    private Scrollable s;
    /**
     * A vertical movement must exceed this many pixels (the platform's overfling distance) before
     * it counts as a drag for border hand-off or paging.
     */
    private int mTouchSlop;


    /**
     * Set only on ACTION_DOWN, so each later move or up event measures its total displacement from
     * where the finger went down, not from the previous event.
     */
    private float mLastTouchY;
    private float mLastTouchX;
    /**
     * Top offsets of the current page and the next one, always one scaled height apart; with a
     * scaled height of 800 they start at 0 and 800.
     */
    private int pagingPos1;
    private int pagingPos2;
    private ScrollableBackgroundContainer backgroundContainer;
    private ScrollableInteractiveContainer interactiveContainer;


    public ScrollableViewNew(final Context context, final Scrollable scrollable) {
        super(context);
        TMLog.ed(ScrollableViewNew.class, "scrollableView");
        s = scrollable;
        mActivity = (TwixlReaderAndroidActivity) context;

        pagingPos1 = 0;
        pagingPos2 = scrollable.getScaledH();
        mTouchSlop = ViewConfiguration.get(context).getScaledOverflingDistance();
        hitBorderTop = true;
        hitBorderBottom = false;

        backgroundContainer = new ScrollableBackgroundContainer(mActivity);
        backgroundContainer.setBackgroundColor(Color.BLUE);
        interactiveContainer = new ScrollableInteractiveContainer(mActivity);
        interactiveContainer.setTag("default");

        try{
            // Any failure opening or rendering the PDF is caught and logged, and the view is still
            // built, just without a page background.
            File imageUrl = FileLocator.getPathForUrl2(s.getFile(), ReaderApplication.readeractivity, 0, s.getContentW(), s.getContentH(),true);
            PDFDocument doc;
            doc = new PDFDocument(imageUrl.getPath(), "");
            PageView pageView = new PageView(context, doc, new Point((int) s.getContentW(), (int) s.getContentH()));
            backgroundContainer.addView(pageView);
            // Only page 0 is shown, at the document's own size for that page.
            pageView.setPage(0,doc.getPageSize(0));

        }
        catch(Exception e){

            TMLog.d(ScrollableViewNew.class, e.toString());
        }

        setVerticalScrollBarEnabled(s.isShowScrollbars());
        setHorizontalScrollBarEnabled(s.isShowScrollbars());

        RelativeLayout container = new RelativeLayout(mActivity);
        // The same params give both containers, their wrapper and this view the scaled content
        // size, so both layers cover the same area.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(s.getScaledContentW(), s.getScaledContentH());
        // The background container is added first, so the interactive layer is drawn over it.
        container.addView(backgroundContainer, lp);
        container.addView(interactiveContainer, lp);
        addView(container, lp);
        setLayoutParams(lp);

        // Must be assigned before any touch arrives, because the listener below calls
        // requestDisallowInterceptTouchEvent on it.
        scrollview = mActivity.getScrollView(ReaderApplication.currentArticle);

        // The scale that fits the whole scrollable in view; movie placeholders and nested movies
        // are sized with it.
        float defaultScale = s.getFullVisibleScale();
        checkScrollableAutoplay(mActivity, s, interactiveContainer, defaultScale);

        class GestureListener extends GestureDetector.SimpleOnGestureListener {

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                TMLog.ed(getClass(), "onSingleTapConfirmed");
                // Adding getScrollY turns the tap into content coordinates. If the scrollable
                // handles nothing there, the tap becomes page coordinates: offset + touch +
                // position × scale. For example, offsetX 0, touch x 10, s.getX() 100 and scale 2
                // give 210.
                if (!mActivity.tapCheckScrollable(s, interactiveContainer, (int) e.getX(), (int) e.getY() + getScrollY())) {
                    mActivity.tapCheck(ReaderApplication.offsetX + e.getX() + s.getX() * ReaderApplication.scale, ReaderApplication.offsetY + e.getY() + s.getY() * ReaderApplication.scale);
                }

                return super.onSingleTapConfirmed(e);
            }


            @Override
            public boolean onDown(MotionEvent event) {
                TMLog.ed(getClass(), "onDown");
                // Claims the gesture from the direct parent as soon as a finger lands; returning
                // true keeps the detector tracking the rest of the gesture.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
        }

        final GestureDetector gestureDetector = new GestureDetector(mActivity, new GestureListener());
        OnTouchListener gestureTouchListener = new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent ev) {

                final float x = ev.getX();
                final float y = ev.getY();
                // Both distances are measured against the down position kept in the fields, not
                // against the previous move.
                final int diffy = (int) Math.abs(y - mLastTouchY);
                final int diffx = (int) Math.abs(x - mLastTouchX);
                final int action = ev.getAction();



                switch (action) {

                    case MotionEvent.ACTION_DOWN:
                        mLastTouchX = ev.getX();
                        mLastTouchY = ev.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:

                        // A wide horizontal swipe hands the gesture back to the article scroll view
                        if (diffx > scrollable.getScaledW()/3) {
                            scrollview.requestDisallowInterceptTouchEvent(false);
                        }

                        // A finger moving down (y growing) while already at the top, or moving up
                        // while at the bottom, releases the gesture so the article scroll view can
                        // take it.
                        if (diffy > mTouchSlop) {
                            if (hitBorderTop && y - mLastTouchY > 0) {
                                scrollview.requestDisallowInterceptTouchEvent(false);
                            } else if (hitBorderBottom && y - mLastTouchY < 0) {
                                scrollview.requestDisallowInterceptTouchEvent(false);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:

                        // With scaled height 800 and content 2400, an upward drag of 300 (under
                        // half a page) returns to pagingPos1. A drag of 500 scrolls to pagingPos2
                        // = 800 and then moves the window to 800 and 1600. A downward drag of at
                        // least half a page first moves the window back, unless already at 0, and
                        // then scrolls to the new pagingPos1.
                        if (s.isEnablePaging()) {
                            if (diffy > mTouchSlop) {
                                if ((y - mLastTouchY) < 0) {
                                    if (diffy < scrollable.getScaledH()/2) {
                                        scrollSmooth(0, pagingPos1);
                                    } else {
                                        scrollSmooth(0, pagingPos2);
                                        // Stops the window advancing once the next page's top is
                                        // beyond content height minus one page, e.g. past 1600 in
                                        // the example above.
                                        if (pagingPos2 <= scrollable.getScaledContentH() - scrollable.getScaledH()) {
                                            pagingPos1 = pagingPos1 + scrollable.getScaledH();
                                            pagingPos2 = pagingPos2 + scrollable.getScaledH();
                                        }
                                    }
                                } else if ((y - mLastTouchY) > 0) {
                                    if (diffy >= scrollable.getScaledH()/2 && pagingPos1 > 0) {
                                        pagingPos1 = pagingPos1 - scrollable.getScaledH();
                                        pagingPos2 = pagingPos2 - scrollable.getScaledH();
                                    }
                                    scrollSmooth(0, pagingPos1);
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }

                // Every event also goes to the gesture detector, and its result becomes the
                // listener's return value; whenever that is true, the ScrollView's own
                // onTouchEvent is skipped for that event.
                return gestureDetector.onTouchEvent(ev);
            }

        };
        setOnTouchListener(gestureTouchListener);
    }

    private ScrollView scrollview;

    /**
     * Defers smoothScrollTo through the handler rather than calling it while the touch event is
     * still being dispatched.
     */
    private void scrollSmooth(final int x, final int y) {
        TMLog.ed(getClass(), "scrollBy");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                smoothScrollTo(x, y);
            }
        });
    }

    /**
     * Starts every auto sound with its delay. Adds a placeholder for every movie and, for autoplay
     * movies only, loads the movie itself after its placeholder so it draws on top. Then adds
     * every web viewer to the same container.
     */
    private void checkScrollableAutoplay(TwixlReaderAndroidActivity activity, Scrollable s, RelativeLayout childContainer, float defaultScale) {
        TMLog.ed(ScrollableViewNew.class, "checkScrollableAutoplay");

        for (int j = 0; j < s.getSounds().size(); j++) {
            Sound sound = s.getSounds().get(j);
            if (sound.isAuto()) {
                UISound.createAudio(activity, sound, (int) sound.getDelay());
            }
        }

        for (int j = 0; j < s.getMovies().size(); j++) {
            Movie autoplaymovie = s.getMovies().get(j);
            addNestedMoviePlaceholder(activity, childContainer, autoplaymovie, defaultScale);
            if (autoplaymovie.isAutoplay()) {
                loadNestedMovie(activity, s, childContainer, autoplaymovie, defaultScale);
            }
        }

        for (int j = 0; j < s.getWebviewers().size(); j++) {
            Webviewer wv = s.getWebviewers().get(j);
            addWebViewer(activity, childContainer, wv);
        }
    }

    private void addWebViewer(TwixlReaderAndroidActivity activity, RelativeLayout childContainer, Webviewer wv) {
        TMLog.ed(ScrollableViewNew.class, "addWebViewer");
        // Web viewer bounds are multiplied by the global reader scale only, not by the
        // scrollable's full-visible scale.
        int webviewerx = (int) (Math.round(ReaderApplication.scale * (wv.getX())));
        int webviewery = (int) (Math.round(ReaderApplication.scale * (wv.getY())));
        int webviewerw = (int) (Math.round(ReaderApplication.scale * wv.getW()));
        int webviewerh = (int) (Math.round(ReaderApplication.scale * wv.getH()));

        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(webviewerw, webviewerh);
        lp2.setMargins(webviewerx, webviewery, 0, 0);
        UIWebview tmwv = new UIWebview(activity, wv, childContainer, activity.mCustomViewContainer);
        childContainer.addView(tmwv.getLayout(), lp2);
        activity.sendMessageBack("assetLoad", wv.getUrl());
    }

    private void addNestedMoviePlaceholder(TwixlReaderAndroidActivity activity, RelativeLayout childContainer, Movie autoplaymovie, float scrollableScale) {
        TMLog.ed(ScrollableViewNew.class, "addNestedMoviePlaceholder");
        // Placeholder bounds use both factors: a movie 100 wide at scrollable scale 0.5 and reader
        // scale 2 gets a placeholder 100 pixels wide.
        int videoH = (int) (Math.round(autoplaymovie.getH() * scrollableScale * ReaderApplication.scale));
        int videoW = (int) (Math.round(autoplaymovie.getW() * scrollableScale * ReaderApplication.scale));
        int marginX = (int) (Math.round(autoplaymovie.getX() * scrollableScale * ReaderApplication.scale));
        int marginY = (int) (Math.round(autoplaymovie.getY() * scrollableScale * ReaderApplication.scale));
        RelativeLayout.LayoutParams lpnested = new RelativeLayout.LayoutParams(videoW, videoH);
        lpnested.setMargins(marginX, marginY, 0, 0);
        RelativeLayout placeholder = new RelativeLayout(activity);
        // The tag joins the fixed text with the movie id, so each placeholder can be matched to
        // its movie.
        placeholder.setTag("Placeholder" + autoplaymovie.getId());
        childContainer.addView(placeholder, lpnested);
    }

    private void loadNestedMovie(TwixlReaderAndroidActivity activity, Scrollable s, RelativeLayout childContainer, Movie autoplaymovie, float scrollableScale) {
        TMLog.ed(ScrollableViewNew.class, "loadNestedMovie");
        // Unlike the placeholder, the movie is sized with the scrollable scale alone and offset by
        // the scrollable's content origin.
        RelativeLayout.LayoutParams lpnested = new RelativeLayout.LayoutParams((int) (autoplaymovie.getW() * scrollableScale), (int) (autoplaymovie.getH() * scrollableScale));
        int contentX = (int) s.getContentX();
        int contentY = (int) s.getContentY();
        lpnested.setMargins((int) ((autoplaymovie.getX() + contentX) * scrollableScale), (int) ((autoplaymovie.getY() + contentY) * scrollableScale), 0, 0);
        // Only one nested movie is tracked at a time, through a static field. If this movie is
        // already current nothing is added; otherwise earlier movies are removed from the
        // container first.
        if (UINestedMovie.currentMovie != autoplaymovie) {
            activity.removePreviousMovies(childContainer);

            UINestedMovie uimovie = new UINestedMovie();
            VideoView scaleablemovie = uimovie.createScaleableMovie(activity, autoplaymovie, UINestedMovie.MovieLayoutType.SCROLLABLE, 0, 0);
            childContainer.addView(scaleablemovie, lpnested);
            UINestedMovie.currentMovie = autoplaymovie;

            // Controls are built after the video view is in the container and brought to the
            // front, so they sit above it.
            UINestedMovie.videocontrols = uimovie.initMovieControls(activity, autoplaymovie, s);

            UINestedMovie.videocontrols.bringToFront();
            activity.addMovieControlsToContainer(UINestedMovie.videocontrols, childContainer, autoplaymovie, lpnested);

        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The border flags follow the scroll, so only a drag out of the content at its top or
        // bottom edge is handed to the outer scroll view.
        hitBorderTop = t <= 0;
        // With content height 2400 and a visible height of 800, the bottom flag is set once t
        // reaches 1600.
        hitBorderBottom = t >= s.getScaledContentH() - s.getScaledH();
    }

    public void scrollToTop() {
        TMLog.ed(getClass(), "scrollToTop");
        // Posted to the view's queue so fullScroll runs after pending layout rather than at once.
        post(new Runnable() {
            @Override
            public void run() {
                fullScroll(ScrollView.FOCUS_UP);
            }
        });
    }

    public void scrollToBottom() {
        TMLog.ed(getClass(), "scrollToBottom");
        post(new Runnable() {
            @Override
            public void run() {
                fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    /**
     * Releases the interactive layer's content and detaches the touch listener, so no gesture
     * handling reaches this view afterwards.
     */
    public void cleanUp() {
        TMLog.ed(getClass(), "cleanup");
        if (interactiveContainer != null) {
            interactiveContainer.cleanup();
        }
        setOnTouchListener(null);
        System.gc();
    }


}
