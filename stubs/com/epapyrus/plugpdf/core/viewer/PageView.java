// Stand-in for the PlugPDF renderer's page view (the renderer can't be had here): it shows the
// page as a plain white area of the page's size.
package com.epapyrus.plugpdf.core.viewer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.View;

import com.epapyrus.plugpdf.core.PDFDocument;

public class PageView extends View {

	public PageView(Context context, PDFDocument document, Point size) {
		super(context);
		setMinimumWidth(size.x);
		setMinimumHeight(size.y);
	}

	public void setPage(int page, PointF pageSize) {
		setBackgroundColor(Color.WHITE);
	}
}
