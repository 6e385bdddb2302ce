/*
 * Keeps app settings by Java-serializing the whole object to the app-private file datafile.ser.
 * load returns a fresh instance on any failure. getVersion moves a separate version file's string
 * into the object and then deletes that file.
 */
package com.alvator.android.ciso;

import android.content.Context;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

class DataFile implements Serializable {
	/**
	 * A fixed UID lets files saved earlier still deserialize after compatible field changes.
	 */
	public static final long serialVersionUID = -3837536132545811321L;
	private transient static FileInputStream        fis;
	private transient static ObjectInputStream      ois;
	/**
	 * Transient, so load never restores it; only an instance built by the constructor receives it.
	 */
	transient Context                               context;
	private transient FileOutputStream              fos;
	private transient ObjectOutputStream            oos;
	String                                          currDir;
	boolean                                         canRate = true;
	int                                             converted = 0;

	String                                          version = "unknow";

	static DataFile load(Context context) {
		try {
			fis = context.openFileInput("datafile.ser");
			ois = new ObjectInputStream(fis);
			DataFile ret = (DataFile)ois.readObject();
			MainActivity.close(ois);
			MainActivity.close(fis);
			return ret;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		MainActivity.close(ois);
		MainActivity.close(fis);
		return new DataFile(context);
	}

	private DataFile(Context context) {
		this.context = context;
	}

	String getVersion() {
		// While version still holds the placeholder, every call retries the read, saves and
		// deletes the file; a failed read leaves the placeholder in place.
		if (version.equals("unknow")) {
			FileInputStream fis = null;
			try {
				fis = context.openFileInput("version");
				DataInputStream in = new DataInputStream(fis);
				version = in.readUTF();
				MainActivity.close(in);
				MainActivity.close(fis);
			} catch (Throwable t) {
				// ignore
			}
			MainActivity.close(fis);
			save();
			context.getFileStreamPath("version").delete();
		}
		return version;
	}

	void save() {
		try {
			fos = context.openFileOutput("datafile.ser", Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(this);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		MainActivity.close(oos);
		MainActivity.close(fos);
	}
}
