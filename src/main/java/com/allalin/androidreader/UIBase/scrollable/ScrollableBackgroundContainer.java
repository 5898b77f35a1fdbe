package com.allalin.androidreader.UIBase.scrollable;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * Holds the content image strips of a scrollable.
 */
public class ScrollableBackgroundContainer extends RelativeLayout {

    /**
     * Adds nothing to RelativeLayout; the type alone marks the strip layer.
     */
    public ScrollableBackgroundContainer(Context context) {
        super(context);
    }
}
