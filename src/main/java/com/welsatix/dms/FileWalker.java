/*
 * Walks a directory, and its subdirectories too when built as recursive, reading the table that
 * FileManager holds for each directory and passing every row to a Callback. A directory's own rows
 * are reported before any of its subdirectories are visited. The ref given to the constructor
 * filters rows: a negative value lets every row through. A failure while reading one directory's
 * table is logged, and the walk still goes on into that directory's subdirectories.
 */
package com.welsatix.dms;

import com.welsatix.commons.db.DataSource;
import com.welsatix.commons.db.Row;

import java.io.File;
import java.util.Date;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class FileWalker {
	public static final String TABLE_NAME = "!TABLE!.txt";

	private boolean isRecursive;
	private long ref;

	public FileWalker(long ref, boolean isRecursive) {
		this.ref = ref;
		this.isRecursive = isRecursive;
	}

	private void processDirectoryFile(File dir, Callback callback) {
		// System directories report none of their own rows, but walk still recurses into their
		// subdirectories.
		if (DMSUtils.isSystemDirectory(dir))
			return;

		DataSource ds = FileManager.getInstance().getTableFor(dir);
		Iterator<Row> iter = ds.getAll();
		while (iter.hasNext()) {
			Row row = iter.next();
			// The on-disk file is resolved against dir from the "$file" column, while the "file"
			// column supplies the name passed as fileName.
			File file = new File(dir, (String) row.get(ds.getFieldIndex("$file")));
			String name = (String) row.get(ds.getFieldIndex("file"));
			long ref = (Long) row.get(ds.getFieldIndex("$ref"));
			int revision = (Integer) row.get(ds.getFieldIndex("revision"));
			long timestamp = (Long) row.get(ds.getFieldIndex("date"));
			String author = (String) row.get(ds.getFieldIndex("author"));
			String comment = (String) row.get(ds.getFieldIndex("comment"));
			// A negative ref means report everything, so a walker built with -1 reports every row,
			// while one built with 42 reports only rows whose $ref is 42.
			if (this.ref < 0 || this.ref == ref)
				callback.fileFound(file, name, ref, revision, new Date(timestamp), author, comment);
		}
	}

	public void walk(File dir, Callback callback) {
		if (!dir.isDirectory())
			return;
		
		try {
			processDirectoryFile(dir, callback);
		} catch (Exception e) {
			Logger.getLogger(getClass()).error("Failed processing directory files in " + dir, e);
		}
		
		if (!isRecursive)
			return;

		File[] files = dir.listFiles();
		// listFiles returns null when the directory cannot be read, so recursion simply stops
		// there.
		if (files == null)
			return;

		for (File file : files) {
			if (file.isDirectory())
				walk(file, callback);
		}
	}

	public static interface Callback {
		void fileFound(File file, String fileName, long ref, int revision, Date created, String author, String comment);
	}
}
