/*
 * Reads the header and block-offset table of a file that starts with the CISO magic, to learn its
 * block size and block count. It rejects a bad magic or an offset table that decreases, then
 * closes the file and keeps only the parsed values.
 */
package com.alvator.android.ciso;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

// Compressed ISO
class CSO extends Reader {
	private static final long sectorOffsetMask = 0x7FFFFFFF;
	private final int         sectorSize;
	private final int         numSectors;
	private final long[]      sectorOffsets;

	CSO(File f) throws IOException {
		this(new RandomAccessFile(f, "r"));
	}

	private CSO(RandomAccessFile raf) throws IOException {
		super(raf);
		final byte[] header = new byte[0x18];
		raf.seek(0);
		raf.read(header);
		if (!((header[0] == 'C') && (header[1] == 'I') && (header[2] == 'S') && (header[3] == 'O'))) {
			MainActivity.close(raf);
			throw new IOException("Invalid CSO header");
		}
		// Header fields are little-endian: total length at offset 8 and block size at 0x10. For
		// example, length 0x10000 with 2048-byte blocks gives 32 blocks.
		final ByteBuffer byteBuffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
		final int totalLength = byteBuffer.getInt(8);
		final int blockSize = byteBuffer.getInt(0x10);

		sectorSize = blockSize;
		numSectors = totalLength / blockSize;
		sectorOffsets = new long[numSectors + 1];
		// The table has one 32-bit entry per block plus one closing entry and is read straight
		// after the 0x18-byte header, so 32 blocks need 132 bytes.
		final byte[] offsetMapBuffer = new byte[((numSectors + 1) * (Integer.SIZE / Byte.SIZE))];
		raf.readFully(offsetMapBuffer);
		final ByteBuffer offsetBuffer = ByteBuffer.wrap(offsetMapBuffer).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i <= numSectors; i++) {
			sectorOffsets[i] = offsetBuffer.getInt(i * (Integer.SIZE / Byte.SIZE)) & 0xFFFFFFFFL;
			if (i > 0) {
				// The high bit is masked off before comparing, so only the low 31 bits must never
				// decrease.
				if ((sectorOffsets[i] & sectorOffsetMask) < (sectorOffsets[i - 1] & sectorOffsetMask)) {
					MainActivity.close(raf);
					throw new IOException(String.format("Invalid offset [%d]: 0x%08X < 0x%08X", i, sectorOffsets[i], sectorOffsets[i - 1]));
				}
			}
		}
		close();
	}

	@Override public int getNumSectors() {
		return numSectors;
	}

	@Override public int getSectorSize() {
		return sectorSize;
	}
}
