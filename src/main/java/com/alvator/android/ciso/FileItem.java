/*
 * Builds one list row for a file-browser entry and decides whether the file may be shown.
 * Directories pass, as do files that start with the CISO magic or whose length is a multiple of
 * 2048; any other file makes the constructor throw FileNotFoundException. The icon marks a
 * directory, zip or CSO file, and compareTo orders rows when the browser sorts them.
 */
package com.alvator.android.ciso;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

class FileItem implements Comparable<Object> {
	final File file;
	View itemView;
	private String                       title = "";
	private final String shownName;

	static boolean isZip(File file) {
		boolean result = false;
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			// Matches the four-byte zip local-header signature; an unreadable or short file gives
			// false.
			if ((in.read() == 'P') && (in.read() == 'K') && (in.read() == 3) && (in.read() == 4)) {
				result = true;
			}
		} catch (IOException e) {
			// ignore
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				// ignore
			}
		}
		return result;
	}

	FileItem(LayoutInflater inflater, File itemFile, String name) throws FileNotFoundException {
		if (itemFile == null) {
			throw new FileNotFoundException();
		}
		boolean isCso = false;
		if (!itemFile.isDirectory()) {
			try {
				final RandomAccessFile r = new RandomAccessFile(itemFile, "r");
				final byte[] header = new byte[4];
				r.seek(0);
				r.read(header);
				r.close();
				if (header[0] == 'C' && header[1] == 'I' && header[2] == 'S' && header[3] == 'O') {
					isCso = true;
				} else if ((itemFile.length() % 2048) != 0) {
					// A zip file is listed only if it also passes this size test.
					throw new FileNotFoundException();
				}
			} catch (IOException e) {
				throw new FileNotFoundException("" + e);
			}
		}

		itemView = inflater.inflate(R.layout.item, null);
		itemView.setTag(this);
		file = itemFile;
		((TextView)itemView.findViewById(R.id.title_game)).setText(title);
		((TextView)itemView.findViewById(R.id.item_name)).setText(shownName = name == null ? itemFile.getName() : name);
		int icon = !isCso ? R.drawable.ciso : R.drawable.ciso_gold;
		if (itemFile.isDirectory()) {
			icon = R.drawable.directory;
		} else if (isZip(itemFile)) {
			icon = R.drawable.application_zip;
		}
		((ImageView)itemView.findViewById(R.id.item_icon)).setImageResource(icon);
		try {
			((TextView)itemView.findViewById(R.id.size)).setText(itemFile.isDirectory() ? "" : Utilities.size(itemFile.length()));
		} catch (Throwable t) {
			((TextView)itemView.findViewById(R.id.size)).setText("" + t);
		}
	}

	@Override public int compareTo(Object other) {
		// Plain items always sort before zip entries. Otherwise directories come first, then names
		// in case-sensitive order, so ".." usually leads because '.' sorts before digits and
		// letters.
		if (other instanceof ZipFileItem) {
			return -1;
		}
		FileItem item = (FileItem)other;
		if (file.isDirectory() != item.file.isDirectory()) {
			return file.isDirectory() ? -1 : 1;
		}
		return shownName.compareTo(item.shownName);
	}
}
