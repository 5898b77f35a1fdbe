// Stand-in for the PlugPDF renderer's set-up (the renderer can't be had here). Its licence check
// always refuses.
package com.epapyrus.plugpdf.core;

import android.content.Context;

public class PlugPDF {

	public static void init(Context context, String licenseKey) throws PlugPDFException.InvalidLicense {
		throw new PlugPDFException.InvalidLicense("The licence key is not valid.");
	}

	public static void setUpdateCheckEnabled(boolean enabled) {
	}
}
