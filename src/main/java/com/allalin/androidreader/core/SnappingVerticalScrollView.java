/*
 * A ScrollView that moves in fixed vertical slots of itemHeight. On release, activeItem moves one
 * slot when the raw-Y drag exceeds itemHeight / 15, then the view smooth-scrolls to activeItem *
 * itemHeight. A snap sets busyScrolling; onScrollChanged clears it when the offset is a multiple
 * of itemHeight, and then tells the listener if activeItem differs from
 * ReaderApplication.previousItem, which each touch refreshes. Single taps go to the activity's
 * tapCheck. Page state is shared with ReaderApplication: every touch reads the current page
 * position, and the page is written into articlemap per article.
 */
package com.allalin.androidreader.core;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.ScrollView;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;

public class SnappingVerticalScrollView extends ScrollView implements OnTouchListener, GestureDetector.OnGestureListener {
    /**
     * Divisor for the swipe threshold, e.g. 1280 / 15 gives 85 px (integer division).
     */
    private int SWIPE_PAGE_ON_FACTOR = 15;
    /**
     * Number of slots; activeItem is kept in 0 .. maxItem - 1 by the touch logic.
     */
    protected int maxItem = 0;
    protected int activeItem = 0;
    private float dragStartY = 0;
    private boolean start = true;
    private TwixlReaderAndroidActivity activity;
    private boolean mScrollEnabled;
    private boolean busyScrolling;
    protected int itemHeight = 0;
    private boolean longPage;

    TwixlPageChangedListener pageChangedListener;

    private GestureDetector gestureDetector;

    /**
     * On its own this constructor sets no gesture detector, activity or touch listener; the full
     * constructor relies on it for layout and fading settings.
     */
    public SnappingVerticalScrollView(Context context) {
        super(context);
        setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        setVerticalFadingEdgeEnabled(false);
        setFadingEdgeLength(0);
    }

    public SnappingVerticalScrollView(TwixlReaderAndroidActivity _context, int _maxItem, int _itemHeight, boolean scrollEnabled) {
        this(_context);
        activity = _context;
        setVerticalFadingEdgeEnabled(false);
        setFadingEdgeLength(0);
        setSmoothScrollingEnabled(true);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        maxItem = _maxItem;
        itemHeight = _itemHeight;
        // The detector reports to this class; only onSingleTapUp returns true, so only taps are
        // consumed by the first check in onTouch.
        gestureDetector = new GestureDetector(_context, this);
        setOnTouchListener(this);
        mScrollEnabled = scrollEnabled;
    }

    /**
     * With scrolling enabled, a DOWN or MOVE the gesture detector leaves unhandled is passed on,
     * so the ScrollView follows the finger; UP snaps through snapToActiveItem. Else it is consumed.
     */
    public boolean onTouch(View v, MotionEvent event) {
        TMLog.ed(getClass(), "onTouch");
        // activeItem is reloaded from the global page position on every event, overriding any
        // local value.
        activeItem = ReaderApplication.getCurrentPagePosition();
        ReaderApplication.previousItem = activeItem;
        if (!gestureDetector.onTouchEvent(event)) {
            if (mScrollEnabled) {
                // The event is fed to the detector a second time; the result is what DOWN and MOVE
                // return.
                Boolean returnValue = gestureDetector.onTouchEvent(event);
                // Raw screen Y is used, so the readings are not shifted by the view's own
                // scrolling.
                int y = (int) event.getRawY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        dragStartY = y;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The Y of the first MOVE after a release is used as the drag origin; a
                        // touch without moves keeps the Y of its down. start is reset on UP.
                        if (start) {
                            dragStartY = y;
                            start = false;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (!longPage) {
                            start = true;
                            final int swipeThreshold = (itemHeight / SWIPE_PAGE_ON_FACTOR);
                            // With an itemHeight of 1280 the threshold is 85: a drag from 900 up
                            // to 700 (200 px) moves to the next page, clamped at the last page.
                            if (dragStartY - y > swipeThreshold) {
                                if (activeItem < maxItem - 1) activeItem++;
                            } else if ((y - dragStartY) > swipeThreshold) {
                                if (activeItem > 0) activeItem--;
                            }
                            // Snaps even when no threshold was met, pulling the view back to the
                            // current slot.
                            snapToActiveItem();
                        }
                        returnValue = true;
                        break;
                }
                return returnValue;
            }
        }
        // A handled tap, or scrolling turned off, consumes the event, so the ScrollView does not
        // scroll.
        return true;
    }

    /**
     * Returning false from these callbacks leaves the first onTouchEvent result false, so those
     * events reach the drag handling.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    protected void snapToActiveItem() {
        TMLog.ed(getClass(), "snapToActiveItem");

        final int scrollY = activeItem * itemHeight;
        // The target page is stored for the current article before the animation starts.
        ReaderApplication.articlemap.put(ReaderApplication.currentArticle, activeItem);

        // The flag is set before the scroll starts, which may scroll at once. onScrollChanged
        // clears it when the offset lands on a slot boundary.
        this.busyScrolling = true;
        smoothScrollTo(0, scrollY);
    }

    /**
     * Compares against the page captured at the last touch, so a snap back to that page does not
     * notify.
     */
    private void scrollFinished() {
        TMLog.ed(getClass(), "scrollFinished");
        if ((activeItem != ReaderApplication.previousItem)) {
            // on page changed
            if (pageChangedListener != null) pageChangedListener.onPageChanged(activeItem);
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        TMLog.ed(getClass(), "onSingleTapUp");
        // The page is recorded before the tap goes to the activity with view-relative coordinates.
        ReaderApplication.articlemap.put(ReaderApplication.currentArticle, activeItem);
        activity.tapCheck(e.getX(), e.getY());
        return true;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        TMLog.ed(getClass(), "onScrollChanged");
        // Any multiple of itemHeight ends the snap, including a slot passed on the way; an
        // itemHeight of 0 would throw here.
        if (t % itemHeight == 0 && busyScrolling) {
            busyScrolling = false;
            scrollFinished();
        }
    }

    /**
     * Only one listener is held; setting another replaces it.
     */
    public void setPageChangedListener(TwixlPageChangedListener pageChangedListener) {
        this.pageChangedListener = pageChangedListener;
    }
}
