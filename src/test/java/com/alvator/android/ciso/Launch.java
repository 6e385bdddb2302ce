package com.alvator.android.ciso;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts MainActivity as the launcher does, in a state as after a fresh process start, and runs
 * the main looper for the tests.
 */
class Launch {
	static ActivityController<? extends MainActivity> controller;

	/**
	 * MainActivity keeps its state in statics, which outlive one test; they are set back to their
	 * initial values, as a new process would have them.
	 */
	static MainActivity start() throws Exception {
		set("started", false);
		set("converter", null);
		set("in_", null);
		set("datafile", null);
		set("isLandscape", false);
		set("text", "");
		set("canRateInInstance", true);
		MainActivity.out_ = null;
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.alvator.android.ciso");
		Class<?> launcher = Class.forName(launch.getComponent().getClassName());
		controller = Robolectric.buildActivity(launcher.asSubclass(MainActivity.class), launch).setup();
		return controller.get();
	}

	private static void set(String name, Object value) throws Exception {
		Field field = MainActivity.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/**
	 * The activity that a dialog was built on.
	 */
	static Context owner(Dialog dialog) {
		Context context = dialog.getContext();
		while (!(context instanceof Activity)) {
			context = ((ContextWrapper)context).getBaseContext();
		}
		return context;
	}

	static String text(MainActivity activity, int id) {
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	/**
	 * Runs the main looper, and with it the 16 ms refresh loop, for the given time.
	 */
	static void tick(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Runs what other threads post to the main looper until the condition holds, for 20 s at most.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
