/*
 * Base for image readers: it holds the open file that subclasses read, and close releases it.
 */
package com.alvator.android.ciso;

import java.io.Closeable;
import java.io.IOException;
import java.io.RandomAccessFile;

abstract class Reader implements Closeable {
	RandomAccessFile raf;

	Reader(RandomAccessFile raf) {
		this.raf = raf;
	}

	@Override public void close() throws IOException {
		raf.close();
	}

	public abstract int getNumSectors();

	public abstract int getSectorSize();
}
