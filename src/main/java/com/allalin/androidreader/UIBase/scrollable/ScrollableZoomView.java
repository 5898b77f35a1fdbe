package com.allalin.androidreader.UIBase.scrollable;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMFile;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Scrollable;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * A scrollable that pans both ways over its content and, with zooming on, pinch-zooms it, from
 * the size at which the whole content fits the frame up to MAX_ZOOM times its own size. The
 * content (image with the interactive layer over it) is moved and scaled as one view.
 */
public class ScrollableZoomView extends FrameLayout {

    /**
     * The largest zoom, relative to the content's scaled size.
     */
    private static final float MAX_ZOOM = 4f;

    private Scrollable s;
    private TwixlReaderAndroidActivity mActivity;
    private RelativeLayout content;
    private ImageView background;
    private ScrollableInteractiveContainer interactiveContainer;
    /**
     * Starts at 1, the content's scaled size, even when minZoom is lower.
     */
    private float zoom = 1f;
    private float minZoom;
    private float panX = 0;
    private float panY = 0;

    public ScrollableZoomView(TwixlReaderAndroidActivity activity, Scrollable scrollable) {
        super(activity);
        TMLog.ed(ScrollableZoomView.class, "ScrollableZoomView");
        s = scrollable;
        mActivity = activity;

        // Background and interactive layer share one size, so tap coordinates on the image match
        // the elements.
        RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(s.getScaledContentW(), s.getScaledContentH());
        background = new ImageView(activity);
        background.setScaleType(ImageView.ScaleType.FIT_XY);
        interactiveContainer = new ScrollableInteractiveContainer(activity);
        content = new RelativeLayout(activity);
        content.addView(background, contentParams);
        content.addView(interactiveContainer, contentParams);
        // Scaling from the top left corner keeps pan and zoom simple: a content point p is shown
        // at p * zoom + pan.
        content.setPivotX(0);
        content.setPivotY(0);
        addView(content, new FrameLayout.LayoutParams(s.getScaledContentW(), s.getScaledContentH()));
        // Loaded at the unscaled content size and stretched to the scaled size by FIT_XY.
        ImageLoader.getInstance().displayImage(TMFile.getImageUrl(s.getFile(), s.getContentW(), s.getContentH()), background);

        // E.g. a 400x300 frame over 800x1200 content gives min(1, 0.5, 0.25) = 0.25, where the
        // whole content fits. It is never above 1, so content smaller than the frame is never
        // shown smaller than its own size.
        minZoom = Math.min(1f, Math.min((float) s.getScaledW() / s.getScaledContentW(), (float) s.getScaledH() / s.getScaledContentH()));

        // Placed on the current page as multistates and web viewers are.
        boolean defaultPage = activity.getInteractiveContainer().getTag().equals("default");
        setLayoutParams(activity.getRelativeParam(s.getScaledX(), s.getScaledY(), s.getScaledW(), s.getScaledH(), defaultPage));

        final GestureDetector gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Keeps the page and the pager from taking the gesture while it is inside.
                getParent().requestDisallowInterceptTouchEvent(true);
                // Claiming the down event keeps the rest of the gesture coming to this view.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The distances run opposite to the finger's movement, so subtracting them moves
                // the content with the finger.
                panTo(panX - distanceX, panY - distanceY);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                TMLog.ed(getClass(), "onSingleTapConfirmed");
                // As in ScrollableView: first the elements of the scrollable, in content
                // coordinates, then the page, in page coordinates.
                if (!mActivity.tapCheckScrollable(s, interactiveContainer, (int) ((e.getX() - panX) / zoom), (int) ((e.getY() - panY) / zoom))) {
                    // The tap inside this view plus the scrollable's scaled position and the page
                    // offset.
                    mActivity.tapCheck(ReaderApplication.offsetX + e.getX() + (s.getX() * ReaderApplication.scale),
                            ReaderApplication.offsetY + e.getY() + (s.getY() * ReaderApplication.scale));
                }
                return true;
            }
        });

        final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(activity, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // E.g. zoom 3 with a factor of 2 is clamped to MAX_ZOOM, 4.
                float newZoom = Math.max(minZoom, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
                // The content point between the fingers stays where it is.
                float focusX = detector.getFocusX();
                float focusY = detector.getFocusY();
                // E.g. focus 100, pan 0, zoom 1 to 2: the new pan is 100 - 100 * 2 = -100, and
                // content point 100 is still shown at 100 * 2 - 100 = 100.
                float newPanX = focusX - (focusX - panX) * newZoom / zoom;
                float newPanY = focusY - (focusY - panY) * newZoom / zoom;
                zoom = newZoom;
                panTo(newPanX, newPanY);
                return true;
            }
        });

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (s.isEnableZooming()) {
                    // Without zooming, pinches are ignored, but panning and taps still go through
                    // the gesture detector.
                    scaleDetector.onTouchEvent(event);
                }
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    /**
     * The content never leaves a gap at the frame's edges; content smaller than the frame stays
     * at its top left.
     */
    private void panTo(float x, float y) {
        // E.g. a 400 px frame with 800 px content at zoom 1 lets panX run from -400 to 0. At zoom
        // 0.25 the content is 200 px wide, both bounds are 0, and it sits at the left.
        panX = Math.max(Math.min(0, s.getScaledW() - s.getScaledContentW() * zoom), Math.min(0, x));
        panY = Math.max(Math.min(0, s.getScaledH() - s.getScaledContentH() * zoom), Math.min(0, y));
        // Scale and translation are applied together, so the zoom and the pan computed for it show
        // in one step.
        content.setScaleX(zoom);
        content.setScaleY(zoom);
        content.setTranslationX(panX);
        content.setTranslationY(panY);
    }

    public void cleanUp() {
        TMLog.ed(getClass(), "cleanUp");
        // Cancels a pending load, so no image arrives after cleanup.
        ImageLoader.getInstance().cancelDisplayTask(background);
        background.setImageBitmap(null);
        interactiveContainer.cleanup();
        // After cleanup the view ignores gestures.
        setOnTouchListener(null);
    }
}
