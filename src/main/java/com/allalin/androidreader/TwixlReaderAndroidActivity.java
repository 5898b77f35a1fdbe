/*
 * Hosts the reader for one publication. It works out the app mode and the publication XML from the
 * launching intent, then either parses the article list in the background or reuses the restored
 * list. It builds one container per article with pages for the view pager, and each normal article
 * scrolls its pages vertically inside its container. Rendering stays near the current position:
 * the current article and its neighbours get pages drawn and farther ones are released. On each
 * settled page it places interactive overlays and routes taps to them, or else toggles the top
 * bar. Most state lives in static fields here and in ReaderApplication, such as the current
 * article, the per-article page map, the scale and the offsets.
 */
package com.allalin.androidreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;
import android.widget.VideoView;

import com.epapyrus.plugpdf.core.PlugPDF;
import com.epapyrus.plugpdf.core.PlugPDFException;
import com.allalin.androidreader.UIBase.UIAction;
import com.allalin.androidreader.UIBase.UIBackgroundMusic;
import com.allalin.androidreader.UIBase.UIButton;
import com.allalin.androidreader.UIBase.UIMovie;
import com.allalin.androidreader.UIBase.UINestedMovie;
import com.allalin.androidreader.UIBase.UISound;
import com.allalin.androidreader.UIBase.imagesequence.UIImageSequence;
import com.allalin.androidreader.UIBase.longpage.LongpageScrollview;
import com.allalin.androidreader.UIBase.multistate.MultistateViewFlipper;
import com.allalin.androidreader.UIBase.scrollable.ScrollableView;
import com.allalin.androidreader.UIBase.scrollable.ScrollableZoomView;
import com.allalin.androidreader.UIBase.webview.TMWeboverlayWebview;
import com.allalin.androidreader.UIBase.webview.UIEmbeddedWebbrowser;
import com.allalin.androidreader.UIBase.webview.UIWebview;
import com.allalin.androidreader.core.ArticleScrollview;
import com.allalin.androidreader.core.PageImageView;
import com.allalin.androidreader.core.PublicationRootView;
import com.allalin.androidreader.exception.TMExceptionHandler;
import com.allalin.androidreader.extra.ActivityLauncher;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMFile;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Action;
import com.allalin.androidreader.model.Article;
import com.allalin.androidreader.model.ImageSequence;
import com.allalin.androidreader.model.JsonArticle;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Multistate;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.model.Properties;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.model.Scrollable;
import com.allalin.androidreader.model.Sound;
import com.allalin.androidreader.model.TMButton;
import com.allalin.androidreader.model.Webviewer;
import com.allalin.androidreader.scrubber.UIScrubber;
import com.allalin.androidreader.tasks.PublicationParsingTask;
import com.allalin.androidreader.topbar.UITopbar;
import com.allalin.androidreader.util.AppRater;
import com.allalin.androidreader.util.PdfUtil;
import com.allalin.androidreader.util.PublicationUtil;
import com.allalin.androidreader.util.StringUtil;
import com.allalin.androidreader.util.TpLinkUtil;
import com.allalin.androidreader.util.VersionUtil;
import com.allalin.androidreader.viewpager.MyPagerAdapter;
import com.allalin.androidreader.viewpager.TMViewPager;
import com.allalin.androidreader.viewpager.ViewPagerScroller;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.comparator.LastModifiedFileComparator;

/**
 * Listens for clicks on close tags and for pager page changes; onTouch below is a plain public
 * method that other views call, not an interface override.
 */
public class TwixlReaderAndroidActivity extends Activity implements View.OnClickListener, ViewPager.OnPageChangeListener {

	public static ArrayList<JsonArticle> json_articles = new ArrayList<JsonArticle>();
	/**
	 * Shared publication settings, restored from the saved state on recreation; the reading style,
	 * scrolling, scrubber, status bar and orientation rules are all read from here.
	 */
	public static Publication publicationsettings = new Publication();
	/**
	 * Name of the XML handed to PublicationParsingTask; preview mode replaces it with the filename
	 * of the best-fitting layout it finds on disk.
	 */
	public static String publicationFilename = "publication.xml";
	/**
	 * Shared article list. Kiosk, preview and library set-up set it to null, so
	 * checkIfArticlesAreStoredInMemory parses again instead of reusing stale content. It is
	 * serialized into the saved state.
	 */
	public static ArrayList<Article> articles = new ArrayList<Article>();

	public static UITopbar topbar;
	/**
	 * True when width <= height, so a square screen counts as portrait; it picks between the
	 * portrait and landscape scale and offset formulas.
	 */
	public static boolean isPortrait;
	/**
	 * True only from onCreate until the first onResume, so that first resume skips rebuilding the
	 * autoplay overlays that rendering already creates.
	 */
	private boolean fromCreated = false;
	/**
	 * When true, renderXML keeps the restored current article instead of jumping to the last
	 * article for right-to-left publications.
	 */
	private boolean hasSavedInstance = false;
	/**
	 * checkAutoPlay opens autoplaying full-screen movies only while this is true, and sets it back
	 * to true when it finishes.
	 */
	public static boolean showMovieFullScreen = false;

	/**
	 * Multistate flipper currently shown full screen; onBackPressed uses it to return the flipper
	 * to normal mode.
	 */
	public MultistateViewFlipper currentFullscreenVF;

	/**
	 * Visited positions as "article/page" strings with a 1-based page, appended by addHistory and
	 * popped by goBack.
	 */
	private ArrayList<String> history;
	/**
	 * Entry before the latest history entry, which is the target of goBack; an empty string means
	 * there is nothing to go back to.
	 */
	private String previousVisitUrl;
	/**
	 * Doubles as the "tap not consumed yet" flag during tapCheck: every stage that handles the tap
	 * sets it to false, so the later stages and the top bar toggle are skipped.
	 */
	public boolean showTopbar;
	/**
	 * Runs rThumb, which hides the top bar, after the scrubber timeout; touches remove the pending
	 * run and post it again to restart the countdown.
	 */
	public Handler thumbnailhandler;
	public Runnable rThumb;
	/**
	 * One container per article that has pages, added in article order; the pager adapter pages
	 * through these, and the rendering code indexes them by article index.
	 */
	public ArrayList<RelativeLayout> skeleton = new ArrayList<RelativeLayout>();
	public TMViewPager myPager;
	boolean showSplash = true;

	public Properties properties = new Properties();
	/**
	 * The delayed hide in hideThumbviewerAnimation only hides the top bar while this is true.
	 */
	public boolean closeActionbar = true;

	public FrameLayout mCustomViewContainer;

	/**
	 * Counterpart of showTopbar for taps inside a scrollable, with the opposite sense: it becomes
	 * true once a button, movie or sound has handled the tap.
	 */
	private boolean interactionTriggerAfterTap = false;

	/**
	 * Parent of the pager; the top bar and the embedded web browser are added here so they sit
	 * above the pages.
	 */
	public static RelativeLayout root;
	/**
	 * This flag and isWeboverlayShown decide which layer the back button closes first.
	 */
	public boolean EmbeddedWebviewerShown = false;
	public UIEmbeddedWebbrowser mEmbeddedWebview;
	public boolean isWeboverlayShown = false;
	public TMWeboverlayWebview mWeboverlay;

	public boolean isMultistateFullscreen;
	public RelativeLayout fullscreenMovieLayout;
	public ArrayList<Integer> visibleloadings = new ArrayList<Integer>();
	/**
	 * Delay before the top bar is shown or hidden, used as POPUP_SPEED - 50, which is 250 ms.
	 */
	private int POPUP_SPEED = 300;
	private UIScrubber scrubber;
	private PublicationRootView appRootView;
	/**
	 * Set to true only in library mode on a tablet whose intent asks for it; the bottom scrubber
	 * then replaces top bar toggling.
	 */
	private boolean useOldScrubber;
	/**
	 * Pixels taken off the XML height for the 1024-wide layouts when the publication shows a
	 * status bar.
	 */
	private int IPAD_STATUSBAR_HEIGHT = 20;

	/**
	 * Design width and height of the chosen publication XML; calculateScale compares them with the
	 * screen pixels. They are restored from the saved state on recreation.
	 */
	public int xmlWidth;
	public int xmlHeight;
	public ViewPagerScroller viewPagerScroller;
	/**
	 * Single-thread executor, so queued PDF preloads run one at a time in the order they were
	 * submitted.
	 */
	private ExecutorService executor;


	/**
	 * The order matters: the activity registers itself globally, sets up the PDF library and the
	 * exception handler, inflates the layout and reads the screen metrics, then restores or reads
	 * launch flags before the splash and publication load start.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		TMLog.ed(getClass(), "onCreate");
		super.onCreate(savedInstanceState);
		// Other classes reach the running reader through this static reference.
		ReaderApplication.readeractivity = this;
		useOldScrubber = false;
		fromCreated = true;

		TwixlReaderAndroidActivity.showMovieFullScreen = true;
		executor = Executors.newSingleThreadExecutor();

		String key = "YOUR_PLUGPDF_LICENSE_KEY";
		try {
			// A licence failure is only logged, and the reader goes on without stopping.
			PlugPDF.init(ReaderApplication.getAppContext(), key);
			PlugPDF.setUpdateCheckEnabled(false);
		} catch (PlugPDFException.InvalidLicense ex) {
			Log.e("KS", "error ", ex);
		}

		TMExceptionHandler.init("SdkMainThread");


		setContentView(R.layout.main);
		appRootView = (PublicationRootView) findViewById(R.id.mainlayout);
		mCustomViewContainer = (FrameLayout) findViewById(R.id.customViewContainer);

		// Fills ReaderApplication width and height and isPortrait before anything reads them;
		// initApplication calls it again.
		setOrientationAndWidthHeight();

		if (properties.getAllowAppRating()) {
			AppRater.app_launched(this);
		}

		initAnalyticsAndCrittercism();
		setScrollerBackgroundColor();

		// On recreation the articles, settings and XML size come from the bundle. showSplash was
		// saved as false, so a rotation does not bring the splash back.
		if (savedInstanceState != null) {
			articles = (ArrayList<Article>) savedInstanceState.getSerializable("articles");
			publicationsettings = (Publication) savedInstanceState.getSerializable("publicationsettings");
			showSplash = savedInstanceState.getBoolean("showSplash");
			xmlWidth = savedInstanceState.getInt("xmlWidth");
			xmlHeight = savedInstanceState.getInt("xmlHeight");
			hasSavedInstance = true;
		} else {
			hasSavedInstance = false;
			// On a fresh start the splash stays on unless the intent carries showSplash=false;
			// extras without that key leave the default true.
			if (getIntent() != null && getIntent().getExtras() != null) {
				/* bundle is filled */
				if (getIntent().getExtras().containsKey("showSplash")) {
					showSplash = getIntent().getExtras().getBoolean("showSplash");
				}
			} else {
				showSplash = true;
			}
		}

		// The saved bundle is passed on so a restored activity skips mode detection and keeps the
		// statics it already has.
		toggleSplashscreenAndLoadInitApplication(savedInstanceState);
	}

	private void setScrollerBackgroundColor() {
		TMLog.ed(getClass(), "setScrollerBackgroundColor");
		// The colour is parsed from the activity's own properties at opacity 1, and only when the
		// application-wide properties and the root view both exist.
		if (ReaderApplication.properties != null && appRootView != null) {
			appRootView.setBackgroundColor(Util.getColorFromStringWithOpacity(properties.getScrollerBackground(), 1));
		}
	}

	private void initAnalyticsAndCrittercism() {
		TMLog.ed(getClass(), "initAnalyticsAndCrittercism");
		Bundle prefs = getIntent().getExtras();
		// With no extras the type stays "error", which is not "library", so analytics is started.
		String appType = "error";
		if (prefs != null) {
			appType = prefs.getString("appType");
		}

		if (!appType.equalsIgnoreCase("library")) {
			Analytics.initAnalytics(this);
		} else {
			ReaderApplication.appType = Publication.Type.library;
		}
	}

	private void toggleSplashscreenAndLoadInitApplication(Bundle savedInstanceState) {
		TMLog.ed(getClass(), "toggleSplashscreenAndLoadInitApplication");

		// Mode detection and the expire bar only run on a fresh start; a restored activity reuses
		// the app type and paths held in static state.
		if (savedInstanceState == null) {
			determineAppTypeAndSetPath();

			// The expire bar is only considered for single-title apps whose app type or product
			// edition is "explore".
			if (ReaderApplication.appType == Publication.Type.single && (properties.getAppType().equalsIgnoreCase("explore") || properties.getProductEdition().equalsIgnoreCase("explore"))) {
				showHideExpireBar();
			}
		}

		// Set the splashscreen
		if (showSplash) {
			// The splash is made visible here; renderViewPager hides it again and drops its bitmap
			// once pages are ready.
			ImageView ivsplash = (ImageView) findViewById(R.id.ivSplashScreen);
			if (ivsplash != null) {
				ivsplash.setVisibility(View.VISIBLE);
			}
			ImageView ivSplashKiosk = (ImageView) findViewById(R.id.ivSplashScreen);
			if (ivSplashKiosk != null) {
				ivSplashKiosk.setVisibility(View.VISIBLE);
			}
		}
		// Runs on both fresh and restored starts, so the view setup happens either way.
		initApplication();
	}

	/**
	 * Three outcomes: hidden for library launches that pass showNagScreen=false; shown fully
	 * opaque for explore editions and hidden again after 6500 ms, which also clears
	 * ReaderApplication.showAnoyingScreen; hidden otherwise.
	 */
	private void showHideExpireBar() {
		TMLog.ed(getClass(), "showHideExpireBar");
		final RelativeLayout expirebar = (RelativeLayout) findViewById(R.id.rlAnyoyingMessageContainer);

		Bundle prefs = getIntent().getExtras();
		String appType = "error";
		if (prefs != null) {
			appType = prefs.getString("appType");
		}

		if (appType.equalsIgnoreCase("library") && !prefs.getBoolean("showNagScreen", true)) {
			expirebar.setVisibility(View.GONE);
		} else if (properties.getProductEdition().equalsIgnoreCase("explore") || publicationsettings.getEdition().equalsIgnoreCase("explore")) {
			expirebar.setVisibility(View.VISIBLE);
			expirebar.setAlpha(1);
			expirebar.postDelayed(new Runnable() {
				@Override
				public void run() {

					ReaderApplication.showAnoyingScreen = false;
					expirebar.setVisibility(View.GONE);
				}
			}, 6500);
		} else {
			expirebar.setVisibility(View.GONE);
		}
	}

	/**
	 * Maps the intent's appType extra to ReaderApplication.appType and fills in the sub path,
	 * title and XML choice for each mode. Kiosk, preview and library also drop the cached articles
	 * so they are parsed again.
	 */
	private void determineAppTypeAndSetPath() {

		TMLog.ed(getClass(), "determineAppTypeAndSetPath");
		Bundle bundle = getIntent().getExtras();
		String appType = "error";
		if (bundle != null) {
			appType = bundle.getString("appType");
		}

		// Single and magazine apps keep their bundled paths and only pick the XML that fits the
		// device.
		if (appType.equalsIgnoreCase("single")) {
			// Configure the activity as a single title application
			ReaderApplication.appType = Publication.Type.single;

			PublicationUtil.setCorrectXmlAndDimension();

		} else if (appType.equalsIgnoreCase("magazine")) {
			// Configure the activity as a magazine application
			ReaderApplication.appType = Publication.Type.magazine;
			PublicationUtil.setCorrectXmlAndDimension();
		} else if (appType.equalsIgnoreCase("kiosk") && bundle != null) {
			// Configure the activity to be a kiosk application
			ReaderApplication.subPath = bundle.getString("appPath") + "/publication/";
			ReaderApplication.productTitle = bundle.getString("productTitle");

			/* reset globals */

			articles.clear();
			articles = null;
			ReaderApplication.isKindleFire = false;
			ReaderApplication.appType = Publication.Type.kiosk;
		} else if (appType.equalsIgnoreCase("preview") && bundle != null) {
			// Configure the activity to be a preview application
			FileLocator.reset();
			ReaderApplication.subPath = bundle.getString("appPath");
			ReaderApplication.productTitle = bundle.getString("productTitle");
			TMLog.d(getClass(), "Sub path : " + ReaderApplication.subPath);
			TMLog.d(getClass(), "Publication filename : " + publicationFilename);

			List<PublicationUtil.XmlTypes> foundTypes = new ArrayList<PublicationUtil.XmlTypes>();

			for (PublicationUtil.XmlTypes xmlTypes : PublicationUtil.XmlTypes.values()) {
				File xmlFile = FileLocator.getPathForUrl(xmlTypes.filename(), this, 0, 0, 0, false);
				if (xmlFile.exists()) {
					foundTypes.add(xmlTypes);
				}
			}
			PublicationUtil.XmlTypes bestFit = PublicationUtil.determineBestFitPublicationXml(foundTypes);
			// With no usable XML the method returns early: the app type is left unchanged, and the
			// cleanup and the final XML selection do not run.
			if (bestFit == null) {
				return;
			}
			TMLog.d(getClass(), "Best fit " + bestFit.getWidth() + "x" + bestFit.getHeight());

			publicationFilename = bestFit.filename();
			setDimensions(bestFit.getWidth(), bestFit.getHeight());

			ReaderApplication.appType = Publication.Type.preview;
			if (articles != null) {
				articles.clear();
			}
			ReaderApplication.isKindleFire = false;
			articles = null;
		} else if (appType.equalsIgnoreCase("library") && bundle != null) {
			// Configure the activity to be in library mode
			ReaderApplication.subPath = bundle.getString("appPath", "");

			ReaderApplication.appType = Publication.Type.library;

			boolean isTablet = getResources().getBoolean(R.bool.isTablet);

			// The old bottom scrubber is used only on tablets whose intent sets useOldScrubber.
			useOldScrubber = isTablet && bundle.getBoolean("useOldScrubber", false);

			// The root folder is cleared and then resolved through getPathForUrl, which is called
			// only for its effect on FileLocator; the returned file is not used.
			FileLocator.rootFolder = null;
			FileLocator.getPathForUrl(ReaderApplication.subPath, this, 0, 0, 0, false);
			articles.clear();
			articles = null;
		}
		// Unused directories and files are pruned only for the downloaded kinds of content,
		// preview and kiosk.
		if (ReaderApplication.appType == Publication.Type.preview || ReaderApplication.appType == Publication.Type.kiosk) {
			FileLocator.removeUnusedDirsAndFiles();
		}

		PublicationUtil.setCorrectXmlAndDimension();
	}

	/**
	 * Binds the pager to this activity and takes its parent as root. It sets a 250 ms page-change
	 * speed on the pager and, in old scrubber mode, hands the scrubber its timeout before content
	 * is loaded or reused.
	 */
	private void initApplication() {
		TMLog.ed(getClass(), "initApplication");
		setOrientationAndWidthHeight();

		if (ReaderApplication.isKindleFire) {
			// Remove notification bar
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		myPager = (TMViewPager) findViewById(R.id.myviewpager);
		myPager.linkActivity(this);
		root = (RelativeLayout) myPager.getParent();

		thumbnailhandler = new Handler();
		viewPagerScroller = new ViewPagerScroller(this);
		viewPagerScroller.setViewPagerSpeed(250, myPager);
		if (useOldScrubber) {
			scrubber = (UIScrubber) findViewById(R.id.oldScrubberBottomBar);
			scrubber.setTimeout(properties.getScrubberTimout());
		}

		/* check if articles are stored in memory */
		checkIfArticlesAreStoredInMemory();
	}

	/**
	 * Scale and offsets are computed before either branch, so parsing and rendering both work from
	 * the current screen size. An empty or missing list means a fresh parse; otherwise the cached
	 * articles are rendered directly.
	 */
	private void checkIfArticlesAreStoredInMemory() {
		TMLog.ed(getClass(), "checkIfArticlesAreStoredInMemory");

		calculateScaleAndOffset();

		// Load XML if no instance saved in memory
		if (articles == null || articles.isEmpty()) {
			readXMLAndJson();
		} else {
			// Configure the page orientation to the current orientation
			Util.resetSensorToOrientation(this);
			renderXML();
		}
	}

	@SuppressWarnings("unchecked")
	private void readXMLAndJson() {
		TMLog.ed(getClass(), "readXMLAndJson");
		TMLog.d(getClass(), "Starting parsing task: " + publicationFilename);

		AsyncTask<Context, Void, Boolean> xmlTask = new PublicationParsingTask(this, publicationFilename);
		if (ReaderApplication.isKindleFire) {
			xmlTask.execute(this);
		} else {
			xmlTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
		}
	}

	/**
	 * Settings, articles and XML size are saved only when both the settings and the list exist.
	 * showSplash is stored as false, the pager position is kept in ReaderApplication, and
	 * stopTimer stops any playing media.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		TMLog.ed(getClass(), "onSaveInstanceState");

		super.onSaveInstanceState(outState);

		if (publicationsettings != null && articles != null) {
			outState.putSerializable("publicationsettings", publicationsettings);
			outState.putBoolean("showSplash", false);
			outState.putSerializable("articles", articles);
			outState.putInt("xmlWidth", xmlWidth);
			outState.putInt("xmlHeight", xmlHeight);
		}
		if (myPager != null) {
			ReaderApplication.currentArticle = myPager.getCurrentItem();
		}
		stopTimer();
	}

	/**
	 * The order matters: the top bar is created, history is reset and seeded with the start
	 * position, the skeleton containers are built before background music and the root view are
	 * set up, the pages around the start are rendered, and only then is the pager adapter
	 * attached.
	 */
	public void renderXML() {
		TMLog.ed(getClass(), "renderXML");

		topbar = new UITopbar(this, root);

		previousVisitUrl = "";

		history = new ArrayList<String>();

		// A right-to-left publication opens on its last article unless the position was restored;
		// for example, 12 articles start at index 11.
		if (!hasSavedInstance && publicationsettings.getReadingStyle().equals("right-to-left")) {
			ReaderApplication.currentArticle = articles.size() - 1;
		}

		// Seeds history with the start article at page 1, so goBack has a first entry to return
		// to.
		addHistory(ReaderApplication.currentArticle + "/1");

		if (useOldScrubber) {
			scrubber.setScrubberItems(this, articles);
		}
		try {
			VersionUtil.showVersionWarningIfNeeded();
		} catch (Throwable ignore) {
			TMLog.e(getClass(), ignore);
		}

		clearViewsAndMakeSkeleton();
		UIBackgroundMusic.setup(this, ReaderApplication.currentArticle);
		appRootView.init(this);

		renderOrientationOnStart();
		renderViewPager();

	}

	private void setOrientationAndWidthHeight() {

		TMLog.ed(getClass(), "setOrientationAndWidthHeight");

		// Uses the window's display metrics, so the size is the usable area and not the raw panel.
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = getWindowManager();

		wm.getDefaultDisplay().getMetrics(dm);

		int wPix = dm.widthPixels;
		int hPix = dm.heightPixels;

		isPortrait = wPix <= hPix;

		ReaderApplication.width = wPix;
		ReaderApplication.height = hPix;
	}

	/**
	 * Rebuilds the empty per-article containers that the pager shows; page views are added to them
	 * later by renderPageFromView.
	 */
	public void clearViewsAndMakeSkeleton() {
		TMLog.ed(getClass(), "clearViewsAndMakeSkeleton");

		skeleton.clear();
		for (int articleIndex = 0; articleIndex < articles.size(); articleIndex++) {
			Article art = articles.get(articleIndex);
			ArrayList<Page> articlePages = Util.getCorrectPages(art);

			// Articles without pages for this orientation get no container.
			if (articlePages.isEmpty()) {
				continue;
			}
			Page p = articlePages.get(0);
			// Check for Long page property

			if (p.isLongPage()) {
				RelativeLayout container = new RelativeLayout(this);
				// A long-page container is as tall as the scaled page plus the top offset; for
				// example, height 3000 at scale 0.5 with offsetY 20 gives 1520 px.
				RelativeLayout.LayoutParams fullPageParams = new RelativeLayout.LayoutParams((int) ReaderApplication.width,
						(int) (Math.round(p.getHeight() * ReaderApplication.scale) + ReaderApplication.offsetY));
				container.setLayoutParams(fullPageParams);
				skeleton.add(container);
			} else {

				RelativeLayout container = new RelativeLayout(this);
				// A normal article stacks one screen-height slot per page; for example, 4 pages on
				// a 1280 px screen make a 5120 px column.
				container.setLayoutParams(
						new ViewGroup.LayoutParams((int) ReaderApplication.width, (int) (articlePages.size() * ReaderApplication.height)));
				skeleton.add(container);
			}
		}
	}

	/**
	 * Renders only the articles at currentArticle - 1, currentArticle and currentArticle + 1. In
	 * the current article it draws the stored page and the pages beside it; in each neighbour it
	 * draws only that article's stored page.
	 */
	public void renderOrientationOnStart() {
		TMLog.ed(getClass(), "renderOrientationOnStart");

		// Tells a library host that loading has started; sendMessageBack does nothing in other
		// modes.
		sendMessageBack("load_application", null);

		Page pageObject = null;
		int articlesSize = 0; // Set to 0 so the loop doesn't break

		if (articles != null) {
			articlesSize = articles.size();
		}

		for (int articleIndex = 0; articleIndex < articlesSize; articleIndex++) {
			boolean renderArticle = false; // Set to false

			if (articleIndex == ReaderApplication.currentArticle - 1) {
				renderArticle = true; // Check if needs render
			}
			if (articleIndex == ReaderApplication.currentArticle) {
				renderArticle = true; // Check if needs render
			}
			if (articleIndex == ReaderApplication.currentArticle + 1) {
				renderArticle = true; // Check if needs render
			}

			if (renderArticle) {
				Article articleObject = articles.get(articleIndex);
				ArrayList<Page> articlePages = Util.getCorrectPages(articleObject);

				if (articleIndex == ReaderApplication.currentArticle) {

					// The per-article page map holds the 0-based page the reader last stood on in
					// each article.
					int currentpage = ReaderApplication.articlemap.get(articleIndex);

					// Current Page is greater than the amount of pages
					if (currentpage >= articlePages.size()) {
						// A stored page past the end stops the whole loop, so the following
						// neighbour article is not rendered either.
						return;
					}

					Page currentPageObject = articlePages.get(currentpage);
					renderPageFromView(currentpage, currentPageObject, articleIndex);

					if (currentpage != 0) {
						// The page object only decides long versus normal rendering; the tag picks
						// which PageImageView is drawn, so the current page's object can be reused
						// for its neighbours.
						renderPageFromView(currentpage - 1, currentPageObject, articleIndex);
					}
					if (currentpage != articlePages.size() - 1) {
						renderPageFromView(currentpage + 1, currentPageObject, articleIndex);
					}
				} else {
					pageObject = articlePages.get(ReaderApplication.articlemap.get(articleIndex));
					renderPageFromView(ReaderApplication.articlemap.get(articleIndex), pageObject, articleIndex);
				}

			}
		}
	}

	/**
	 * Long pages get a single LongpageScrollview per container, created on the first call and
	 * re-rendered on later calls. Normal articles get one ArticleScrollview holding all pages, and
	 * the PageImageView whose tag equals the page index is rendered.
	 */
	private void renderPageFromView(int tag, Page page, int articleNumber) {
		TMLog.ed(getClass(), "renderPageFromView: page " + page + " / article " + articleNumber);

		if (page == null) {
			return;
		}
		if (page.isLongPage()) {
			// Recomputes scale and offsets first, since the long page view lays itself out from
			// them.
			calculateScaleAndOffset();
			ReaderApplication.currentArticleType = "long";
			if (skeleton.get(articleNumber).getChildCount() == 0) {
				LongpageScrollview longpageScrollview = new LongpageScrollview(this, page);
				longpageScrollview.render();
				skeleton.get(articleNumber).addView(longpageScrollview);
			} else {
				((LongpageScrollview) skeleton.get(articleNumber).getChildAt(0)).render();
			}

		} else {
			// The scroll view for a normal article is created lazily on the first page request and
			// then reused for every page of that article.
			if (skeleton.get(articleNumber).getChildCount() == 0) {

				Article art = articles.get(articleNumber);
				ArrayList<Page> articlePages = Util.getCorrectPages(art);
				ArticleScrollview articleScrollview = new ArticleScrollview(this, articleNumber, articlePages, ReaderApplication.height,
						publicationsettings.isScrollEnabled());
				skeleton.get(articleNumber).addView(articleScrollview);
			}

			ArticleScrollview articleScrollview = (ArticleScrollview) skeleton.get(articleNumber).getChildAt(0);
			// The tag is the boxed page index, so findViewWithTag matches it by equals against the
			// tags the page views carry.
			ImageView imageView = (ImageView) articleScrollview.getChildAt(0).findViewWithTag(tag);

			if (imageView != null) {
				ReaderApplication.currentArticleType = "normal";
				((PageImageView) imageView).render();
			}
		}
	}

	/**
	 * Attaches the adapter over the skeleton, moves to the current article and its stored page,
	 * applies the publication's swipe setting, listens for page changes, removes the splash,
	 * prepares the auto-hide runnable and starts the page's overlays.
	 */
	private void renderViewPager() {
		TMLog.ed(getClass(), "renderViewPager");
		PagerAdapter adapter = new MyPagerAdapter(this, skeleton);
		myPager.setAdapter(adapter);
		myPager.setCurrentItem(ReaderApplication.currentArticle, true);

		moveToCorrectPageInArticle();
		myPager.setPagingEnabled(publicationsettings.isScrollEnabled());
		myPager.setOnPageChangeListener(this);

		/* Remove splashscreen */
		ImageView ivsplash = (ImageView) findViewById(R.id.ivSplashScreen);

		ivsplash.setVisibility(View.GONE);
		// Clearing the bitmap as well as hiding the view lets the splash image memory be
		// reclaimed.
		ivsplash.setImageBitmap(null);
		initRunnable();
		checkAutoPlay();

	}

	/**
	 * The vertical offset is page index × screen height; for example, page 2 on a 1280 px screen
	 * scrolls to 2560.
	 */
	private void moveToCorrectPageInArticle() {
		TMLog.ed(getClass(), "moveToCorrectPageInArticle");
		final int activeItem = ReaderApplication.getCurrentPagePosition();

		try {
			final ScrollView scrollview = (ScrollView) skeleton.get(ReaderApplication.currentArticle).getChildAt(0);

			// Posted, with a 1 ms delay, so the scroll happens after the pager has laid out the
			// article; scrolling at once could be overridden by layout.
			scrollview.postDelayed(new Runnable() {

				public void run() {
					scrollview.scrollTo(0, activeItem * (int) ReaderApplication.height);
				}
			}, 1);

		} catch (Exception e) {
			TMLog.e(getClass(), "Rotating screen, scroll to previous page error.");
		}
	}

	private void initRunnable() {
		// Creates the task that thumbnailhandler posts to hide the top bar after the scrubber
		// timeout.
		rThumb = new Runnable() {
			public void run() {
				hideThumbviewerAnimation(true);
			}
		};
	}

	public Article getCurrentArticle() {
		TMLog.ed(getClass(), "getCurrentArticle");
		Article currentArticle;
		// Returns null when there is no list or the current index is past its end.
		if (articles != null && ReaderApplication.currentArticle < articles.size()) {
			currentArticle = articles.get(ReaderApplication.currentArticle);
		} else {
			currentArticle = null;
		}

		return currentArticle;
	}

	public Page getCurrentPageObject() {
		TMLog.ed(getClass(), "getCurrentPageObject");
		Page page;
		Article article = getCurrentArticle();

		if (article == null) {
			page = null;
		} else {
			ArrayList<Page> thepages = Util.getCorrectPages(article);
			// If the page index lookup fails, an empty Page is returned instead of null, so
			// callers still get an object to read.
			page = new Page(); // Avoid null pointer
			try {
				page = thepages.get(ReaderApplication.getCurrentPagePosition());
			} catch (Exception e) {
				TMLog.e(getClass(), "Error getting the pages for the current article");
			}
		}
		return page;
	}

	/**
	 * In old scrubber mode the scrubber toggles itself. Otherwise, and only when the publication
	 * enables the scrubber, a visible top bar is hidden; a hidden one is shown and a fresh
	 * auto-hide is scheduled after the scrubber timeout.
	 */
	public void toggleTopbar() {
		TMLog.ed(getClass(), "toggleTopbar ");

		if (useOldScrubber) {
			scrubber.toggleScrubber();
		} else {
			if (topbar != null && publicationsettings.isScrubber()) {
				topbar.updateTitle();
				if (topbar.isVisible()) {
					// Set so the delayed hide below is allowed to close the top bar.
					closeActionbar = true;
					hideThumbviewerAnimation(true);
				} else {

					hideThumbviewerAnimation(false);
					try {
						// Drops any pending auto-hide before posting a new one, so there is only
						// one countdown at a time.
						thumbnailhandler.removeCallbacks(rThumb);
					} catch (Exception e) {
						TMLog.e(getClass(), "No runnable found");
					}

					thumbnailhandler.postDelayed(rThumb, Math.round(properties.getScrubberTimout()));
				}
			}
		}
	}

	public void hideThumbviewerAnimation(final boolean hide) {
		TMLog.ed(getClass(), "hideThumbviewerAnimation");
		// Show and hide both happen 250 ms later on the calling thread's looper, which is what the
		// 'Animation' in the name refers to.
		long animationduration = POPUP_SPEED - 50;
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				if (hide) {
					if (closeActionbar && topbar != null) {
						topbar.hideEverything();
					}
				} else {
					if (topbar != null) {
						topbar.show();
					}
				}
			}
		}, animationduration);
	}

	public void onClick(View v) {

		TMLog.ed(getClass(), "onClick");

		String tag = "";
		// Only String tags are read; any other tag leaves an empty string, which matches neither
		// case below.
		if (v.getTag().getClass() == String.class) {
			tag = (String) v.getTag();
		}

		if (tag.equals("closeview")) {
			closeWebOverlay(v);
		}

		// Video close buttons have tags starting with "closeviewvideo". The shared movie container
		// is removed from the current article's content layer, and free rotation comes back when
		// the publication allows both orientations.
		if (tag.startsWith("closeviewvideo")) {
			ScrollView scrollview = (ScrollView) skeleton.get(ReaderApplication.currentArticle).getChildAt(0);
			RelativeLayout rl = (RelativeLayout) scrollview.getChildAt(0);
			if (rl != null && UIMovie.globalmoviecontainer != null) {
				try {
					rl.removeView(UIMovie.globalmoviecontainer);
				} catch (Exception e) {
					TMLog.e(getClass(), "Failed to stop movie", e);
				}
			}
			if (publicationsettings.getBothOrientations().equals("both")) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
			}
		}
	}

	public void closeWebOverlay(View v) {
		TMLog.ed(getClass(), "closeWebOverlay");
		// The clicked view's parent is the overlay, which is removed from its own parent.
		RelativeLayout rl = (RelativeLayout) ((View) v.getParent()).getParent();
		if (rl != null) {
			rl.removeView(((View) v.getParent()));
		}
		if (publicationsettings.getBothOrientations().equals("both")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		}
	}

	/**
	 * Restarts the top bar auto-hide and returns false, so the touch still reaches other handlers.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		TMLog.ed(getClass(), "onTouch");
		resetThumbnailTocTimer();
		return false;
	}

	public void resetThumbnailTocTimer() {
		TMLog.ed(getClass(), "resetThumbnailTocTimer");
		// The handler only exists after initApplication; before that there is no timer to restart.
		if (thumbnailhandler != null) {
			thumbnailhandler.removeCallbacks(rThumb);
			thumbnailhandler.postDelayed(rThumb, Math.round(properties.getScrubberTimout()));
		}
	}

	/**
	 * Acts only when the pager has settled on a different article. It stops media, records the
	 * previous and current article, logs history, resets the previous article to its first page,
	 * releases articles two away, renders the new window and restarts autoplay. For example, a
	 * swipe from 4 to 5 releases articles 3 and 7.
	 */
	public void onPageScrollStateChanged(int state) {
		TMLog.ed(getClass(), "onPageScrollStateChanged");

		if (state == ViewPager.SCROLL_STATE_IDLE && ReaderApplication.currentArticle != myPager.getCurrentItem()) {

			stopTimer();

			ReaderApplication.previousArticle = ReaderApplication.currentArticle;
			int currentarticle = myPager.getCurrentItem();
			ReaderApplication.currentArticle = currentarticle;

			if (useOldScrubber) {
				scrubber.pageChanged(currentarticle);
			}

			addHistory(currentarticle + "/1");

			// Sets the previous article's stored page back to 0, so going back to it starts at its
			// first page.
			ReaderApplication.articlemap.append(ReaderApplication.previousArticle, 0);
			// The previous article's autoplay overlays are removed and it is scrolled to the top,
			// to match the reset stored page.
			cleanupAutoplay(ReaderApplication.previousArticle, true);

			// On low-memory devices articles two away are not released here, because
			// renderPagesFromLeftRightAndStart there already renders only the current article.
			if (!ReaderApplication.lowMemoryDevice) {

				cleanupBackground(ReaderApplication.currentArticle - 2);
				cleanupBackground(ReaderApplication.currentArticle + 2);

			}

			renderPagesFromLeftRightAndStart();

			/* show bookmark icon */
			topbar.showIsBookmarked();
			checkAutoPlay();
		}

		// Dragging restarts the scrubber timer and closes the table of contents.
		if (state == ViewPager.SCROLL_STATE_DRAGGING) {
			resetThumbnailTocTimer();
			if (topbar != null) {
				topbar.hideTOC();
			}

		}
	}

	/**
	 * Records a page view, then renders a window of articles: current ±1 normally, only the
	 * current article on low-memory devices. In the current article, pages next to the stored page
	 * are drawn and the others reset; in neighbours, only the stored page is drawn. For example,
	 * stored page 2 of 6 draws pages 1, 2 and 3 and resets 0, 4 and 5.
	 */
	public void renderPagesFromLeftRightAndStart() {
		TMLog.ed(getClass(), "renderPagesFromLeftRightAndStart");
		Analytics.trackPageView(false);

		int currentarticle = ReaderApplication.currentArticle;
		boolean renderArticle;
		int articlesize = articles.size();
		for (int iarticle = 0; iarticle < articlesize; iarticle++) {
			renderArticle = false; // Set to false

			if (!ReaderApplication.lowMemoryDevice) {
				if (iarticle == currentarticle || iarticle == currentarticle - 1 || iarticle == currentarticle + 1) {
					renderArticle = true; // Check if needs render
				}
			} else {
				if (iarticle == currentarticle) {
					renderArticle = true; // Check if needs render
				}
			}

			if (renderArticle) {
				Article article = articles.get(iarticle);
				ArrayList<Page> thepages = Util.getCorrectPages(article);

				// Only the current article passes this test, because only the current article and
				// its two neighbours reach this point.
				if (iarticle != currentarticle - 1 && iarticle != currentarticle + 1) {

					// Render the current and adjacent pages, cleanup the others
					int currentpage = ReaderApplication.articlemap.get(iarticle);

					for (int jpage = 0; jpage < thepages.size(); jpage++) {

						if (jpage == currentpage || jpage == (currentpage + 1) || jpage == (currentpage - 1)) {
							try {
								Page p = thepages.get(jpage);
								// A failure on one page is logged, so the remaining pages still
								// render.
								renderPageFromView(jpage, p, iarticle);
							} catch (Exception exception) {
								TMLog.e(getClass(), exception);
							}
						} else if (skeleton.get(iarticle).getChildCount() > 0) {
							// cleanup cache; a released article has no scroll view until a page renders
							RelativeLayout rel = (RelativeLayout) ((ScrollView) skeleton.get(iarticle).getChildAt(0)).getChildAt(0);
							// The page views sit in the content layout as children in page order,
							// so child index jpage is page jpage.
							View relativeChild = rel.getChildAt(jpage);
							if (relativeChild instanceof PageImageView) {
								((PageImageView) relativeChild).reset();
							}
						}
					}
				} else {
					// Render only the stored page of a neighbouring article
					int current;
					for (int jpage = 0; jpage < thepages.size(); jpage++) {
						if (jpage == ReaderApplication.articlemap.get(iarticle)) {
							current = ReaderApplication.articlemap.get(iarticle);
							Page p = thepages.get(current);
							renderPageFromView(jpage, p, iarticle);
						}
					}
				}
			}
		}
	}

	/**
	 * Indices outside the skeleton, such as -1 or skeleton.size(), are ignored. Otherwise the
	 * scroll view's own cleanup runs by type and the container is emptied, so the next render
	 * builds it again.
	 */
	private void cleanupBackground(int articleIndex) {

		TMLog.ed(getClass(), "removeAllExtraViewsAndTimers");

		if (articleIndex < skeleton.size() && articleIndex >= 0 && skeleton.get(articleIndex) != null) {

			ScrollView scrollview = (ScrollView) skeleton.get(articleIndex).getChildAt(0);
			if (scrollview instanceof ArticleScrollview) {
				ArticleScrollview articleScrollview = (ArticleScrollview) scrollview;
				articleScrollview.cleanUp();
			} else if (scrollview instanceof LongpageScrollview) {
				LongpageScrollview longpageScrollview = (LongpageScrollview) scrollview;
				longpageScrollview.cleanup();
			}

			skeleton.get(articleIndex).removeAllViews();
		}
	}

	/**
	 * Removes the autoplay overlays of one article and, if asked, scrolls it back to the top. The
	 * index must be below skeleton.size(); any child that is not an ArticleScrollview is handled
	 * as a long page view.
	 */
	private void cleanupAutoplay(int articleIndex, boolean scrollToTop) {
		TMLog.ed(getClass(), "removeAllExtraViewsAndTimers");

		if (skeleton.size() > 0 && skeleton.size() >= articleIndex + 1) {
			ScrollView scrollview = (ScrollView) skeleton.get(articleIndex).getChildAt(0);

			if (scrollview instanceof ArticleScrollview) {
				ArticleScrollview articleScrollview = (ArticleScrollview) scrollview;
				articleScrollview.removePreviousAutoPlay();
				if (scrollToTop) {
					articleScrollview.scrollToTop();
				}
			} else {
				LongpageScrollview longpageScrollview = (LongpageScrollview) scrollview;
				longpageScrollview.cleanupAutoplay();
				if (scrollToTop) {
					longpageScrollview.scrollToTop();
				}

			}
		}
	}

	public void checkAutoPlay() {
		TMLog.ed(getClass(), "checkAutoPlay");

		// Overlays are built only when a current page can be resolved.
		Page currentPageObject = getCurrentPageObject();

		if (currentPageObject != null) {
			checkAutoPlay(currentPageObject);
		}

	}

	/**
	 * Places the page's interactive elements into the current interactive container and reports
	 * each asset to a library host as "assetLoad". It handles movies, sounds, web viewers, image
	 * sequences, scrollables, multistates and buttons. An OutOfMemoryError sets lowMemoryDevice,
	 * which from then on narrows rendering to the current article.
	 */
	public void checkAutoPlay(Page p) {
		int i;
		TMLog.ed(getClass(), "checkAutoPlay page");

		try {

			RelativeLayout interactiveContainer = getInteractiveContainer();

			if (p.isLongPage()) {
				// Kept in ReaderApplication so other views know which layout the current article
				// uses.
				ReaderApplication.currentArticleType = "long";
			} else {
				ReaderApplication.currentArticleType = "normal";
			}

			for (i = 0; i < p.getMovies().size(); i++) {

				Movie m = p.getMovies().get(i);

				// Debug mode: translucent cyan stubs mark movie areas.
				if (PlistProperties.showInteractiveElements()) {

					double moview = m.getScaledW();
					double movieh = m.getScaledH();

					View stub = new View(this);
					stub.setBackgroundColor(Color.CYAN);
					stub.setAlpha(0.5F);

					// Normal pages position the stub with the page offsets added; long pages do
					// not.
					RelativeLayout.LayoutParams layoutParams = getRelativeParam(m.getScaledX(), m.getScaledY(), (int) moview, (int) movieh, !p.isLongPage());
					stub.setLayoutParams(layoutParams);
					interactiveContainer.addView(stub);

				}

				if (m.isAutoplay()) {

					// Autoplaying full-screen movies open only while showMovieFullScreen allows
					// it; inline ones start in the interactive container after their delay.
					if (m.isPlayFullscreen()) {
						if (showMovieFullScreen) {
							UIMovie uimovie = new UIMovie();
							uimovie.createFullscreenMovie(this, m);
							sendMessageBack("assetLoad", m.getUrl());
						}
					} else {
						// Clears the shared current movie before an inline autoplay movie is
						// created.
						UIMovie.currentMovie = new Movie();
						final UIMovie mUIMovie = new UIMovie();
						mUIMovie.createMovie(this, m, UIMovie.MovieLayoutType.VANILLA, -1, -1, getInteractiveContainer(), (int) m.getDelay());
						sendMessageBack("assetLoad", m.getUrl());
					}

				}
			}
			Sound sound;
			for (i = 0; i < p.getSounds().size(); i++) {

				sound = p.getSounds().get(i);
				// A stub view is added for every sound area, but it is coloured green only in
				// debug mode.
				View stub = new View(this);

				if (PlistProperties.showInteractiveElements()) {
					stub.setBackgroundColor(Color.GREEN);
					stub.setAlpha(0.5F);
				}

				RelativeLayout.LayoutParams layoutParams = getRelativeParam(sound.getScaledX(), sound.getScaledY(), sound.getScaledW(), sound.getScaledH(), !p.isLongPage());
				stub.setLayoutParams(layoutParams);
				interactiveContainer.addView(stub);

				// Sounds marked auto start after their delay.
				if (sound.isAuto()) {
					UISound.createAudio(this, p.getSounds().get(i), (int) p.getSounds().get(i).getDelay());
					sendMessageBack("assetLoad", p.getSounds().get(i).getUrl());
				}
			}

			for (i = 0; i < p.getWebviewers().size(); i++) {

				Webviewer w = p.getWebviewers().get(i);
				// Web viewer coordinates are scaled here from raw XML values; for example, x 100
				// at scale 0.75 gives 75.
				int webviewerx = (int) Math.round(ReaderApplication.scale * w.getX());
				int webviewery = (int) Math.round(ReaderApplication.scale * w.getY());
				int webviewerw = (int) Math.round(ReaderApplication.scale * w.getW());
				int webviewerh = (int) Math.round(ReaderApplication.scale * w.getH());

				// The "default" tag is set by interactiveContainerFromParent for normal pages, so
				// normal pages get the page offsets; long page containers do not carry that tag.
				boolean defaultPage = getInteractiveContainer().getTag().equals("default") ? true : false;
				RelativeLayout.LayoutParams lp = getRelativeParam(webviewerx, webviewery, webviewerw, webviewerh, defaultPage);

				UIWebview wv = new UIWebview(this, w, getInteractiveContainer(), mCustomViewContainer);
				getInteractiveContainer().addView(wv.getLayout(), lp);

				sendMessageBack("assetLoad", p.getWebviewers().get(i).getUrl());

			}

			for (i = 0; i < p.getImagessequences().size(); i++) {
				UIImageSequence is = new UIImageSequence(this, p.getImagessequences().get(i));
				RelativeLayout.LayoutParams layoutParams = getRelativeParam(p.getImagessequences().get(i).getScaledX(), p.getImagessequences().get(i).getScaledY(),
						p.getImagessequences().get(i).getScaledW(), p.getImagessequences().get(i).getScaledH(), !p.isLongPage());
				getInteractiveContainer().addView(is, layoutParams);

				sendMessageBack("assetLoad", p.getImagessequences().get(i).getBasepath());
			}

			for (i = 0; i < p.getScrollables().size(); i++) {
				Scrollable s = p.getScrollables().get(i);

				// A plain ScrollableView is used only when zooming is off and the content is no
				// wider than its frame; otherwise a zoom view is added without layout params.
				if (!s.isEnableZooming() && !(s.getContentW() > s.getW())) {
					ScrollableView scrollableView = new ScrollableView(this, s);
					RelativeLayout.LayoutParams layoutParams = getRelativeParam(s.getScaledX(), s.getScaledY(), s.getScaledW(), s.getScaledH(), !p.isLongPage());
					getInteractiveContainer().addView(scrollableView, layoutParams);
				} else {
					ScrollableZoomView zoomView = new ScrollableZoomView(this, s);
					getInteractiveContainer().addView(zoomView);
				}

				sendMessageBack("assetLoad", p.getScrollables().get(i).getFile());
			}

			// Add multistates
			MultistateViewFlipper vf;
			for (i = 0; i < p.getMultistates().size(); i++) {

				// Each multistate flipper is inflated and passed to attendMultistate together with
				// its model; it is not added to the container here.
				vf = (MultistateViewFlipper) LayoutInflater.from(this).inflate(R.layout.multistate, null);
				vf.attendMultistate(this, p.getMultistates().get(i));

				sendMessageBack("assetLoad", p.getMultistates().get(i).getId() + "");
			}

			for (i = 0; i < p.getButtons().size(); i++) {
				TMButton b = p.getButtons().get(i);
				UIButton btn = new UIButton(this, b);

				RelativeLayout.LayoutParams layoutParams = getRelativeParam(b.getScaledX(), b.getScaledY(), b.getScaledW(), b.getScaledH(), !p.isLongPage());
				getInteractiveContainer().addView(btn, layoutParams);

				sendMessageBack("assetLoad", b.getNormal());

			}

			// Resets the flag so a later autoplay can open full screen again.
			showMovieFullScreen = true; // reset

		} catch (OutOfMemoryError e) {
			TMLog.e(getClass(), "OutOfMemory", e);
			ReaderApplication.lowMemoryDevice = true;
			System.gc();
		}

		/* clean memory */

		System.gc();
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	public void onPageSelected(int page) {
		// Background music is told about the page as soon as it is selected, before the pager
		// settles.
		UIBackgroundMusic.pageChanged(page);
	}

	@Override
	protected void onResume() {

		TMLog.ed(getClass(), "onResume");

		/* Analytics & autoplay */

		if (publicationsettings != null && publicationsettings.isValidPublication() && !fromCreated) {
			checkAutoPlay();
		} else {
			Analytics.onResume();
		}
		fromCreated = false;

		UIBackgroundMusic.onActivityResume();
		if (appRootView != null) {
			appRootView.onResume();
		}

		super.onResume();
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		TMLog.ed(getClass(), "onDestroy");
		TMLog.flush();
		// shutdown refuses new preload tasks, but tasks already queued still run.
		executor.shutdown();
		if (publicationsettings != null && publicationsettings.isValidPublication()) {
		}

		if (VersionUtil.isShowing()) {
			VersionUtil.resetDidShow();
		}

		/* Clean memory */

		System.gc();

	}

	@Override
	protected void onPause() {
		TMLog.ed(getClass(), "onPause");
		// Media is stopped before the overlays are removed; the article is not scrolled to the
		// top, so the position survives the pause.
		stopTimer();
		TMLog.flush();

		cleanupAutoplay(ReaderApplication.currentArticle, false);

		Analytics.onPause();
		UIBackgroundMusic.onActivityPause();
		if (appRootView != null) {
			appRootView.onPause();
		}

		super.onPause();
	}

	@Override
	protected void onStop() {
		TMLog.ed(getClass(), "onStop");

		Analytics.onStop();
		TMLog.flush();

		// The render cache is trimmed each time the activity stops.
		cleanupRenderCache();

		super.onStop();
	}

	@Override
	protected void onStart() {
		TMLog.ed(getClass(), "onStart");
		Analytics.onStart();
		super.onStart();
	}

	/**
	 * The back button closes one layer at a time: a full-screen multistate first, then the
	 * embedded web browser, then the web overlay; only when none is open does the activity handle
	 * back as usual.
	 */
	@Override
	public void onBackPressed() {

		TMLog.ed(getClass(), "onBackPressed");
		MultistateViewFlipper vf;
		// exit multistate fullscreen
		if (isMultistateFullscreen) {

			if (currentFullscreenVF != null) {
				vf = currentFullscreenVF;
				// The flipper carries its model and current slide and view as tags, and
				// goToNormalModeMultistate needs them to restore the inline state.
				Multistate tag = (Multistate) vf.getTag(R.id.multistate);

				ImageView ivzero = (ImageView) vf.findViewById(R.id.zero);
				ImageView ivone = (ImageView) vf.findViewById(R.id.one);
				ImageView ivtwo = (ImageView) vf.findViewById(R.id.two);

				int currentIndex = (Integer) vf.getTag(R.id.currentslide);
				int currentView = (Integer) vf.getTag(R.id.currentview);

				RelativeLayout interactiveContainer = getInteractiveContainer();

				vf.goToNormalModeMultistate(this, interactiveContainer, ivzero, ivone, ivtwo, currentIndex, currentView);
			}

		} else if (EmbeddedWebviewerShown) {
			hideEmbeddedWebviewer();

		} else if (isWeboverlayShown) {
			exitWeboverlay();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Shows a non-cancelable dialog whose Ok button finishes the activity only when quit is true;
	 * failures to show the dialog are logged.
	 */
	public void showAlert(String message, final boolean quit) {

		TMLog.ed(getClass(), "showAlert");

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(message).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					if (quit) {
						TwixlReaderAndroidActivity.this.finish();
					}
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} catch (Exception e) {
			TMLog.e(getClass(), e);
		}

	}

	/**
	 * Only in library mode: broadcasts the action, with the package name as the intent action,
	 * plus the optional asset path, orientation, current article and page for the host app.
	 */
	public void sendMessageBack(String action, String assetPath) {
		TMLog.ed(getClass(), "sendMessageBack");

		if (ReaderApplication.appType == Publication.Type.library) {
			Intent intent = new Intent();
			intent.setAction(getApplicationContext().getPackageName());
			intent.putExtra("action", action);

			if (assetPath != null) {
				intent.putExtra("assetPath", assetPath);
			}
			intent.putExtra("isPortrait", isPortrait);
			intent.putExtra("article", ReaderApplication.currentArticle);
			intent.putExtra("page", ReaderApplication.getCurrentPagePosition());

			TMLog.i(getClass(), "Sending message: "+intent.getExtras().toString());

			sendBroadcast(intent);
		}
	}

	public ViewPager getPager() {

		return myPager;

	}

	public int getTotalItems() {
		return skeleton.size();
	}

	/**
	 * Returns the first child of an article's container, which is null until a page of that
	 * article has been rendered.
	 */
	public ScrollView getItemAt(int requestIndex) {

		return (ScrollView) skeleton.get(requestIndex).getChildAt(0);
	}

	/**
	 * The nested movie's surface texture is released before its view is removed, so the decoder's
	 * surface does not outlive the view.
	 */
	public void removePreviousMovies(RelativeLayout childContainer) {
		TMLog.ed(getClass(), "removePreviousMovies");

		View v = childContainer.findViewWithTag(UINestedMovie.nestedmovietag);

		if (v != null) {

			TextureView tv = ((TextureView) v);

			if (tv.getSurfaceTexture() != null) {
				tv.getSurfaceTexture().release();
			}
			childContainer.removeView(v);

		}
	}

	/**
	 * Gives a tap on the page to buttons, then movies, then sounds, then multistates; each stage
	 * runs only if no earlier stage handled it. If nothing did, the top bar toggles. Nothing is
	 * checked while a multistate is full screen or the embedded browser is open.
	 */
	public void tapCheck(double x, double y) {
		TMLog.ed(getClass(), "tapCheck");
		Page p = getCurrentPageObject();

		if (p != null) {
			showTopbar = true;

			if (!isMultistateFullscreen && !EmbeddedWebviewerShown) {
				checkForButtons(p, (int) x, (int) y);

				if (showTopbar) { // Skip when a button action was triggered
					checkForMovies(x, y, p);
				}
				if (showTopbar) { // Skip when a movie was started
					checkForSounds(p, (int) x, (int) y);
				}

				if (showTopbar) {
					checkForMultistates((int) x, (int) y, p);
				}
			}
			if (showTopbar && !isMultistateFullscreen && !EmbeddedWebviewerShown) {

				toggleTopbar();
			}

		}
	}

	/**
	 * Checks buttons, then movies, then sounds inside a scrollable, with coordinates relative to
	 * the scrollable, and returns whether any of them handled the tap.
	 */
	public boolean tapCheckScrollable(Scrollable s, RelativeLayout childContainer, int x, int y) {
		TMLog.ed(getClass(), "tapCheckScrollable");
		interactionTriggerAfterTap = false;

		checkForButtonsInScrollable(s, x, y, childContainer);

		if (!interactionTriggerAfterTap) { // Skip when a button action was triggered
			checkForMoviesInScrollable(s, x, y, childContainer);
		}
		if (!interactionTriggerAfterTap) { // Skip when a movie was started
			checkForSoundsInScrollable(s, x, y);
		}

		return interactionTriggerAfterTap;
	}

	/**
	 * Hit boxes are offset + coordinate × scale; for example, x 100 at scale 0.5 with offsetX 40
	 * starts at 90. The scaled height is passed before the scaled width.
	 */
	private void checkForButtons(Page p, int x, int y) {
		TMLog.ed(getClass(), "checkForActions");

		for (int j = 0; j < p.getButtons().size(); j++) {
			// Once a button has fired, the remaining buttons are skipped.
			if (!showTopbar) {
				continue;
			}

			TMButton button = p.getButtons().get(j);

			if (Util.tapAreaCheck(x, y, (ReaderApplication.offsetX) + button.getX() * ReaderApplication.scale,
					(ReaderApplication.offsetY) + button.getY() * ReaderApplication.scale, button.getH() * ReaderApplication.scale,
					button.getW() * ReaderApplication.scale)) {

				// A button with a normal image finds its UIButton by that image name, used as the
				// view tag, and toggles its look.
				if (!button.getNormal().equals("")) {
					UIButton uiButton = (UIButton) getInteractiveContainer().findViewWithTag(button.getNormal());
					if (uiButton != null) {
						uiButton.toggle();
					}
				}

				doActions(button, p);

				showTopbar = false;

			}
		}
	}

	/**
	 * No page offsets here, because the tap and the button coordinates are both relative to the
	 * scrollable's content.
	 */
	private void checkForButtonsInScrollable(Scrollable scrollable, int x, int y, RelativeLayout childContainer) {
		TMLog.ed(getClass(), "checkForActions");
		for (int j = 0; j < scrollable.getButtons().size(); j++) {

			if (interactionTriggerAfterTap) {
				continue;
			}
			TMButton button = scrollable.getButtons().get(j);
			if (Util.tapAreaCheck(x, y, button.getX() * ReaderApplication.scale, button.getY() * ReaderApplication.scale,
					button.getH() * ReaderApplication.scale, button.getW() * ReaderApplication.scale)) {
				if (!button.getNormal().equals("")) {
					UIButton uiButton = (UIButton) childContainer.findViewWithTag(button.getNormal());
					if (uiButton != null) {
						uiButton.toggle();
					}
				}
				doActions(button, scrollable);
				interactionTriggerAfterTap = true;
			}
		}
	}

	private void checkForSounds(Page p, int x, int y) {
		TMLog.ed(getClass(), "checkForSounds");
		for (int j = 0; j < p.getSounds().size(); j++) {
			if (!showTopbar) {
				continue;
			}

			Sound sound = p.getSounds().get(j);
			if (Util.tapAreaCheck(x, y, (ReaderApplication.offsetX) + sound.getX() * ReaderApplication.scale,
					(ReaderApplication.offsetY) + sound.getY() * ReaderApplication.scale, sound.getH() * ReaderApplication.scale,
					sound.getW() * ReaderApplication.scale)) {

				// Tapped sounds play at once, with no delay.
				UISound.createAudio(this, sound, 0);

				showTopbar = false;
			}
		}
	}

	private void checkForSoundsInScrollable(Scrollable s, int x, int y) {
		TMLog.ed(getClass(), "checkForSounds");
		for (int j = 0; j < s.getSounds().size(); j++) {
			if (interactionTriggerAfterTap) {
				continue;
			}

			Sound sound = s.getSounds().get(j);
			if (Util.tapAreaCheck(x, y, sound.getX() * ReaderApplication.scale, sound.getY() * ReaderApplication.scale,
					sound.getH() * ReaderApplication.scale, sound.getW() * ReaderApplication.scale)) {
				UISound.createAudio(this, sound, 0);
				interactionTriggerAfterTap = true;
			}
		}
	}

	/**
	 * Hit boxes use the raw coordinates scaled and shifted by the page offsets. The first hit
	 * consumes the tap and starts the movie full screen or inline in the interactive container.
	 */
	private void checkForMovies(double x, double y, Page p) {

		ArrayList<Movie> movies = p.getMovies();

		for (Movie m : movies) {

			if (!showTopbar) {
				continue;
			}

			double moviex = m.getX();
			double moviey = m.getY();
			double moview = m.getW();
			double movieh = m.getH();

			if (Util.tapAreaCheck(x, y, ReaderApplication.offsetX + moviex * ReaderApplication.scale, ReaderApplication.offsetY + moviey * ReaderApplication.scale,
					movieh * ReaderApplication.scale, moview * ReaderApplication.scale)) {
				showTopbar = false;

				UIMovie uimovie;
				if (m.isPlayFullscreen()) {
					uimovie = new UIMovie();

					uimovie.createFullscreenMovie(this, m);

				} else {
					uimovie = new UIMovie();
					uimovie.createMovie(this, m, UIMovie.MovieLayoutType.VANILLA, -1, -1, getInteractiveContainer(), 0);
				}
				sendMessageBack("assetLoad", m.getUrl());
			}
		}
	}

	/**
	 * Inline movies share a single nested player. Each movie has a placeholder tagged
	 * "Placeholder" + id. Tapping another movie leaves a placeholder where the old one stood,
	 * moves the player onto the new placeholder's layout and adds controls below it. Tapping the
	 * playing movie only shows its controls again.
	 */
	private void checkForMoviesInScrollable(Scrollable scrollable, int x, int y, RelativeLayout childContainer) {

		TMLog.ed(getClass(), "checkForMovies");

		for (int j = 0; j < scrollable.getMovies().size(); j++) {

			if (interactionTriggerAfterTap) {

				continue;
			}

			Movie movie = scrollable.getMovies().get(j);

			if (Util.tapAreaCheck(x, y, movie.getX() * ReaderApplication.scale, movie.getY() * ReaderApplication.scale,
					movie.getH() * ReaderApplication.scale, movie.getW() * ReaderApplication.scale)) {

				if (movie.isPlayFullscreen()) {
					UIMovie uimovie = new UIMovie();
					uimovie.createFullscreenMovie(this, movie);
				} else {

					RelativeLayout newMovie = (RelativeLayout) childContainer.findViewWithTag("Placeholder" + movie.getId());

					// With no placeholder for the movie, the method returns without marking the
					// tap as handled.
					if (newMovie == null) {
						return;
					}

					if (movie.getId() != UINestedMovie.currentMovie.getId()) {
						VideoView t = (VideoView) childContainer.findViewWithTag(UINestedMovie.nestedmovietag);

						// The old movie's spot gets a new placeholder with the player's layout, so
						// it can be tapped again later.
						if (UINestedMovie.currentMovie != null && UINestedMovie.currentMovie.getId() != -1 && t != null) {

							RelativeLayout placeholder = new RelativeLayout(this);
							placeholder.setTag("Placeholder" + UINestedMovie.currentMovie.getId());

							childContainer.addView(placeholder, t.getLayoutParams());
						}

						UINestedMovie uimovie = new UINestedMovie();

						if (t == null) {
							t = uimovie.createScaleableMovie(this, movie, UINestedMovie.MovieLayoutType.SCROLLABLE, 0, 0);
						}

						UINestedMovie.currentMovie = movie;
						if (movie.isPlayFullscreen()) {

							RelativeLayout interactiveContainer = getInteractiveContainer();

							fullscreenMovieLayout = new UIMovie().createMovie(this, movie, UIMovie.MovieLayoutType.SCROLLABLE, 0, 0, interactiveContainer, 0);
							interactionTriggerAfterTap = true;
							return;

						} else {
							t.setLayoutParams(newMovie.getLayoutParams());
							// Removing and adding again puts the player last among the container's
							// children, so it is drawn above the placeholder.
							childContainer.removeView(t);
							childContainer.addView(t);

						}
						UINestedMovie.videocontrols = uimovie.initMovieControls(this, movie, scrollable);
						UINestedMovie.videocontrols.bringToFront();
						addMovieControlsToContainer(UINestedMovie.videocontrols, childContainer, movie, (RelativeLayout.LayoutParams) newMovie.getLayoutParams());
					}

					// Shows the controls and restarts their hide countdown, whether the movie was
					// just switched or was already playing.
					startControlsTimer();
					interactionTriggerAfterTap = true;
				}
			}
		}
	}

	/**
	 * Each flipper is found by the multistate id, and the tap is translated into its own
	 * coordinates; for example, tap x 300, offsetX 40, state x 200, scale 1 gives 60. A flipper
	 * that reports a hit consumes the tap.
	 */
	private void checkForMultistates(double x, double y, Page p) {
		TMLog.ed(getClass(), "checkForMultistates");
		MultistateViewFlipper vf;
		ArrayList<Multistate> multistates = p.getMultistates();
		for (Multistate m : multistates) {
			if (!showTopbar) {
				continue;
			}
			vf = (MultistateViewFlipper) getInteractiveContainer().findViewById(m.getId());
			showTopbar = !vf.tapCheck((int) (x - ReaderApplication.offsetX - m.getX() * ReaderApplication.scale),
					(int) (y - ReaderApplication.offsetY - m.getY() * ReaderApplication.scale));

		}
	}

	private void startControlsTimer() {
		TMLog.ed(getClass(), "startControlsTimer");
		if (UINestedMovie.videocontrols != null) {
			TMLog.d(getClass(), "Show movie indicator bar");
			UINestedMovie.videocontrols.setVisibility(View.VISIBLE);
			UINestedMovie.timer.cancel();
			UINestedMovie.timer.start();

		}
	}

	/**
	 * A view can have only one parent, so the controls are detached first. The bar takes the
	 * movie's width and MOVIE_CONTROLS_HEIGHT, and its top margin is moved down so it ends at the
	 * movie's bottom; for example, top 500, scaled height 300 and bar 60 give 740.
	 */
	public void addMovieControlsToContainer(RelativeLayout movieControls, RelativeLayout childContainer, Movie movie, RelativeLayout.LayoutParams lpnested) {
		TMLog.ed(getClass(), "addMovieControlstoContainer");
		ViewParent parent = movieControls.getParent();

		if (parent != null) {
			((ViewGroup) parent).removeView(movieControls);
		}

		RelativeLayout.LayoutParams movieControlsLayoutParams = new RelativeLayout.LayoutParams(lpnested.width, UINestedMovie.MOVIE_CONTROLS_HEIGHT);

		int movieControlsHeightOffset = movie.getScaledH() - UINestedMovie.MOVIE_CONTROLS_HEIGHT;
		movieControlsLayoutParams.setMargins(lpnested.leftMargin, lpnested.topMargin + movieControlsHeightOffset, lpnested.rightMargin, lpnested.bottomMargin);

		childContainer.addView(movieControls, movieControlsLayoutParams);

	}

	/**
	 * pageId is 1-based and values below 1 mean the first page; for example, pageId 3 stores index
	 * 2 and logs "article/3". A link to another article renders the new window, scrolls to the
	 * page, moves the pager, resets the old article to page 0 and releases old articles outside
	 * the new window. A link in the same article only scrolls.
	 */
	public void doArticleAndPageLink(int articleId, int pageId, boolean addToHistory) {
		TMLog.ed(getClass(), "doArticleAndPageLink");
		int i;
		ScrollView scrollview;
		stopTimer();
		if (pageId < 1) {
			i = 0;
		} else {
			i = pageId - 1;
		}
		ReaderApplication.articlemap.put(articleId, i);

		if (addToHistory) {
			addHistory(articleId + "/" + (i + 1));
		}

		if (articleId != ReaderApplication.currentArticle) {

			scrollview = getScrollView(ReaderApplication.currentArticle);
			// The pager is the grandparent of the current article's scroll view; if that is null,
			// only the page map and history change.
			ViewPager vp = (ViewPager) scrollview.getParent().getParent();

			if (vp != null) {
				ReaderApplication.previousArticle = ReaderApplication.currentArticle;
				ReaderApplication.currentArticle = articleId;
				renderPagesFromLeftRightAndStart();

				ScrollView scrollView = (ScrollView) skeleton.get(articleId).getChildAt(0);
				if (scrollView instanceof ArticleScrollview) {
					ArticleScrollview articleScrollview = (ArticleScrollview) scrollView;
					articleScrollview.movetoPage(i);
				}

				vp.setCurrentItem(articleId);

				ReaderApplication.articlemap.append(ReaderApplication.previousArticle, 0);
				cleanupAutoplay(ReaderApplication.previousArticle, true);
				checkAutoPlay();

				// On low-memory devices the previous article is released at once. Otherwise the
				// previous article and its two neighbours are released unless they fall inside the
				// new window; a jump from 2 to 8, for example, releases 1, 2 and 3.
				if (ReaderApplication.lowMemoryDevice) {
					cleanupBackground(ReaderApplication.previousArticle);
				} else {
					if (ReaderApplication.previousArticle != ReaderApplication.currentArticle
							&& ReaderApplication.previousArticle != ReaderApplication.currentArticle - 1
							&& ReaderApplication.previousArticle != ReaderApplication.currentArticle + 1) {
						cleanupBackground(ReaderApplication.previousArticle);
					}

					if (ReaderApplication.previousArticle + 1 != ReaderApplication.currentArticle
							&& ReaderApplication.previousArticle + 1 != ReaderApplication.currentArticle - 1
							&& ReaderApplication.previousArticle + 1 != ReaderApplication.currentArticle + 1) {
						cleanupBackground(ReaderApplication.previousArticle + 1);
					}

					if (ReaderApplication.previousArticle - 1 != ReaderApplication.currentArticle
							&& ReaderApplication.previousArticle - 1 != ReaderApplication.currentArticle - 1
							&& ReaderApplication.previousArticle - 1 != ReaderApplication.currentArticle + 1) {
						cleanupBackground(ReaderApplication.previousArticle - 1);
					}
				}
			}
		} else {

			// Same article: only the scroll position changes, and the pager and overlays stay as
			// they are.
			ScrollView scrollView = (ScrollView) skeleton.get(articleId).getChildAt(0);
			if (scrollView instanceof ArticleScrollview) {
				ArticleScrollview articleScrollview = (ArticleScrollview) scrollView;
				articleScrollview.gotoPage(i);
			}
		}
	}

	public void checkForTpPagelink(String url) {
		TMLog.ed(getClass(), "checkForTpPagelink");

		Uri pageUri = Uri.parse(url);

		if (pageUri.getScheme().equalsIgnoreCase("navto")) {
			url = "tp-pagelink://" + pageUri.getHost();

			if (pageUri.getFragment() != null) {
				url += "/" + (Integer.parseInt(pageUri.getFragment()) + 1);
			}
		}

		String[] artpage = url.split("://");

		if (artpage.length < 2) {
			return;
		}

		String[] pagelinkParts = artpage[1].split("/");

		int newArticle = 0;
		int newPage;
		boolean articleExists = false;
		boolean isHorizontalOnly = publicationsettings.isHorizontalOnly();
		String newpagename;

		Article art;
		if (pagelinkParts.length >= 1) {
			pagelinkParts[0] = StringUtil.slug(pagelinkParts[0]);
			for (int index = 0; index < articles.size(); index++) {

				art = articles.get(index);

				// Horizontal-only publications hold one page per article, named with a "_" and a
				// suffix of page + 1000; for example, intro page 2 matches intro_1002.
				if (isHorizontalOnly) {
					newPage = pagelinkParts.length > 1 ? Integer.parseInt(pagelinkParts[1]) : 1;
					newpagename = pagelinkParts[0] + "_" + (newPage + 1000);

					if (StringUtil.slug(art.getName()).equalsIgnoreCase(newpagename)) {
						articleExists = true;
						newArticle = index;
						break;
					}

				} else {
					if (StringUtil.slug(art.getName()).equalsIgnoreCase(pagelinkParts[0])) {
						articleExists = true;
						newArticle = index;
						break;
					}
				}
			}

			if (!articleExists) {
				Toast.makeText(this, getResources().getString(R.string.NonExistingArticle) + url, Toast.LENGTH_SHORT).show();
				return;
			}
		}

		// A link with only an article name opens its first page.
		if (pagelinkParts.length == 1) {
			doArticleAndPageLink(newArticle, -1, true);

		}
		// The page part must be an integer; horizontal-only links pass 0, since the page is
		// already chosen by the article name. Other forms do nothing.
		if (pagelinkParts.length == 2 && StringUtil.isInteger(pagelinkParts[1])) {
			newPage = isHorizontalOnly ? 0 : Integer.parseInt(pagelinkParts[1]);
			doArticleAndPageLink(newArticle, newPage, true);
		}

	}

	/**
	 * Routes a link in this order: .pdf to the PDF handler, then after mapping through
	 * TMFile.getWebviewUrl mailto, tel or callto, the external browser marker, special tp links,
	 * and "fb" or "facebook" schemes to the system. Everything else opens in the embedded browser.
	 * Any failure shows an error toast.
	 */
	public void doWeblink(String url) {
		TMLog.ed(getClass(), "doWeblink");

		Analytics.trackPageView(false, "weblink",  url);

		try {
			if (url.endsWith(".pdf")) {
				PdfUtil.handlePdf(this, Uri.encode(url));
			} else {
				url = TMFile.getWebviewUrl(url);

				if (url.startsWith("mailto:")) {
					ActivityLauncher.launchMail(this, url);
				} else if (url.startsWith("tel:") || url.startsWith("callto:")) {
					ActivityLauncher.launchCall(this, url);
				} else if (url.contains(UIWebview.EXTERNAL_BROWSER_STRING)) {
					ActivityLauncher.launchBrowser(this, url);
				} else if (TpLinkUtil.tpLinkDetect(this, url)){
					TMLog.w(getClass(), "Special tp link detected : "+url);
				} else {

					try {
						Uri uri = Uri.parse(url);
						if (uri.getScheme().equals("fb") || uri.getScheme().equals("facebook")) {
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
							return;
						}
					} catch (Exception e) {
						TMLog.e(getClass(), e);
					}
					// Web and widget URLs need a network; without one, a dialog is shown instead
					// of the browser.
					if (connectionNeededUrl(url) && (!Util.hasNetworkConnection(this))) {

						showNoConnectionDialog();
					} else {

						if (topbar != null) {
							topbar.hideEverything();
						}

						// The embedded browser fills the screen on root, is brought to the front
						// and flags itself for the back button.
						mEmbeddedWebview = (UIEmbeddedWebbrowser) LayoutInflater.from(this).inflate(R.layout.embedded_webview, null);

						mEmbeddedWebview.attendWebviewer(this, url);

						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) ReaderApplication.width, (int) ReaderApplication.height);
						root.addView(mEmbeddedWebview, lp);
						root.bringChildToFront(mEmbeddedWebview);
						EmbeddedWebviewerShown = true;
					}

				}

			}

		} catch (Exception e) {
			TMLog.e(getClass(), "Failed to load URL: " + url, e);
			Toast.makeText(this, getResources().getString(R.string.errorwebview), Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * previousVisitUrl holds "article/page" with a 1-based page and is passed as pageId without
	 * adding to history. The last entry is then popped. For example, [0/1, 3/1, 5/2] goes to 3/1
	 * and leaves [0/1, 3/1] with previous "0/1".
	 */
	public void goBack() {
		TMLog.ed(getClass(), "goBack");
		if (!previousVisitUrl.equals("")) {

			String[] parts = previousVisitUrl.split("/");
			doArticleAndPageLink(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), false);
			history.remove(history.size() - 1);
			if (history.size() > 1) {
				previousVisitUrl = history.get(history.size() - 2);
			} else {
				previousVisitUrl = "";
			}
		}
	}

	/**
	 * The entry that was last becomes previousVisitUrl before the new one is appended; repeated
	 * entries are not filtered out.
	 */
	public void addHistory(String url) {
		TMLog.ed(getClass(), "addHistory:");

		if (history.size() > 0) {
			previousVisitUrl = history.get(history.size() - 1);
		}
		history.add(url);
	}

	/**
	 * Trims the render folder once it passes 500,000,000 bytes. Files are sorted oldest modified
	 * first and non-.pdf files are deleted one by one, with the size measured again after each,
	 * until it drops below the limit; .pdf files are not deleted here.
	 */
	private void cleanupRenderCache() {
		TMLog.ed(getClass(), "cleanupRenderCache");
		long maxFileSize = 500000000;

		File pdfFolder = FileLocator.getPdfPath();

		if (pdfFolder == null || !pdfFolder.exists()) {
			return;
		}

		long size = FileUtils.sizeOfDirectory(pdfFolder);

		if (size <= maxFileSize) {
			return;
		} else {
			File[] files = pdfFolder.listFiles();
			Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_COMPARATOR);
			for (File file : files) {
				if (!file.getName().endsWith(".pdf")) {
					file.delete();
					size = FileUtils.sizeOfDirectory(pdfFolder);

					if (size < maxFileSize) {
						return;
					}
				}
			}
		}
	}

	/**
	 * pageNumber is 1-based and passed on as 0-based. Queued requests run in order on the
	 * single-thread executor; others run at once on the calling thread.
	 */
	public void preloadPdfRendering(final String url, final Activity activity, final int pageNumber, final double width, final double height, final boolean transparent, boolean queued) {
		TMLog.ed(getClass(), "preloadPdfRendering:" + url);

		if (queued) {
			executor.execute(new Runnable() {

				public void run() {
					FileLocator.getPathForUrl(url, activity, pageNumber - 1, width, height, transparent);
				}
			});
		} else {
			FileLocator.getPathForUrl(url, activity, pageNumber - 1, width, height, transparent);
		}

	}

	/**
	 * Long pages keep their own overlay layer. Normal pages use the scroll view's content layout,
	 * tagged "default" when untagged, which checkAutoPlay reads to decide whether page offsets
	 * apply.
	 */
	public RelativeLayout getInteractiveContainer() {
		TMLog.ed(getClass(), "getInteractiveContainter");
		RelativeLayout interactiveContainer;

		ScrollView scrollview = getScrollView(ReaderApplication.currentArticle);

		if (scrollview instanceof LongpageScrollview){
			LongpageScrollview lp = (LongpageScrollview) scrollview;
			interactiveContainer = lp.interactiveContainer;
		} else {
			interactiveContainer = interactiveContainerFromParent(scrollview);
		}
		return interactiveContainer;
	}

	public RelativeLayout interactiveContainerFromParent(ScrollView scrollView) {
		TMLog.ed(getClass(), "interactiveContainerFromParent");
		RelativeLayout interactiveContainer = (RelativeLayout) scrollView.getChildAt(0);
		if (interactiveContainer.getTag() == null) {
			interactiveContainer.setTag("default");
		}
		return interactiveContainer;
	}

	public void setDimensions(int w, int h) {
		xmlWidth = w;
		xmlHeight = h;
	}

	/**
	 * Scale is computed first because both offset formulas use it.
	 */
	public void calculateScaleAndOffset(){
		TMLog.ed(getClass(), "calcuteScaleAndOffset");
		calculateScale();
		if (isPortrait){
			calculateOffSetPortrait();
		} else {
			calculateOffSetLandscape();
		}
	}

	/**
	 * Portrait swaps the XML dimensions: xmlHeight must fit the screen width, and xmlWidth minus
	 * the bar correction must fit the screen height. Landscape 1024-wide layouts scale by height
	 * only, minus 20 px with a status bar; for example, 1080 / 768 = 1.40625. Other landscape
	 * layouts take the smaller of the height and width ratios, after removing the measured system
	 * bar height.
	 */
	private void calculateScale(){
		TMLog.ed(getClass(), "calculateScale");
		boolean showStatusBar= false;

		if (publicationsettings != null){
			showStatusBar = publicationsettings.isShowStatusBar();
		}


		if (isPortrait){
			double horizontalScale = ReaderApplication.width / xmlHeight;
			int realXmlHeight = xmlWidth - getXmlCorrection(xmlWidth, xmlHeight);
			double verticalScale = ReaderApplication.height / realXmlHeight;
			ReaderApplication.scale = Math.min(verticalScale, horizontalScale);
		} else {
			if (isiPadXml(xmlWidth, xmlHeight)){
				ReaderApplication.scale =  ReaderApplication.height / (showStatusBar ? xmlHeight - IPAD_STATUSBAR_HEIGHT : xmlHeight);
			} else {
				double verticalScale = ReaderApplication.height / (xmlHeight - getSystemBarHeight());
				double horizontalScale = ReaderApplication.width / xmlWidth;
				ReaderApplication.scale = Math.min(verticalScale, horizontalScale);
			}
		}
	}

	public int getScreenWidth() {
		TMLog.ed(getClass(), "getScreenWidth");
		int width;
		Display display = getAppDisplay();
		// On API 17 and above, real metrics include the system bars; older versions try the
		// getRawWidth method of Display by reflection, and fall back to getSize.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			DisplayMetrics realMetrics = new DisplayMetrics();
			display.getRealMetrics(realMetrics);
			width = realMetrics.widthPixels;
		} else {
			try {
				Method mGetRawW = Display.class.getMethod("getRawWidth");
				width = (Integer) mGetRawW.invoke(display);
			} catch (Exception e) {
				Point size = new Point();
				getAppDisplay().getSize(size);
				width = size.x;
				TMLog.e(getClass(), "Failed to get display width, try with backup value " + width, e);
			}
		}

		return width;
	}

	public int getScreenHeight() {
		TMLog.ed(getClass(), "getScreenHeight");
		int height;
		Display display = getAppDisplay();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			DisplayMetrics realMetrics = new DisplayMetrics();
			display.getRealMetrics(realMetrics);
			height = realMetrics.heightPixels;
		} else {
			try {
				Method mGetRawH = Display.class.getMethod("getRawHeight");
				height = (Integer) mGetRawH.invoke(display);
			} catch (Exception e) {
				Point size = new Point();
				getAppDisplay().getSize(size);
				height = size.y;
				TMLog.e(getClass(), "Failed to get display height, try with backup value " + height, e);
			}
		}

		return height;
	}

	/**
	 * Real screen height minus the window's usable height; for example, 1600 - 1504 gives 96 px.
	 */
	private int getSystemBarHeight() {
		TMLog.ed(getClass(), "getSystemBarHeight");
		int contentHeight = getContentHeight();
		int screenHeight = getScreenHeight();

		TMLog.d(getClass(), "Systembar height : " + screenHeight + " - " + contentHeight + " = " + (screenHeight - contentHeight));
		return screenHeight - contentHeight;
	}

	private Display getAppDisplay() {
		TMLog.ed(getClass(), "getDisplay");
		WindowManager wm = (WindowManager) ReaderApplication.getAppContext().getSystemService(WINDOW_SERVICE);
		return wm.getDefaultDisplay();
	}

	public int getContentHeight() {
		TMLog.ed(getClass(), "getContentHeight");
		// On failure the content height stays 0.
		int contentHeight = 0;
		try {
			Display display = getAppDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);
			contentHeight = metrics.heightPixels;
		} catch (Exception e) {
			TMLog.e(getClass(), "Failed to get content height", e);
		}
		return contentHeight;
	}

	/**
	 * The default correction is 48 px; phone layouts and the 1024-wide layouts get 0, and the
	 * "2560x1600" type gets 96. When no XML type is known, 48 is used.
	 */
	public int getXmlCorrection(int width, int height) {
		TMLog.ed(getClass(), "getXmlCorrection");
		int systemBarCorrection = 48;

		PublicationUtil.XmlTypes publicationType = PublicationUtil.getPublicationXmlType();

		if (publicationType != null) {
			boolean phoneXml = PublicationUtil.getPublicationXmlType().isPhone();
			boolean isiPadXml = isiPadXml(width, height);

			if (phoneXml || isiPadXml) {

				// No correction for phone or iPad xml
				systemBarCorrection = 0;
			} else {
				if (publicationType.getName().equalsIgnoreCase("2560x1600")) {

					// Adjust 2560x1600 xml size
					systemBarCorrection = 96;
				}
			}
		}

		return systemBarCorrection;
	}

	private boolean isiPadXml(int width, int height) {
		// Matches the 1024 × 768 layout and its 1024 × 748 variant.
		return width == 1024 && (height == 768 || height == 748);
	}

	/**
	 * Centres the scaled page: each offset is half the leftover space, clamped at 0, and offsetY
	 * is 0 when the screen height equals the corrected XML height. For example, a 1280 px wide
	 * screen at scale 1 with a 1024 wide XML gives offsetX 128.
	 */
	private void calculateOffSetLandscape() {
		TMLog.ed(getClass(), "calculateOffSetLandscape");

		double deltaw = ReaderApplication.width - (ReaderApplication.scale * xmlWidth);

		int realXmlHeight = xmlHeight - getXmlCorrection(xmlWidth, xmlHeight);

		if(ReaderApplication.height != realXmlHeight){
			double deltah = ReaderApplication.height - (ReaderApplication.scale * realXmlHeight);
			if(deltah < 0){
				deltah = 0;
			}
			ReaderApplication.offsetY = deltah / 2;
		}else{
			ReaderApplication.offsetY = 0;
		}
		if(deltaw < 0){
			deltaw = 0;
		}
		ReaderApplication.offsetX = deltaw / 2;

	}

	/**
	 * Uses the swapped dimensions as in calculateScale. For example, an 800 × 1280 screen with a
	 * 1024 × 768 XML and no status bar gives scale 800 / 768 ≈ 1.042, offsetX 0 and offsetY ≈
	 * (1280 - 1066.7) / 2 ≈ 106.7.
	 */
	private void calculateOffSetPortrait() {
		TMLog.ed(getClass(), "calculateOffSetPortrait");
		boolean showStatusBar = publicationsettings.isShowStatusBar();
		double deltah = 0;
		int newHeight;

		if (isiPadXml(xmlWidth, xmlHeight)){
			newHeight = showStatusBar ? xmlWidth - IPAD_STATUSBAR_HEIGHT : xmlWidth;
		} else {
			newHeight = xmlWidth - getXmlCorrection(xmlWidth, xmlHeight);
		}
		if ( ReaderApplication.height != newHeight) {
			deltah = ReaderApplication.height - (ReaderApplication.scale * newHeight);
		} else if (ReaderApplication.height == xmlHeight) {
			if (ReaderApplication.scale == 1) {
				deltah = 0;
			} else {
				deltah = ReaderApplication.height - (ReaderApplication.scale * newHeight);
			}
		}

		double deltaw = ReaderApplication.width - (ReaderApplication.scale * xmlHeight);
		ReaderApplication.offsetX = deltaw < 0 ? 0 : (deltaw / 2);
		ReaderApplication.offsetY = deltah < 0 ? 0 : (deltah / 2);
	}


	/**
	 * Stops all media at once: the movie timer, playback and state; the sound player, which is
	 * released and replaced with a new MediaPlayer so later users still find an instance; the
	 * nested movie; and any open web overlay.
	 */
	public void stopTimer() {
		TMLog.ed(getClass(), "stopTimer");

		if (UIMovie.timer != null) {
			UIMovie.timer.cancel();
		}

		UIMovie.pauseMovie(false);

		UIMovie.currentMovie = new Movie();
		UIMovie.ctlr = null;
		UIMovie.movieCleanup();

		if (UISound.audiostream != null) {
			UISound.audiostream.release();
			UISound.audiostream = new MediaPlayer();
			UISound.mSound = null;
		}

		if (UINestedMovie.mTvMovie != null) {
			if (UINestedMovie.timer != null) {

				UINestedMovie.timer.cancel();
			}

			UINestedMovie.currentMovie = new Movie();
			UINestedMovie.mTvMovie.suspend();

		}

		if (isWeboverlayShown) {
			exitWeboverlay();
		}

	}

	public ScrollView getScrollView(int iarticle) {
		TMLog.ed(getClass(), "getScrollView");
		return getItemAt(iarticle);
	}

	/**
	 * All pages of a normal article are stacked in one tall layout, so the top margin adds page
	 * index × screen height; for example, page 2, height 1280, offsetY 20 and y 100 give 2680.
	 * Default pages add both offsets, landscape non-default pages only offsetX, and portrait
	 * non-default pages none.
	 */
	public RelativeLayout.LayoutParams getRelativeParam(int x, int y, int w, int h, boolean defaultPage) {
		TMLog.ed(getClass(), "getRelativeParam");
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, h);
		if (defaultPage) {
			layoutParams.setMargins((int) Math.round(ReaderApplication.offsetX + x),
					(int) Math.round((ReaderApplication.getCurrentPagePosition() * ReaderApplication.height) + (ReaderApplication.offsetY + y)), 0, 0);
		} else if (isPortrait) {
			layoutParams.setMargins(x, (int) (ReaderApplication.getCurrentPagePosition() * ReaderApplication.height + y), 0, 0);
		} else {
			layoutParams.setMargins((int) Math.round(ReaderApplication.offsetX + x),
					(int) ((ReaderApplication.getCurrentPagePosition() * ReaderApplication.height) + y), 0, 0);
		}
		return layoutParams;
	}

	public boolean connectionNeededUrl(String newUrl) {
		// The "http" prefix also covers https links.
		return newUrl.startsWith("http") || newUrl.contains("com.allalin.widget");
	}

	public void showNoConnectionDialog() {
		TMLog.ed(getClass(), "showNoConnectionDialog");

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.nointernetconnectionfound).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void hideEmbeddedWebviewer() {
		TMLog.ed(getClass(), "hide");
		mEmbeddedWebview.hide();
	}

	public void exitWeboverlay() {
		TMLog.ed(getClass(), "exitFullscreen");
		mWeboverlay.hide();
	}

	/**
	 * Each of the button's actions is run by creating a UIAction with the page or scrollable that
	 * holds the button; a null button is only logged.
	 */
	public void doActions(TMButton btn, Object o) {
		TMLog.ed(UIButton.class, "doActions");
		if (btn == null) {
			TMLog.ed(UIButton.class, "doActions - b null");
		} else {
			for (Action action : btn.getActions()) {
				new UIAction(this, action, o);
			}
		}
	}
}
