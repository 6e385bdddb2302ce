/*
 * Robolectric tests of MainActivity's screen: what a first launch shows and stores, how a rotation
 * carries the fields into the landscape layout, and what Back does. Each test starts from
 * Launch.start, which resets the statics as a new process would have them.
 */
package com.alvator.android.ciso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GetInstallerPackageNameMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GetInstallerPackageNameMode(GetInstallerPackageNameMode.Mode.REALISTIC)
public class MainActivityTest {
	@Test public void startShowsStateAndTheChangelogOnce() throws Exception {
		MainActivity activity = Launch.start();
		Launch.tick(100);
		assertEquals("CISO - CSO2ISO and ISO2CSO", activity.getTitle());
		assertTrue(Launch.text(activity, R.id.state).startsWith("Compression level: 9\n\nISO \u2013 fastest to play"));
		AlertDialog changelog = ShadowAlertDialog.getLatestAlertDialog();
		// No stored data exists yet, so there is no previous version to show.
		assertEquals("Current version: 1.0\nPrevious version: unknow", ((TextView)changelog.findViewById(R.id.version)).getText().toString());
		assertTrue(((TextView)changelog.findViewById(R.id.changelog)).getText().toString().startsWith("\u2022 Converts ISO images to CSO"));
		// Showing the changelog saved the current version, which the second start below reads
		// back.
		assertEquals("1.0", DataFile.load(activity).version);

		ShadowAlertDialog.reset();
		// Launch.start resets the statics but not the stored data file, so the saved version 1.0
		// keeps the changelog from showing.
		Launch.start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test public void rotationShowsTheLandscapeLayoutWithTheSameFields() throws Exception {
		MainActivity activity = Launch.start();
		Launch.tick(100);
		((CheckBox)activity.findViewById(R.id.removeinput)).setChecked(true);
		((SeekBar)activity.findViewById(R.id.levelcomp)).setProgress(3);
		// "+land" switches the qualifiers so the recreated activity loads landscape resources.
		RuntimeEnvironment.setQualifiers("+land");
		// The recreated activity inflates its own views; the refresh loop finds them wider than tall.
		activity = Launch.controller.configurationChange().visible().get();
		Launch.tick(100);
		// The test takes R.id.center as the mark of the landscape layout.
		assertTrue(activity.findViewById(R.id.center) != null);
		assertTrue(((CheckBox)activity.findViewById(R.id.removeinput)).isChecked());
		// Progress 3 shows as level 4, so the seek bar value survived the recreation.
		assertTrue(Launch.text(activity, R.id.state).startsWith("Compression level: 4"));
		// The picker opened from the recreated screen belongs to that activity.
		activity.findViewById(R.id.selectInput).performClick();
		assertSame(activity, Launch.owner(ShadowDialog.getLatestDialog()));
	}

	@Test public void backMovesTheTaskToTheBackground() throws Exception {
		MainActivity activity = Launch.start();
		// Back moves the task behind others and leaves the activity running.
		activity.onBackPressed();
		assertTrue(shadowOf(activity).isTaskMovedToBack());
		assertFalse(activity.isFinishing());
	}
}
