/*
 * Runs in the background: it opens the chosen publication XML, builds the model tree by
 * reflection, then reads the article titles from articles.json. Element names pick the model
 * class, attributes fill same-named fields found in the class or its superclasses, and each child
 * is added to a named list field of its parent. Results wait in instance fields until
 * onPostExecute, on the UI thread, copies them into the activity's static fields and calls
 * renderXML. On any exception it opens ErrorActivity instead.
 */
package com.allalin.androidreader.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Xml;

import com.allalin.androidreader.ErrorActivity;
import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Action;
import com.allalin.androidreader.model.Article;
import com.allalin.androidreader.model.ImageSequence;
import com.allalin.androidreader.model.JsonArticle;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Multistate;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.model.Scrollable;
import com.allalin.androidreader.model.Sound;
import com.allalin.androidreader.model.State;
import com.allalin.androidreader.model.TMButton;
import com.allalin.androidreader.model.Webviewer;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the publication XML and the JSON article list beside it in the background, then hands
 * the result to the reader: renderXML on success, the error screen on failure.
 */
public class PublicationParsingTask extends AsyncTask<Context, Void, Boolean> {

	/**
	 * Found through open(), so it is looked up in the same place as the publication XML.
	 */
	private static final String JSON_ARTICLES = "articles.json";

	/** Element name to model class. */
	private static final Map<String, Class<?>> ELEMENTS = new HashMap<String, Class<?>>();
	/** Element name to the list of its parent that holds it. */
	private static final Map<String, String> LISTS = new HashMap<String, String>();

	static {
		// Publication is accepted only as the root element; startElement enforces this both ways.
		ELEMENTS.put("publication", Publication.class);
		ELEMENTS.put("article", Article.class);
		ELEMENTS.put("page", Page.class);
		// Both tags make a Page; LISTS decides which list of the parent receives it.
		ELEMENTS.put("portraitpage", Page.class);
		ELEMENTS.put("button", TMButton.class);
		ELEMENTS.put("action", Action.class);
		ELEMENTS.put("movie", Movie.class);
		ELEMENTS.put("sound", Sound.class);
		ELEMENTS.put("webviewer", Webviewer.class);
		ELEMENTS.put("imagesequence", ImageSequence.class);
		ELEMENTS.put("scrollable", Scrollable.class);
		ELEMENTS.put("multistate", Multistate.class);
		ELEMENTS.put("state", State.class);
		// The values are field names looked up by reflection on the parent object, so renaming a
		// list field in a model class breaks parsing. Article has no entry because articles are
		// collected by this task instead.
		LISTS.put("page", "landscapePages");
		LISTS.put("portraitpage", "portraitPages");
		LISTS.put("button", "buttons");
		LISTS.put("action", "actions");
		LISTS.put("movie", "movies");
		LISTS.put("sound", "sounds");
		LISTS.put("webviewer", "webviewers");
		LISTS.put("imagesequence", "imagessequences");
		LISTS.put("scrollable", "scrollables");
		LISTS.put("multistate", "multistates");
		LISTS.put("state", "states");
	}

	private TwixlReaderAndroidActivity activity;
	private String filename;
	private Publication publication;
	private ArrayList<Article> articles = new ArrayList<Article>();
	private ArrayList<JsonArticle> jsonArticles = new ArrayList<JsonArticle>();
	/**
	 * Set only when doInBackground fails.
	 */
	private String errorMessage;

	public PublicationParsingTask(TwixlReaderAndroidActivity activity, String filename) {
		this.activity = activity;
		this.filename = filename;
	}

	@Override
	protected Boolean doInBackground(Context... contexts) {
		TMLog.ed(getClass(), "doInBackground");
		try {
			// The XML is parsed first, so the JSON is read only after the XML succeeded.
			parseXml(open(filename));
			parseJson();
			return true;
		} catch (Exception e) {
			TMLog.e(getClass(), "Failed to read " + filename, e);
			errorMessage = "The publication could not be read (" + filename + "): " + e.getMessage();
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean success) {
		TMLog.ed(getClass(), "onPostExecute");
		if (success) {
			// The static fields change only on success, so a failed parse leaves the previous
			// values in place.
			TwixlReaderAndroidActivity.publicationsettings = publication;
			TwixlReaderAndroidActivity.articles = articles;
			TwixlReaderAndroidActivity.json_articles = jsonArticles;
			activity.renderXML();
		} else {
			ErrorActivity.start(activity, errorMessage);
		}
	}

	/**
	 * Magazine apps ship the publication in assets/magazine/; every other mode finds it through
	 * FileLocator.
	 */
	private InputStream open(String name) throws IOException {
		if (ReaderApplication.appType == Publication.Type.magazine) {
			return activity.getAssets().open("magazine/" + name);
		}
		File file = FileLocator.getPathForUrl(name, activity, 0, 0, 0, false);
		return new FileInputStream(file);
	}

	private void parseXml(InputStream in) throws Exception {
		TMLog.ed(getClass(), "parseXml");
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, null);
			// The top of the stack is the model object of the innermost open element.
			// ArrayDeque.peek returns null when the stack is empty, and startElement treats that
			// as the root position.
			Deque<Object> parents = new ArrayDeque<Object>();
			for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				// Each end tag pops the object pushed by its matching start tag; text and other
				// events are ignored.
				if (event == XmlPullParser.END_TAG) {
					parents.pop();
				} else if (event == XmlPullParser.START_TAG) {
					parents.push(startElement(parser, parents.peek()));
				}
			}
			// Reached, for example, by a document with no elements.
			if (publication == null) {
				throw new IllegalArgumentException("no publication element");
			}
			// The platform parser ends a truncated file without complaint.
			if (!parents.isEmpty()) {
				throw new IllegalArgumentException("the file ends before all its elements are closed");
			}
			// Set only after both checks have passed.
			publication.setValidPublication(true);
		} finally {
			// The stream is closed whether parsing succeeds or throws.
			in.close();
		}
	}

	/**
	 * Makes the model object of the element, fills it from the attributes and adds it to the list
	 * of its parent that holds it.
	 */
	@SuppressWarnings("unchecked")
	private Object startElement(XmlPullParser parser, Object parent) throws Exception {
		String name = parser.getName();
		Class<?> type = ELEMENTS.get(name);
		boolean root = parent == null;
		// Rejects unknown tags, a root other than <publication> such as a top-level <article>, and
		// a nested <publication>.
		if (type == null || root != (type == Publication.class)) {
			throw new IllegalArgumentException("unexpected element <" + name + "> at line " + parser.getLineNumber());
		}
		// Each model class needs a no-argument constructor that this code can call.
		Object element = type.getDeclaredConstructor().newInstance();
		// Attributes are applied before the object is linked to its parent or pushed, and errors
		// report the line of the current start tag.
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			setProperty(element, parser.getAttributeName(i), parser.getAttributeValue(i), parser.getLineNumber());
		}
		if (element instanceof Publication) {
			publication = (Publication) element;
		} else if (element instanceof Article) {
			articles.add((Article) element);
		} else {
			// For example, <page> under an Article looks up landscapePages on Article and then on
			// its superclasses; the field must hold a List, because of the unchecked cast below.
			Field list = findField(parent.getClass(), LISTS.get(name));
			if (list == null) {
				throw new IllegalArgumentException("<" + name + "> is not allowed in " + parent.getClass().getSimpleName() + " at line " + parser.getLineNumber());
			}
			((List<Object>) list.get(parent)).add(element);
		}
		return element;
	}

	private void setProperty(Object element, String name, String value, int line) throws Exception {
		Field field = findField(element.getClass(), name);
		// An attribute may not name a list field, so the children lists can only be filled through
		// nested elements.
		if (field == null || List.class.isAssignableFrom(field.getType())) {
			throw new IllegalArgumentException("unknown attribute " + name + " at line " + line);
		}
		Class<?> type = field.getType();
		try {
			if (type == int.class) {
				field.setInt(element, Integer.parseInt(value));
			} else if (type == double.class) {
				field.setDouble(element, Double.parseDouble(value));
			} else if (type == float.class) {
				field.setFloat(element, Float.parseFloat(value));
			} else if (type == boolean.class) {
				// Boolean.parseBoolean returns true only for "true" in any letter case; "yes" or
				// "1" silently gives false.
				field.setBoolean(element, Boolean.parseBoolean(value));
			} else {
				// Any other field type gets the raw string; a field of a type that cannot take a
				// String makes Field.set throw, and doInBackground reports the failure.
				field.set(element, value);
			}
		} catch (NumberFormatException e) {
			// For example, width="12px" fails here with the attribute, the value and the line.
			throw new IllegalArgumentException(name + "=\"" + value + "\" is not a number at line " + line);
		}
	}

	private static Field findField(Class<?> type, String name) {
		// Walks from the class up its superclasses; a null name returns null straight away.
		// setAccessible lets private fields be read and written.
		for (Class<?> c = type; c != null && name != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		// Null when no class in the chain declares the name.
		return null;
	}

	/**
	 * articles.json: an array with one object per article, in article order, whose "title" the
	 * table of contents shows. A publication without it has no titles.
	 */
	private void parseJson() throws Exception {
		TMLog.ed(getClass(), "parseJson");
		InputStream in;
		try {
			in = open(JSON_ARTICLES);
		} catch (FileNotFoundException e) {
			// Only FileNotFoundException counts as a missing file; any other IOException fails the
			// whole task.
			TMLog.w(getClass(), "No " + JSON_ARTICLES + " beside the publication");
			return;
		}
		try {
			// The whole file is read as UTF-8. An entry that is not an object, or that has no
			// title, throws a JSONException and fails the parse.
			JSONArray list = new JSONArray(IOUtils.toString(in, "UTF-8"));
			for (int i = 0; i < list.length(); i++) {
				// Entry i is taken as the title of article i by UITopbar.getArticleTitle; its
				// count is not checked against the number of articles.
				jsonArticles.add(new JsonArticle(list.getJSONObject(i).getString("title")));
			}
		} finally {
			in.close();
		}
	}
}
