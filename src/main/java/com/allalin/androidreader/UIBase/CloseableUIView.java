package com.allalin.androidreader.UIBase;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.extra.TMLog;

/**
 * Layer laid over a fullscreen element, showing a close button in its top right corner. Only the
 * button clicks the layer; other touches pass through to the element below.
 */
public class CloseableUIView extends RelativeLayout {

	public CloseableUIView(Context context, int x, int y, int w, int h, int verticalOffset) {
		super(context);
		TMLog.ed(getClass(), "CloseableUIView");
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, h);
		// Only the top margin takes verticalOffset; the margins place the layer inside a
		// RelativeLayout parent.
		layoutParams.setMargins(x, y + verticalOffset, 0, 0);
		setLayoutParams(layoutParams);

		ImageView closeview = new ImageView(context);
		closeview.setImageResource(R.drawable.webpopupclose);
		// 30 dp: at density 2 the button is 60 px square.
		int size = (int) (ReaderApplication.screenDensity * 30);
		RelativeLayout.LayoutParams closeLayoutParams = new RelativeLayout.LayoutParams(size, size);
		closeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// These 5 px margins are not scaled by density.
		closeLayoutParams.setMargins(0, 5, 5, 0);
		closeview.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the tap to the layer's own click listener, so whoever sets one handles
				// the close.
				performClick();
			}
		});
		addView(closeview, closeLayoutParams);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches on the layer are not consumed and reach the element below; the button is a child
		// and still gets its clicks.
		return false;
	}
}
