/*
 * Serves a fixed list of prebuilt containers to a ViewPager. The page count is the list's size,
 * and each page's key object is its container. Showing a page only moves its container into the
 * pager, and hiding it only takes the container out again.
 */
package com.allalin.androidreader.viewpager;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;

import java.util.ArrayList;

/**
 * The pager's pages are the activity's skeleton containers, one per article; the activity fills
 * and empties them itself, the adapter only attaches and detaches them.
 */
public class MyPagerAdapter extends PagerAdapter {
    private ArrayList<RelativeLayout> containers;

    public MyPagerAdapter(TwixlReaderAndroidActivity activity, ArrayList<RelativeLayout> containers) {
        this.containers = containers;
    }

    @Override
    public int getCount() {
        return containers.size();
    }

    @Override
    public Object instantiateItem(ViewGroup pager, int position) {
        TMLog.ed(getClass(), "instantiateItem " + position);
        // A container may still be in another parent, and addView throws when a view already has a
        // parent, so it is detached first.
        RelativeLayout container = containers.get(position);
        if (container.getParent() != null) {
            ((ViewGroup) container.getParent()).removeView(container);
        }
        pager.addView(container);
        return container;
    }

    @Override
    public void destroyItem(ViewGroup pager, int position, Object object) {
        TMLog.ed(getClass(), "destroyItem " + position);
        // Only detaches the view; the container stays in the list for the next instantiateItem at
        // this position.
        pager.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // This holds because instantiateItem returns the container view itself as the page's key.
        return view == object;
    }
}
