package com.allalin.androidreader.UIBase;

import android.graphics.Color;
import android.widget.ImageView;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMFile;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.TMButton;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * The image of a button. It is tagged with its normal image, which is how taps find it; the
 * caller places it at the button's frame. Its actions are run by the tap checks, not by the view.
 */
public class UIButton extends ImageView {

	private TMButton button;
	private boolean selected = false;

	public UIButton(TwixlReaderAndroidActivity activity, TMButton b) {
		super(activity);
		TMLog.ed(getClass(), "UIButton");
		button = b;
		// Taps find the button by this tag, its normal image name.
		setTag(b.getNormal());
		// The image is stretched to the button's frame.
		setScaleType(ScaleType.FIT_XY);
		if (PlistProperties.showInteractiveElements()) {
			// Translucent red (alpha 125 of 255) marks the button when interactive elements are
			// shown.
			setBackgroundColor(Color.argb(125, 255, 0, 0));
		}
		showImage(b.getNormal());
	}

	/**
	 * Switches between the normal and the highlighted image on every tap.
	 */
	public void toggle() {
		TMLog.ed(getClass(), "toggle");
		// Flips on every call, so two taps bring back the normal image.
		selected = !selected;
		showImage(selected ? button.getHighlighted() : button.getNormal());
	}

	/**
	 * A button without that image (an empty name) keeps what it shows, so a hot spot stays
	 * invisible and a button without a highlighted image stays as it is.
	 */
	private void showImage(String file) {
		if (!file.equals("")) {
			// The image is requested at the button's scaled size.
			ImageLoader.getInstance().displayImage(TMFile.getImageUrl(file, button.getScaledW(), button.getScaledH()), this);
		}
	}
}
