package com.allalin.androidreader.core;

/**
 * Told by a snapping scroll view when it has settled on another page of its article.
 */
public interface TwixlPageChangedListener {
    /**
     * pageIndex is the page the view settled on, within its article.
     */
    void onPageChanged(int pageIndex);
}
