/*
 * Builds a bar holding Back, a title, Contents and a bookmark label, plus a contents ListView
 * placed under it, and adds both to the given RelativeLayout. Title and bookmark label follow
 * ReaderApplication.currentArticle and are refreshed after each navigation from the bar. Titles
 * come from the static article and JSON lists that PublicationParsingTask fills. Bookmarks are
 * booleans in a private SharedPreferences file, keyed by publication folder and article name.
 * Opening the contents sets activity.closeActionbar to false; hiding them sets it back to true and
 * resets the activity's timer.
 */
package com.allalin.androidreader.topbar;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.util.ViewUtil;

import java.util.ArrayList;

/**
 * Bar over the top of the pager: back, the current article's title, the table of contents and a
 * bookmark toggle for the current article. Hidden until a tap on an empty spot of a page.
 */
public class UITopbar {
    private static final String BOOKMARKS = "bookmarks";

    private TwixlReaderAndroidActivity activity;
    private LinearLayout bar;
    private TextView title;
    private TextView bookmark;
    private ListView toc;
    /**
     * Parsed once here at full opacity and shared by the buttons, the title and the contents rows.
     */
    private int foreground;

    public UITopbar(TwixlReaderAndroidActivity activity, RelativeLayout root) {
        TMLog.ed(getClass(), "UITopbar");
        this.activity = activity;
        foreground = Util.getColorFromStringWithOpacity(PlistProperties.getNavigationBarForegroundColor(), 1);
        int background = Util.getColorFromStringWithOpacity(PlistProperties.getNavigationBarBackgroundColor(), 1);

        bar = new LinearLayout(activity);
        // The bar needs an id so that the contents list can be placed BELOW it.
        bar.setId(ViewUtil.getNextViewId());
        bar.setBackgroundColor(background);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        // Starts hidden; show() reveals it.
        bar.setVisibility(View.GONE);

        addButton("Back").setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                UITopbar.this.activity.goBack();
                // Title and bookmark label read currentArticle again after going back.
                updateTitle();
                showIsBookmarked();
            }
        });
        title = new TextView(activity);
        title.setTextColor(foreground);
        title.setGravity(Gravity.CENTER);
        // Zero width with weight 1 lets the title take all the space the buttons leave free.
        bar.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        addButton("Contents").setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleTOC();
            }
        });
        // Starts without text; showIsBookmarked fills it in.
        bookmark = addButton("");
        bookmark.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleBookmark();
            }
        });

        toc = new ListView(activity);
        toc.setBackgroundColor(background);
        toc.setVisibility(View.GONE);
        toc.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Hidden first, so closeActionbar is restored and the timer reset before
                // navigating.
                hideTOC();
                // A row's position is the article index because the rows are built in article
                // order; navigation goes to page 1.
                UITopbar.this.activity.doArticleAndPageLink(position, 1, true);
                updateTitle();
                showIsBookmarked();
            }
        });

        RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        barParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        root.addView(bar, barParams);
        RelativeLayout.LayoutParams tocParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Relies on the bar id set above.
        tocParams.addRule(RelativeLayout.BELOW, bar.getId());
        root.addView(toc, tocParams);
    }

    private TextView addButton(String text) {
        TextView button = new TextView(activity);
        button.setText(text);
        button.setTextColor(foreground);
        // 12 density-independent pixels; at density 1.5 this is 18 px.
        int padding = (int) (12 * ReaderApplication.screenDensity);
        button.setPadding(padding, padding, padding, padding);
        bar.addView(button);
        return button;
    }

    /**
     * The title from the article list file when it has one for the article, else the article's
     * name.
     */
    public static String getArticleTitle(int index) {
        // Falls back to the article name past the end of the JSON list. With 5 articles and 3
        // titles, articles 3 and 4 show names. The index must be below articles.size().
        if (index < TwixlReaderAndroidActivity.json_articles.size()) {
            return TwixlReaderAndroidActivity.json_articles.get(index).getTitle();
        }
        return TwixlReaderAndroidActivity.articles.get(index).getName();
    }

    public void show() {
        TMLog.ed(getClass(), "show");
        updateTitle();
        showIsBookmarked();
        bar.setVisibility(View.VISIBLE);
        // Brought to the front so it draws over views added to the root after it.
        bar.bringToFront();
    }

    public void hideEverything() {
        TMLog.ed(getClass(), "hideEverything");
        // The contents are hidden first so closeActionbar and the timer are reset as well.
        hideTOC();
        bar.setVisibility(View.GONE);
    }

    public boolean isVisible() {
        return bar.getVisibility() == View.VISIBLE;
    }

    public void updateTitle() {
        TMLog.ed(getClass(), "updateTitle");
        // This guard keeps getArticleTitle from throwing: with no articles, or an index past the
        // end, the old title stays.
        if (ReaderApplication.currentArticle < TwixlReaderAndroidActivity.articles.size()) {
            title.setText(getArticleTitle(ReaderApplication.currentArticle));
        }
    }

    /**
     * While the contents are open the bar is not hidden by the timer; bookmarked articles are
     * starred.
     */
    private void toggleTOC() {
        TMLog.ed(getClass(), "toggleTOC");
        if (toc.getVisibility() == View.VISIBLE) {
            hideTOC();
        } else {
            ArrayList<String> titles = new ArrayList<String>();
            for (int i = 0; i < TwixlReaderAndroidActivity.articles.size(); i++) {
                // The bookmark state is read from preferences for each article at the moment the
                // list opens.
                titles.add((isBookmarked(i) ? "\u2605 " : "") + getArticleTitle(i));
            }
            // A new adapter on every opening keeps the titles and stars current.
            toc.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, titles) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    TextView item = (TextView) super.getView(position, convertView, parent);
                    // Rows are recoloured to match the bar's foreground instead of the default
                    // text colour.
                    item.setTextColor(foreground);
                    return item;
                }
            });
            activity.closeActionbar = false;
            toc.setVisibility(View.VISIBLE);
            toc.bringToFront();
        }
    }

    public void hideTOC() {
        TMLog.ed(getClass(), "hideTOC");
        // Acts only while the list is open, so repeated calls do not keep resetting the activity's
        // timer.
        if (toc.getVisibility() == View.VISIBLE) {
            toc.setVisibility(View.GONE);
            activity.closeActionbar = true;
            activity.resetThumbnailTocTimer();
        }
    }

    private SharedPreferences getBookmarks() {
        return activity.getSharedPreferences(BOOKMARKS, Context.MODE_PRIVATE);
    }

    /**
     * Bookmarks are kept per publication folder and article name.
     */
    private String getBookmarkKey(int article) {
        // For example, subPath "issue1" and article "intro" give "issue1/intro"; two articles with
        // the same name share one bookmark.
        return ReaderApplication.subPath + "/" + TwixlReaderAndroidActivity.articles.get(article).getName();
    }

    private boolean isBookmarked(int article) {
        return getBookmarks().getBoolean(getBookmarkKey(article), false);
    }

    private void toggleBookmark() {
        TMLog.ed(getClass(), "toggleBookmark");
        String key = getBookmarkKey(ReaderApplication.currentArticle);
        if (isBookmarked(ReaderApplication.currentArticle)) {
            // Removing the key gives the same result as storing false, since isBookmarked defaults
            // to false. commit writes synchronously, so the label below reads the new value.
            getBookmarks().edit().remove(key).commit();
        } else {
            getBookmarks().edit().putBoolean(key, true).commit();
        }
        showIsBookmarked();
    }

    public void showIsBookmarked() {
        TMLog.ed(getClass(), "showIsBookmarked");
        bookmark.setText(isBookmarked(ReaderApplication.currentArticle) ? "Bookmarked" : "Bookmark");
    }
}
