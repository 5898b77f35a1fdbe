package com.allalin.androidreader.UIBase.longpage;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * Holds the decoded strips of a long page, under its interactive layer.
 */
public class LongpageBackgroundContainer extends RelativeLayout {

	/**
	 * Adds nothing to RelativeLayout; the type alone marks the strip layer.
	 */
	public LongpageBackgroundContainer(Context context) {
		super(context);
	}
}
