/*
 * Opens a raw disc image, rejecting any file whose length is not a whole number of 2048-byte
 * sectors. The sector count comes from the current file length on each call and is -1 if the
 * length cannot be read.
 */
package com.alvator.android.ciso;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

class ISO extends Reader {
	ISO(File f) throws IOException {
		this(new RandomAccessFile(f, "r"));
	}

	private ISO(RandomAccessFile raf) throws IOException {
		super(raf);
		if (raf.length() % 2048 != 0) {
			MainActivity.close(raf);
			throw new IOException("Invalid size");
		}
	}

	@Override public int getNumSectors() {
		int sectors;
		try {
			sectors = (int)(raf.length() / 2048);
		} catch (IOException e) {
			sectors = -1;
		}
		return sectors;
	}

	@Override public int getSectorSize() {
		return 2048;
	}
}
