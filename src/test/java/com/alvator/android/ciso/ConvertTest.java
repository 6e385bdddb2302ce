/*
 * Robolectric tests that press MainActivity's Start button for whole conversions of images built
 * in a temporary folder, then check the output bytes, the CSO index, the state text and the
 * dialogs and notifications a run leaves. Each test resets the activity with Launch.start, and
 * each conversion goes through run, which advances the main looper past the wait before the
 * worker, joins the thread named Convert and lets its posted updates land. Files written by one
 * step are read by the next, so the steps within a test must stay in order.
 */
package com.alvator.android.ciso;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.SeekBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GetInstallerPackageNameMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@GetInstallerPackageNameMode(GetInstallerPackageNameMode.Mode.REALISTIC)
public class ConvertTest {
	/**
	 * Every image and output is created here and removed after each test, so default output names
	 * such as game.cso do not carry over between tests.
	 */
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * An image of 2048-byte blocks, in turn repeated text, random bytes (which deflate cannot make
	 * smaller) and random words.
	 */
	private File image(String name, int blocks) throws Exception {
		final String[] words = { "disc", "image", "sector", "block", "level", "game", "track", "data", "index", "frame" };
		// Seeding with the block count makes equal calls give equal bytes, so two images of the
		// same size compress to the same size.
		final Random random = new Random(blocks);
		final byte[] data = new byte[blocks * 2048];
		// Blocks cycle by index mod 3: 0 repeats "ISO ", 1 is random bytes, 2 is words; 30 blocks
		// give 10 of each.
		for (int i = 0; i < data.length; i += 2048) {
			if (i / 2048 % 3 == 1) {
				final byte[] noise = new byte[2048];
				random.nextBytes(noise);
				System.arraycopy(noise, 0, data, i, 2048);
			} else {
				final StringBuilder text = new StringBuilder();
				// Each word is appended whole, so the text can run past 2048 characters; only its
				// first 2048 bytes are copied.
				while (text.length() < 2048) {
					text.append(i / 2048 % 3 == 0 ? "ISO " : words[random.nextInt(words.length)] + (random.nextInt(7) == 0 ? ".\n" : " "));
				}
				System.arraycopy(text.toString().getBytes("US-ASCII"), 0, data, i, 2048);
			}
		}
		final File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), data);
		return file;
	}

	private static String convert(MainActivity activity, File input) throws Exception {
		activity.setInput(input);
		return run(activity);
	}

	/**
	 * Presses Start, waits out the 10 s ad wait and the worker thread, and gives back the state
	 * text.
	 */
	private static String run(MainActivity activity) throws Exception {
		activity.findViewById(R.id.startbutt).performClick();
		// 10100 ms runs past the 10 s wait, so the worker thread has started before join looks for
		// it.
		Launch.tick(10100);
		join();
		// After the join the worker's last updates are still queued on the main looper; 100 ms
		// more lets them reach the state text and the button.
		Launch.tick(100);
		return Launch.text(activity, R.id.state);
	}

	private static void join() throws InterruptedException {
		// The worker is found by its thread name; if no such thread is alive, as when the run
		// ended before starting one, this returns at once.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("Convert")) {
				thread.join();
			}
		}
	}

	@Test public void isoToCsoAndBackGivesTheSameBytes() throws Exception {
		final MainActivity activity = Launch.start();
		final File iso = image("game.iso", 30);
		final byte[] original = Files.readAllBytes(iso.toPath());
		assertTrue(convert(activity, iso).contains("Exit code: 0"));
		assertEquals("Start", Launch.text(activity, R.id.startbutt));
		final File cso = new File(folder.getRoot(), "game.cso");
		// Only a third of the blocks are random, so the two deflated thirds keep the CSO smaller
		// than the ISO.
		assertTrue(cso.length() < iso.length());
		// Random blocks are stored as they are, the others deflated.
		final ByteBuffer index = ByteBuffer.wrap(Files.readAllBytes(cso.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// The index starts at 0x18 with one little-endian int per block, and its top bit marks a
		// stored block: block 0 ("ISO " text) must be deflated, block 1 (random) stored.
		assertEquals(0, index.getInt(0x18) & 0x80000000);
		assertEquals(0x80000000, index.getInt(0x18 + 4) & 0x80000000);

		// Deleting the ISO first makes the equality below prove the CSO-to-ISO run wrote it anew.
		iso.delete();
		assertTrue(convert(activity, cso).contains("Exit code: 0"));
		assertArrayEquals(original, Files.readAllBytes(iso.toPath()));
		boolean completed = false;
		// At least one notification posted during the runs must carry the title Completed!.
		for (Notification notification : shadowOf((NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			completed |= "Completed!".equals(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
		}
		assertTrue(completed);
	}

	@Test public void failuresShowTheErrorAndTheButtonReturnsToStart() throws Exception {
		final MainActivity activity = Launch.start();
		final File iso = image("game.iso", 3);
		activity.setInput(iso);
		// out_ is set after setInput, so this path is the one used; its parent directory does not
		// exist, so opening it fails.
		MainActivity.out_ = new File(folder.getRoot(), "missing/game.cso");
		String state = run(activity);
		assertTrue(state, state.contains("Error: " + MainActivity.out_ + ": No such file or directory"));
		assertTrue(state, state.contains("Exit code: 3"));
		assertEquals("Start", Launch.text(activity, R.id.startbutt));

		// A deflated block that does not inflate.
		convert(activity, iso);
		// The conversion just above wrote game.cso, so setInput chose the output next to the input
		// again in place of the missing path.
		final File cso = new File(folder.getRoot(), "game.cso");
		try (RandomAccessFile file = new RandomAccessFile(cso, "rw")) {
			// Block 0 starts after the header and the 4 entries of the index.
			file.seek(0x18 + 4 * 4);
			// Four 0xFF bytes at 0x18 + 16 overwrite the start of block 0, which is deflated; a
			// first byte of 0xFF sets deflate's block type to the reserved value 3, hence "invalid
			// block type".
			file.write(new byte[] { -1, -1, -1, -1 });
		}
		state = convert(activity, cso);
		assertTrue(state, state.contains("Error: inflate: invalid block type"));
		// An output error gave exit code 3 above; an inflate error gives 4.
		assertTrue(state, state.contains("Exit code: 4"));
	}

	@Test public void theSeekBarLevelReachesTheConversion() throws Exception {
		final MainActivity activity = Launch.start();
		final File iso = image("game.iso", 30);
		// The first run uses the default level 9 that the state text shows at start.
		convert(activity, iso);
		final long level9 = new File(folder.getRoot(), "game.cso").length();
		((SeekBar)activity.findViewById(R.id.levelcomp)).setProgress(0);
		// The seeded image is the same, so only the level can change the output size.
		convert(activity, iso);
		assertNotEquals(level9, new File(folder.getRoot(), "game.cso").length());
	}

	@Test public void stopEndsTheRunInTheUi() throws Exception {
		final MainActivity activity = Launch.start();
		activity.setInput(image("game.iso", 3));
		activity.findViewById(R.id.startbutt).performClick();
		// One second in, the run is still inside the 10 s wait: the button shows Stop and no
		// worker exists yet.
		Launch.tick(1000);
		assertEquals("Stop", Launch.text(activity, R.id.startbutt));
		activity.findViewById(R.id.startbutt).performClick();
		Launch.tick(100);
		assertEquals("Start", Launch.text(activity, R.id.startbutt));
		// Running past the end of that wait shows the stop also dropped the pending start, as no
		// output appears.
		Launch.tick(10000);
		assertFalse(new File(folder.getRoot(), "game.cso").exists());

		// Stopped while the library converts, the conversion ends before the index is filled in.
		final File big = image("big.iso", 8192);
		// 8192 blocks make a 16 MB image.
		activity.setInput(big);
		activity.findViewById(R.id.startbutt).performClick();
		Launch.tick(10100);
		// Pressed right after the wait, so the stop reaches the worker while the library is
		// converting.
		activity.findViewById(R.id.startbutt).performClick();
		Launch.tick(20);
		join();
		final ByteBuffer index = ByteBuffer.wrap(Files.readAllBytes(new File(folder.getRoot(), "big.cso").toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// The index holds 8193 entries, one more than the blocks; the last one, at 0x18 + 4 *
		// 8192, is still 0 because the index was not filled in.
		assertEquals(0, index.getInt(0x18 + 4 * 8192));
	}

	@Test public void removeInputDeletesTheInputAfterSuccess() throws Exception {
		final MainActivity activity = Launch.start();
		final File iso = image("game.iso", 3);
		((CheckBox)activity.findViewById(R.id.removeinput)).setChecked(true);
		assertTrue(convert(activity, iso).contains("Exit code: 0"));
		// After success the input file is gone and the input field is back to its prompt.
		assertFalse(iso.exists());
		assertEquals("Select input file", Launch.text(activity, R.id.input));
	}

	@Test public void theThirdConversionAsksForARating() throws Exception {
		final MainActivity activity = Launch.start();
		final File iso = image("game.iso", 3);
		// Clears dialogs recorded earlier, so the null check below sees only these runs.
		ShadowAlertDialog.reset();
		convert(activity, iso);
		convert(activity, iso);
		// Two successful conversions do not yet ask for a rating.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		convert(activity, iso);
		final AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launch.tick(10);
		// The positive button opens the store page for this app's package and clears the stored
		// canRate flag.
		assertEquals(Uri.parse("market://details?id=com.alvator.android.ciso"), shadowOf(activity).getNextStartedActivity().getData());
		assertFalse(DataFile.load(activity).canRate);
	}

	/**
	 * Over 768 MB uncompressed, without a key, gives the key dialog and no conversion.
	 */
	private void assertKeyRequired(MainActivity activity) throws Exception {
		final File iso = new File(folder.getRoot(), "big.iso");
		try (RandomAccessFile file = new RandomAccessFile(iso, "rw")) {
			// setLength gives an 800 MB file, above 768 MB, without writing any data.
			file.setLength(800L * 1024 * 1024);
		}
		// The wait still passes, but the size check shows the key dialog and starts no worker, so
		// join returns at once.
		convert(activity, iso);
		assertEquals("CISO Key", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals("Start", Launch.text(activity, R.id.startbutt));
		assertFalse(new File(folder.getRoot(), "big.cso").exists());
	}

	@Test public void withoutKeyLargeImagesNeedTheKey() throws Exception {
		assertKeyRequired(Launch.start());
		// Recreated while the run waits, the activity shown gets the fields and the dialog.
		Launch.controller.get().findViewById(R.id.startbutt).performClick();
		// Recreated while the run waits; the wait carries on and the new activity must show Stop.
		final MainActivity recreated = Launch.controller.recreate().get();
		Launch.tick(100);
		assertEquals("Stop", Launch.text(recreated, R.id.startbutt));
		Launch.tick(10000);
		// When the wait ends, the key dialog must be built on the recreated activity, not the
		// destroyed one.
		assertSame(recreated, Launch.owner(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test public void aRefusedKeyAppLeavesTheAppWithoutKey() throws Exception {
		final PackageInfo key = new PackageInfo();
		key.packageName = "com.alvator.android.ciso_pro";
		final PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
		shadowOf(packageManager).installPackage(key);
		// With REALISTIC mode the package manager reports this installer name for the key package.
		packageManager.setInstallerPackageName(key.packageName, "com.android.vending");
		final MainActivity activity = Launch.start();
		boolean refused = false;
		// Every shown dialog is searched, since the latest one need not be the refusal.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			refused |= dialog instanceof AlertDialog && "License failed!".equals(shadowOf((AlertDialog)dialog).getTitle().toString());
		}
		assertTrue(refused);
		// Refused, the key does not count, so the 800 MB image still asks for it.
		assertKeyRequired(activity);
	}
}
