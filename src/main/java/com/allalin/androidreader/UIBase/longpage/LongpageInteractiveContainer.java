package com.allalin.androidreader.UIBase.longpage;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.allalin.androidreader.UIBase.multistate.MultistateViewFlipper;
import com.allalin.androidreader.UIBase.scrollable.ScrollableInteractiveContainer;
import com.allalin.androidreader.UIBase.scrollable.ScrollableView;
import com.allalin.androidreader.UIBase.scrollable.ScrollableZoomView;
import com.allalin.androidreader.extra.TMLog;

/**
 * The interactive layer of a long page: the elements that checkAutoPlay lays over the strips.
 */
public class LongpageInteractiveContainer extends RelativeLayout {

	public LongpageInteractiveContainer(Context context) {
		super(context);
	}

	/**
	 * Stops and releases every element, then empties the layer so the next checkAutoPlay builds it
	 * afresh.
	 */
	public void cleanup() {
		TMLog.ed(getClass(), "cleanup");
		// Children are only read in this loop; they are removed after it, so the indices stay
		// valid.
		for (int i = 0; i < getChildCount(); i++) {
			View view = getChildAt(i);
			// These three clean up their own contents; any other child goes to release, which also
			// searches into groups.
			if (view instanceof MultistateViewFlipper) {
				((MultistateViewFlipper) view).cleanUp();
			} else if (view instanceof ScrollableView) {
				((ScrollableView) view).cleanUp();
			} else if (view instanceof ScrollableZoomView) {
				((ScrollableZoomView) view).cleanUp();
			} else {
				ScrollableInteractiveContainer.release(view);
			}
		}
		removeAllViews();
	}
}
