/*
 * Formats a byte count in 1000-based units; for example, 1536000 gives exponent 2 and "1.54 MB".
 */
package com.alvator.android.ciso;

import java.util.Locale;

class Utilities {
	static String size(long size) {
		if (size < 1000) {
			return size + " B";
		}
		final int exp = (int)(Math.log(size) / Math.log(1000));
		final String pre = "" + "KMGTPE".charAt(exp - 1);
		return String.format(Locale.US, "%.2f %sB", size / Math.pow(1000, exp), pre);
	}
}
