package com.allalin.androidreader.UIBase;

import android.widget.ScrollView;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.multistate.MultistateViewFlipper;
import com.allalin.androidreader.UIBase.webview.TMWeboverlayWebview;
import com.allalin.androidreader.core.ArticleScrollview;
import com.allalin.androidreader.extra.TMFile;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Action;
import com.allalin.androidreader.model.Layer;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Scrollable;
import com.allalin.androidreader.model.Sound;

import java.util.ArrayList;

/**
 * Carries out one action of a tapped button at once. container is the page, scrollable or state
 * the button sits in; movies and sounds are looked up there by the action's target id, and
 * multistates on the current page.
 */
public class UIAction {

	public UIAction(TwixlReaderAndroidActivity activity, Action action, Object container) {
		TMLog.ed(getClass(), "UIAction " + action.getType());

		switch (action.getType()) {
		case "url":
			// Page links, web, mail, phone and PDF links are all told apart by doWeblink.
			activity.doWeblink(action.getUrl());
			break;
		case "nextState":
		case "previousState":
		case "startStopState":
			// Only the current page's interactive container is searched, by the action's target
			// id.
			MultistateViewFlipper vf = (MultistateViewFlipper) activity.getInteractiveContainer().findViewById(action.getTarget());
			if (vf == null) {
				TMLog.e(getClass(), "No multistate " + action.getTarget() + " on this page");
			} else if (action.getType().equals("nextState")) {
				vf.nextMultistateState(action, true, false, true);
			} else if (action.getType().equals("previousState")) {
				vf.previousMultistateState(action, false);
			} else {
				vf.startStopTimer();
			}
			break;
		case "playMovie":
			// Every movie with the target id plays, not just the first, and each sends its own
			// "assetLoad".
			for (Movie m : getMovies(container)) {
				if (m.getId() == action.getTarget()) {
					if (m.isPlayFullscreen()) {
						new UIMovie().createFullscreenMovie(activity, m);
					} else {
						new UIMovie().createMovie(activity, m, UIMovie.MovieLayoutType.VANILLA, -1, -1, activity.getInteractiveContainer(), 0);
					}
					// Reports the movie's URL once it is created, whether fullscreen or inline.
					activity.sendMessageBack("assetLoad", m.getUrl());
				}
			}
			break;
		case "playSound":
			// As with movies, every sound with the target id plays.
			for (Sound sound : getSounds(container)) {
				if (sound.getId() == action.getTarget()) {
					UISound.createAudio(activity, sound, 0);
				}
			}
			break;
		case "nextPage":
		case "previousPage":
		case "firstPage":
		case "lastPage":
			// Only normal articles page; a long page is one scroller without pages.
			ScrollView scrollview = activity.getScrollView(ReaderApplication.currentArticle);
			if (scrollview instanceof ArticleScrollview) {
				ArticleScrollview articleScrollview = (ArticleScrollview) scrollview;
				if (action.getType().equals("nextPage")) {
					articleScrollview.next(true);
				} else if (action.getType().equals("previousPage")) {
					articleScrollview.previous(true);
				} else if (action.getType().equals("firstPage")) {
					articleScrollview.first();
				} else {
					articleScrollview.last();
				}
			}
			break;
		case "webOverlay":
			// The action's URL goes through TMFile.getWebviewUrl before the overlay loads it.
			new TMWeboverlayWebview(activity, TMFile.getWebviewUrl(action.getUrl())).show();
			break;
		default:
			// Unknown types are only logged, and the tap does nothing else.
			TMLog.e(getClass(), "Unknown action " + action.getType());
		}
	}

	/**
	 * A scrollable, or a page or state (both layers).
	 */
	private ArrayList<Movie> getMovies(Object container) {
		// Anything that isn't a Scrollable is cast to Layer, so the container must be one of the
		// two.
		return container instanceof Scrollable ? ((Scrollable) container).getMovies() : ((Layer) container).getMovies();
	}

	private ArrayList<Sound> getSounds(Object container) {
		return container instanceof Scrollable ? ((Scrollable) container).getSounds() : ((Layer) container).getSounds();
	}
}
