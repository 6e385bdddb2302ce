package com.alvator.android.ciso;

/**
 * Passed to the native converters in CISO, which report progress through it; error stays null
 * unless set.
 */
public class ProgressClass {
	/*
	 * State of conversion
	 */
	// Size of current block
	public int                           sectorSize;
	// index of block being converted
	public int                           currentSector;
	// count of blocks to convert
	public int                           totalSectors;
	// Read bytes count
	public long                          bytesRead;
	// Written bytes count
	public long                          bytesWritten;
	public String                        error      = null;
}
