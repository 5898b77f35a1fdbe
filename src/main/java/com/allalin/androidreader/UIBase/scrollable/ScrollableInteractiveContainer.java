package com.allalin.androidreader.UIBase.scrollable;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.allalin.androidreader.UIBase.webview.UIWebview;
import com.allalin.androidreader.extra.TMLog;

/**
 * The interactive layer of a scrollable: movie placeholders, nested movies with their controls
 * and web viewers.
 */
public class ScrollableInteractiveContainer extends RelativeLayout {

    public ScrollableInteractiveContainer(Context context) {
        super(context);
    }

    public void cleanup() {
        TMLog.ed(getClass(), "cleanup");
        // Stops every web view and video below this layer before the views are removed, so none
        // keeps playing unseen.
        release(this);
        removeAllViews();
    }

    /**
     * Unloads the web views and stops the movies found in view and below it.
     */
    public static void release(View view) {
        // A web view or video is handled itself and not searched into; any other group is searched
        // child by child.
        if (view instanceof UIWebview) {
            ((UIWebview) view).unloadWebview();
        } else if (view instanceof VideoView) {
            ((VideoView) view).stopPlayback();
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                release(group.getChildAt(i));
            }
        }
    }
}
