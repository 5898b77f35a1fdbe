/*
 * Pauses and resumes every WebView below this root, following the activity's own onPause and
 * onResume, by a recursive walk of the view tree that starts at this view. Both calls do nothing
 * until init has stored the activity.
 */
package com.allalin.androidreader.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;

/**
 * Root of the reading screen: holds the article pager and everything laid over it. Web views
 * anywhere inside pause and resume with the activity.
 */
public class PublicationRootView extends RelativeLayout {
    private TwixlReaderAndroidActivity activity;

    public PublicationRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must run before onResume or onPause have any effect; this class uses the stored activity
     * only as a null check.
     */
    public void init(TwixlReaderAndroidActivity activity) {
        TMLog.ed(getClass(), "init");
        this.activity = activity;
    }

    public void onResume() {
        TMLog.ed(getClass(), "onResume");
        if (activity != null) {
            setWebViewsPaused(this, false);
        }
    }

    public void onPause() {
        TMLog.ed(getClass(), "onPause");
        if (activity != null) {
            setWebViewsPaused(this, true);
        }
    }

    /**
     * The WebView test must come before the ViewGroup test, because WebView is itself a ViewGroup;
     * so a WebView is paused or resumed and its own children are not walked. Any other ViewGroup
     * passes the call to each child in order, and plain views are skipped.
     */
    private void setWebViewsPaused(View view, boolean paused) {
        if (view instanceof WebView) {
            if (paused) {
                ((WebView) view).onPause();
            } else {
                ((WebView) view).onResume();
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setWebViewsPaused(group.getChildAt(i), paused);
            }
        }
    }
}
