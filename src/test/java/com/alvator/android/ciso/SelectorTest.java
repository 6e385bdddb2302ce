/*
 * Robolectric tests of the pickers opened from MainActivity: which folders, images and ZIP entries
 * the input picker lists and with which icons, how it walks into folders and archives, how the
 * output picker checks a typed name, and how the play buttons start another app's launcher
 * activity. Each test builds the same folder in start and points the stored current directory at
 * it. The picker fills its list on another thread, so expect polls until the rows match before any
 * click or icon check.
 */
package com.alvator.android.ciso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GetInstallerPackageNameMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@GetInstallerPackageNameMode(GetInstallerPackageNameMode.Mode.REALISTIC)
public class SelectorTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	private ListView list;

	/**
	 * The folder holds sub/inner.iso, game.iso, game.cso (made by the CISO library), bad.cso (a
	 * CSO header only), odd.bin (1000 bytes) and games.zip with a.iso, b.cso and readme.txt.
	 */
	private MainActivity start() throws Exception {
		final MainActivity activity = Launch.start();
		final File root = folder.getRoot();
		new File(root, "sub").mkdir();
		Files.write(new File(root, "sub/inner.iso").toPath(), new byte[2048]);
		Files.write(new File(root, "game.iso").toPath(), new byte[4096]);
		// The library writes a real CSO, so game.cso passes the header check and gets the gold
		// icon; the steps below rely on a return of 0.
		assertEquals(0, CISO.iso2cso(new ProgressClass(), root + "/game.iso", root + "/game.cso", 9, 2048));
		// bad.cso starts with the CISO header, so it is listed, yet it cannot be opened.
		Files.write(new File(root, "bad.cso").toPath(), "CISO and nothing else".getBytes("US-ASCII"));
		// 1000 bytes is not a whole number of 2048-byte sectors, so odd.bin is left out of the
		// list.
		Files.write(new File(root, "odd.bin").toPath(), new byte[1000]);
		// Like any file but a CSO, the ZIP is listed only when it is whole 2048-byte sectors.
		final byte[] zip = zip(root, "");
		// The first build measures the archive; the second pads the ZIP comment with spaces so the
		// length lands on a multiple of 2048. For example, 1500 bytes gives a 548-space comment
		// and 2048 in all; a length already on a multiple gets a full 2048 more.
		Files.write(new File(root, "games.zip").toPath(), zip(root, " ".repeat(2048 - zip.length % 2048)));
		// Launch.start resets datafile to null, so the picker's starting folder can only be set
		// after it.
		MainActivity.datafile.currDir = root.getAbsolutePath();
		return activity;
	}

	private static byte[] zip(File root, String comment) throws Exception {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.setComment(comment);
			zip.putNextEntry(new ZipEntry("a.iso"));
			zip.write(new byte[2048]);
			zip.putNextEntry(new ZipEntry("b.cso"));
			zip.write(Files.readAllBytes(new File(root, "game.cso").toPath()));
			zip.putNextEntry(new ZipEntry("readme.txt"));
			zip.write(new byte[10]);
		}
		return bytes.toByteArray();
	}

	private static List<String> rows(ListView list) {
		final List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The adapter items are the row Views, so the name is read from each row's item_name
			// text.
			names.add(((TextView)((View)list.getAdapter().getItem(i)).findViewById(R.id.item_name)).getText().toString());
		}
		return names;
	}

	/**
	 * Waits for the picker's rows to be the given ones, in order.
	 */
	private void expect(String... names) throws Exception {
		list = (ListView)ShadowDialog.getLatestDialog().findViewById(R.id.lista);
		// Rows arrive through posts to the main looper, so they are polled until they match rather
		// than read once.
		Launch.waitFor(() -> rows(list).equals(Arrays.asList(names)));
	}

	private void click(String name) {
		final int position = rows(list).indexOf(name);
		// The row's position also serves as its id.
		list.performItemClick((View)list.getAdapter().getItem(position), position, position);
	}

	private int icon(String name) {
		final View row = (View)list.getAdapter().getItem(rows(list).indexOf(name));
		// Robolectric records the resource a drawable came from, which identifies the icon.
		return shadowOf(((ImageView)row.findViewById(R.id.item_icon)).getDrawable()).getCreatedFromResId();
	}

	@Test public void pickInputListsFoldersImagesAndZipEntries() throws Exception {
		final MainActivity activity = start();
		final String root = folder.getRoot().getAbsolutePath();
		activity.findViewById(R.id.selectInput).performClick();
		// "..", then the folder, then files by name; odd.bin is absent.
		expect("..", "sub", "bad.cso", "game.cso", "game.iso", "games.zip");
		assertTrue(((TextView)ShadowDialog.getLatestDialog().findViewById(R.id.space)).getText().toString().startsWith("Free space: "));
		assertEquals(R.drawable.directory, icon("sub"));
		assertEquals(R.drawable.ciso_gold, icon("game.cso"));
		assertEquals(R.drawable.ciso, icon("game.iso"));
		assertEquals(R.drawable.application_zip, icon("games.zip"));
		click("sub");
		expect("..", "inner.iso");
		click("..");
		expect("..", "sub", "bad.cso", "game.cso", "game.iso", "games.zip");
		click("games.zip");
		// In the archive only a.iso (2048 bytes) and b.cso (CSO header) qualify; readme.txt, at 10
		// bytes, does not.
		expect("..", "a.iso", "b.cso");
		assertEquals(R.drawable.ciso_gold, icon("b.cso"));
		click("..");
		expect("..", "sub", "bad.cso", "game.cso", "game.iso", "games.zip");

		// Picking an ISO sets the output to the same name with .cso in the same folder and stores
		// the folder as currDir.
		click("game.iso");
		assertEquals("Input (ISO): " + root + "/game.iso", Launch.text(activity, R.id.input));
		assertEquals("Output (CSO): " + root + "/game.cso", Launch.text(activity, R.id.output));
		assertEquals(root, DataFile.load(activity).currDir);
		activity.findViewById(R.id.selectInput).performClick();
		expect("..", "sub", "bad.cso", "game.cso", "game.iso", "games.zip");
		// A CSO input turns the direction round: the output becomes the .iso of the same name.
		click("game.cso");
		assertEquals("Output (ISO): " + root + "/game.iso", Launch.text(activity, R.id.output));
		activity.findViewById(R.id.selectInput).performClick();
		expect("..", "sub", "bad.cso", "game.cso", "game.iso", "games.zip");
		click("bad.cso");
		// The header passed the listing check, but opening the file fails.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Cannot import file"));
	}

	@Test public void pickOutputChecksTheName() throws Exception {
		final MainActivity activity = start();
		final File root = folder.getRoot();
		activity.setInput(new File(root, "game.iso"));
		activity.findViewById(R.id.selectOutput).performClick();
		// The output picker lists folders only, so none of the images appear.
		expect("..", "sub");
		final EditText name = (EditText)ShadowDialog.getLatestDialog().findViewById(R.id.filename);
		final View select = ShadowDialog.getLatestDialog().findViewById(R.id.selectDir);
		// The name field starts with the output already derived from the input.
		assertEquals("game.cso", name.getText().toString());
		name.setText("missing/new.cso");
		select.performClick();
		// missing/ does not exist under the folder, so the file cannot be created.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Cannot create file"));
		name.setText("sub");
		select.performClick();
		assertEquals("File cannot be a directory!", ShadowToast.getTextOfLatestToast());
		name.setText("new.cso");
		select.performClick();
		assertEquals(new File(root, "new.cso"), MainActivity.out_);
		// Choosing a valid name sets out_ but creates no file.
		assertFalse(MainActivity.out_.exists());
	}

	private static void install(String packageName) {
		// Registers a launcher activity under the given package, so a launch intent for that
		// package can be resolved.
		final ComponentName component = new ComponentName(packageName, packageName + ".PpssppActivity");
		final IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, launcher);
	}

	@Test public void playStartsPpssppWithTheImage() throws Exception {
		final MainActivity activity = start();
		activity.findViewById(R.id.convertButton2).performClick();
		// With no input chosen the button shows a toast instead of starting anything.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Cannot open file"));
		activity.setInput(new File(folder.getRoot(), "game.iso"));
		activity.findViewById(R.id.convertButton2).performClick();
		// No target package is installed yet.
		assertEquals("Install PPSSPP from Google Play Shop to play PSP Games.", ShadowToast.getTextOfLatestToast());
		install("org.ppsspp.ppsspp");
		activity.findViewById(R.id.convertButton2).performClick();
		final Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("org.ppsspp.ppsspp", started.getComponent().getPackageName());
		// The extra is keyed by the package name and holds the output path game.cso, not the
		// chosen game.iso.
		assertEquals(new File(folder.getRoot(), "game.cso").getAbsolutePath(), started.getStringExtra("org.ppsspp.ppsspp.Shortcuts"));
	}

	@Test public void playPrefersPpssppGold() throws Exception {
		install("org.ppsspp.ppsspp");
		// Both packages are installed before start, since the activity chooses which play button
		// to show when it is created.
		install("org.ppsspp.ppssppgold");
		final MainActivity activity = start();
		assertEquals(View.GONE, activity.findViewById(R.id.convertButton2).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.convertButton3).getVisibility());
		activity.setInput(new File(folder.getRoot(), "game.iso"));
		activity.findViewById(R.id.convertButton3).performClick();
		final Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("org.ppsspp.ppssppgold", started.getComponent().getPackageName());
		assertEquals(new File(folder.getRoot(), "game.cso").getAbsolutePath(), started.getStringExtra("org.ppsspp.ppssppgold.Shortcuts"));
	}
}
