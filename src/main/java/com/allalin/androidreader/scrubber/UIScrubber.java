/*
 * Shows a horizontal strip with one tappable title per article and marks the current article in
 * white, scrolled into view. setScrubberItems builds the items and marks the current article.
 * toggleScrubber shows or hides the strip, and when it shows, it posts the hide runnable to fire
 * after timeout milliseconds. pageChanged recolours items by child index, so item i must stand for
 * article i, which holds because the items are built in list order.
 */
package com.allalin.androidreader.scrubber;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Article;
import com.allalin.androidreader.topbar.UITopbar;

import java.util.ArrayList;

/**
 * The old bottom bar: one item per article, the current one marked. A tap on an empty page shows
 * it, and it hides itself after the timeout.
 */
public class UIScrubber extends HorizontalScrollView {
    private LinearLayout items;
    private double timeout;
    /**
     * One shared instance, so removeCallbacks in toggleScrubber can find and cancel the pending
     * hide.
     */
    private Runnable hide = new Runnable() {
        public void run() {
            setVisibility(View.GONE);
        }
    };

    public UIScrubber(Context context, AttributeSet attrs) {
        super(context, attrs);
        items = new LinearLayout(context);
        // Alpha 204 of 255 makes the black background 80% opaque.
        setBackgroundColor(Color.argb(204, 0, 0, 0));
        // A HorizontalScrollView takes a single child, so every item goes into this LinearLayout
        // instead.
        addView(items);
    }

    /**
     * timeout in milliseconds.
     */
    public void setTimeout(double timeout) {
        // Kept as a double and rounded when posted, so 2500.4 becomes 2500 ms.
        this.timeout = timeout;
    }

    public void setScrubberItems(final TwixlReaderAndroidActivity activity, ArrayList<Article> articles) {
        TMLog.ed(getClass(), "setScrubberItems");
        // Clearing first means a repeated call replaces the items instead of adding a second set.
        items.removeAllViews();
        // Converts 16 density-independent pixels to pixels; at density 2.0 this is 32 px.
        int padding = (int) (16 * ReaderApplication.screenDensity);
        for (int i = 0; i < articles.size(); i++) {
            final int article = i;
            TextView item = new TextView(activity);
            // The text comes from UITopbar's static lists by index; the articles argument only
            // sets how many items there are.
            item.setText(UITopbar.getArticleTitle(i));
            item.setPadding(padding, padding, padding, padding);
            item.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    activity.doArticleAndPageLink(article, 1, true);
                    // The tapped item is marked at once. The hide timer is left running, so the
                    // strip still hides at its first deadline.
                    pageChanged(article);
                }
            });
            items.addView(item);
        }
        pageChanged(ReaderApplication.currentArticle);
    }

    public void toggleScrubber() {
        TMLog.ed(getClass(), "toggleScrubber");
        // Cancelling first stops a hide posted by an earlier show from closing a newly shown strip
        // too soon.
        removeCallbacks(hide);
        if (getVisibility() == View.VISIBLE) {
            setVisibility(View.GONE);
        } else {
            // Links move between articles without telling the scrubber, so the mark is set here.
            pageChanged(ReaderApplication.currentArticle);
            setVisibility(View.VISIBLE);
            // Math.round turns the double into the long that postDelayed takes; a timeout of 0
            // hides the strip on the next pass of the message loop.
            postDelayed(hide, Math.round(timeout));
        }
    }

    public void pageChanged(int article) {
        TMLog.ed(getClass(), "pageChanged " + article);
        // An index outside 0..count-1, such as -1, leaves every item grey and scrolls nowhere.
        for (int i = 0; i < items.getChildCount(); i++) {
            TextView item = (TextView) items.getChildAt(i);
            item.setTextColor(i == article ? Color.WHITE : Color.GRAY);
            if (i == article) {
                // Scrolls so the marked item's left edge sits at the strip's left edge. Before the
                // first layout every left is 0, so the scroll does nothing then.
                smoothScrollTo(item.getLeft(), 0);
            }
        }
    }
}
