package com.allalin.androidreader.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;

/**
 * Horizontal pager of the articles. With paging off it takes no swipes, so articles change only
 * through links and the page buttons.
 */
public class TMViewPager extends ViewPager {
    private TwixlReaderAndroidActivity activity;
    private boolean pagingEnabled = true;

    public TMViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void linkActivity(TwixlReaderAndroidActivity activity) {
        TMLog.ed(getClass(), "linkActivity");
        this.activity = activity;
    }

    public void setPagingEnabled(boolean enabled) {
        TMLog.ed(getClass(), "setPagingEnabled " + enabled);
        pagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Any touch keeps the topbar up a while longer.
        if (activity != null) {
            activity.onTouch(this, event);
        }
        // With paging off this returns false, so the touch goes to the page's own views instead of
        // starting a swipe.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }

    /**
     * setCurrentItem clamps to the pages there are, so next on the last page does nothing.
     */
    public void next() {
        TMLog.ed(getClass(), "next");
        setCurrentItem(getCurrentItem() + 1, true);
    }

    /**
     * Likewise previous on the first page does nothing.
     */
    public void previous() {
        TMLog.ed(getClass(), "previous");
        setCurrentItem(getCurrentItem() - 1, true);
    }
}
