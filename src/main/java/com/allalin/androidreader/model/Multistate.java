/*
 * Holds the parsed settings of a multistate: its states in order, how they change (transition
 * style and duration, autoplay delay and interval, looping), and the colours of its scroll
 * indicator and fullscreen view. The field initialisers give the values used when nothing sets
 * them.
 */
package com.allalin.androidreader.model;

import java.util.ArrayList;

/**
 * A slide show of states. id doubles as the view id of its flipper, so it must be unique on the
 * page and clear of generated view ids. delay, interval and transitionDuration are milliseconds.
 */
public class Multistate extends Frame {
	private int id;
	private String initialSlide = "";
	/**
	 * The default "none" means a state change has no transition.
	 */
	private String transitionStyle = "none";
	private String analyticsName = "";
	/**
	 * Colours are strings that Color.parseColor accepts, such as "#808080".
	 */
	private String fullScreenBackgroundColor = "#000000";
	private String scrollViewIndicatorActiveColor = "#FFFFFF";
	private String scrollViewIndicatorInactiveColor = "#808080";
	private String scrollViewIndicatorBackgroundColor = "#000000";
	/**
	 * An opacity from 0 to 1; through Util.getColorFromStringWithOpacity, 0.5 gives alpha
	 * round(127.5) = 128.
	 */
	private double scrollViewIndicatorOpacity = 0.5;
	private double transitionDuration;
	private int delay;
	/**
	 * The default is 3000 ms, that is three seconds.
	 */
	private int interval = 3000;
	private boolean autoPlay;
	private boolean loop;
	/**
	 * Interaction is allowed by default, while every other flag starts false.
	 */
	private boolean userInteractionAllowed = true;
	private boolean tapPlayPause;
	private boolean showFullscreen;
	private boolean showScrollViewIndicator;
	/**
	 * Starts empty, and getStates returns the live list.
	 */
	private ArrayList<State> states = new ArrayList<State>();

	public int getId() {
		return id;
	}

	public String getInitialSlide() {
		return initialSlide;
	}

	public String getTransitionStyle() {
		return transitionStyle;
	}

	public String getAnalyticsName() {
		return analyticsName;
	}

	public String getFullScreenBackgroundColor() {
		return fullScreenBackgroundColor;
	}

	public String getScrollViewIndicatorActiveColor() {
		return scrollViewIndicatorActiveColor;
	}

	public String getScrollViewIndicatorInactiveColor() {
		return scrollViewIndicatorInactiveColor;
	}

	public String getScrollViewIndicatorBackgroundColor() {
		return scrollViewIndicatorBackgroundColor;
	}

	public double getScrollViewIndicatorOpacity() {
		return scrollViewIndicatorOpacity;
	}

	public double getTransitionDuration() {
		return transitionDuration;
	}

	public int getDelay() {
		return delay;
	}

	public int getInterval() {
		return interval;
	}

	public boolean isAutoPlay() {
		return autoPlay;
	}

	public boolean isLoop() {
		return loop;
	}

	public boolean isUserInteractionAllowed() {
		return userInteractionAllowed;
	}

	public boolean isTapPlayPause() {
		return tapPlayPause;
	}

	public boolean isShowFullscreen() {
		return showFullscreen;
	}

	public boolean isShowScrollViewIndicator() {
		return showScrollViewIndicator;
	}

	public ArrayList<State> getStates() {
		return states;
	}
}
