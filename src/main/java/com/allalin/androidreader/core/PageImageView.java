/*
 * Shows one page's image, loaded asynchronously through Universal Image Loader and kept until
 * reset. render picks an asset URI for magazine apps whose page file is not a PDF; otherwise it
 * uses a file from FileLocator requested at the page size times the scale. The listener runs when
 * the bitmap is displayed, or at once if the image is already loaded. reset drops the bitmap and
 * cancels any pending load.
 */
package com.allalin.androidreader.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.model.Publication;

import java.io.File;

public class PageImageView extends ImageView {
    private Page page;
    /**
     * Set only when a load completes and cleared by reset, so a failed or cancelled load leaves it
     * false and the next render tries again.
     */
    private boolean imageLoaded;

    public PageImageView(Context context, Page page) {
        super(context);
        this.page = page;
        this.setLayerType(android.view.View.LAYER_TYPE_NONE, null);
    }

    public void render() {
        render(null);
    }

    public void render(final ArticleLoadingListener articleLoadingListener) {
        TMLog.ed(getClass(), "render");
        if (!isImageLoaded()) {
            String imagePath;
            // PDF pages always go through the file path below, even in magazine apps.
            if (ReaderApplication.appType == Publication.Type.magazine && !page.getFull().endsWith(".pdf")) {
                imagePath = "assets://magazine/" + page.getFull();
            } else {
                // The 1-based page number string becomes a 0-based index, and a non-numeric value
                // throws. The requested size is the page size times the scale, e.g. 768 × 1024 at
                // scale 2 gives 1536 × 2048.
                File pageFile = FileLocator.getPathForUrl(page.getFull(), ReaderApplication.readeractivity, Integer.parseInt(page.getNumber()) - 1, page.getWidth() * ReaderApplication.scale, page.getHeight() * ReaderApplication.scale, false);

                imagePath = "file:///" + pageFile.toString();
            }

            // Any earlier task for this view is cancelled first, so an older load cannot replace
            // the new image.
            ImageLoader.getInstance().cancelDisplayTask(this);
            ImageLoader.getInstance().displayImage(imagePath, this, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    TMLog.e(getClass(), imageUri,failReason.getCause());
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    imageLoaded = true;
                    PageImageView.this.setBackgroundResource(0);
                    // The listener runs only on success; a failed load never triggers the autoplay
                    // check.
                    if (articleLoadingListener != null) articleLoadingListener.articleLoaded();
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                }
            });
        } else {
            // Already loaded: the listener is called synchronously, before render returns.
            if (articleLoadingListener != null) articleLoadingListener.articleLoaded();
        }
    }

    public Page getPage() {
        return page;
    }


    public boolean isImageLoaded() {
        return imageLoaded;
    }

    public void reset() {
        TMLog.ed(getClass(), "reset");
        setImageBitmap(null);
        imageLoaded = false;
        ImageLoader.getInstance().cancelDisplayTask(this);
        // Clears the loader's whole memory cache, not only this view's image.
        ImageLoader.getInstance().clearMemoryCache();
    }

    public interface ArticleLoadingListener {
        void articleLoaded();
    }
}
