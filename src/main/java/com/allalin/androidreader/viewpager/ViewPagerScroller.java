package com.allalin.androidreader.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.widget.Scroller;

import com.allalin.androidreader.extra.TMLog;

import java.lang.reflect.Field;

/**
 * Scroller that settles the pager in a fixed time, whatever distance is left.
 */
public class ViewPagerScroller extends Scroller {
    /**
     * In milliseconds; 0 until setViewPagerSpeed sets it.
     */
    private int duration;

    public ViewPagerScroller(Context context) {
        super(context);
    }

    /**
     * The pager keeps its scroller in a private field, so it is replaced by reflection.
     */
    public void setViewPagerSpeed(int duration, ViewPager pager) {
        TMLog.ed(getClass(), "setViewPagerSpeed " + duration);
        this.duration = duration;
        try {
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            // If the field can't be found or set, the pager keeps its own scroller and speed; the
            // error is only logged.
            scroller.set(pager, this);
        } catch (Exception e) {
            TMLog.e(getClass(), "Failed to set the pager scroller", e);
        }
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int ignoredDuration) {
        // Every scroll takes the same duration, however far it goes and whatever duration the
        // pager asked for.
        super.startScroll(startX, startY, dx, dy, duration);
    }
}
