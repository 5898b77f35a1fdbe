/*
 * Shows one article as a vertical column of page images inside a snapping scroll view, and keeps
 * only the pages near the current one decoded. onPageChanged, gotoPage, and the within-article
 * branches of previous and next follow the same order. They stop the activity timer, strip overlay
 * views from the container, record a history entry, render the current page with a listener that
 * runs the activity's autoplay check once its image is loaded, render both neighbours, and reset
 * the pages two away. activeItem, maxItem and itemHeight live in the base class, which calls
 * onPageChanged after a snap settles on a new page. Moving to another article goes through the
 * activity's pager and ReaderApplication.currentArticle.
 */
package com.allalin.androidreader.core;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.multistate.MultistateViewFlipper;
import com.allalin.androidreader.UIBase.scrollable.ScrollableView;
import com.allalin.androidreader.UIBase.scrollable.ScrollableZoomView;
import com.allalin.androidreader.UIBase.webview.UIWebview;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.util.ViewUtil;

import java.util.ArrayList;

public class ArticleScrollview extends SnappingVerticalScrollView implements TwixlPageChangedListener {
    /**
     * Put on the container layout as its tag in init; being public and non-final, a change only
     * counts if made before init runs.
     */
    public String DEFAULT_PAGE_TYPE = "default";
    /**
     * One view per entry of articlePages in the same order, filled once in init and never shrunk,
     * so a page index is also an index here.
     */
    private ArrayList<PageImageView> pageImageViews = new ArrayList<PageImageView>();
    private ArrayList<Page> articlePages = new ArrayList<Page>();

    /**
     * Id of the page view added last, used as the BELOW anchor for the next one; it starts at 0,
     * which RelativeLayout treats as no anchor, so the first page sits at the top.
     */
    private int previousPageViewId;
    /**
     * Holds the page views plus any overlay views added to it; removePreviousAutoPlay treats every
     * child that is not a PageImageView as an overlay.
     */
    private RelativeLayout pagesContainerLayout;
    private TwixlReaderAndroidActivity activity;
    /**
     * Used as this view's tag and as the first half of each "article/page" history entry.
     */
    private int articleIndex;

    public ArticleScrollview(TwixlReaderAndroidActivity twixlReaderActivity, int index, ArrayList<Page> pages, double height, boolean scrollEnabled) {
        // The page count becomes maxItem and the height becomes itemHeight, so snap slot n starts
        // at n * height.
        super(twixlReaderActivity, pages.size(), (int) height, scrollEnabled);
        activity = twixlReaderActivity;
        articlePages = pages;
        articleIndex = index;
        // Snaps that land on a new page call back into onPageChanged.
        setPageChangedListener(this);
        init();
    }

    /**
     * The container is one screen height per page, e.g. 3 pages on a 1280 px screen gives 3840 px.
     * Snapping uses the constructor's height, so slots line up with this layout only when that
     * height equals ReaderApplication.height.
     */
    public void init() {
        TMLog.ed(getClass(), "init");
        int width = (int) ReaderApplication.width;
        int height = (int) ReaderApplication.height;

        setTag(articleIndex);
        pagesContainerLayout = new RelativeLayout(activity);
        pagesContainerLayout.setLayoutParams(new ViewGroup.LayoutParams(width, articlePages.size() * height));

        pagesContainerLayout.setBackgroundColor(Util.getColorFromStringWithOpacity(activity.properties.getScrollerBackground(), 1));

        pagesContainerLayout.setTag(DEFAULT_PAGE_TYPE);

        for (int i = 0; i < articlePages.size(); i++) {
            PageImageView pageBackgroundImageView = new PageImageView(activity, articlePages.get(i));
            pageBackgroundImageView.setLayerType(android.view.View.LAYER_TYPE_NONE, null);
            // Each page needs its own id because the next page's BELOW rule points at it.
            int viewId = ViewUtil.getNextViewId();
            pageBackgroundImageView.setId(viewId);
            // The tag is the page's index within this article.
            pageBackgroundImageView.setTag(i);
            int offsetX = (int) Math.round(ReaderApplication.offsetX);
            int offsetY = (int) Math.round(ReaderApplication.offsetY);

            // Each page is shrunk by the offsets on both sides and given them back as margins, so
            // it still fills one slot. For example, a width of 800 with offsetX 20 gives a 760 px
            // page plus 20 px on each side.
            RelativeLayout.LayoutParams pageLayoutParams = new RelativeLayout.LayoutParams(width - offsetX * 2, height - offsetY * 2);

            pageLayoutParams.addRule(RelativeLayout.BELOW, previousPageViewId);
            pageLayoutParams.setMargins(offsetX, offsetY, offsetX, offsetY);
            pageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            pageImageViews.add(pageBackgroundImageView);
            pageBackgroundImageView.setLayoutParams(pageLayoutParams);
            pagesContainerLayout.addView(pageBackgroundImageView, pageLayoutParams);
            // Remembered so the next page is stacked below this one.
            previousPageViewId = viewId;
        }
        // The container is the ScrollView's only child.
        addView(pagesContainerLayout);
    }

    /**
     * The listener keeps pageIndex, so the autoplay check runs for the page that was current when
     * the load started, even if the page changes before the image arrives.
     */
    @Override
    public void onPageChanged(final int pageIndex) {
        TMLog.ed(getClass(), "onPageChanged");
        // The timer is stopped before overlays are torn down.
        activity.stopTimer();

        removePreviousAutoPlay();
        PageImageView.ArticleLoadingListener articleLoadingListener = new PageImageView.ArticleLoadingListener() {
            @Override
            public void articleLoaded() {
                activity.checkAutoPlay(articlePages.get(pageIndex));
            }
        };
        // History pages are 1-based, e.g. article 2 at index 0 is stored as "2/1".
        activity.addHistory(articleIndex + "/" + (pageIndex + 1) + "");
        renderPage(pageIndex, articleLoadingListener);
        // renderPage ignores out-of-range indices, so at the first or last page the missing
        // neighbour is simply skipped.
        renderPage(pageIndex + 1);
        renderPage(pageIndex - 1);
        // Only pages exactly two away are reset; after one-page steps this keeps the current page
        // and its neighbours as the loaded set.
        cleanUp(pageIndex - 2);
        cleanUp(pageIndex + 2);
    }

    /**
     * Removes every overlay child from the container and releases its resources first, chosen by
     * the view's type.
     */
    public void removePreviousAutoPlay() {
        TMLog.ed(getClass(), "removePreviousAutoPlay ");
        for (int i = 0; i < pagesContainerLayout.getChildCount(); i++) {
            View view = pagesContainerLayout.getChildAt(i);

            // Page image views stay; all other children are cleaned and removed.
            if (view != null && !(view instanceof PageImageView)) {
                // These specific types are tested before the generic ImageView and FrameLayout
                // cases, so a view that matches both gets its own cleanUp.
                if (view instanceof MultistateViewFlipper) {
                    ((MultistateViewFlipper) view).cleanUp();
                } else if (view instanceof ScrollableView) {
                    ((ScrollableView) view).cleanUp();
                } else if (view instanceof ScrollableZoomView) {
                    ((ScrollableZoomView) view).cleanUp();
                } else if (view instanceof ImageView) {
                    ((ImageView) view).setImageBitmap(null);
                } else if (view instanceof FrameLayout) {
                    // Descends exactly FrameLayout > FrameLayout > LinearLayout > FrameLayout and
                    // unloads the UIWebviews found at that depth; web views nested in any other
                    // way are removed without being unloaded.
                    FrameLayout fr = (FrameLayout) view;
                    for (int j = 0; j < fr.getChildCount(); j++) {
                        View tempView = fr.getChildAt(j);
                        if (tempView instanceof FrameLayout) {
                            FrameLayout frame1 = (FrameLayout) tempView;
                            for (int k = 0; k < frame1.getChildCount(); k++) {
                                View tempLinView = frame1.getChildAt(k);
                                if (tempLinView instanceof LinearLayout) {
                                    LinearLayout linearLayout = (LinearLayout) tempLinView;

                                    for (int l = 0; l < linearLayout.getChildCount(); l++) {
                                        View tempLinaView = linearLayout.getChildAt(l);

                                        if (tempLinaView instanceof FrameLayout) {
                                            FrameLayout frame2 = (FrameLayout) tempLinaView;


                                            for (int m = 0; m < frame2.getChildCount(); m++) {
                                                View webviewTemp = frame2.getChildAt(m);
                                                if (webviewTemp instanceof UIWebview) {
                                                    ((UIWebview) webviewTemp).unloadWebview();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                try {
                    pagesContainerLayout.removeView(view);
                } catch (Exception e) {
                    TMLog.e(getClass(), e);
                }

                // Removing a child shifts later children down by one, so the same index is visited
                // again; without this, every other overlay would be skipped.
                i--;
            }
        }
    }

    /**
     * Renders with no listener; neighbour pages are loaded this way so that only the current page
     * triggers an autoplay check.
     */
    public void renderPage(final int index) {
        renderPage(index, null);
    }

    public void renderPage(final int index, PageImageView.ArticleLoadingListener articleLoadingListener) {
        TMLog.ed(getClass(), "renderPage");
        // Out-of-range indices are ignored, so callers can pass index - 1 or index + 1 without
        // checking.
        if (0 <= index && index < pageImageViews.size()) {
            PageImageView pageImageView = pageImageViews.get(index);
            if (pageImageView != null) {
                pageImageView.render(articleLoadingListener);
            }
        }
    }

    /**
     * Jumps without animation and without loading or freeing pages, and without notifying the
     * listener. The scroll is posted, so a column not laid out yet is not clamped to its top.
     */
    public void movetoPage(int pageNumber) {
        activeItem = pageNumber;
        TMLog.ed(getClass(), "movetoPage");
        // For example, page 3 with an itemHeight of 1280 scrolls to 3840.
        final int scrollY = activeItem * itemHeight;
        post(new Runnable() {
            public void run() {
                scrollTo(0, scrollY);
            }
        });
    }

    /**
     * Does nothing when pageNumber is already active; otherwise runs the full page-change sequence
     * and animates to the page.
     */
    public void gotoPage(int pageNumber) {
        TMLog.ed(getClass(), "gotoPage");
        if (pageNumber != activeItem) {
            activity.stopTimer();
            removePreviousAutoPlay();
            activeItem = pageNumber;
            PageImageView.ArticleLoadingListener articleLoadingListener = new PageImageView.ArticleLoadingListener() {
                @Override
                public void articleLoaded() {
                    // activeItem is read when the image finishes, not when the listener is made,
                    // so a later page change makes the check use the newer page.
                    activity.checkAutoPlay(articlePages.get(activeItem));
                }
            };
            activity.addHistory(articleIndex + "/" + (activeItem + 1) + "");
            renderPage(activeItem, articleLoadingListener);
            renderPage(activeItem + 1);
            renderPage(activeItem - 1);
            // Once the smooth scroll lands on a slot, the base class may call onPageChanged as
            // well, if activeItem differs from ReaderApplication.previousItem.
            snapToActiveItem();
            cleanUp(activeItem - 2);
            cleanUp(activeItem + 2);
        }
    }

    /**
     * The timer is stopped and overlays are removed even on the first page without goToArticle,
     * where nothing else follows.
     */
    public void previous(boolean goToArticle) {
        TMLog.ed(getClass(), "previous");
        activity.stopTimer();
        removePreviousAutoPlay();
        // On the first page, with goToArticle set, it moves to the last page of the previous
        // article if there is one, freeing the current article's first two pages first.
        if (activeItem == 0) {
            if (goToArticle) {
                // currentArticle is the pager position, so this is the index of the article before
                // it.
                int sectionIndex = ReaderApplication.currentArticle - 1;

                if (sectionIndex >= 0) {
                    cleanUp(activeItem);
                    cleanUp(activeItem + 1);
                    ReaderApplication.currentArticle--;
                    // Assumes the pager item at that index is an ArticleScrollview.
                    ArticleScrollview newSectionScrollview = (ArticleScrollview) activity.getItemAt(sectionIndex);
                    // The pager moves back first; the previous article then jumps to its own last
                    // page, rendering it and its predecessor.
                    activity.myPager.previous();
                    newSectionScrollview.last();
                } else {
                    // Nothing comes before: the page stays and gets back its interactive layer.
                    activity.checkAutoPlay(articlePages.get(activeItem));
                }
            }
        } else {
            // Within the article, the sequence is the same as onPageChanged, but the snap comes
            // after rendering and cleanup.
            activeItem--;
            PageImageView.ArticleLoadingListener articleLoadingListener = new PageImageView.ArticleLoadingListener() {
                @Override
                public void articleLoaded() {
                    activity.checkAutoPlay(articlePages.get(activeItem));
                }
            };
            activity.addHistory(articleIndex + "/" + (activeItem + 1) + "");
            renderPage(activeItem, articleLoadingListener);
            renderPage(activeItem + 1);

            renderPage(activeItem - 1);
            cleanUp(activeItem - 2);
            cleanUp(activeItem + 2);
            snapToActiveItem();
        }
    }

    /**
     * Mirrors previous, moving one page down or to the next article.
     */
    public void next(boolean goToArticle) {
        TMLog.ed(getClass(), "next");
        activity.stopTimer();
        removePreviousAutoPlay();
        // On the last page, with goToArticle set, the pager moves to the next article if there is
        // one, after the last two pages are freed.
        if (activeItem == maxItem - 1) {
            if (goToArticle) {
                // The last article index is count - 1, e.g. with 5 articles a move is made only
                // while currentArticle is below 4.
                if (ReaderApplication.currentArticle < activity.myPager.getAdapter().getCount() - 1) {
                    cleanUp(activeItem);
                    cleanUp(activeItem - 1);
                    activity.myPager.next();
                } else {
                    // Nothing comes after: the page stays and gets back its interactive layer.
                    activity.checkAutoPlay(articlePages.get(activeItem));
                }
            }
        } else {
            // Within the article, the same step as previous but one page down.
            activeItem++;
            PageImageView.ArticleLoadingListener articleLoadingListener = new PageImageView.ArticleLoadingListener() {
                @Override
                public void articleLoaded() {
                    activity.checkAutoPlay(articlePages.get(activeItem));
                }
            };
            activity.addHistory(articleIndex + "/" + (activeItem + 1) + "");
            renderPage(activeItem, articleLoadingListener);
            renderPage(activeItem + 1);
            renderPage(activeItem - 1);
            cleanUp(activeItem - 2);
            cleanUp(activeItem + 2);
            snapToActiveItem();
        }
    }

    /**
     * Unlike the other navigation methods, this one neither stops the timer nor adds history. It
     * resets the old page and its neighbours, then loads pages 0 and 1.
     */
    public void first() {
        TMLog.ed(getClass(), "first");
        removePreviousAutoPlay();
        cleanUp(activeItem);

        // On the first page this index is -1 and cleanUp ignores it.
        cleanUp(activeItem - 1);
        cleanUp(activeItem + 1);
        activeItem = 0;
        PageImageView.ArticleLoadingListener articleLoadingListener = new PageImageView.ArticleLoadingListener() {
            @Override
            public void articleLoaded() {
                activity.checkAutoPlay(articlePages.get(activeItem));
            }
        };
        renderPage(activeItem, articleLoadingListener);
        renderPage(activeItem + 1);
        snapToActiveItem();
    }

    /**
     * Same as first but ends on page maxItem - 1, loading it and the page before it.
     */
    public void last() {
        TMLog.ed(getClass(), "last");
        removePreviousAutoPlay();
        cleanUp(activeItem);

        cleanUp(activeItem - 1);
        cleanUp(activeItem + 1);
        activeItem = maxItem - 1;
        PageImageView.ArticleLoadingListener articleLoadingListener = new PageImageView.ArticleLoadingListener() {
            @Override
            public void articleLoaded() {
                activity.checkAutoPlay(articlePages.get(activeItem));
            }
        };
        renderPage(activeItem, articleLoadingListener);
        renderPage(activeItem - 1);
        snapToActiveItem();
    }

    /**
     * Jumps with no animation, no page loading, no cleanup and no listener call.
     */
    public void scrollToTop() {
        scrollTo(0, 0);
        activeItem = 0;
    }

    /**
     * Resets every page; each reset also clears the loader's memory cache, so this clears it once
     * per page.
     */
    public void cleanUp() {
        TMLog.ed(getClass(), "cleanUP");
        for (PageImageView pageImageView : pageImageViews) {
            pageImageView.reset();
        }
    }

    public void cleanUp(int index) {
        TMLog.ed(getClass(), "cleanUp");
        // Indices outside the list are ignored, which lets callers free index ± 2 at the ends.
        if (index < pageImageViews.size() && index >= 0) {
            if (pageImageViews.get(index) != null) {
                PageImageView pageImageView = pageImageViews.get(index);
                pageImageView.reset();
            }
        }
    }
}
