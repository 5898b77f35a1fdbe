/*
 * Shows a tall image that scrolls vertically inside a page, and layers the Scrollable model's
 * sounds, movies and web viewers over it. The image is decoded in horizontal strips with
 * BitmapRegionDecoder, so only a few strip bitmaps are held at once. The constructor decodes up to
 * three full strips into three reusable image views, adds one more view for the shorter final
 * strip, and stacks that strip layer under an interactive layer. As the view scrolls,
 * onScrollChanged reloads the view whose strip has left the visible area with the next strip in
 * the scroll direction, using shared low/high index and offset fields. A touch listener snaps to
 * page-sized steps when paging is on, lets the parent scroll view take over sideways or past a
 * border, and passes events to a gesture detector that sends taps to the activity.
 */
package com.allalin.androidreader.UIBase.scrollable;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.VideoView;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.UINestedMovie;
import com.allalin.androidreader.UIBase.UISound;
import com.allalin.androidreader.UIBase.webview.UIWebview;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.model.Scrollable;
import com.allalin.androidreader.model.Sound;
import com.allalin.androidreader.model.Webviewer;

import java.io.IOException;
import java.io.InputStream;

@SuppressWarnings("deprecation")
public class ScrollableView extends ScrollView {

    /**
     * Position of the last ACTION_DOWN, used to measure drag distance. onScrollChanged also
     * overwrites mLastTouchY with the scroll offset when a border is reached.
     */
    private float mLastTouchY;
    private float mLastTouchX;
    private Scrollable s;
    private TwixlReaderAndroidActivity mActivity;
    /**
     * Top scroll offset of the current page (pagingPos1) and of the next one (pagingPos2). The two
     * are kept exactly one scaled visible height apart.
     */
    private int pagingPos1;
    private int pagingPos2;
    /**
     * Filled from the overfling distance in pixels and used as the minimum drag before paging or
     * border handling reacts.
     */
    private int mTouchSlop;
    private ScrollableBackgroundContainer backgroundContainer;
    private ScrollableInteractiveContainer interactiveContainer;
    private BitmapFactory.Options bitmapOptions;
    private BitmapRegionDecoder bitmapDecoder;

    private int totalItems;
    private int pageHeight;
    private int imageHeight;
    private int pageWidth;
    private int imageWidth;

    private ImageView imageview1;
    private Bitmap bitmap1;
    private ImageView imageview2;
    private Bitmap bitmap2;
    private ImageView imageview3;
    private Bitmap bitmap3;
    private ImageView imageviewlatest;
    private Bitmap bitmaplatest;

    /**
     * Number of full strips. The window of loaded strips never moves past it, so the final short
     * strip is never swapped into the three reusable views.
     */
    private int maxImagePosition;
    /**
     * 1-based indexes of the topmost and bottommost strips currently held by the three reusable
     * views.
     */
    private int lowImagePosition = 1;
    private int highImagePosition = 1;
    /**
     * Scroll offsets that trigger a swap. Scrolling up below lowImageY or down past highImageY
     * moves the window by one strip, and both shift by SPLIT_HEIGHT each time.
     */
    private int lowImageY;
    private int highImageY;
    /**
     * Which of the three views (1, 2 or 3) holds the topmost and bottommost strip. They rotate in
     * the order 1, 2, 3 as strips are swapped.
     */
    private int lowImage = 1;
    private int highImage = 1;

    /**
     * Height on screen of one strip, two thirds of the application height. With a height of 1200
     * it is 800.
     */
    private int SPLIT_HEIGHT = (int) (ReaderApplication.height * 2.0 / 3.0);

    /**
     * Set by onScrollChanged and read on ACTION_MOVE to decide when the parent may intercept
     * again.
     */
    private boolean hitBorderTop;
    private boolean hitBorderBottom;

    /**
     * Screen height and image-row height of the final strip, which is shorter than a full strip.
     */
    private double latestVerticalHeight;
    private double latestVerticalImageHeight;
    /**
     * Image rows per strip, scaled from SPLIT_HEIGHT by the image-to-page height ratio.
     */
    private int IMAGE_SPLIT_HEIGHT;

    private Handler mHandler = new Handler();
    private ScrollView scrollview;

    public ScrollableView(Context context, Scrollable scrollable) {
        super(context);

        TMLog.ed(ScrollableView.class, "scrollableView");
        s = scrollable;
        // The context must be the reader activity; any other context makes this cast throw.
        mActivity = (TwixlReaderAndroidActivity) context;
        pagingPos1 = 0;
        // The first page starts at 0, so the next one starts one visible height down.
        pagingPos2 = s.getScaledH();
        mTouchSlop = ViewConfiguration.get(context).getScaledOverflingDistance();
        // A new view sits at the top, so a downward drag may hand the gesture to the parent at
        // once.
        hitBorderTop = true;
        hitBorderBottom = false;
        backgroundContainer = new ScrollableBackgroundContainer(mActivity);
        interactiveContainer = new ScrollableInteractiveContainer(mActivity);
        interactiveContainer.setTag("default");

        try {

            // Magazine content other than PDF is read from the app assets under "magazine/".
            // Everything else is opened by the path FileLocator resolves.
            if (ReaderApplication.appType == Publication.Type.magazine && !s.getFile().endsWith(".pdf")) {

                AssetManager mgr = ReaderApplication.getAppContext().getAssets();
                // The decoder copies the stream's data, so the stream is closed once it is made.
                InputStream in = mgr.open("magazine/" + s.getFile());
                bitmapDecoder = BitmapRegionDecoder.newInstance(in, true);
                in.close();

            } else {
                bitmapDecoder = BitmapRegionDecoder.newInstance(FileLocator.getPathForUrl(s.getFile(), ReaderApplication.readeractivity,
                        0, s.getContentW(), s.getContentH(), true).toString(), true);
            }

        } catch (IOException e) {
            TMLog.e(ScrollableView.class, e);
            // On failure the view stays empty and no touch listener is set. The null checks in
            // cleanUp cover this state.
            return;
        }

        pageWidth = s.getScaledContentW();
        imageWidth = bitmapDecoder.getWidth();

        pageHeight = s.getScaledContentH();
        imageHeight = bitmapDecoder.getHeight();
        // Multiplying before dividing keeps precision in integer math. An image 1000 rows high on
        // a 2000 pixel page with SPLIT_HEIGHT 800 gives 1000 * 800 / 2000 = 400 rows per strip.
        IMAGE_SPLIT_HEIGHT = imageHeight * SPLIT_HEIGHT / pageHeight;
        bitmapOptions = new BitmapFactory.Options();

        // Integer division counts only the full strips; the leftover goes to the final strip. For
        // example, 2000 / 800 = 2 full strips with 400 pixels left, and the image rows below the
        // full strips go to it.
        totalItems = pageHeight / SPLIT_HEIGHT;
        latestVerticalHeight = pageHeight % SPLIT_HEIGHT;
        // Taken from the rows actually left rather than scaled, so integer rounding never drops
        // image rows. In the example this is 1000 - 2 * 400 = 200 rows, shown over 400 pixels.
        latestVerticalImageHeight = imageHeight - totalItems * IMAGE_SPLIT_HEIGHT;
        maxImagePosition = totalItems;
        // The first swap down happens once the scroll offset passes the top of strip 2.
        lowImageY = 0;
        highImageY = SPLIT_HEIGHT;

        if (totalItems > 0) {

            imageview1 = new ImageView(context);
            // Rect right and bottom are exclusive, so each decoded strip ends where the next starts.
            bitmap1 = bitmapDecoder.decodeRegion(new Rect(0, 0, imageWidth, IMAGE_SPLIT_HEIGHT), bitmapOptions);

            imageview1.setLayerType(View.LAYER_TYPE_NONE, null);
            imageview1.setImageBitmap(bitmap1);
            imageview1.setScaleType(ImageView.ScaleType.FIT_XY);

            // Each view is pageWidth by SPLIT_HEIGHT, and FIT_XY stretches the decoded rows to
            // fill it. In the example, 400 rows are drawn over 800 pixels.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(pageWidth, SPLIT_HEIGHT);
            layoutParams.setMargins(0, 0, 0, 0);
            imageview1.setLayoutParams(layoutParams);

            backgroundContainer.addView(imageview1);
        }

        if (totalItems > 1) {

            imageview2 = new ImageView(context);
            bitmap2 = bitmapDecoder.decodeRegion(new Rect(0, IMAGE_SPLIT_HEIGHT, imageWidth, IMAGE_SPLIT_HEIGHT * 2),
                    bitmapOptions);

            imageview2.setLayerType(View.LAYER_TYPE_NONE, null);
            imageview2.setImageBitmap(bitmap2);
            imageview2.setScaleType(ImageView.ScaleType.FIT_XY);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(pageWidth, SPLIT_HEIGHT);
            layoutParams.setMargins(0, SPLIT_HEIGHT, 0, 0);
            imageview2.setLayoutParams(layoutParams);

            backgroundContainer.addView(imageview2);

            // With two strips loaded, view 2 and strip 2 are the bottom of the window. Without
            // this block both stay at 1.
            highImage = 2;
            highImagePosition = 2;
        }

        if (totalItems > 2) {

            imageview3 = new ImageView(context);
            bitmap3 = bitmapDecoder
                    .decodeRegion(new Rect(0, (IMAGE_SPLIT_HEIGHT * 2), imageWidth, IMAGE_SPLIT_HEIGHT * 3), bitmapOptions);

            imageview3.setLayerType(View.LAYER_TYPE_NONE, null);
            imageview3.setImageBitmap(bitmap3);
            imageview3.setScaleType(ImageView.ScaleType.FIT_XY);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(pageWidth, SPLIT_HEIGHT);
            layoutParams.setMargins(0, SPLIT_HEIGHT * 2, 0, 0);
            imageview3.setLayoutParams(layoutParams);

            backgroundContainer.addView(imageview3);

            highImage = 3;
            highImagePosition = 3;
        }

        // Only created when the page height is not a whole number of strips. Its bitmap is decoded
        // once and never reloaded while scrolling.
        if (latestVerticalHeight > 0) {

            imageviewlatest = new ImageView(context);
            bitmaplatest = bitmapDecoder.decodeRegion(
                    new Rect(0, totalItems * IMAGE_SPLIT_HEIGHT, imageWidth, (int) (totalItems * IMAGE_SPLIT_HEIGHT + latestVerticalImageHeight)),
                    bitmapOptions);

            imageviewlatest.setImageBitmap(bitmaplatest);
            imageviewlatest.setScaleType(ImageView.ScaleType.FIT_XY);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(pageWidth, (int) latestVerticalHeight);
            // Placed directly below the last full strip, at totalItems * SPLIT_HEIGHT.
            layoutParams.setMargins(0, totalItems * SPLIT_HEIGHT, 0, 0);
            imageviewlatest.setLayoutParams(layoutParams);

            backgroundContainer.addView(imageviewlatest);

            // From here on totalItems also counts the final strip. maxImagePosition was copied
            // before this, so it still counts full strips only.
            totalItems = totalItems + 1;
        }

        setVerticalScrollBarEnabled(s.isShowScrollbars());
        setHorizontalScrollBarEnabled(s.isShowScrollbars());

        RelativeLayout container = new RelativeLayout(mActivity);
        // The container has the full scaled content size, which gives the ScrollView its scroll
        // range.
        RelativeLayout.LayoutParams fullPageParams = new RelativeLayout.LayoutParams(s.getScaledContentW(), s.getScaledContentH());
        // The background strips are added first, so the interactive layer is drawn over them.
        container.addView(backgroundContainer, fullPageParams);
        container.addView(interactiveContainer, fullPageParams);
        addView(container, fullPageParams);
        setLayoutParams(fullPageParams);

        // The activity's scroll view for the current article. ACTION_MOVE hands gestures back to
        // it.
        scrollview = mActivity.getScrollView(ReaderApplication.currentArticle);
        // The scale at which the whole scrollable is visible. Movie placeholders and loaded movies
        // are laid out with it.
        final float defaultScale = s.getFullVisibleScale();
        checkScrollableAutoplay(mActivity, s, interactiveContainer, defaultScale);

        class GestureListener extends GestureDetector.SimpleOnGestureListener {

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                TMLog.ed(getClass(), "onSingleTapConfirmed");
                // The scrollable's own tap check gets content coordinates, with the scroll offset
                // added to y. If it does not handle the tap, the point is turned into page
                // coordinates: the global offset, plus the touch point, plus the scrollable's
                // position times the global scale.
                if (!mActivity.tapCheckScrollable(s, interactiveContainer, (int) e.getX(), (int) e.getY() + getScrollY())) {
                    mActivity.tapCheck(ReaderApplication.offsetX + e.getX() + (s.getX() * ReaderApplication.scale),
                            ReaderApplication.offsetY + e.getY() + (s.getY() * ReaderApplication.scale));
                }
                return super.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onDown(MotionEvent arg0) {
                TMLog.ed(getClass(), "onDown");

                // Returning true from onDown makes the detector keep tracking this gesture, so
                // taps can be confirmed.
                getParent().requestDisallowInterceptTouchEvent(true); // Disallow
                                                                      // the
                                                                      // page
                                                                      // to
                                                                      // swipe
                                                                      // when
                                                                      // inside
                return true;
            }

        }

        final GestureDetector gestureDetector = new GestureDetector(mActivity, new GestureListener());

        OnTouchListener gestureTouchListener = new OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                float x = event.getX();
                float y = event.getY();
                // Both distances are measured from the last ACTION_DOWN. On ACTION_DOWN itself
                // they use the previous values and are not read.
                int yDiff = (int) Math.abs(y - mLastTouchY);
                int xDiff = (int) Math.abs(x - mLastTouchX);

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:

                        mLastTouchX = event.getX();
                        mLastTouchY = event.getY();
                        break;

                    case MotionEvent.ACTION_UP:

                        // Without paging, or for a drag no longer than the slop, nothing snaps and
                        // plain scrolling is left as is.
                        if (!s.isEnablePaging() || yDiff <= mTouchSlop) {
                            break;
                        }

                        // A negative difference means the finger moved up, so the content goes
                        // toward later pages.
                        if (y - mLastTouchY < 0) {

                            // A drag shorter than half the visible height snaps back to the
                            // current page at pagingPos1. A longer drag up moves to the next page
                            // at pagingPos2, a longer drag down to the one before.
                            if (yDiff < s.getScaledH() / 2) {
                                scrollSmooth(0, pagingPos1);
                            } else {
                                scrollSmooth(0, pagingPos2);

                                // The positions only advance while the next page still fits in the
                                // content. With content height 2400 and visible height 600,
                                // pagingPos2 stops advancing once it is past 1800.
                                if (pagingPos2 <= s.getScaledContentH() - s.getScaledH()) {
                                    pagingPos1 = pagingPos1 + s.getScaledH();
                                    pagingPos2 = pagingPos2 + s.getScaledH();
                                }
                            }
                        } else if (y - mLastTouchY > 0) {

                            // A downward drag of at least half a page steps back one page, except
                            // on the first page. A shorter drag keeps the current page, and either
                            // way the view snaps to pagingPos1.
                            if (yDiff >= s.getScaledH() / 2 && pagingPos1 > 0) {
                                pagingPos1 = pagingPos1 - s.getScaledH();
                                pagingPos2 = pagingPos2 - s.getScaledH();
                            }
                            scrollSmooth(0, pagingPos1);
                        }

                        break;

                    // when moving sideways or past a border, let the parent
                    // scroll view intercept the event again
                    case MotionEvent.ACTION_MOVE:

                        // A sideways drag over a third of the visible width returns the gesture to
                        // the article's scroll view.
                        if (xDiff > s.getScaledW() / 3) {
                            scrollview.requestDisallowInterceptTouchEvent(false);
                        }

                        // Past the slop, a drag away from a border the view has already reached
                        // (down at the top, up at the bottom) is handed to the parent.
                        if (yDiff > mTouchSlop) {

                            if (hitBorderTop && y - mLastTouchY > 0) {
                                scrollview.requestDisallowInterceptTouchEvent(false);
                            } else if (hitBorderBottom && y - mLastTouchY < 0) {
                                scrollview.requestDisallowInterceptTouchEvent(false);
                            }
                        }

                        break;
                }
                // Every event, after the handling above, also goes to the gesture detector, and
                // its result is what the listener returns.
                return gestureDetector.onTouchEvent(event);
            }

        };

        setOnTouchListener(gestureTouchListener);
    }

    /**
     * x and y are absolute scroll targets, as smoothScrollTo takes them, not offsets from the
     * current position.
     */
    private void scrollSmooth(final int x, final int y) {
        TMLog.ed(getClass(), "scrollBy");

        mHandler.post(new Runnable() {

            @Override
            public void run() {
                // posted through the handler so the scroll runs after the current touch event
                smoothScrollTo(x, y);
            }
        });
    }

    /**
     * Check if add any extra media like sounds, movies and webviewer. For
     * movies it adds a placeholder, and the movie itself is loaded right away
     * when it is set to autoplay.
     */
    private void checkScrollableAutoplay(TwixlReaderAndroidActivity mActivity, final Scrollable s, RelativeLayout childContainer, float defaultScale) {

        TMLog.ed(ScrollableView.class, "checkScrollableAutoplay");

        // sound initialisation
        for (int j = 0; j < s.getSounds().size(); j++) {
            // Only sounds marked auto are started here, each with its delay converted to an int.
            Sound sound = s.getSounds().get(j);
            if (sound.isAuto()) {
                UISound.createAudio(mActivity, sound, (int) (sound.getDelay()));
            }
        }

        // check if the scrollable has autoplay movies
        for (int j = 0; j < s.getMovies().size(); j++) {

            final Movie autoplaymovie = s.getMovies().get(j);
            // Every movie gets a placeholder first, so the placeholder exists before an autoplay
            // movie is loaded over it.
            addNestedMoviePlaceholder(mActivity, childContainer, autoplaymovie, defaultScale);
            if (autoplaymovie.isAutoplay()) {
                loadNestedMovie(mActivity, s, childContainer, autoplaymovie, defaultScale);
            }
        }

        for (int j = 0; j < s.getWebviewers().size(); j++) {
            // Web viewers are added unconditionally, each in the order listed by the model.
            Webviewer wv = s.getWebviewers().get(j);
            addWebViewer(mActivity, childContainer, wv);
        }
    }

    /**
     * Places one web viewer in the interactive layer, then reports its URL through the activity's
     * "assetLoad" message.
     */
    private void addWebViewer(TwixlReaderAndroidActivity mActivity, RelativeLayout childContainer, Webviewer wv) {

        TMLog.ed(ScrollableView.class, "addWebViewer");

        // Geometry is scaled by the global scale only, not by the scrollable's visible scale.
        int webviewerx = (int) (Math.round(ReaderApplication.scale * wv.getX()));
        int webviewery = (int) (Math.round(ReaderApplication.scale * wv.getY()));
        int webviewerw = (int) (Math.round(ReaderApplication.scale * wv.getW()));
        int webviewerh = (int) (Math.round(ReaderApplication.scale * wv.getH()));

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(webviewerw, webviewerh);
        lp.setMargins(webviewerx, webviewery, 0, 0);

        UIWebview tmwv = new UIWebview(mActivity, wv, childContainer, mActivity.mCustomViewContainer);
        childContainer.addView(tmwv.getLayout(), lp);

        // trigger javascript event assetLoad
        mActivity.sendMessageBack("assetLoad", wv.getUrl());

    }

    /**
     * Reserves the movie's area with an empty layout whose tag is "Placeholder" followed by the
     * movie id.
     */
    private void addNestedMoviePlaceholder(TwixlReaderAndroidActivity mActivity, RelativeLayout childContainer, Movie autoplaymovie,
            float scrollableScale) {
        TMLog.ed(ScrollableView.class, "addNestedMoviePlaceholder");
        // Each value is the movie's model value times the scrollable scale times the global scale,
        // rounded. A movie 200 wide at scale 0.5 with global scale 2 gets 200 pixels.
        int videoH = (int) Math.round((autoplaymovie.getH() * scrollableScale) * ReaderApplication.scale);
        int videoW = (int) Math.round((autoplaymovie.getW() * scrollableScale) * ReaderApplication.scale);
        int marginX = (int) Math.round((autoplaymovie.getX() * scrollableScale) * ReaderApplication.scale);
        int marginY = (int) Math.round((autoplaymovie.getY() * scrollableScale) * ReaderApplication.scale);

        RelativeLayout.LayoutParams lpnested = new RelativeLayout.LayoutParams(videoW, videoH);
        lpnested.setMargins(marginX, marginY, 0, 0);

        RelativeLayout placeholder = new RelativeLayout(mActivity);
        placeholder.setTag("Placeholder" + autoplaymovie.getId());

        childContainer.addView(placeholder, lpnested);
    }

    /**
     * Loads a movie view and its controls into the interactive layer unless that movie is already
     * the current one.
     */
    private void loadNestedMovie(TwixlReaderAndroidActivity mActivity, Scrollable s, RelativeLayout childContainer, Movie autoplaymovie,
            float scrollableScale) {
        TMLog.ed(ScrollableView.class, "loadNestedMovie");

        // Unlike the placeholder, size and margins use only scrollableScale and are truncated, and
        // the margins add the scrollable's content offset before scaling. A movie at x 100 with
        // content x 20 and scale 0.5 gets a left margin of 60.
        RelativeLayout.LayoutParams lpnested = new RelativeLayout.LayoutParams((int) (autoplaymovie.getW() * scrollableScale),
                (int) (autoplaymovie.getH() * scrollableScale));
        int contentX = (int) s.getContentX();
        int contentY = (int) s.getContentY();
        lpnested.setMargins((int) ((autoplaymovie.getX() + contentX) * scrollableScale), (int) ((autoplaymovie.getY() + contentY) * scrollableScale), 0,
                0);

        // UINestedMovie.currentMovie is static, so a movie loaded by any view is not loaded again
        // here.
        if (UINestedMovie.currentMovie != autoplaymovie) {
            // Earlier movies are removed from the container before the new one is added.
            mActivity.removePreviousMovies(childContainer);

            UINestedMovie uimovie = new UINestedMovie();
            VideoView scaleablemovie = uimovie.createScaleableMovie(mActivity, autoplaymovie, UINestedMovie.MovieLayoutType.SCROLLABLE, 0, 0);
            childContainer.addView(scaleablemovie, lpnested);

            // The static current movie and controls are replaced before the controls are placed in
            // the container.
            UINestedMovie.currentMovie = autoplaymovie;
            UINestedMovie.videocontrols = uimovie.initMovieControls(mActivity, autoplaymovie, s);
            UINestedMovie.videocontrols.bringToFront();
            mActivity.addMovieControlsToContainer(UINestedMovie.videocontrols, childContainer, autoplaymovie, lpnested);

        }
    }

    /**
     * t is the new vertical scroll offset. Besides the border flags, this keeps the three reusable
     * views holding the strips around the visible area.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // The bottom border is at content height minus visible height. With 2400 and 600 it is
        // reached at 1800.
        if (t <= 0) {
            hitBorderTop = true;
            mLastTouchY = t;
        } else if (t >= s.getScaledContentH() - s.getScaledH()) {
            hitBorderBottom = true;
            mLastTouchY = t;
        } else {
            hitBorderTop = false;
            hitBorderBottom = false;
        }

        // A zero change takes the else branch, where the while condition alone decides whether
        // anything happens.
        if (t - oldt < 0) { // scrolling towards the top

            // The loop can swap several strips for one large jump. It stops at strip 1, and
            // lowImagePosition only exceeds 1 after a swap downward.
            while (lowImagePosition > 1 && t < lowImageY) {

                // The view holding the bottom strip is reused for the strip above the top one. Its
                // 0-based index is lowImagePosition - 2, so with lowImagePosition 2 it decodes
                // rows 0 to 400 and is placed at margin 0.
                if (highImage == 1) {
                    bitmap1 = bitmapDecoder
                            .decodeRegion(
                                    new Rect(0, (IMAGE_SPLIT_HEIGHT * (lowImagePosition - 2)), imageWidth, (IMAGE_SPLIT_HEIGHT * (lowImagePosition - 1))),
                            bitmapOptions);
                    imageview1.setImageBitmap(bitmap1);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(pageWidth, SPLIT_HEIGHT);
                    layoutParams.setMargins(0, SPLIT_HEIGHT * (lowImagePosition - 2), 0, 0);
                    imageview1.setLayoutParams(layoutParams);
                    // The reused view becomes the top, and the view before it in the 1, 2, 3
                    // rotation becomes the bottom.
                    highImage = 3;
                    lowImage = 1;
                    lowImagePosition--;
                    highImagePosition--;
                    lowImageY = lowImageY - SPLIT_HEIGHT;
                    highImageY = highImageY - SPLIT_HEIGHT;
                } else if (highImage == 2) {
                    bitmap2 = bitmapDecoder.decodeRegion(
                            new Rect(0, IMAGE_SPLIT_HEIGHT * (lowImagePosition - 2), imageWidth, (IMAGE_SPLIT_HEIGHT * (lowImagePosition - 1))),
                            bitmapOptions);
                    imageview2.setImageBitmap(bitmap2);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(pageWidth, SPLIT_HEIGHT);
                    layoutParams.setMargins(0, SPLIT_HEIGHT * (lowImagePosition - 2), 0, 0);
                    imageview2.setLayoutParams(layoutParams);
                    highImage = 1;
                    lowImage = 2;
                    lowImagePosition--;
                    highImagePosition--;
                    lowImageY = lowImageY - SPLIT_HEIGHT;
                    highImageY = highImageY - SPLIT_HEIGHT;
                } else if (highImage == 3) {
                    bitmap3 = bitmapDecoder
                            .decodeRegion(
                                    new Rect(0, (IMAGE_SPLIT_HEIGHT * (lowImagePosition - 2)), imageWidth, (IMAGE_SPLIT_HEIGHT * (lowImagePosition - 1))),
                            bitmapOptions);
                    imageview3.setImageBitmap(bitmap3);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(pageWidth, SPLIT_HEIGHT);
                    layoutParams.setMargins(0, (SPLIT_HEIGHT * (lowImagePosition - 2)), 0, 0);
                    imageview3.setLayoutParams(layoutParams);
                    highImage = 2;
                    lowImage = 3;
                    lowImagePosition--;
                    highImagePosition--;
                    lowImageY = lowImageY - SPLIT_HEIGHT;
                    highImageY = highImageY - SPLIT_HEIGHT;
                }

            }

        } else {

            // This only runs with more than three full strips, because highImagePosition starts at
            // 3 when three are loaded, so all three views exist. Each pass reuses the top view for
            // the strip after the bottom one.
            while (maxImagePosition > highImagePosition && t > highImageY) {

                // The new strip's 0-based index is highImagePosition. With highImagePosition 3 and
                // 400 rows per strip, it decodes rows 1200 to 1600 and is placed at 3 * 800 =
                // 2400.
                if (lowImage == 1) {

                    bitmap1 = bitmapDecoder.decodeRegion(
                            new Rect(0, IMAGE_SPLIT_HEIGHT * highImagePosition, imageWidth, (IMAGE_SPLIT_HEIGHT * (highImagePosition + 1))),
                            bitmapOptions);
                    imageview1.setImageBitmap(bitmap1);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(pageWidth, SPLIT_HEIGHT);
                    layoutParams.setMargins(0, SPLIT_HEIGHT * highImagePosition, 0, 0);
                    imageview1.setLayoutParams(layoutParams);
                    // The reused view becomes the bottom, and the next view in the rotation
                    // becomes the top.
                    highImage = 1;
                    lowImage = 2;
                    lowImagePosition++;
                    highImagePosition++;
                    lowImageY = lowImageY + SPLIT_HEIGHT;
                    highImageY = highImageY + SPLIT_HEIGHT;
                } else if (lowImage == 2) {
                    bitmap2 = bitmapDecoder.decodeRegion(
                            new Rect(0, IMAGE_SPLIT_HEIGHT * (highImagePosition), imageWidth, (IMAGE_SPLIT_HEIGHT * (highImagePosition + 1))),
                            bitmapOptions);
                    imageview2.setImageBitmap(bitmap2);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(pageWidth, SPLIT_HEIGHT);
                    layoutParams.setMargins(0, SPLIT_HEIGHT * highImagePosition, 0, 0);
                    imageview2.setLayoutParams(layoutParams);
                    highImage = 2;
                    lowImage = 3;
                    lowImagePosition++;
                    highImagePosition++;
                    lowImageY = lowImageY + SPLIT_HEIGHT;
                    highImageY = highImageY + SPLIT_HEIGHT;
                } else if (lowImage == 3) {
                    bitmap3 = bitmapDecoder.decodeRegion(
                            new Rect(0, IMAGE_SPLIT_HEIGHT * (highImagePosition), imageWidth, (IMAGE_SPLIT_HEIGHT * (highImagePosition + 1))),
                            bitmapOptions);
                    imageview3.setImageBitmap(bitmap3);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(pageWidth, SPLIT_HEIGHT);
                    layoutParams.setMargins(0, SPLIT_HEIGHT * highImagePosition, 0, 0);
                    imageview3.setLayoutParams(layoutParams);
                    highImage = 3;
                    lowImage = 1;
                    lowImagePosition++;
                    highImagePosition++;
                    lowImageY = lowImageY + SPLIT_HEIGHT;
                    highImageY = highImageY + SPLIT_HEIGHT;
                }
            }

        }

    }

    public void scrollToTop() {
        TMLog.ed(getClass(), "scrollToTop");

        // Posted, so the jump runs on the UI thread after work already queued, and fullScroll then
        // uses the content as laid out.
        post(new Runnable() {
            @Override
            public void run() {
                fullScroll(ScrollView.FOCUS_UP);
            }
        });
    }

    public void scrollToBottom() {
        TMLog.ed(getClass(), "scrollToBottom");

        // Same deferral as scrollToTop, jumping to the end of the content.
        post(new Runnable() {
            @Override
            public void run() {
                fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    /**
     * Releases the strip bitmaps, the decoder and the interactive layer. It must be the last call
     * on this view, since later scrolling would decode from the recycled decoder.
     */
    public void cleanUp() {

        TMLog.ed(getClass(), "cleanup");
        // The views drop their bitmaps before the bitmaps are recycled, so no view keeps drawing a
        // recycled bitmap.
        if (imageview1 != null) {
            imageview1.setImageBitmap(null);
        }
        if (imageview2 != null) {
            imageview2.setImageBitmap(null);
        }
        if (imageview3 != null) {
            imageview3.setImageBitmap(null);
        }
        if (imageviewlatest != null) {
            imageviewlatest.setImageBitmap(null);
        }
        if (bitmap1 != null) {
            bitmap1.recycle();
            bitmap1 = null;
        }
        if (bitmap2 != null) {
            bitmap2.recycle();
            bitmap2 = null;
        }
        if (bitmap3 != null) {
            bitmap3.recycle();
            bitmap3 = null;
        }

        if (bitmaplatest != null) {
            bitmaplatest.recycle();
            bitmaplatest = null;
        }

        // Checked for null because the constructor can return before a decoder exists.
        if (bitmapDecoder != null) {
            bitmapDecoder.recycle();
        }

        if (interactiveContainer != null)
            interactiveContainer.cleanup();

        // Removing the listener stops touches from reaching paging and the gesture detector after
        // cleanup.
        setOnTouchListener(null);

        // Asks the runtime for a collection now that the large bitmaps are released. The runtime
        // may ignore it.
        System.gc();
    }

}
