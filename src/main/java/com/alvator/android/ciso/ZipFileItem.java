package com.alvator.android.ciso;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A list row for an entry of a ZIP archive. Its View carries this item as tag, like FileItem.
 */
class ZipFileItem implements Comparable<Object> {
	private final ZipEntry entry;
	View itemView;

	ZipFileItem(LayoutInflater inflater, File zipFile, ZipEntry zipEntry, ZipFile zf) throws IOException {
		// As in FileItem, an entry must be a CSO or a whole number of 2048-byte sectors, or it
		// throws FileNotFoundException and the caller skips it.
		final byte[] header = new byte[4];
		final InputStream in = zf.getInputStream(zipEntry);
		in.read(header);
		in.close();
		final boolean isCso = header[0] == 'C' && header[1] == 'I' && header[2] == 'S' && header[3] == 'O';
		if (!isCso && (zipEntry.getSize() % 2048) != 0) {
			throw new FileNotFoundException(zipEntry.getName());
		}

		entry = zipEntry;
		itemView = inflater.inflate(R.layout.item, null);
		itemView.setTag(this);
		((TextView)itemView.findViewById(R.id.item_name)).setText(zipEntry.getName());
		((ImageView)itemView.findViewById(R.id.item_icon)).setImageResource(isCso ? R.drawable.ciso_gold : R.drawable.ciso);
		((TextView)itemView.findViewById(R.id.size)).setText(Utilities.size(zipEntry.getSize()));
	}

	/**
	 * This sorts after any FileItem, and by entry name among ZIP entries.
	 */
	@Override public int compareTo(Object other) {
		if (!(other instanceof ZipFileItem)) {
			return 1;
		}
		return entry.getName().compareTo(((ZipFileItem)other).entry.getName());
	}
}
