package com.alvator.android.ciso;

import android.app.Activity;

/**
 * Stand-in for the ad service, which is not part of this project. It shows no ads, so MainActivity
 * applies its own wait before a conversion.
 */
class AdManager {
	/**
	 * Shows nothing.
	 */
	static void loadBannerAd(Activity activity) {}

	/**
	 * No ad could be shown.
	 */
	static boolean showAd() {
		return false;
	}
}
