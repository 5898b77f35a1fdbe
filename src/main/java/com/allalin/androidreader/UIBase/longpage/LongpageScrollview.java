/*
 * Shows one tall page as a vertical scroller that decodes the page image in horizontal strips
 * instead of as one large bitmap. render opens a region decoder on the image and fills a
 * background layer with up to three strip views, plus one fixed view for the leftover rows; an
 * interactive layer of the same size sits above it. As the user scrolls, onScrollChanged moves the
 * three views like a ring, decoding the strip just above or below the window into whichever view
 * has fallen out of it. cleanup frees the bitmaps and decoder, and strips are loaded again only
 * after another render; scrollToTop does both.
 */
package com.allalin.androidreader.UIBase.longpage;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.model.Publication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * The scroll content is one RelativeLayout holding both layers, so taps and strips share the same
 * content coordinates.
 */
public class LongpageScrollview extends ScrollView {

	/**
	 * Screen margins from ReaderApplication, rounded once here: offsetX shifts every strip right
	 * and offsetY insets this view from the top and bottom.
	 */
	private int offsetX, offsetY;
	private Page longpage; //this page
	private LongpageBackgroundContainer backgroundContainer;
	public LongpageInteractiveContainer interactiveContainer;
	
	private BitmapRegionDecoder bitmapDecoder;
	/**
	 * imageview1 to imageview3 are reused for the full-height strips in turn; imageviewlatest
	 * holds only the shorter remainder strip and never moves.
	 */
	private ImageView imageview1, imageview2, imageview3, imageviewlatest;
	/**
	 * Which of the three views (1, 2 or 3) holds the topmost and the bottommost strip of the
	 * loaded window.
	 */
	private int lowImage = 1;
	private int highImage = 1;
	/**
	 * One-based numbers of the topmost and bottommost strips currently decoded into the three
	 * views.
	 */
	private int lowImagePosition = 1; //max lowImagePosition+2 = totalItems
	private int highImagePosition = 1; //if lowImagePosition=2 then max=4!
	private int pageWidth, pageHeight, totalItems;
	/**
	 * Strip height in screen pixels, two thirds of the screen height, for example 800 for a height
	 * of 1200. While the scroll top stays inside the first strip of the window, the three strips
	 * reach 2.5 strips below it, which is more than one screen.
	 */
	private int SPLIT_HEIGHT = (int)(ReaderApplication.height*2/3d);
	/**
	 * Strip height in image rows, set by render so that one decoded region fills one SPLIT_HEIGHT
	 * view.
	 */
	private int IMAGE_SPLIT_HEIGHT;
	private int imageWidth, imageHeight;
	/**
	 * maxImagePosition is the count of full strips only, so the remainder strip is never recycled.
	 * lowImageY is the top of the window's first strip and highImageY is the top of its second
	 * strip; they are the scroll thresholds for loading a strip above or below.
	 */
	private int maxImagePosition, lowImageY, highImageY;
	/**
	 * Height of the remainder strip, in screen pixels and in image rows respectively.
	 */
	private double latestVerticalHeight;
	private double latestVerticalImageHeight;
	private BitmapFactory.Options bitmapOptions;
	/**
	 * Set at the start of render and cleared by cleanup; it keeps render from running twice and
	 * keeps onScrollChanged from decoding before a render.
	 */
	private boolean isRendered = false;	
	
	TwixlReaderAndroidActivity mActivity;

	public LongpageScrollview(Context context, Page page) {
		super(context);
		
		longpage = page;
		// The context must be a TwixlReaderAndroidActivity, otherwise this cast throws.
		mActivity = (TwixlReaderAndroidActivity)context;
		
		backgroundContainer = new LongpageBackgroundContainer(mActivity);
		interactiveContainer = new LongpageInteractiveContainer(mActivity);
		interactiveContainer.setTag("longpage");
		
		RelativeLayout container = new RelativeLayout(context);
		
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		
		offsetX = (int)Math.round(ReaderApplication.offsetX);
		offsetY = (int)Math.round(ReaderApplication.offsetY);
		
		// The view is as wide as the screen and as tall as the screen minus offsetY above and
		// below, placed offsetY from the top.
		RelativeLayout.LayoutParams scrollPageParams = new RelativeLayout.LayoutParams((int)ReaderApplication.width, (int)ReaderApplication.height-(2*offsetY));
		scrollPageParams.setMargins(0,offsetY,0,0);
		setLayoutParams(scrollPageParams);
				
		// Both layers take the full scaled page height so the scroll range covers the whole page;
		// the interactive layer is added second and so draws above the strips.
		RelativeLayout.LayoutParams fullPageParams	= new RelativeLayout.LayoutParams((int)ReaderApplication.width, (int)Math.round(longpage.getHeight()*ReaderApplication.scale));
		container.setLayoutParams(fullPageParams);
		container.addView(backgroundContainer, fullPageParams);
		container.addView(interactiveContainer, fullPageParams);
		
		addView(container, fullPageParams);		
		
		setBackgroundColor(Util.getColorFromStringWithOpacity(mActivity.properties.getScrollerBackground(), 1.0) );  
		
		class GestureListener extends GestureDetector.SimpleOnGestureListener {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				TMLog.ed(getClass(), "onSingleTapConfirmed");

				// The tap is turned into content coordinates by adding the scroll position, then
				// shifted by the top margin before the activity checks it.
				mActivity.tapCheck(e.getX(), e.getY()+getScrollY()+ReaderApplication.offsetY);
				return super.onSingleTapConfirmed(e);
			}
		}
		final GestureDetector gestureDetector = new GestureDetector(mActivity, new GestureListener());
		final View.OnTouchListener gestureTouchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every touch goes through the detector, which reports single taps only once they
				// are known not to be part of a double tap.
				return gestureDetector.onTouchEvent(event);
			}
		};
		setOnTouchListener(gestureTouchListener);
	}
	
	public void render()
	{
		if(!isRendered)
		{
			isRendered = true;
			
			try {
				// Magazine builds read non-PDF page images from the app assets; every other case
				// asks FileLocator for a file, using the zero-based page index and the scaled page
				// size.
				if(ReaderApplication.appType == Publication.Type.magazine && !longpage.getFull().endsWith(".pdf")) {
					AssetManager mg = ReaderApplication.getAppContext().getAssets();
					// The decoder copies the stream's data, so the stream is closed once it is made.
					InputStream in = mg.open("magazine/"+longpage.getFull());
					bitmapDecoder = BitmapRegionDecoder.newInstance(in, true);
					in.close();
				}else{
					File imageUrl = FileLocator.getPathForUrl(longpage.getFull(), ReaderApplication.readeractivity, Integer.parseInt(longpage.getNumber())-1, longpage.getWidth()*ReaderApplication.scale, longpage.getHeight()*ReaderApplication.scale, false);
					
					bitmapDecoder = BitmapRegionDecoder.newInstance(imageUrl.toString(), true);
				}	
			} catch (IOException e) {
				// On a failed open no strips are added and the method returns early.
				TMLog.e(LongpageScrollview.class, e);
				return;
			}
			
			pageWidth	= (int)(longpage.getWidth()*ReaderApplication.scale);
			imageWidth	= bitmapDecoder.getWidth();
			pageHeight	= (int)(longpage.getHeight()*ReaderApplication.scale);
			imageHeight	= bitmapDecoder.getHeight();
			// For example, with pageHeight 3000, SPLIT_HEIGHT 800 and imageHeight 1500, this gives
			// 1500*800/3000 = 400 image rows per strip. Integer division can round down, so the
			// remainder strip takes whatever rows the full strips leave.
			IMAGE_SPLIT_HEIGHT = imageHeight*SPLIT_HEIGHT/pageHeight;
			
			bitmapOptions = new BitmapFactory.Options();
			
			// Number of full-height strips. In the example, 3000 / 800 = 3 strips with a 600 px
			// remainder, which is the 300 image rows left below the strips (1500 - 3*400).
			totalItems = pageHeight / SPLIT_HEIGHT;
			latestVerticalHeight = pageHeight%SPLIT_HEIGHT;
			// An image too short for even one scaled strip gives no remainder rows.
			if(IMAGE_SPLIT_HEIGHT>0) {
				latestVerticalImageHeight = imageHeight-totalItems*IMAGE_SPLIT_HEIGHT;
			}else{
				latestVerticalImageHeight = 0;
			}
			maxImagePosition = totalItems;
			lowImageY = 0;
			highImageY	= SPLIT_HEIGHT;
	
			//add first three
			if(totalItems > 0){
				imageview1 = new ImageView(mActivity);
		
				Bitmap horizontalBitmap = bitmapDecoder.decodeRegion(new Rect(0, 0, imageWidth, IMAGE_SPLIT_HEIGHT), bitmapOptions);
				imageview1.setLayerType(View.LAYER_TYPE_NONE, null);
				imageview1.setImageBitmap(horizontalBitmap);
				imageview1.setScaleType(ImageView.ScaleType.FIT_XY);
				
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(pageWidth, SPLIT_HEIGHT);
				layoutParams.setMargins(offsetX,0,0,0);
				imageview1.setLayoutParams(layoutParams);
				
				backgroundContainer.addView(imageview1);
			}
			
			if(totalItems > 1) {
				imageview2 = new ImageView(mActivity);
				
				Bitmap horizontalBitmap = bitmapDecoder.decodeRegion(new Rect(0, IMAGE_SPLIT_HEIGHT, imageWidth, IMAGE_SPLIT_HEIGHT*2), bitmapOptions);
				imageview2.setLayerType(View.LAYER_TYPE_NONE, null);
				imageview2.setImageBitmap(horizontalBitmap);
				imageview2.setScaleType(ImageView.ScaleType.FIT_XY);
				
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(pageWidth, SPLIT_HEIGHT);
				layoutParams.setMargins(offsetX, SPLIT_HEIGHT, 0, 0);
				imageview2.setLayoutParams(layoutParams);
				
				backgroundContainer.addView(imageview2);
				
				highImage = 2;
				highImagePosition = 2;
			}
			
			if(totalItems > 2) {
				imageview3 = new ImageView(mActivity);
				
				Bitmap horizontalBitmap = bitmapDecoder.decodeRegion(new Rect(0, IMAGE_SPLIT_HEIGHT*2, imageWidth, IMAGE_SPLIT_HEIGHT*3), bitmapOptions);
				imageview3.setLayerType(View.LAYER_TYPE_NONE, null);
				imageview3.setImageBitmap(horizontalBitmap);
				imageview3.setScaleType(ImageView.ScaleType.FIT_XY);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(pageWidth, SPLIT_HEIGHT);
				layoutParams.setMargins(offsetX, SPLIT_HEIGHT*2, 0, 0);
				imageview3.setLayoutParams(layoutParams);
				backgroundContainer.addView(imageview3);
				highImage = 3;
				highImagePosition = 3;
			}
			
			// In the example the remainder view sits at 3*800 = 2400, is 600 px high and shows
			// image rows 1200 to 1500.
			if(latestVerticalHeight>0)
			{
				imageviewlatest = new ImageView(mActivity);
					
				Bitmap horizontalBitmap = bitmapDecoder.decodeRegion(new Rect(0, totalItems*IMAGE_SPLIT_HEIGHT, imageWidth, (int)((totalItems*IMAGE_SPLIT_HEIGHT)+latestVerticalImageHeight)), bitmapOptions);
				imageviewlatest.setImageBitmap(horizontalBitmap);
				imageviewlatest.setScaleType(ImageView.ScaleType.FIT_XY);
					
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(pageWidth, (int)latestVerticalHeight);
				layoutParams.setMargins(offsetX,totalItems*SPLIT_HEIGHT,0,0);
				imageviewlatest.setLayoutParams(layoutParams);
					
				backgroundContainer.addView(imageviewlatest);
					
				// totalItems now counts the remainder strip, but maxImagePosition was taken before
				// this, so scrolling only ever cycles through full strips.
				totalItems++;
			}
		}
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// A scroll change of zero takes the downward branch, whose loop does nothing unless the
		// top has passed highImageY.
		if(isRendered)
		{
			//scrolling up
			if( (t-oldt)<0 ){	
				// Scrolling up: while the top is above the window's first strip, the view holding
				// the bottom strip is refilled with the strip just above the window, and highImage
				// steps back around the ring 3, 2, 1. The loop repeats so a fast fling loads every
				// strip it passed.
				while(lowImagePosition>1 && t<lowImageY) {/*load new*/
					if(highImage==1) {
						// Strip number lowImagePosition-1 covers image rows from
						// IMAGE_SPLIT_HEIGHT*(lowImagePosition-2), for example rows 0 to 400 when
						// lowImagePosition is 2.
						Bitmap horizontalBitmap = bitmapDecoder.decodeRegion(new Rect(0, IMAGE_SPLIT_HEIGHT*(lowImagePosition-2), imageWidth, IMAGE_SPLIT_HEIGHT*(lowImagePosition-1)), bitmapOptions);
						imageview1.setImageBitmap(horizontalBitmap);
						 
						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(pageWidth, SPLIT_HEIGHT);
						layoutParams.setMargins(offsetX, SPLIT_HEIGHT*(lowImagePosition-2),0,0);
						imageview1.setLayoutParams(layoutParams);
								
						highImage = 3;
						lowImage = 1;
						lowImagePosition-- ;
						highImagePosition-- ;
						lowImageY -= SPLIT_HEIGHT;
						highImageY -= SPLIT_HEIGHT;
					}else if(highImage==2) {
						Bitmap horizontalBitmap = bitmapDecoder.decodeRegion(new Rect(0, IMAGE_SPLIT_HEIGHT*(lowImagePosition-2), imageWidth, IMAGE_SPLIT_HEIGHT*(lowImagePosition-1)), bitmapOptions);
						imageview2.setImageBitmap(horizontalBitmap);
								
						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(pageWidth, SPLIT_HEIGHT);
						layoutParams.setMargins(offsetX, SPLIT_HEIGHT*(lowImagePosition-2),0,0);
						imageview2.setLayoutParams(layoutParams);
								
						highImage = 1;
						lowImage = 2;
						lowImagePosition -- ;
						highImagePosition --;
						lowImageY -= SPLIT_HEIGHT;
						highImageY -= SPLIT_HEIGHT;
					}
					else if(highImage==3) {
						Bitmap horizontalBitmap = bitmapDecoder.decodeRegion(new Rect(0, IMAGE_SPLIT_HEIGHT*(lowImagePosition-2), imageWidth, IMAGE_SPLIT_HEIGHT*(lowImagePosition-1)), bitmapOptions);
						imageview3.setImageBitmap(horizontalBitmap);
									
						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(pageWidth, SPLIT_HEIGHT);
						layoutParams.setMargins(offsetX, SPLIT_HEIGHT*(lowImagePosition-2),0,0);
						imageview3.setLayoutParams(layoutParams);
									
						highImage = 2;
						lowImage = 3;
						lowImagePosition -- ;
						highImagePosition -- ;
						lowImageY -= SPLIT_HEIGHT;
						highImageY -= SPLIT_HEIGHT;
					}
				}
			}else {
				//scrolling down
				while(maxImagePosition>highImagePosition && t>highImageY) {/*load new*/
					if(lowImage==1) {
						Bitmap horizontalBitmap = bitmapDecoder.decodeRegion(new Rect(0, IMAGE_SPLIT_HEIGHT*highImagePosition, imageWidth, IMAGE_SPLIT_HEIGHT*(highImagePosition+1)), bitmapOptions);
						imageview1.setImageBitmap(horizontalBitmap);
						 
						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(pageWidth, SPLIT_HEIGHT);
						layoutParams.setMargins(offsetX,SPLIT_HEIGHT*highImagePosition,0,0);
						imageview1.setLayoutParams(layoutParams);
						 
						highImage = 1;
						lowImage = 2;
						lowImagePosition++ ;
						highImagePosition++;
						lowImageY += SPLIT_HEIGHT;
						highImageY += SPLIT_HEIGHT;
					}else if(lowImage==2) {
						Bitmap horizontalBitmap = bitmapDecoder.decodeRegion(new Rect(0, IMAGE_SPLIT_HEIGHT*highImagePosition, imageWidth, IMAGE_SPLIT_HEIGHT*(highImagePosition+1)), bitmapOptions);
						imageview2.setImageBitmap(horizontalBitmap);

						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(pageWidth, SPLIT_HEIGHT);
						layoutParams.setMargins(offsetX,SPLIT_HEIGHT*highImagePosition,0,0);
						imageview2.setLayoutParams(layoutParams);
								
						highImage = 2;
						lowImage = 3;
						lowImagePosition ++ ;
						highImagePosition ++;
						lowImageY += SPLIT_HEIGHT;
						highImageY += SPLIT_HEIGHT;
					}
					else if(lowImage==3) {
						Bitmap horizontalBitmap = bitmapDecoder.decodeRegion(new Rect(0, IMAGE_SPLIT_HEIGHT*highImagePosition, imageWidth, IMAGE_SPLIT_HEIGHT*(highImagePosition+1)), bitmapOptions);
						imageview3.setImageBitmap(horizontalBitmap);

						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(pageWidth, SPLIT_HEIGHT);
						layoutParams.setMargins(offsetX, SPLIT_HEIGHT*highImagePosition,0,0);
						imageview3.setLayoutParams(layoutParams);
									
						highImage = 3;
						lowImage = 1;
						lowImagePosition ++ ;
						highImagePosition ++;
						lowImageY += SPLIT_HEIGHT;
						highImageY += SPLIT_HEIGHT;
					}
				}
			}
		}
	}
	
	public void scrollToTop() {
		TMLog.ed(getClass(), "scrollToTop");
		// The scroll is posted so that it runs on a later pass of the UI thread, after the strips
		// below are rebuilt.
		post(new Runnable() {
            public void run() {
            	fullScroll(ScrollView.FOCUS_UP);
            }
       });
		if(!isRendered)
			render();
		else
		{
			// cleanup resets the window to strips 1 to 3, so render can decode the top of the page
			// again.
			cleanup();
			render();
		}
	}
	
	public void scrollToBottom() {
		TMLog.ed(getClass(), "scrollToBottom");
		// Only the scroll position changes here; as the view scrolls, onScrollChanged steps
		// through every strip between the window and the bottom, decoding each in turn.
		post(new Runnable() {
            public void run() {
            	fullScroll(ScrollView.FOCUS_DOWN);
            }
       });
	}
	
	public void cleanup() {
        TMLog.ed(getClass(), "cleanup");
		// This releases bitmaps, strip views and the decoder, then resets the strip window to its
		// first position. render adds new strip views and resets lowImageY and highImageY.
		if(isRendered) {
			backgroundContainer.removeAllViews();
			if(imageview1!=null)
				imageview1.setImageBitmap(null);
			if(imageview2!=null)
				imageview2.setImageBitmap(null);
			if(imageview3!=null)
				imageview3.setImageBitmap(null);
			if(imageviewlatest!=null)
				imageviewlatest.setImageBitmap(null);
			// A recycled decoder cannot be used again, which is why isRendered is cleared below:
			// scrolling then decodes nothing until render opens a new decoder.
			if(bitmapDecoder!=null)
				bitmapDecoder.recycle();
			
			lowImage = 1;
			highImage = 1;
			lowImagePosition = 1;
			highImagePosition = 1;
			
			isRendered = false;		
		}	}

	public void cleanupAutoplay() {
        TMLog.ed(getClass(), "cleanupAutoplay");
		// Only the interactive layer is cleared; strips, decoder and scroll position stay as they
		// are.
		interactiveContainer.cleanup();
    }
}
