/*
 * Resolves publication-relative URLs to files on external storage and renders single PDF pages to
 * cached image files. getPathForUrl builds a cache key from the URL and request values, resolves
 * the shared rootFolder once, then either renders a PDF page into external/pdf under that root or
 * maps the URL to its plain, @2x or @3x file. Results go into a static map, so rootFolder, the map
 * and ReaderApplication.subPath are shared state that reset clears together.
 */
package com.allalin.androidreader;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.epapyrus.plugpdf.core.PDFDocument;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.util.VersionUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;

public class FileLocator {

	/**
	 * Set by the first lookup and reused by every later one until reset sets it back to null.
	 */
	public static File rootFolder;

	private static File externalStorageFolder = Environment
			.getExternalStorageDirectory();
	/**
	 * Cache from lookup key to resolved file, shared by both getPathForUrl variants.
	 */
	private static Map<String, File> map = Collections.synchronizedMap(new HashMap<String, File>());

	private static Activity getCurrentActivity() {
		return ReaderApplication.readeractivity;
	}

	private static String getAppName(Activity act) {
		if (act == null) { return ""; }
		return act.getResources().getString(R.string.app_name);
	}

	/**
	 * getExternalFilesDir may return null when external storage is unavailable.
	 */
	public static File getRootPathForSaving(Activity act) {
		return act.getExternalFilesDir(null);
	}

	public static File getPublicationpath(Activity act) {
		return getPathForUrl("", act, 0, 0, 0, false);
	}

	public static File getPathForUrl(String url, Activity act, int page,
			double width, double height, boolean fit) {
		TMLog.ed(FileLocator.class, "getPathForUrl: "+url);
		
		// Without an activity the key is the bare URL; otherwise it also carries package, subPath,
		// page, size, fit and build, e.g. page 3 at 100 by 50 with fit gives
		// url_pkg_sub_3_100.0_50.0_true_build.
		String keyurl = url;
		
		if (act != null)
			keyurl+="_"+act.getPackageName()+"_"+ReaderApplication.subPath
            +"_"+page+"_"+width+"_"+height+"_"+fit+
            "_"+VersionUtil.getTwixlPublisherBuild();
		
		// A hit returns early, so neither root resolution nor rendering runs again for that key.
		if (map.get(keyurl) != null) {
			return map.get(keyurl);
		}

		// The first call fixes the root: if the requested URL exists under the package-named
		// folder that folder wins, else the app-name folder, else the app's external files folder;
		// library apps then switch to storage root plus subPath when that exists. Without an
		// activity and outside library mode the root stays null and is resolved again next call.
		if (rootFolder == null) {
			String subPath = (ReaderApplication.subPath.equals("")) ? "" : ReaderApplication.subPath + File.separator;

			File pathRootLowRes = null;
			File pathRootHiRes = null;
			File externalFilesFolder = null;
			File fileInLowResRoot = null;
			File fileInHiResRoot = null;
			if (act != null) {
				pathRootLowRes = new File(externalStorageFolder + File.separator + getAppName(act) + File.separator + subPath);
				pathRootHiRes = new File(externalStorageFolder + File.separator + act.getPackageName() + File.separator + subPath);
				externalFilesFolder = new File(act.getExternalFilesDir(null)+File.separator+subPath);

				if (pathRootLowRes != null)
					fileInLowResRoot = new File(pathRootLowRes, url);
				if (pathRootHiRes != null)
					fileInHiResRoot = new File(pathRootHiRes, url);
			}

			File found = externalFilesFolder; 
			if (fileInHiResRoot != null && fileInHiResRoot.exists()) {
				found =  pathRootHiRes;
			} else if (fileInLowResRoot != null && fileInLowResRoot.exists()) {
				found = pathRootLowRes;
			}

			if (ReaderApplication.appType == Publication.Type.library) {
				File lib = new File(externalStorageFolder + File.separator+ subPath);
				if (lib.exists()) {
					found = lib;
				}
			}

			rootFolder = found;
		}

		File foundFile = null;

		// Only PDF URLs with a positive size and a page other than 999 are rendered; getpathForPdf
		// passes 999, so it takes the else branch.
		if (url.endsWith(".pdf") && page != 999 && width > 0 && height > 0) {
			// PDF PAGE

			try {
				File pdf = new File(rootFolder.getPath() + "/external/pdf/");
				if (!pdf.exists()) {
					pdf.mkdirs();
				}

				String filename = "";
				
				// The name flattens slashes and repeats the key's values, e.g. doc/x.pdf page 2 at
				// 300 by 400 without fit gives doc_x.pdf_2_300.0_400.0_false_build.jpg; fit
				// renders end in .png.
				if (fit) {
					filename = url.replace("/", "_") + "_" + page + "_" + width
							+ "_" + height + "_" + fit 
							+
                            "_"+VersionUtil.getTwixlPublisherBuild()+
                            ".png";
				} else {
					filename = url.replace("/", "_") + "_" + page + "_" + width
							+ "_" + height + "_" + fit
							+
	                        "_"+VersionUtil.getTwixlPublisherBuild()+
	                        ".jpg";
				}

				foundFile = new File(rootFolder.getPath() + "/external/pdf/", filename);

				// An image left on disk by an earlier run is reused and cached without rendering.
				if (!foundFile.exists()) {

					// create render
					Bitmap bitmap = Bitmap.createBitmap((int) width,
							(int) height, Bitmap.Config.ARGB_8888);
					// Fit renders pass alpha 0 to drawPage and are saved as PNG below; others pass
					// 255 and are saved as JPEG at quality 90.
					double alpha = 255;
					if (fit) {
						alpha = 0;
					}

					// Magazine apps read the PDF fully into memory from bundled assets under
					// magazine/; other types open it from rootFolder.
					if (ReaderApplication.appType == Publication.Type.magazine) {
						// from asset
						String pdfFilepath = "magazine/" + url;
						AssetManager am = act.getResources().getAssets();
						try (InputStream istr = am.open(pdfFilepath)) {
							int size = istr.available();
							if (size > 0) {
								byte[] buffer = new byte[size];
								istr.read(buffer);
								PDFDocument doc = new PDFDocument(buffer,
										buffer.length, "");
								doc.drawPage(page, bitmap, bitmap.getWidth(),
										bitmap.getHeight(), 0, 0,
										bitmap.getWidth(), bitmap.getHeight(),
										alpha);
							}

						} catch (Exception e) {
							Log.e("KS", "error ", e);
							// No blank image is cached for a missing asset or a failed render.
							throw e;
						}

					} else {
						// from folder
						PDFDocument doc = new PDFDocument(rootFolder.getPath()
								+ "/" + url, "");
						doc.drawPage(page, bitmap, bitmap.getWidth(),
								bitmap.getHeight(), 0, 0, bitmap.getWidth(),
								bitmap.getHeight(), alpha);
					}
					
					// After generating the image and put it in the bitmap, write
					// it to a cache dir.
					// make a tmpfile
					String tmp = UUID.randomUUID().toString();
					File tmpFile = new File(
							rootFolder.getPath()+ "/external/pdf/", 
							filename+tmp);
					try (OutputStream fOut = new FileOutputStream(tmpFile)) {
						// image size
						if (fit) {
							bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
						} else {
							bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
						}
						fOut.flush();
					} catch (Exception e) {
						tmpFile.delete();
						throw e;
					}

					// write it
					// rename
					foundFile = new File(
							rootFolder.getPath() + "/external/pdf/", filename);
					// If another call finished the same image first, its copy is kept and this
					// temp file is dropped.
					if(foundFile.exists()){ // keep the image already written under the final name
						tmpFile.delete();
					}else{
						//rename tmpfile to filename
						tmpFile.renameTo(foundFile);
					}
					map.put(keyurl, foundFile);
				} else {
					map.put(keyurl, foundFile);
				}

			} catch (Exception e) {
				TMLog.d(FileLocator.class,e.toString());
			}

		} else {
			// NOT A PDF PAGE!
			foundFile = locateFoundFilePath(new File(rootFolder, url));

			// PDF URLs reaching this branch are never cached, so a whole-PDF lookup checks the
			// disk on every call.
			if(!url.endsWith(".pdf")){
				map.put(keyurl, foundFile);
			}
		}

		return foundFile;
	}
	
	/**
	 * Same key, cache and root resolution as getPathForUrl, but a PDF page request returns the
	 * located PDF itself rather than a rendered image and caches it under the same key, so
	 * whichever variant runs first decides what the other gets back.
	 */
	public static File getPathForUrl2(String url, Activity act, int page, double width, double height, boolean fit) {
		TMLog.ed(FileLocator.class, "getPathForUrl: "+url);
		
		String keyurl = url;
		
		if (act != null)
			keyurl+="_"+act.getPackageName()+"_"+ReaderApplication.subPath
            +"_"+page+"_"+width+"_"+height+"_"+fit+
            "_"+VersionUtil.getTwixlPublisherBuild();
		
		if (map.get(keyurl) != null) {
			return map.get(keyurl);
		}
		
		if (rootFolder == null) {
			String subPath = (ReaderApplication.subPath.equals("")) ? "" : ReaderApplication.subPath + File.separator;
			
			File pathRootLowRes = null;
			File pathRootHiRes = null;
			File externalFilesFolder = null;
			if (act != null) {
				pathRootLowRes = new File(externalStorageFolder + File.separator + getAppName(act) + File.separator + subPath);
				pathRootHiRes = new File(externalStorageFolder + File.separator + act.getPackageName() + File.separator + subPath);
				externalFilesFolder = new File(act.getExternalFilesDir(null)+File.separator+subPath);
			}
			
			File fileInLowResRoot = null;
			File fileInHiResRoot = null;
			if (pathRootLowRes != null)
				fileInLowResRoot = new File(pathRootLowRes, url);
			if (pathRootHiRes != null)
				fileInHiResRoot = new File(pathRootHiRes, url);

			File found = externalFilesFolder; 
			if (fileInHiResRoot != null && fileInHiResRoot.exists()) {
				found =  pathRootHiRes;
			} else if (fileInLowResRoot != null && fileInLowResRoot.exists()) {
				found = pathRootLowRes;
			}

			if (ReaderApplication.appType == Publication.Type.library) {
				File lib = new File(externalStorageFolder + File.separator+ subPath);
				if (lib.exists()) {
					found = lib;
				}
			}

			rootFolder = found;
		}

		File foundFile = null;

		if (url.endsWith(".pdf") && page != 999 && width > 0 && height > 0) {
			foundFile = new File(rootFolder, url);
			foundFile = locateFoundFilePath(foundFile);
			map.put(keyurl, foundFile);
		} else {
			// NOT A PDF PAGE!
			foundFile = locateFoundFilePath(new File(rootFolder, url));

			if(!url.endsWith(".pdf")){
				map.put(keyurl, foundFile);
			}
		}

		return foundFile;
	}
	
	/**
	 * Deletes one fixed folder at the external storage root with all its contents: one name for
	 * preview apps, another for every other type.
	 */
	public static void removeUnusedDirsAndFiles() {
		TMLog.ed(FileLocator.class, "removeUnusedDirsAndFiles");
		
		File oldFolder = null;
		if (ReaderApplication.appType == Publication.Type.preview)
			oldFolder = new File(externalStorageFolder + File.separator + "viewerapp");
		else
			oldFolder = new File(externalStorageFolder + File.separator + "twixl_magazines");
		
		if (oldFolder.exists())
			deleteRecursive(oldFolder);
	}
	
	/**
	 * Children go first because File.delete removes a directory only when it is empty; failed
	 * deletes are ignored.
	 */
	private static void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				deleteRecursive(child);

		fileOrDirectory.delete();
	}
	
	// Prefers the plain file, then the @2x and then the @3x variant
	public static File locateFoundFilePath(File existingPathFile){
		File found = null;

		if(existingPathFile!=null && existingPathFile.getParentFile()!=null){
			String absolutePath = existingPathFile.getParentFile()
					.getAbsolutePath();
			String base = FilenameUtils.getBaseName(existingPathFile
					.getAbsolutePath());
			String ext = FilenameUtils.getExtension(existingPathFile
					.getAbsolutePath());

			base = base.replace("@3x", "");
			base = base.replace("@2x", "");

			File res3 = new File(absolutePath, base + "@3x." +ext);
			File res2 = new File(absolutePath, base + "@2x." +ext);
			File res1 = new File(absolutePath, base + "." +ext);

			found = res1;

			if (!found.exists()) {
				if (res2.exists()) {
					found = res2;
				} else if (res3.exists()) {
					found = res3;
				} else {
					found = existingPathFile;
				}
			}
		}
		return found;
	}

	public static File getObbDir(Activity act) {
		TMLog.ed(FileLocator.class, "getObbDir");
		
		// The path is built without checking that it exists.
		return new File(externalStorageFolder + "/Android/obb/"+ act.getPackageName());
	}

	public static File getPdfPath() {
		TMLog.ed(FileLocator.class, "getPdfPath");
		
		return getPathForUrl("external/pdf/", getCurrentActivity(), 0, 0, 0, false);
	}

	/**
	 * Clears all state getPathForUrl shares, so the next lookup resolves rootFolder again; subPath
	 * is blanked too, so a new subPath has to be set after this call.
	 */
	public static void reset() {
		TMLog.ed(FileLocator.class, "reset");
		
		rootFolder = null;
		ReaderApplication.subPath = "";
		map.clear();
	}

	public static File getpathForPdf(String bigPdfUrl) {
		TMLog.ed(FileLocator.class, "getpathForPdf");
		
		// Page 999 keeps this out of rendering, so it returns the located file under external/pdf,
		// uncached.
		return getPathForUrl("external/pdf/" + bigPdfUrl,
				getCurrentActivity(), 999, 0, 0, false);
	}
}
