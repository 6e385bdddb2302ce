/*
 * Declares the native converters between ISO and CSO images, including reading either kind from
 * inside a zip entry. Each reports progress through a ProgressClass and returns an int. The static
 * block loads the CISO library when the class is first initialized.
 */
package com.alvator.android.ciso;

class CISO {

	static native int cso2iso(ProgressClass progress, String input, String output);

	static native int iso2cso(ProgressClass progress, String input, String output, int t, int r);

	static native boolean isValidProVersion();

	public static native int zipcso2iso(ProgressClass progress, String zipName, String zipEntry, String output);

	public static native int zipcso2cso(ProgressClass progress, String zipName, String zipEntry, String output, boolean fix, int t, int r);

	public static native int zipiso2cso(ProgressClass progress, String zipName, String zipEntry, String output, int t, int r);

	public static native int zipiso2iso(ProgressClass progress, String zipName, String zipEntry, String output);

	static {
		System.loadLibrary("CISO");
	}
}
