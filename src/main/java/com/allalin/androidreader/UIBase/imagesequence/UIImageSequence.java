/*
 * The frame list is built once, in the constructor, from assets or the file locator, and frame 0
 * is shown at once. A Handler chain then posts one step per frame duration while the view is
 * attached. Detaching removes the pending step but keeps currentFrame, so attaching again resumes
 * from the frame shown.
 */
package com.allalin.androidreader.UIBase.imagesequence;

import android.os.Handler;
import android.widget.ImageView;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMFile;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.ImageSequence;
import com.allalin.androidreader.model.Publication;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Plays the images in the sequence's basepath folder as frames, in name order, at framerate frames a
 * second, from when it is laid on the page until it leaves it. Without loop it stops on the last
 * frame.
 */
public class UIImageSequence extends ImageView {

	private ImageSequence sequence;
	private ArrayList<String> frames = new ArrayList<String>();
	private int currentFrame = 0;
	private Handler handler = new Handler();
	private Runnable nextFrame = new Runnable() {
		public void run() {
			// Without loop the chain ends once the last index is shown. With loop the modulo
			// wraps, so with 5 frames, index 4 goes to 0.
			if (currentFrame < frames.size() - 1 || sequence.isLoop()) {
				showFrame((currentFrame + 1) % frames.size());
				handler.postDelayed(nextFrame, getFrameDuration());
			}
		}
	};

	public UIImageSequence(TwixlReaderAndroidActivity activity, ImageSequence imageSequence) {
		super(activity);
		TMLog.ed(getClass(), "UIImageSequence");
		sequence = imageSequence;
		setScaleType(ScaleType.FIT_XY);

		String basepath = sequence.getBasepath();
		try {
			String[] names;
			if (ReaderApplication.appType == Publication.Type.magazine) {
				names = activity.getAssets().list("magazine/" + basepath);
			} else {
				names = FileLocator.getPathForUrl(basepath, activity, 0, 0, 0, false).list();
			}
			// Plain string order, so "10.png" sorts before "2.png".
			Arrays.sort(names);
			for (String name : names) {
				// Hidden files, such as a folder's system files, are no frames.
				if (!name.startsWith(".")) {
					frames.add(basepath + "/" + name);
				}
			}
		} catch (Exception e) {
			// A folder that cannot be listed leaves frames empty, which shows no image and starts
			// no timer.
			TMLog.e(getClass(), "No frames in " + basepath, e);
		}

		if (!frames.isEmpty()) {
			showFrame(0);
		}
	}

	private void showFrame(int index) {
		currentFrame = index;
		// loadImageSync decodes inside the tick, so a slow decode lengthens that frame's interval.
		setImageBitmap(ImageLoader.getInstance().loadImageSync(TMFile.getImageUrl(frames.get(index), sequence.getScaledW(), sequence.getScaledH()),
				new ImageSize(sequence.getScaledW(), sequence.getScaledH())));
	}

	private long getFrameDuration() {
		// A framerate of 25 gives 40 ms a frame.
		return Math.round(1000 / sequence.getFramerate());
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!frames.isEmpty()) {
			handler.postDelayed(nextFrame, getFrameDuration());
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Without this, a sequence off the page would keep decoding frames.
		handler.removeCallbacks(nextFrame);
	}
}
