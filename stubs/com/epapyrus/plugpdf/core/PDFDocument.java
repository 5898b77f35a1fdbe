// Stand-in for the PlugPDF renderer's document (the renderer can't be had here): it opens a PDF
// file or its bytes, fails on a missing or non-PDF one, and draws each page as a plain white area.
package com.epapyrus.plugpdf.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFDocument {

	private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)");

	private final String content;

	public PDFDocument(String path, String password) throws PlugPDFException, IOException {
		this(Files.readAllBytes(new File(path).toPath()), (int) new File(path).length(), password);
	}

	public PDFDocument(byte[] data, int length, String password) throws PlugPDFException {
		content = new String(data, 0, length, StandardCharsets.ISO_8859_1);
		if (!content.startsWith("%PDF-")) {
			throw new PlugPDFException("Not a PDF document");
		}
	}

	public PointF getPageSize(int page) {
		// Every page gets the size of the first /MediaBox in the file, where PlugPDF gives each
		// page its own.
		Matcher m = MEDIA_BOX.matcher(content);
		if (!m.find()) {
			return new PointF(0, 0);
		}
		return new PointF(Float.parseFloat(m.group(3)) - Float.parseFloat(m.group(1)), Float.parseFloat(m.group(4)) - Float.parseFloat(m.group(2)));
	}

	public void drawPage(int page, Bitmap bitmap, int pageWidth, int pageHeight, int x, int y, int width, int height, double alpha) {
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setAlpha((int) alpha);
		new Canvas(bitmap).drawRect(x, y, x + width, y + height, paint);
	}
}
