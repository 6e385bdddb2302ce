package com.alvator.android.ciso;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GetInstallerPackageNameMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Not a test: the README's start command. It opens MainActivity from the launcher entry under
 * Robolectric, runs it for a second and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GetInstallerPackageNameMode(GetInstallerPackageNameMode.Mode.REALISTIC)
public class StartApp {
	@Test public void start() throws Exception {
		MainActivity activity = Launch.start();
		Launch.tick(1000);
		System.out.println("== " + activity.getTitle());
		print(activity.getWindow().getDecorView());
		if (ShadowAlertDialog.getLatestAlertDialog() != null) {
			System.out.println("== Dialog");
			print(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
		}
	}

	private static void print(View view) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			System.out.println(view.getClass().getSimpleName() + ": " + ((TextView)view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
				print(((ViewGroup)view).getChildAt(i));
			}
		}
	}
}
