/*
 * Shows the states of a Multistate model as a slideshow inside a ViewFlipper, cycling through
 * three ImageViews (zero, one, two) so that only the view about to appear gets a new image.
 * attendMultistate must run first: it sets the fields and view tags that every other method reads,
 * lays out the flipper and its optional dot indicator bar, and starts the autoplay timer. Timer
 * ticks, swipes and actions all go through nextMultistateState or previousMultistateState. These
 * clear the nested layer of the outgoing view, animate, and re-add the movies, sounds, webviewers
 * and buttons of the new state once the transition ends. The current slide index, current view,
 * timer, task and flags are kept in view tags keyed by resource ids. A double tap toggles
 * fullscreen, goToNormalModeMultistate undoes it, and cleanUp stops the timer and drops the
 * images.
 */
package com.allalin.androidreader.UIBase.multistate;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.ViewFlipper;

import com.allalin.androidreader.Analytics;
import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.CloseableUIView;
import com.allalin.androidreader.UIBase.UIButton;
import com.allalin.androidreader.UIBase.UIMovie;
import com.allalin.androidreader.UIBase.UISound;
import com.allalin.androidreader.UIBase.webview.UIWebview;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Action;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Multistate;
import com.allalin.androidreader.model.Sound;
import com.allalin.androidreader.model.State;
import com.allalin.androidreader.model.TMButton;
import com.allalin.androidreader.model.Webviewer;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MultistateViewFlipper extends ViewFlipper {

    /**
     * The close button shown in fullscreen is tagged with this prefix plus the multistate id, so
     * goToNormalModeMultistate can find it and remove it.
     */
    public static String CLOSE_BUTTON_TAG_PREFIX = "multistateCloseButton";

    /**
     * Bound to the looper of the thread that constructs the view; timer tasks post to it so view
     * changes leave the Timer's background thread.
     */
    private Handler refresh = new Handler();
    private GestureDetector mDetector;
    /**
     * Minimum horizontal fling distance, in pixels, that doHorizontalMove needs before it changes
     * the state.
     */
    private int minSwipeDistance = 30;
    private TwixlReaderAndroidActivity activity;
    private ScrollView scrollview;
    private Multistate ms;
    /**
     * Reference to this flipper, set in attendMultistate; the gesture listener, tapCheck and
     * cleanUp read it, so they need attendMultistate to have run.
     */
    private MultistateViewFlipper vf;
    /**
     * Four times the platform's scaled touch slop; vertical travel beyond it hands the touch back
     * to the scroll view in onTouchEvent.
     */
    private int mTouchSlop;
    /**
     * Scroll position saved on entering fullscreen and restored by resetLongpagePosition on
     * leaving it.
     */
    private int longpageScrollY = 0;
    /**
     * Screen size captured when the view is built; onDoubleTap uses it to size the fullscreen
     * flipper and its image views.
     */
    private int width = (int) ReaderApplication.width;
    private int height = (int) ReaderApplication.height;
    /**
     * Y of the last down event, set in onDown and compared against mTouchSlop in onTouchEvent.
     */
    private float startTouchY;
    /**
     * Set in attendMultistate as 36 density-independent pixels, e.g. 72 px at density 2.
     */
    private int indicatorBarHeight;

    public MultistateViewFlipper(Context context) {
        super(context);
        // Field initializers run before the constructor body, so mListener already holds the
        // listener here.
        mDetector = new GestureDetector(context, mListener);
    }

    public MultistateViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDetector = new GestureDetector(context, mListener);
    }

    // Sets up the multistate in this viewflipper, which holds three imageviews so that a transition can be animated
    // between them. Only the imageview that is about to be displayed gets its image updated.
    public void attendMultistate(final TwixlReaderAndroidActivity activity, final Multistate ms) {
        this.ms = ms;
        this.activity = activity;
        vf = this;
        indicatorBarHeight = (int) (36 * ReaderApplication.screenDensity);
        scrollview = activity.getScrollView(ReaderApplication.currentArticle);
        ViewConfiguration vc = ViewConfiguration.get(activity);
        // With a scaled slop of 8 px, for example, this gives 32 px.
        mTouchSlop = vc.getScaledTouchSlop() * 4;
        final RelativeLayout interactiveContainer = activity.getInteractiveContainer();
        // The view id becomes the multistate id; the indicator tag "multistate" + getId() and the
        // close button lookup both depend on it.
        setId(ms.getId());
        // Debug aid that marks the interactive area with a half-transparent yellow background.
        if (PlistProperties.showInteractiveElements())
            setBackgroundColor(Color.argb(125, 255, 255, 0));
        // Swipes are accepted only while this tag is true; disableViewflipperOnAnimation turns it
        // off during transitions and back on afterwards.
        setTag(R.id.touchallowed, ms.isUserInteractionAllowed());
        // Stored so that checkForNestedAutoplay, clearNestedInteractivities and
        // addNestedMovieToMainLayout can read the activity from the tag.
        setTag(R.id.multistateactivity, activity);

        // Find the index of the state named as initial slide.
        int initialslide = 0;
        // When several states match the initial slide name, the last match wins. With no initial
        // slide name, or no match, the flipper starts at index 0; a state without a name matches
        // nothing.
        for (int i = 0; i < ms.getStates().size(); i++) {
            State s = ms.getStates().get(i);
            String initialms = ms.getInitialSlide();
            if (!initialms.equals("") && initialms.equalsIgnoreCase(s.getName()))
                initialslide = i;
        }

        // Show the initial state.
        setTag(R.id.currentslide, initialslide);
        // The three image views are found by id among this flipper's descendants and are reused
        // for every state.
        ImageView ivzero = (ImageView) findViewById(R.id.zero);
        ImageView ivone = (ImageView) findViewById(R.id.one);
        ImageView ivtwo = (ImageView) findViewById(R.id.two);

        // Scaled position is clamped at zero, e.g. x = -10 at scale 1.5 rounds to -15 and becomes
        // 0; width and height are not clamped.
        final double x = (int) Math.max(0, Math.round(ms.getX() * ReaderApplication.scale));
        final double y = (int) Math.max(0, Math.round(ms.getY() * ReaderApplication.scale));
        final double w = (int) Math.round(ms.getW() * ReaderApplication.scale);
        final double h = (int) Math.round(ms.getH() * ReaderApplication.scale);

        RelativeLayout.LayoutParams ivslp;
        // Reads back the index just stored in the tag, so it equals initialslide.
        State current_state = ms.getStates().get((Integer) getTag(R.id.currentslide));

        // Index 0 loads into view 0; any other initial index loads into view 1, so that view 2 or
        // view 0 is the next target in either direction. The image is requested with the unscaled
        // model size.
        if (initialslide == 0) {
            ivzero.setImageDrawable(current_state.getImage(0, ms.getW(), ms.getH(), true));
            ivzero.setTag(current_state.getFile());
            setTag(R.id.currentview, 0);
            setDisplayedChild(0);
        } else {
            ivone.setImageDrawable(current_state.getImage(0, ms.getW(), ms.getH(), true));
            ivone.setTag(current_state.getFile());
            setDisplayedChild(1);
            setTag(R.id.currentview, 1);
        }

        // All three views share one scaled size, so any of them can take the next state.
        ivslp = new RelativeLayout.LayoutParams((int) w, (int) h);
        ivzero.setLayoutParams(ivslp);
        ivone.setLayoutParams(ivslp);
        ivtwo.setLayoutParams(ivslp);

        // Starts outside fullscreen; onDoubleTap and goToNormalModeMultistate toggle this tag.
        setTag(R.id.multistatefullscreen, false);
        // A container tagged "default" selects a different placement, both in getRelativeParam and
        // for the indicator bar.
        boolean defaultPage = interactiveContainer.getTag().equals("default");
        RelativeLayout.LayoutParams lpvf = activity.getRelativeParam((int) x, (int) y, (int) w, (int) h, defaultPage);

        // Reuses a timer already stored in the R.id.timer tag, otherwise creates and stores one.
        final Timer multistatetimer = getMultistateTimer();

        TimerTask multistatetask = getNextStateTimerTask(multistatetimer);

        setTag(R.id.multistate, ms);
        // Stored so that cleanUp can cancel the task that is scheduled now.
        setTag(R.id.timertask, multistatetask);

        setTag(R.id.timerstarted, false);
        if (ms.isAutoPlay()) {
            setTag(R.id.timerstarted, true);
            // The first advance comes after the delay, then one every interval plus transition
            // duration, e.g. delay 1000, interval 3000, transition 500 gives advances at 1000,
            // 4500, 8000 ms.
            multistatetimer.scheduleAtFixedRate(multistatetask, ms.getDelay(), (long) (ms.getInterval() + ms.getTransitionDuration()));
        }

        setLayoutParams(lpvf);
        interactiveContainer.addView(MultistateViewFlipper.this);

        // The bar is a sibling of the flipper in the interactive container, not a child, so later
        // code finds it there by its tag.
        if (ms.isShowScrollViewIndicator()) {
            RelativeLayout indicator = new RelativeLayout(activity);
            RelativeLayout.LayoutParams lpindicator = showMultistateIndicatorBar(activity, (int) ReaderApplication.height, initialslide, indicator, defaultPage);
            interactiveContainer.addView(indicator, lpindicator);
        }

        // No transition runs for the initial state, so its nested autoplay content is started
        // right away.
        checkForNestedAutoplay();
    }

    /**
     * Returns the stored timer, creating a new one if none is stored yet.
     */
    private Timer getMultistateTimer() {
        TMLog.ed(MultistateViewFlipper.class, "getMultistateTimer");
        final Timer multistatetimer;
        // The timer lives in a view tag; when none is stored yet, resetMultistateTimer creates one
        // and stores it.
        if (getTag(R.id.timer) == null) {
            multistatetimer = resetMultistateTimer();
        } else {
            multistatetimer = (Timer) getTag(R.id.timer);
        }
        return multistatetimer;
    }

    /**
     * Cancels the stored timer and stores a new one.
     */
    private Timer resetMultistateTimer() {
        TMLog.ed(MultistateViewFlipper.class, "resetMultistateTimer");
        // A cancelled java.util.Timer throws when asked to schedule again, so the old one is
        // cancelled and a fresh one takes its place in the tag.
        Timer oldTimer = (Timer) getTag(R.id.timer);
        if (oldTimer != null) {
            oldTimer.cancel();
            oldTimer.purge();
        }
        Timer newTimer = new Timer();
        setTag(R.id.timer, newTimer);
        return newTimer;
    }

    /**
     * Gets the task to switch slides on interval.
     */
    private TimerTask getNextStateTimerTask(final Timer multistatetimer) {
        TMLog.ed(MultistateViewFlipper.class, "getNextStateTimerTask");
        TimerTask multistatetask = new TimerTask() {
            @Override
            public void run() {
                // Timer runs the task on its own background thread; posting through the handler
                // moves the state change onto the handler's thread.
                refresh.post(new Runnable() {
                    public void run() {
                        // Advances one state, skips analytics because the change came from the
                        // timer, and uses the multistate's own loop setting.
                        nextMultistateState(null, true, true, true);
                        // Cancel timer if last slide is reached and no loop.
                        if (Integer.parseInt(getTag(R.id.currentslide).toString()) == ms.getStates().size() - 1 && !ms.isLoop()) {
                            multistatetimer.cancel();
                            resetMultistateTimer();
                            setTag(R.id.timerstarted, false);
                        }
                    }
                });
            }
        };
        return multistatetask;
    }

    /**
     * Builds the dot indicator bar and returns its layout params.
     */
    private RelativeLayout.LayoutParams showMultistateIndicatorBar(TwixlReaderAndroidActivity activity, int height, int initialslide, RelativeLayout indicator, boolean defaultPage) {
        TMLog.ed(MultistateViewFlipper.class, "showMultistateIndicatorBar");
        double opacity = ms.getScrollViewIndicatorOpacity();
        String activecolor = ms.getScrollViewIndicatorActiveColor();
        String inactivecolor = ms.getScrollViewIndicatorInactiveColor();
        String backgroundcolor = ms.getScrollViewIndicatorBackgroundColor();
        // Dot diameter of 7 density-independent pixels.
        int dotsDiameter = (int) (7 * ReaderApplication.screenDensity);

        indicator.setBackgroundColor(Util.getColorFromStringWithOpacity(backgroundcolor, opacity));
        indicator.setGravity(Gravity.CENTER_HORIZONTAL);
        // Ties the bar to this flipper's id so that moveMultistateIndicator,
        // goToNormalModeMultistate and onDoubleTap can find it.
        indicator.setTag("multistate" + getId());

        final int x = (int) Math.max(0, Math.round(ms.getX() * ReaderApplication.scale));
        final int y = (int) Math.max(0, Math.round(ms.getY() * ReaderApplication.scale));
        final int w = (int) Math.round(ms.getW() * ReaderApplication.scale);
        final int h = (int) Math.round(ms.getH() * ReaderApplication.scale);

        RelativeLayout.LayoutParams lpindicator = new RelativeLayout.LayoutParams(w, indicatorBarHeight);

        // The top margin is page index times page height plus the multistate's bottom edge minus
        // the bar height, so the bar overlays the bottom of the multistate. For example, page 2,
        // height 1000, y 100, h 400 and a 72 px bar give 2428, plus offsetY on default pages.
        // Portrait pages that are not default get no offsetX.
        if (defaultPage) {
            lpindicator.setMargins((int) Math.round(ReaderApplication.offsetX + x), (int) ((ReaderApplication.getCurrentPagePosition() * height + ReaderApplication.offsetY) + (y + h - indicatorBarHeight)), 0, 0);
        } else if (TwixlReaderAndroidActivity.isPortrait) {
            lpindicator.setMargins(x, (ReaderApplication.getCurrentPagePosition() * height + (y + h - indicatorBarHeight)), 0, 0);
        } else {
            lpindicator.setMargins((int) Math.round(ReaderApplication.offsetX + x), ReaderApplication.getCurrentPagePosition() * height + (y + h - indicatorBarHeight), 0, 0);
        }

        // One dot per state in state order; moveMultistateIndicator depends on this order, with
        // child i standing for state i.
        for (int i = 0; i < ms.getStates().size(); i++) {
            ImageView dotiv = new ImageView(activity);
            dotiv.setLayerType(View.LAYER_TYPE_NONE, null);

            ShapeDrawable sd1 = new ShapeDrawable(new OvalShape());

            if (i == initialslide) {
                sd1.getPaint().setColor(Util.getColorFromStringWithOpacity(activecolor, 1.0));
            } else {
                sd1.getPaint().setColor(Util.getColorFromStringWithOpacity(inactivecolor, 1.0));
            }
            sd1.setIntrinsicHeight(dotsDiameter);
            sd1.setIntrinsicWidth(dotsDiameter);
            dotiv.setImageDrawable(sd1);
            RelativeLayout.LayoutParams lpiv = new RelativeLayout.LayoutParams(dotsDiameter, dotsDiameter);

            // Dot i starts at 2 × diameter × i and is centred vertically, e.g. diameter 14 in a 72
            // px bar gives left margins 0, 28, 56 and a top of 29.
            lpiv.setMargins(dotsDiameter * 2 * i, indicatorBarHeight / 2 - dotsDiameter / 2, 5, 5);
            indicator.addView(dotiv, lpiv);
        }
        return lpindicator;
    }

    /**
     * This will start or stop the timer when tapped
     */
    public void startStopTimer() {
        TMLog.ed(MultistateViewFlipper.class, "startStopTimer");
        // A tap toggles playback. Stopping cancels the stored timer and leaves it in the tag.
        // Starting swaps in a fresh timer through resetMultistateTimer, because a cancelled one
        // cannot schedule again.
        boolean isTimerStarted = (Boolean) getTag(R.id.timerstarted);
        Timer multistatetimer = getMultistateTimer();
        Multistate ms = ((Multistate) getTag(R.id.multistate));
        if (isTimerStarted) {
            setTag(R.id.timerstarted, false);
            multistatetimer.cancel();
            multistatetimer.purge();
            setTag(R.id.timer, multistatetimer);
        } else {
            setTag(R.id.timerstarted, true);
            final TimerTask tt = getNextStateTimerTask(multistatetimer);
            multistatetimer = resetMultistateTimer();
            setTag(R.id.timertask, tt);
            // Zero delay makes the first advance happen at once; the period is the interval alone,
            // without the transition duration that attendMultistate adds.
            multistatetimer.scheduleAtFixedRate(tt, 0, (long) ms.getInterval());
        }
    }

    // resets the timer if an interval is set.
    public void resetTimerInInterval() {

        TMLog.ed(MultistateViewFlipper.class, "resetTimerInInterval");

        // Swipes call this so that the next timed advance comes a full interval after the manual
        // change, e.g. with a 3000 ms interval the next advance is at 3000 ms.
        final Timer timer = resetMultistateTimer();
        final Multistate ms = (Multistate) getTag(R.id.multistate);

        setTag(R.id.timerstarted, true);
        TimerTask tt = getNextStateTimerTask(timer);

        setTag(R.id.timer, timer);
        setTag(R.id.timertask, tt);

        timer.scheduleAtFixedRate(tt, ms.getInterval(), ms.getInterval());
    }

    /**
     * Get Animation for the right direction.
     */
    public Animation getAnimation(String transitionStyle, boolean isIn, boolean fromLeftToRight, boolean isFullscreen) {
        TMLog.ed(MultistateViewFlipper.class, "getAnimation");

        // This local hides the width field. Fullscreen uses the screen width, otherwise the scaled
        // multistate width; it sets the push distance and the flip pivot.
        final int width;

        if (isFullscreen)
            width = (int) ReaderApplication.width;
        else
            width = (int) (ms.getW() * ReaderApplication.scale);

        Animation animation = null;
        // Styles are matched case-insensitively; Locale.ENGLISH keeps the lowercase conversion
        // independent of the device locale.
        if (transitionStyle.toLowerCase(Locale.ENGLISH).equals("crossfade")) {
            if (isIn) {
                animation = new AlphaAnimation(0.0f, 1.0f);
            } else {
                animation = new AlphaAnimation(1.0f, 0.0f);
            }
        } else if (transitionStyle.toLowerCase(Locale.ENGLISH).equals("curl")) { // curl falls back to the flip animation.
            animation = getAnimation("flip", isIn, fromLeftToRight, isFullscreen);
        } else if (transitionStyle.toLowerCase(Locale.ENGLISH).equals("flip")) {
            if (isIn) {
                // Flip scales the X axis about the horizontal centre. The outgoing view shrinks
                // first and the incoming one, offset by half the duration, then grows; each gets
                // half of the duration, e.g. 600 ms gives 0–300 out and 300–600 in.
                animation = new ScaleAnimation(0.0f, 1.0f, 1.0f, 1.0f, width / 2, 1.0f);
                animation.setStartOffset((int) ms.getTransitionDuration() / 2);
            } else {
                animation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 1.0f, width / 2, 1.0f);
            }
        } else if (transitionStyle.toLowerCase(Locale.ENGLISH).equals("push")) {
            // fromLeftToRight is true for previous: the new state enters from the left edge and
            // the old one leaves to the right. Next passes false, which gives the reverse.
            if (isIn) {
                if (fromLeftToRight) {
                    animation = new TranslateAnimation(-width, 0, 0, 0);
                } else {
                    animation = new TranslateAnimation(width, 0, 0, 0);
                }
            } else {
                if (fromLeftToRight) {
                    animation = new TranslateAnimation(0, width, 0, 0);
                } else {
                    animation = new TranslateAnimation(0, -width, 0, 0);
                }
            }
        } else if (transitionStyle.toLowerCase(Locale.ENGLISH).equals("none")) {
            // "none" and unknown styles both use a constant alpha animation; only "none" gets a
            // zero duration below, while unknown styles last the full transition time with no
            // visible change.
            animation = new AlphaAnimation(1.0f, 1.0f);
        } else {
            animation = new AlphaAnimation(1.0f, 1.0f);
        }

        if (transitionStyle.toLowerCase(Locale.ENGLISH).equals("flip"))
            animation.setDuration((int) ms.getTransitionDuration() / 2);
        else
            animation.setDuration((int) ms.getTransitionDuration());

        if (transitionStyle.toLowerCase(Locale.ENGLISH).equals("none")) {
            animation.setDuration(0);
        }

        return animation;

    }

    /**
     * Show the next multistate slide.
     */
    public void nextMultistateState(Action action, boolean firstrun, boolean fromTimer, boolean showAnimation) {
        TMLog.ed(MultistateViewFlipper.class, "nextMultistateState");
        // The loop setting of the action wins over the one of the multistate. Without loop, an action at the last state does nothing.
        boolean loop;
        if (action != null) {
            loop = action.isLoop();
        } else {
            loop = ms.isLoop();
        }

        int currentIndex = (Integer) getTag(R.id.currentslide);
        // Only an action without loop stops at the last state. With no action, as for swipes and
        // timer ticks, the index below wraps to 0 even when the multistate does not loop; the
        // timer task cancels itself at the last state to avoid that.
        if (ms.getStates().size() - 1 == currentIndex && action != null && loop == false)
            return;

        // Clear any nested interactivities from current view before the next one is set.
        clearNestedInteractivities();

        if (showAnimation) {
            setInAnimation(getAnimation(ms.getTransitionStyle(), true, false, (Boolean) getTag(R.id.multistatefullscreen)));
            setOutAnimation(getAnimation(ms.getTransitionStyle(), false, false, (Boolean) getTag(R.id.multistatefullscreen)));
        }

        int currentView = (Integer) getTag(R.id.currentview);
        ImageView iv;

        // With firstrun false the index stays the same, but the view still rotates, so the same
        // state is loaded again into the next view.
        if (firstrun) {
            if (currentIndex == ms.getStates().size() - 1) {
                currentIndex = 0;
            } else
                currentIndex++;
        }

        // The view index rotates 0→1→2→0 and the new image goes into the view this rotation picks;
        // showNext below is expected to land on that same view.
        if (currentView == 0) {
            currentView = 1;
            iv = (ImageView) findViewById(R.id.one);
        } else if (currentView == 1) {
            currentView = 2;
            iv = (ImageView) findViewById(R.id.two);
        } else {
            currentView = 0;
            iv = (ImageView) findViewById(R.id.zero);

        }

        setTag(R.id.currentview, currentView);
        setTag(R.id.currentslide, currentIndex);

        State current_state = ms.getStates().get(currentIndex);

        // Full images are used only when the flipper is in fullscreen and the model allows
        // fullscreen.
        if ((Boolean) getTag(R.id.multistatefullscreen) && ms.isShowFullscreen()) {
            iv.setImageDrawable(current_state.getFullImage(0, ms.getW(), ms.getH(), true));
            // The imageview tag holds the file name of the shown state. checkForNestedAutoplay and
            // tapCheck use it to find which state is on screen.
            iv.setTag(current_state.getFull());
        } else {
            iv.setImageDrawable(current_state.getImage(0, ms.getW(), ms.getH(), true));
            iv.setTag(current_state.getFile());

        }

        MultistateViewFlipper.this.showNext();

        // With an animation, nested content is added only after the transition, through
        // disableViewflipperOnAnimation; with "none" it is added at once.
        if (!ms.getTransitionStyle().equals("none")) {
            disableViewflipperOnAnimation();
        } else {
            checkForNestedAutoplay();
        }

        // Only user or action changes are tracked. The path is the analytics name, or the id if
        // that is empty, then "/" and the state name or index, e.g. id 42 and an unnamed state at
        // index 1 give "42/1".
        if (!fromTimer) {
            Analytics.trackPageView(false, new String[]{"multistate", (ms.getAnalyticsName().equals("") ? ms.getId() : ms.getAnalyticsName()) + "/" + (ms.getStates().get(currentIndex).getName() != null ? ms.getStates().get(currentIndex).getName() : currentIndex)});
        }

        if (ms.isShowScrollViewIndicator()) {
            moveMultistateIndicator(currentIndex);
        }
    }

    /**
     * Removes all nested interactivities when changing states
     */
    private void clearNestedInteractivities() {
        TMLog.ed(MultistateViewFlipper.class, "clearNestedInteractivities");
        // The nested layouts llzerointeractive, lloneinteractive and lltwointeractive pair with
        // image views zero, one and two through the current view index.
        int currentView = (Integer) getTag(R.id.currentview);
        RelativeLayout rl;
        if (currentView == 0) {
            rl = (RelativeLayout) findViewById(R.id.llzerointeractive);
        } else if (currentView == 1) {
            rl = (RelativeLayout) findViewById(R.id.lloneinteractive);
        } else {
            rl = (RelativeLayout) findViewById(R.id.lltwointeractive);

        }
        rl.removeAllViews();
        // After the layer is emptied, UIMovie.handleMultistateMovies is called with the stored
        // activity.
        UIMovie uiMovie = new UIMovie();
        uiMovie.handleMultistateMovies((TwixlReaderAndroidActivity) getTag(R.id.multistateactivity));
    }

    /**
     * Start Nested autoplays on state change
     */
    private void checkForNestedAutoplay() {

        TMLog.ed(MultistateViewFlipper.class, "checkForNestedAutoplay");
        // Find the state shown in the current imageview and start its autoplay movies and sounds,
        // then add its webviewers and buttons to the matching interactive layout.
        int currentView = (Integer) getTag(R.id.currentview);
        TwixlReaderAndroidActivity activity = (TwixlReaderAndroidActivity) getTag(R.id.multistateactivity);
        String stateFile;
        Multistate ms = (Multistate) getTag(R.id.multistate);

        // The shown state is found by comparing the image view's tag with each state's normal and
        // full file names, so the match works in both normal and fullscreen mode; every state that
        // matches has its content added.
        if (currentView == 0) {
            stateFile = (String) findViewById(R.id.zero).getTag();
        } else if (currentView == 2) {
            stateFile = (String) findViewById(R.id.two).getTag();
        } else {
            stateFile = (String) findViewById(R.id.one).getTag();
        }

        if (ms != null) {
            int multistatesize = ms.getStates().size();
            for (int i = 0; i < multistatesize; i++) {
                State s = ms.getStates().get(i);
                if (s.getFile().equals(stateFile) || (s.getFull().equals(stateFile))) {
                    for (int j = 0; j < s.getMovies().size(); j++) {
                        Movie autoplaymovie = s.getMovies().get(j);
                        if (autoplaymovie.isAutoplay()) {
                            // The model's delay is cast to whole milliseconds.
                            addNestedMovieToMainLayout(autoplaymovie, (int) autoplaymovie.getDelay()); // delay can be given in properties.
                        }
                    }

                    for (int j = 0; j < s.getSounds().size(); j++) {
                        Sound sound = s.getSounds().get(j);
                        if (sound.isAuto()) {
                            UISound.createAudio(activity, sound, (int) sound.getDelay());
                        }
                    }

                    // Add webviewers
                    RelativeLayout rl;
                    if (currentView == 0) {
                        rl = (RelativeLayout) findViewById(R.id.llzerointeractive);
                    } else if (currentView == 1) {
                        rl = (RelativeLayout) findViewById(R.id.lloneinteractive);
                    } else {
                        rl = (RelativeLayout) findViewById(R.id.lltwointeractive);

                    }

                    for (int j = 0; j < s.getWebviewers().size(); j++) {
                        Webviewer w = s.getWebviewers().get(j);

                        // Webviewer positions are scaled and placed relative to the nested layout;
                        // each load is reported to the activity as an "assetLoad" message with its
                        // URL.
                        int webviewerx = (int) Math.round(w.getX() * ReaderApplication.scale);
                        int webviewery = (int) Math.round(w.getY() * ReaderApplication.scale);
                        int webviewerw = (int) Math.round(w.getW() * ReaderApplication.scale);
                        int webviewerh = (int) Math.round(w.getH() * ReaderApplication.scale);

                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(webviewerw, webviewerh);
                        lp.setMargins(webviewerx, webviewery, 0, 0);

                        rl.addView(new UIWebview(activity, w, rl, activity.mCustomViewContainer).getLayout(), lp);
                        activity.sendMessageBack("assetLoad", s.getWebviewers().get(j).getUrl());

                    }

                    for (int j = 0; j < s.getButtons().size(); j++) {
                        TMButton b = s.getButtons().get(j);
                        UIButton btn = new UIButton(activity, b);
                        int buttony = b.getScaledY();

                        // Adjust top for multistates in normal longreads
                        if (!ReaderApplication.currentArticleType.equals("long")) {
                            buttony += ReaderApplication.offsetY;
                        }

                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(b.getScaledW(), b.getScaledH());
                        layoutParams.setMargins(b.getScaledX(), buttony, 0, 0);
                        rl.addView(btn, layoutParams);
                        activity.sendMessageBack("assetLoad", b.getNormal());

                    }

                }

            }

        }
    }

    /**
     * Recreates nested movies in nested viewflipper
     */
    public void addNestedMovieToMainLayout(Movie autoplaymovie, int delay) {

        TMLog.ed(MultistateViewFlipper.class, "addNestedMovieToMainLayout");
        UIMovie uimovie = new UIMovie();
        TwixlReaderAndroidActivity activity = (TwixlReaderAndroidActivity) getTag(R.id.multistateactivity);
        // UIMovie.currentMovie is replaced with a new empty Movie before the movie is built.
        UIMovie.currentMovie = new Movie();
        // The movie goes into the activity's interactive container at the multistate's scaled
        // origin, not into the nested layout that clearNestedInteractivities empties.
        uimovie.createMovie(activity, autoplaymovie, UIMovie.MovieLayoutType.MULTISTATE, (int) Math.round(ReaderApplication.scale * ms.getX()), (int) Math.round(ReaderApplication.scale * ms.getY()), activity.getInteractiveContainer(), delay);

    }

    /**
     * Mirrors nextMultistateState, but always steps the index back, always animates, and uses the
     * left-to-right direction.
     */
    public void previousMultistateState(Action action, boolean fromTimer) {
        TMLog.ed(MultistateViewFlipper.class, "previousMultistateState");
        int currentIndex = (Integer) getTag(R.id.currentslide);
        // As in nextMultistateState, only an action without loop stops at the first state.
        if (currentIndex == 0 && action != null && action.isLoop() == false)
            return;
        clearNestedInteractivities();
        setInAnimation(getAnimation(ms.getTransitionStyle(), true, true, (Boolean) getTag(R.id.multistatefullscreen)));
        setOutAnimation(getAnimation(ms.getTransitionStyle(), false, true, (Boolean) getTag(R.id.multistatefullscreen)));
        int currentView = (Integer) getTag(R.id.currentview);
        ImageView iv;

        // Index 0 wraps to the last state, e.g. with 4 states it becomes 3.
        if (currentIndex == 0) {
            currentIndex = ms.getStates().size() - 1;
        } else
            currentIndex--;
        setTag(R.id.currentslide, currentIndex);

        // The view rotation runs backwards, 0→2→1→0, matching the reverse step of showPrevious.
        if (currentView == 0) {
            currentView = 2;
            iv = (ImageView) findViewById(R.id.two);
        } else if (currentView == 2) {
            currentView = 1;
            iv = (ImageView) findViewById(R.id.one);
        } else {
            currentView = 0;
            iv = (ImageView) findViewById(R.id.zero);
        }

        setTag(R.id.currentview, currentView);

        State current_state = ms.getStates().get(currentIndex);

        if ((Boolean) getTag(R.id.multistatefullscreen) && ms.isShowFullscreen()) {
            iv.setImageDrawable(current_state.getFullImage(0, ms.getW(), ms.getH(), true));
            iv.setTag(current_state.getFull());
        } else {
            iv.setImageDrawable(current_state.getImage(0, ms.getW(), ms.getH(), true));
            iv.setTag(current_state.getFile());

        }

        MultistateViewFlipper.this.showPrevious();

        if (!ms.getTransitionStyle().equals("none")) {
            disableViewflipperOnAnimation();
        } else {
            checkForNestedAutoplay();
        }

        if (!fromTimer) {
            Analytics.trackPageView(false,
                    new String[]{"multistate", (ms.getAnalyticsName().equals("") ? ms.getId() : ms.getAnalyticsName()) + "/" + (ms.getStates().get(currentIndex).getName() != null ? ms.getStates().get(currentIndex).getName() : currentIndex)});
        }

        if (ms.isShowScrollViewIndicator()) {
            moveMultistateIndicator(currentIndex);
        }
    }

    /**
     * Blocks swipes while the transition animation runs.
     */
    public void disableViewflipperOnAnimation() {
        TMLog.ed(MultistateViewFlipper.class, "disableViewflipperOnAnimation");
        // The countdown lasts the transition plus 50 ms and ticks once per duration, e.g. 500 ms
        // gives a finish at 550 ms.
        long tick = (long) ms.getTransitionDuration();
        long finaltick = (long) ms.getTransitionDuration() + 50; // 50 ms extra to be sure it's ended
        CountDownTimer cdt = new CountDownTimer(finaltick, tick) {
            @Override
            public void onTick(long millisUntilFinished) {
                // NOT USED
            }

            public void onFinish() {
                TMLog.ed(getClass(), "onFinish");
                setTag(R.id.touchallowed, true);
                // The now-current view's layer is cleared before it is filled, so its content is
                // not added twice.
                clearNestedInteractivities();
                checkForNestedAutoplay();
            }
        };

        // Blocks swipes in doHorizontalMove until onFinish; timer advances and actions do not
        // check this tag.
        setTag(R.id.touchallowed, false);
        cdt.start();
    }

    /**
     * Moves the multistate indicator after an action is executed
     */
    public void moveMultistateIndicator(int currentState) {
        TMLog.ed(MultistateViewFlipper.class, "moveMultistateIndicator");
        if (ms.isShowScrollViewIndicator()) {
            // The bar is a sibling under the flipper's parent. Any failure to find it, including a
            // missing parent, ends the method quietly.
            RelativeLayout rl = (RelativeLayout) getParent();
            RelativeLayout indicator;
            try {
                indicator = (RelativeLayout) rl.findViewWithTag("multistate" + getId());
                if (indicator == null)
                    return;
            } catch (Exception e) {
                return;
            }

            for (int i = 0; i < indicator.getChildCount(); i++) {
                ImageView dotiv = (ImageView) indicator.getChildAt(i);
                ShapeDrawable dot = (ShapeDrawable) dotiv.getDrawable();
                // Only dot i equal to the current state gets the active colour; every other dot is
                // repainted inactive.
                if (i == currentState) {

                    dot.getPaint().setColor(Util.getColorFromStringWithOpacity(ms.getScrollViewIndicatorActiveColor(), 1.0));
                    dot.invalidateSelf();
                } else {

                    dot.getPaint().setColor(Util.getColorFromStringWithOpacity(ms.getScrollViewIndicatorInactiveColor(), 1.0));
                    dot.invalidateSelf();
                }
            }

        }
    }

    /**
     * Returns back to being a normal slide
     */

    public void goToNormalModeMultistate(final TwixlReaderAndroidActivity activity, final RelativeLayout relativeLayoutRoot, ImageView ivzero, ImageView ivone, ImageView ivtwo, int currentIndex, int currentView) {

        TMLog.ed(MultistateViewFlipper.class, "goToNormalModeMultistate");
        // Both flags are cleared first, so later state changes load normal images and onTouchEvent
        // stops blocking the pager.
        setTag(R.id.multistatefullscreen, false);
        activity.isMultistateFullscreen = false;

        // Restores the scroll position that onDoubleTap saved before it jumped to the page top.
        resetLongpagePosition(activity);

        State current_state = ms.getStates().get(currentIndex);

        // Only the visible view gets its normal image back; the other two get one when the next
        // state change loads them.
        if (currentView == 0) {
            ivzero.setImageDrawable(current_state.getImage(0, ms.getW(), ms.getH(), true));
        } else if (currentView == 1) {
            ivone.setImageDrawable(current_state.getImage(0, ms.getW(), ms.getH(), true));

        } else {
            ivtwo.setImageDrawable(current_state.getImage(0, ms.getW(), ms.getH(), true));
        }

        int x = (int) Math.max(0, Math.round(ms.getX() * ReaderApplication.scale));
        int y = (int) Math.max(0, Math.round(ms.getY() * ReaderApplication.scale));
        int w = (int) (ms.getW() * ReaderApplication.scale);
        int h = (int) (ms.getH() * ReaderApplication.scale);

        RelativeLayout.LayoutParams ivslp = new RelativeLayout.LayoutParams(w, h);

        ivzero.setLayoutParams(ivslp);
        ivzero.setScaleType(ImageView.ScaleType.CENTER_CROP);

        ivone.setLayoutParams(ivslp);
        ivone.setScaleType(ImageView.ScaleType.CENTER_CROP);

        ivtwo.setLayoutParams(ivslp);
        ivtwo.setScaleType(ImageView.ScaleType.CENTER_CROP);

        RelativeLayout.LayoutParams lpvf = new RelativeLayout.LayoutParams(w, h);

        // The margins are computed directly from the offsets and page position, e.g. page 1,
        // height 1000, offsetY 20 and y 100 give a top of 1120.
        lpvf.setMargins((int) (ReaderApplication.offsetX + x), (int) (ReaderApplication.getCurrentPagePosition() * (int) ReaderApplication.height + (ReaderApplication.offsetY + y)), 0, 0);

        // Replaces the fullscreen background colour that onDoubleTap set.
        setBackgroundColor(Color.TRANSPARENT);
        setLayoutParams(lpvf);

        if (ms.isShowScrollViewIndicator()) {
            RelativeLayout indicator = (RelativeLayout) relativeLayoutRoot.findViewWithTag("multistate" + getId());
            RelativeLayout.LayoutParams lpindicator = new RelativeLayout.LayoutParams(w, indicatorBarHeight);
            // Puts the bar back over the bottom edge of the multistate on its page and keeps it
            // above the flipper.
            lpindicator.setMargins((int) (ReaderApplication.offsetX + x), (int) (ReaderApplication.getCurrentPagePosition() * (int) ReaderApplication.height + ReaderApplication.offsetY + (y + h - indicatorBarHeight)), 0, 0);
            if (indicator != null) {
                indicator.setLayoutParams(lpindicator);
                relativeLayoutRoot.bringChildToFront(indicator);
            }
        }

        // Pairs with Util.lockRotation, which onDoubleTap calls on entering fullscreen.
        Util.resetSensorToOrientation(activity);

        // Remove close button due to non fullscreen
        if (relativeLayoutRoot != null) {
            final View closeButton = relativeLayoutRoot.findViewWithTag(CLOSE_BUTTON_TAG_PREFIX + String.valueOf(ms.getId()));
            if (closeButton != null) {
                relativeLayoutRoot.removeView(closeButton);
            }
        }
    }

    private void resetLongpagePosition(TwixlReaderAndroidActivity activity) {
        TMLog.ed(MultistateViewFlipper.class, "resetLongpagePosition");
        // Uses the scroll view of the current article, looked up again rather than taken from the
        // field.
        ScrollView scrollview = activity.getScrollView(ReaderApplication.currentArticle);
        scrollview.scrollTo(0, longpageScrollY);
    }

    /**
     * Expects x and y relative to the multistate's origin, since item rectangles are only scaled
     * and not offset; every overlapping button, movie and sound of the shown state fires.
     */
    public boolean tapCheck(final int x, final int y) {
        boolean tapConsumed = false;

        final int currentView = (Integer) vf.getTag(R.id.currentview);
        RelativeLayout rl;
        final String stateStringTag;
        if (currentView == 0) {
            stateStringTag = (String) vf.findViewById(R.id.zero).getTag();
        } else if (currentView == 1) {
            stateStringTag = (String) vf.findViewById(R.id.one).getTag();
        } else {
            stateStringTag = (String) vf.findViewById(R.id.two).getTag();
        }

        Double scale = ReaderApplication.scale;

        for (State state : ms.getStates()) {
            if (state.getFile().equals(stateStringTag) || (state.getFull().equals(stateStringTag))) {
                // Loop through buttons and compare with local scale.
                for (TMButton button : state.getButtons()) {
                    // Util.tapAreaCheck takes height before width.
                    if (Util.tapAreaCheck(x, y, button.getX() * scale, button.getY() * scale, button.getH() * scale, button.getW() * scale)) {
                        // Toggle only if the button has an image
                        if (!button.getNormal().equals("")) {
                            if (currentView == 0) {
                                rl = (RelativeLayout) findViewById(R.id.llzerointeractive);
                            } else if (currentView == 1) {
                                rl = (RelativeLayout) findViewById(R.id.lloneinteractive);
                            } else {
                                rl = (RelativeLayout) findViewById(R.id.lltwointeractive);
                            }
                            // The nested UIButton is found by a tag equal to its normal image
                            // name.
                            UIButton uiButton = (UIButton) rl.findViewWithTag(button.getNormal());
                            if (uiButton != null) {
                                uiButton.toggle();
                            }
                        }
                        activity.doActions(button, state);
                        tapConsumed = true;
                    }
                }

                // Loop through movies and compare with local scale.
                for (Movie movie : state.getMovies()) {
                    if (Util.tapAreaCheck(x, y, movie.getX() * scale, movie.getY() * scale, movie.getH() * scale, movie.getW() * scale)) {
                        // Create nested movie
                        addNestedMovieToMainLayout(movie, 0);
                        tapConsumed = true;
                    }
                }

                for (Sound sound : state.getSounds()) {
                    if (Util.tapAreaCheck(x, y, sound.getX() * scale, sound.getY() * scale, sound.getH() * scale, sound.getW() * scale)) {
                        UISound.createAudio(activity, sound, 0);
                        tapConsumed = true;
                    }
                }
            }
        }

        // A tap that hits no item toggles the autoplay timer when the model allows tap play/pause,
        // and counts as consumed.
        if (!tapConsumed && ms.isTapPlayPause()) {
            startStopTimer();
            tapConsumed = true;
        }

        return tapConsumed;
    }


    /**
     * Handles the gestures that mDetector recognises for this flipper.
     */
    private GestureDetector.SimpleOnGestureListener mListener = new GestureDetector.SimpleOnGestureListener() {

        public boolean onDown(MotionEvent e) {
            // Returning true is needed to receive the following gesture events

            if (ms.isUserInteractionAllowed()) {
                // While interaction is allowed, the scroll view stops intercepting, so horizontal
                // flings reach this view; onTouchEvent gives control back after a vertical move.
                scrollview.requestDisallowInterceptTouchEvent(true);
            }

            startTouchY = e.getY();

            return true;
        }

        // Toggles fullscreen when the model allows it: off through goToNormalModeMultistate,
        // otherwise by resizing this flipper to fill the screen over the current page.
        public boolean onDoubleTap(MotionEvent e) {
            TMLog.ed(this.getClass(), "onDoubleTap");

            if (!ms.isShowFullscreen()) {
                TMLog.d(this.getClass(), "No fullscreen allowed");
            } else {
                final ScrollView scrollview = activity.getScrollView(ReaderApplication.currentArticle);
                final RelativeLayout rl = activity.getInteractiveContainer();
                final int currentIndex = (Integer) vf.getTag(R.id.currentslide);
                final int currentView = (Integer) vf.getTag(R.id.currentview);

                final ImageView ivzero = (ImageView) vf.findViewById(R.id.zero);
                final ImageView ivone = (ImageView) vf.findViewById(R.id.one);
                final ImageView ivtwo = (ImageView) vf.findViewById(R.id.two);

                if ((Boolean) vf.getTag(R.id.multistatefullscreen)) {

                    goToNormalModeMultistate(activity, rl, ivzero, ivone, ivtwo, currentIndex, currentView);

                } else {
                    final int verticalOffset;
                    // Saved so that goToNormalModeMultistate can scroll back here.
                    longpageScrollY = scrollview.getScrollY();

                    // Multipage
                    verticalOffset = (ReaderApplication.getCurrentPagePosition() * height);
                    // Scrolls to the top of the current page, where the fullscreen flipper is
                    // placed, e.g. page 3 with height 800 gives 2400.
                    scrollview.scrollTo(0, (ReaderApplication.getCurrentPagePosition() * height));

                    vf.setTag(R.id.multistatefullscreen, true);
                    activity.isMultistateFullscreen = true;
                    activity.currentFullscreenVF = vf;

                    // All three views take the screen size with FIT_CENTER, so later states also
                    // show full-size.
                    RelativeLayout.LayoutParams ivslp = new RelativeLayout.LayoutParams(width, height);
                    ivzero.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    ivzero.setLayoutParams(ivslp);

                    ivone.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    ivone.setLayoutParams(ivslp);
                    ivtwo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    ivtwo.setLayoutParams(ivslp);

                    State current_state = ms.getStates().get(currentIndex);
                    // Only the visible view gets the full image now; nextMultistateState and
                    // previousMultistateState load full images for later states while the
                    // fullscreen tag is true.
                    Drawable d = current_state.getFullImage(0, ms.getW(), ms.getH(), true);

                    if (currentView == 0) {
                        ivzero.setImageDrawable(d);
                    } else if (currentView == 1) {
                        ivone.setImageDrawable(d);
                    } else {
                        ivtwo.setImageDrawable(d);
                    }

                    Util.lockRotation(activity);

                    RelativeLayout.LayoutParams fulllp = new RelativeLayout.LayoutParams(width, height);
                    fulllp.setMargins(0, verticalOffset, 0, 0);

                    vf.setLayoutParams(fulllp);
                    vf.setBackgroundColor(Util.getColorFromStringWithOpacity(ms.getFullScreenBackgroundColor(), 1));

                    // Brought to the front so it covers the rest of the page content.
                    rl.bringChildToFront(vf);
                    // The close view spans the screen at the page offset, and a click on it
                    // returns to normal mode.
                    final CloseableUIView closeButton = new CloseableUIView(activity, 0, 0, (int) ReaderApplication.width, (int) ReaderApplication.height, verticalOffset);
                    closeButton.setTag(CLOSE_BUTTON_TAG_PREFIX + String.valueOf(ms.getId()));
                    closeButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The state shown now, which a swipe in fullscreen may have changed.
                            goToNormalModeMultistate(activity, rl, ivzero, ivone, ivtwo, (Integer) vf.getTag(R.id.currentslide), (Integer) vf.getTag(R.id.currentview));
                        }
                    });
                    rl.addView(closeButton);

                    if (ms.isShowScrollViewIndicator()) {
                        RelativeLayout indicator;
                        indicator = (RelativeLayout) rl.findViewWithTag("multistate" + vf.getId());

                        RelativeLayout.LayoutParams lpindicator = new RelativeLayout.LayoutParams(width, indicatorBarHeight);
                        // Puts the bar at the bottom of the screen, e.g. page 3, height 800 and a
                        // 72 px bar give a top of 2400 + 728 = 3128.
                        lpindicator.setMargins(0, ReaderApplication.getCurrentPagePosition() * height + (height - indicatorBarHeight), 0, 0);

                        indicator.setLayoutParams(lpindicator);
                        rl.bringChildToFront(indicator);
                    }

                }


            }
            return true;
        }

        public boolean onFling(MotionEvent touchMotion, MotionEvent moveMotion, float velocityX, float velocityY) {
            TMLog.ed(this.getClass(), "onFling");
            if (ms.isUserInteractionAllowed()) {

                boolean doFling = true;
                boolean isTimerStarted = (Boolean) getTag(R.id.timerstarted);

                // Flings are ignored while autoplay is running.
                if (ms.isAutoPlay() && isTimerStarted) {
                    doFling = false;
                }
                if (doFling) {

                    // Calc distance
                    float xdiff = (moveMotion.getX() - touchMotion.getX());
                    float ydiff = (moveMotion.getY() - touchMotion.getY());

                    // A fling counts as horizontal when |dx| ≥ |dy|, e.g. dx -120 and dy 40 is
                    // horizontal and goes to the next state.
                    boolean verticalMove = (Math.abs(xdiff) < Math.abs(ydiff));

                    if (!verticalMove) {
                        doHorizontalMove(xdiff);
                    }
                }
            }
            return true;
        }

        public boolean onSingleTapConfirmed(MotionEvent e) {
            TMLog.ed(this.getClass(), "onSingleTapConfirmed ");

            int touchX = (int) e.getX();
            int touchY = (int) e.getY();
            Double scale = ReaderApplication.scale;
            // Forwards absolute page coordinates: touch position plus page offsets plus the scaled
            // multistate origin, e.g. offsetX 10, touch x 50, ms x 100 and scale 2 give 260.
            activity.tapCheck(ReaderApplication.offsetX + e.getX() + (ms.getX() * scale), ReaderApplication.offsetY + e.getY() + (ms.getY() * scale));

            return true;
        }
    };

    /**
     * Only allow a move if at least the minimum swipe distance has been swiped.
     */

    private void doHorizontalMove(float xdiff) {
        // Leftward swipes longer than minSwipeDistance go to the next state and rightward ones to
        // the previous state; shorter ones do nothing, e.g. -25 is ignored and -40 goes to the
        // next state.
        TMLog.ed(this.getClass(), "doHorizontalMove");

        // try to determine swipe direction
        if (xdiff < 0) {
            // swipe from right to left detected
            if (-xdiff > minSwipeDistance) {
                if ((Boolean) vf.getTag(R.id.touchallowed)) {
                    boolean timerstarted = (Boolean) vf.getTag(R.id.timerstarted);
                    if (ms.isAutoPlay() && timerstarted) {
                        resetTimerInInterval();
                    }
                    nextMultistateState(null, true, false, true);
                }
            }

        }

        else if (xdiff > minSwipeDistance) {
            // swipe from left to right detected
            if ((Boolean) vf.getTag(R.id.touchallowed)) {
                boolean timerstarted = (Boolean) vf.getTag(R.id.timerstarted);
                if (ms.isAutoPlay() && timerstarted) {
                    resetTimerInInterval();
                }
                previousMultistateState(null, false);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        TMLog.ed(this.getClass(), "onTouch");

        // The listener's onDown returns true, so the detector consumes down events; moves it does
        // not handle fall through to the code below.
        boolean isTapConsumed = mDetector.onTouchEvent(event);

        if (!isTapConsumed) {

            // Once the finger has moved more than mTouchSlop vertically from the down point, the
            // scroll view may intercept again, so the page can scroll.
            if (ms.isUserInteractionAllowed() && event.getAction() == MotionEvent.ACTION_MOVE) {
                if (Math.abs(event.getY() - startTouchY) > mTouchSlop) {
                    scrollview.requestDisallowInterceptTouchEvent(false);
                }
            }

            // In fullscreen the reader's pager is kept from taking the touch, so swipes stay with
            // the flipper.
            if (activity.isMultistateFullscreen) {
                ReaderApplication.readeractivity.myPager.requestDisallowInterceptTouchEvent(true);

            }

            return super.onTouchEvent(event);
        }

        return true;

    }

    /**
     * Needs the timer and task tags stored by attendMultistate. It cancels both, empties the
     * current nested layer and drops the images from all three views.
     */
    public void cleanUp() {

        Timer t = (Timer) getTag(R.id.timer);
        TimerTask tt = (TimerTask) getTag(R.id.timertask);
        tt.cancel();
        t.cancel();
        t.purge();
        clearNestedInteractivities();
        ImageView ivzero = (ImageView) vf.findViewById(R.id.zero);
        ivzero.setImageBitmap(null);
        ImageView ivone = (ImageView) vf.findViewById(R.id.one);
        ivone.setImageBitmap(null);
        ImageView ivtwo = (ImageView) vf.findViewById(R.id.two);
        ivtwo.setImageBitmap(null);
    }

}
