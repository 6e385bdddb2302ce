/*
 * Shows a file-browser dialog that picks either an input image or, in output mode, an output file,
 * and writes the choice into MainActivity. Navigation goes through setCurrentDirectory, which
 * builds a fresh list adapter and queues the listing work on a static task list. A dispatcher
 * thread, started when the class loads, runs each task on a thread of a shared group, and rows
 * reach the adapter through the UI thread. The current directory lives in
 * MainActivity.datafile.currDir and is saved after each successful change.
 */
package com.alvator.android.ciso;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class FileSelector {
	/**
	 * Sorts row views by their tags, which are FileItem or ZipFileItem objects, by calling their
	 * compareTo.
	 */
	private final Comparator               comparator = new Comparator() {
		                                                       @Override
		                                                       public int compare(Object lhs, Object rhs) {
			                                                       Comparable o1 = (Comparable)((View)lhs).getTag(), o2 = (Comparable)((View)rhs).getTag();
			                                                       return o1.compareTo(o2);
		                                                       }
	                                                       };
	private Context                         context;
	private EditText filename;
	private View dialogView;
	private AlertDialog dialog;
	private ListView fileList;
	private ProgressBar loader;
	private ArrayAdapter<String> deviceAdapter;
	private Spinner deviceSpinner;
	private LayoutInflater inflater;
	private Button select;
	private TextView space;
	/**
	 * True in output mode: only directories are listed, a missing path is still accepted, and the
	 * filename box and select button are shown.
	 */
	private boolean onlyDirs;

	/**
	 * Shared by every FileSelector and cleared on each directory change, so work queued for the
	 * old directory never starts.
	 */
	private static List<Runnable>tasks       = Collections.synchronizedList(new ArrayList<Runnable>());
	/**
	 * Every listing thread runs in this group, so a directory change can stop them all at once.
	 */
	private static ThreadGroup             threadGroup = new ThreadGroup("list files");

	// Dispatches queued tasks to threads of the group, at most 5 at once
	static {
		// Runs for the life of the process: it drains the queue in order, then sleeps 500 ms
		// before polling again.
		new Thread() {
			@Override public void run() {
				while (true) {
					try {
						while (tasks.size() > 0) {
							try {
								Runnable task = tasks.remove(0);
								final Thread thread = new Thread(threadGroup, task);
								while (threadGroup.activeCount() > 5) {
									try {
										Thread.sleep(10);
									} catch (Throwable t) {
									}
								}

								try {
									// If the task's class has a public field named singleCall, the
									// dispatcher waits until no group thread is active before
									// starting the task. For any other task getField throws, the
									// catch stays silent and the task starts at once.
									Field field = task.getClass().getField("singleCall");
									field.getBoolean(task);
									while (threadGroup.activeCount() > 0) {
										try {
											Thread.sleep(10);
										} catch (Throwable t) {
										}
									}
								} catch (Throwable t) {
								}
								thread.start();
							} catch (Throwable e1) {
								e1.printStackTrace();
							}
						}
					} catch (Throwable t) {
						t.printStackTrace();
					}
					try {
						Thread.sleep(500);
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			}
		}.start();
	}

	/**
	 * Lists roots for the device spinner. "." comes first, then one entry for each df output line
	 * that mentions /mnt or /storage, except secure, asec and obb mounts. Each such line gives its
	 * first space-separated token, added once. df runs on the caller's thread.
	 */
	private static ArrayList<String> getAllStorageLocations(Context context) throws IOException {
		ArrayList<String> locations = new ArrayList<String>();
		locations.add(".");

		Process df = Runtime.getRuntime().exec("df");
		BufferedReader buf_reader = new BufferedReader(new InputStreamReader(df.getInputStream()));
		buf_reader.readLine(); // skip this line because it is header text

		String line;

		while ((line = buf_reader.readLine()) != null) {
			if (line.contains("Permission denied")) continue;

			if (line.contains("/mnt") == false && line.contains("/storage") == false) continue;

			if (line.contains("/mnt/secure")) continue;
			if (line.contains("/mnt/asec")) continue;
			if (line.contains("/mnt/obb")) continue;

			StringTokenizer tokens = new StringTokenizer(line, " ");
			String mount_point = tokens.nextToken();
			if (!locations.contains(mount_point)) locations.add(mount_point);
		}
		buf_reader.close();
		df.destroy();
		return locations;
	}

	@SuppressWarnings({
		"unchecked", "rawtypes"
	}) public FileSelector(Context context, boolean onlyDirs) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.onlyDirs = onlyDirs;
		final AlertDialog.Builder adb = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialog_AppCompat_Light));
		if (onlyDirs) {
			adb.setTitle("Select output file");
		} else {
			adb.setTitle("Select input file");
		}
		dialogView = LayoutInflater.from(context).inflate(R.layout.fileselector, null);
		adb.setView(dialogView);
		dialog = adb.create();
		dialog.setView(dialogView);
		loader = (ProgressBar)dialogView.findViewById(R.id.prog);

		deviceAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
		try {
			// Canonicalizing "." gives the process's working directory; if df cannot run, the list
			// stays empty.
			for (String f : getAllStorageLocations(context)) {
				try {
					deviceAdapter.add(new File(f).getCanonicalPath());
				} catch (Throwable t) {
					deviceAdapter.add(new File(f).getAbsolutePath());
				}
			}
		} catch (IOException e1) {
		}
		deviceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		deviceSpinner = (Spinner)dialogView.findViewById(R.id.devices);
		deviceSpinner.setAdapter(deviceAdapter);
		select = (Button)dialogView.findViewById(R.id.selectDir);
		space = (TextView)dialogView.findViewById(R.id.space);
		filename = (EditText)dialogView.findViewById(R.id.filename);
		deviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Navigates only when the chosen device differs from the directory already shown.
				if (!new File(deviceAdapter.getItem(position)).getAbsolutePath().equals(MainActivity.datafile.currDir)) {
					setCurrentDirectory(new File(deviceAdapter.getItem(position)));
				}
			}

			@Override public void onNothingSelected(AdapterView<?> arg0) {}
		});

		fileList = (ListView)dialogView.findViewById(R.id.lista);
		if (MainActivity.datafile.currDir == null) {
			MainActivity.datafile.currDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		setCurrentDirectory(new File(MainActivity.datafile.currDir));
		fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> arg0, View view, int pos, long arg3) {
				// A plain file row becomes the input and closes the dialog, and a directory or zip
				// row opens it. A row whose tag is not a FileItem only closes the dialog.
				if (view.getTag() instanceof FileItem) {
					FileItem selected = (FileItem)view.getTag();
					if (!selected.file.isDirectory() && !FileItem.isZip(selected.file)) {
						MainActivity.instance.setInput(selected.file);
						dialog.hide();
					} else {
						setCurrentDirectory(selected.file);
					}
				} else {
					dialog.hide();
				}
			}
		});
		if (!onlyDirs) {
			select.setVisibility(View.GONE);
			filename.setVisibility(View.GONE);
		} else {
			select.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View arg0) {
					// Creating and then deleting the file tests that the name can be written; a
					// file that already exists skips the test and is reused.
					File sel = new File(MainActivity.datafile.currDir, "" + filename.getText());
					if (!sel.exists()) {
						boolean done = false;
						String err = "";
						try {
							done = sel.createNewFile();
						} catch (Throwable t) {
							err = ": " + t;
						}
						sel.delete();
						if (!done) {
							Toast.makeText(context, "Cannot create file" + err + ".", Toast.LENGTH_LONG).show();
							return;
						}
					}
					// An empty name resolves to currDir itself, which exists as a directory, so it
					// is rejected here.
					if (sel.isDirectory()) {
						Toast.makeText(context, "File cannot be a directory!", Toast.LENGTH_LONG).show();
					} else {
						MainActivity.out_ = sel;
						dialog.hide();
					}
				}
			});
			// Prefills from the previous output. If none is set, the exception is swallowed and
			// the box stays empty at the saved directory.
			File output = MainActivity.out_;
			try {
				filename.setText(output.getName());
				if (output.getParentFile() != null) {
					setCurrentDirectory(output.getParentFile());
				}
			} catch (Throwable t) {
			}
		}
		dialog.show();
	}

	public void setCurrentDirectory(File directory) {
		try {
			// Accepts an existing directory, any path in output mode, or a zip file whose entries
			// are then listed.
			if ((directory.exists() && directory.isDirectory()) || onlyDirs || FileItem.isZip(directory)) {
				tasks.clear();
				try {
					threadGroup.stop();
				} catch (Throwable t) {
					t.printStackTrace();
				}
				final ArrayAdapter<View> adapter = new ArrayAdapter<View>(context, android.R.layout.simple_spinner_item) {
					// Background threads call add, so it is posted to the UI thread. Each row goes
					// in at the front and the list is re-sorted, so the order does not depend on
					// when rows arrive.
					@Override public void add(final View v) {
						MainActivity.instance.runOnUiThread(new Runnable() {
							@Override public void run() {
								insert(v, 0);
								sort(comparator);
							}
						});
					}

					// Each item is already an inflated row view and is returned as it is.
					@Override public View getView(int position, View convertView, ViewGroup parent) {
						return getItem(position);
					}
				};
				String path = directory.getAbsolutePath();
				try {
					path = directory.getCanonicalPath();
				} catch (Throwable t) {
				}
				loader.setVisibility(View.VISIBLE);
				tasks.add(new Runnable() {
					@Override public void run() {
						try {
							// A file here is opened as a zip; in output mode a file that is not a
							// zip fails to open and a toast reports it.
							if (directory.isFile()) {
								try {
									ZipFile zf = new ZipFile(directory);
									for (final Enumeration<? extends ZipEntry> e = zf.entries(); e.hasMoreElements();) {
										ZipEntry ze = e.nextElement();
										if (ze.isDirectory()) {
											continue;
										}
										try {
											View v = new ZipFileItem(inflater, directory, ze, zf).itemView;
											adapter.add(v);
										} catch (Throwable t) {
										}
									}
								} catch (IOException e) {
									MainActivity.instance.runOnUiThread(new Runnable() {
										@Override public void run() {
											Toast.makeText(context, "Directory is inaccessible: " + e + ".", Toast.LENGTH_LONG).show();
											e.printStackTrace();
										}
									});
								}
							} else {
								// listFiles gives null for an unreadable directory or a missing
								// path, which ends in the toast below. Each child gets its own
								// task because building a FileItem reads the file's header.
								for (final File f : directory.listFiles()) {
									tasks.add(new Runnable() {
										@Override public void run() {
											try {
												if (!FileSelector.this.onlyDirs || f.isDirectory()) {
													adapter.add(new FileItem(inflater, f, null).itemView);
												}
											} catch (Throwable t) {
												// ignore
											}
										}
									});
								}
							}
							// Queued after the per-file tasks, so it starts after they start,
							// though some of them may still be running when the loader hides.
							tasks.add(new Runnable() {
								@Override public void run() {
									MainActivity.instance.runOnUiThread(new Runnable() {
										@Override public void run() {
											loader.setVisibility(View.GONE);
										}
									});
								}
							});
						} catch (Throwable t) {
							MainActivity.instance.runOnUiThread(new Runnable() {
								@Override public void run() {
									Toast.makeText(context, "Directory is inaccessible: " + t + ".", Toast.LENGTH_LONG).show();
									t.printStackTrace();
								}
							});
						}
					}
				});
				try {
					// Inserted directly, before the adapter is attached. At a filesystem root
					// getParentFile is null, the constructor throws and no ".." row appears.
					adapter.insert(new FileItem(inflater, directory.getParentFile(), "..").itemView, 0);
				} catch (Throwable t) {
				}
				space.setText("Free space: " + Utilities.size(directory.getFreeSpace()) + "\n" + "Total space: " + Utilities.size(directory.getTotalSpace()) + "\n" + "Usable space: " + Utilities.size(directory.getUsableSpace()));
				// Set before the spinner moves, since its listener compares the selection with it.
				MainActivity.datafile.currDir = directory.getAbsolutePath();
				// Spinner entry 0 is a slot for a location that is not a listed device. For
				// example, browsing a subfolder of a mount replaces entry 0 with that folder's
				// canonical path.
				if (deviceAdapter.getPosition(path) == -1) {
					deviceAdapter.remove(deviceAdapter.getItem(0));
					deviceAdapter.insert(path, 0);
					deviceSpinner.setSelection(0);
				} else {
					deviceSpinner.setSelection(deviceAdapter.getPosition(path));
				}
				fileList.setAdapter(adapter);
				// Saves the new directory so the next dialog opens here.
				MainActivity.datafile.save();
			} else {
				Toast.makeText(context, "Directory " + directory.getAbsolutePath() + " doesn't exist or it is a file!", Toast.LENGTH_LONG).show();
			}
		} catch (Throwable t) {
			Toast.makeText(context, "Directory is inaccessible: " + t + ".", Toast.LENGTH_LONG).show();
			t.printStackTrace();
		}
	}
}
