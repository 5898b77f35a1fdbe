/*
 * Static fields shared by the reader's classes: layout metrics, the current article and its page
 * positions, device flags and the settings map. They live in the process, not in an activity.
 * onCreate fills appContext, the density, the Kindle Fire flag and the properties, and starts the
 * image loader, before any activity of the app is created. Until then getAppContext returns null.
 */
package com.allalin.androidreader;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.SparseIntArray;

import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Publication;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.Map;

/**
 * The application: holds the reader's shared state, loads the settings once and sets up the image
 * loader.
 */
public class ReaderApplication extends Application {

	public static TwixlReaderAndroidActivity readeractivity;
	/**
	 * Analytics records nothing while this is library, and magazine makes the media classes read
	 * from assets/magazine/.
	 */
	public static Publication.Type appType = Publication.Type.single;
	public static String subPath = "";
	public static String productTitle = "";

	public static double width;
	public static double height;
	public static double scale = 1;
	/**
	 * A scrollable's tap at view x 10, with its x at 100, scale 2 and offsetX 5, reaches the page
	 * at 5 + 10 + 200 = 215.
	 */
	public static double offsetX;
	public static double offsetY;
	public static float screenDensity = 1;

	public static int currentArticle;
	public static int previousArticle;
	public static int previousItem;
	/** The page shown last in each article, by article index. */
	public static SparseIntArray articlemap = new SparseIntArray();
	public static String currentArticleType = "normal";

	public static boolean lowMemoryDevice;
	public static boolean isKindleFire;
	public static boolean showAnoyingScreen = true;

	public static Map<String, Object> properties;

	private static Context appContext;

	@Override
	public void onCreate() {
		super.onCreate();
		TMLog.ed(getClass(), "onCreate");
		appContext = getApplicationContext();
		screenDensity = getResources().getDisplayMetrics().density;
		isKindleFire = Build.MANUFACTURER.equalsIgnoreCase("Amazon");
		// Loaded once per process and read afterwards through properties.
		properties = PlistProperties.load(this);
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	public static Context getAppContext() {
		return appContext;
	}

	/**
	 * SparseIntArray.get gives 0 for an article not yet in articlemap, so such an article counts
	 * as on its first page, which Analytics logs as "article/1".
	 */
	public static int getCurrentPagePosition() {
		return articlemap.get(currentArticle);
	}
}
