/*
 * Keeps one in-memory file table per folder under the document root, cached by an upper-cased
 * absolute path and loaded from the folder's "!TABLE!.txt" or rebuilt by indexing the folder's
 * files. Alongside it keeps an inbox of recently added files (time, reference, relative folder) in
 * a binary file; the inbox is swept of missing or aged entries and filtered by user access
 * whenever it is listed. The recycle-bin listing walks the time-named folders under "!RECYCLED!"
 * and reads each one through getTableFor. A cached size of the document and configuration roots is
 * refreshed through runPeriodically at most once per 15 minutes.
 */
package com.welsatix.dms;

import com.welsatix.commons.db.BinaryFileConnector;
import com.welsatix.commons.db.DataSource;
import com.welsatix.commons.db.DataSourceUtils;
import com.welsatix.commons.db.DefaultDataSource;
import com.welsatix.commons.db.DelimitedFileConnector;
import com.welsatix.commons.db.Row;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.Days;

/**
 * Manages a table of files for each directory. Also maintains an index of files in the INBOX.
 */
public class FileManager implements PeriodicalTask {
	private static final Logger logger = Logger.getLogger(FileManager.class);
	/**
	 * These three names start with "!", which is what isSystemFile tests for, so they are told
	 * apart from user files.
	 */
	public static final String TABLE_NAME = "!TABLE!.txt";
	public static final String RECYCLED_NAME = "!RECYCLED!";
	public static final String ORIGINAL_DIR_NAME = "!ORIGINAL_DIR!.txt";

	public static final String FIELD_REF0 = "$REF";
	public static final String FIELD_FILE = "File";
	public static final String FIELD_REVISION = "Revision";
	public static final String FIELD_DATE = "Date";
	public static final String FIELD_AUTHOR = "Author";
	public static final String FIELD_COMMENT = "Comment";
	public static final String FIELD_FILE0 = "$FILE";
	
	/**
	 * The inbox, favorites and recycle-bin display tables copy row data in this column order,
	 * after their own leading columns.
	 */
	public static final String[] FIELDS = { FIELD_REF0, FIELD_FILE, FIELD_REVISION, FIELD_DATE,
						FIELD_AUTHOR, FIELD_COMMENT, FIELD_FILE0 };
	public static final Class<?>[] TYPES = { Long.class, String.class, Integer.class, Long.class,
					String.class, String.class, String.class };

	private static final FileManager instance = new FileManager();
	/**
	 * Keys come from getKey; an entry stays until removeTableFor drops it.
	 */
	private final HashMap<String,DefaultDataSource> tables = new HashMap<String,DefaultDataSource>(200);

	// Inbox-related fields and types
	public static final String INBOX_FIELD_TIME = "time";
	public static final String INBOX_FIELD_REF = "ref";
	public static final String FIELD_DIR = "dir";
	
	// For Recycle Bin, "original_dir" contains relative path to the original directory of the recycled files,
	// "deleted" contains the epoch milliseconds the directory was copied to Recycle Bin
	public static final String BIN_FIELD_ORIGINAL_DIR = "original_dir";
	public static final String BIN_FIELD_TIME_DELETED = "deleted";
	
	public static final String[] INBOX_FIELDS = { INBOX_FIELD_TIME, INBOX_FIELD_REF, FIELD_DIR };
	public static final Class<?>[] INBOX_TYPES = { Long.class, Long.class, String.class };

	// Used for displaying inbox files; has one extra field "dir" at the beginning
	// representing the folder of the recent file
	public static final String[] INBOX_DS_FIELDS = { FileManager.FIELD_DIR, FileManager.FIELD_REF0,
									FileManager.FIELD_FILE, FileManager.FIELD_REVISION,
									FileManager.FIELD_DATE, FileManager.FIELD_AUTHOR,
									FileManager.FIELD_COMMENT, FileManager.FIELD_FILE0 };
	public static final Class<?>[] INBOX_DS_TYPES = { String.class, Long.class,
												String.class, Integer.class, 
												Long.class, String.class,
												String.class, String.class }; 

	// For the Recycle Bin folder
	public static final String[] BIN_FIELDS = { FileManager.FIELD_DIR, BIN_FIELD_ORIGINAL_DIR,
		BIN_FIELD_TIME_DELETED, FileManager.FIELD_REF0,	FileManager.FIELD_FILE,
		FileManager.FIELD_REVISION, FileManager.FIELD_DATE,
		FileManager.FIELD_AUTHOR, FileManager.FIELD_COMMENT, FileManager.FIELD_FILE0 };
	public static final Class<?>[] BIN_TYPES = { String.class, String.class, Long.class,
			Long.class,	String.class, Integer.class, Long.class,
			String.class, String.class, String.class }; 

	/**
	 * Stays null until the first getLatest or addToInbox call runs initInbox.
	 */
	private DefaultDataSource inbox;

	private FileManager() {}
	public static FileManager getInstance() { return instance; }

	/**
	 * @param dir
	 * @return File table for given directory; if directory does not exist, creates the directory
	 */
	public synchronized DataSource getTableFor(File dir) {
		// A null relative path means the folder lies outside the document root, and the call fails
		// before any folder is created.
		String path = FileUtils.getRelativeDir(getDocRoot(), dir);
		if( path == null ) {
			// Something is wrong
			throw new IllegalArgumentException("attempting to access directory outside document "+
					"root: "+dir.getAbsolutePath()+"; document root is: "+getDocRoot().getAbsolutePath());
		}
		// A cached table is returned without looking at the disk, even if the folder has since
		// been removed.
		DefaultDataSource ds = tables.get( getKey(dir) );
		if( ds != null ) {
			return ds;
		}
		if( !dir.exists() ) {
			dir.mkdirs();
		}
		File tableFile = new File(dir, TABLE_NAME);
		if( tableFile.exists() ) {
			ds = DataSourceUtils.loadDelimited(tableFile);
			// A table file that cannot be parsed is replaced by a fresh table built by indexing
			// the folder's files.
			if( ds == null ) {
				logger.error("Could not load file table from: "+dir.getAbsolutePath());
				// Index files
				try {
					ds = createDataSource(tableFile);
					if( FileUtils.indexDirectoryTable(dir, ds) ) {
						logger.info("Indexed directory: "+dir.getAbsolutePath());
					} else {
						logger.error("Could not index directory: "+dir.getAbsolutePath());
					}
				} catch( IOException e ) {
					logger.error("Could not index directory: "+dir.getAbsolutePath());
				}
			} else {
				logger.debug("Loaded file table from: "+dir.getAbsolutePath());
				ds.setName(tableFile.getAbsolutePath());
				ds.setConnector(new DelimitedFileConnector(tableFile, ds));
				ds.setAutoFlushThreshold(-1);
			}
		} else {
			// create data source and index files
			ds = createDataSource(tableFile);
			try {
				if( FileUtils.indexDirectoryTable(dir, ds) ) {
					logger.info("Indexed directory: "+dir.getAbsolutePath());
				} else {
					logger.error("Could not index directory: "+dir.getAbsolutePath());
				}
			} catch( IOException e ) {
				logger.error("Could not index directory: "+dir.getAbsolutePath());
			}
		}
		// The table is cached even when indexing failed or threw, so later calls do not retry
		// until removeTableFor drops the entry.
		tables.put(getKey(dir), ds);
		return ds;
	}

	public synchronized boolean removeTableFor(File dir) {
		String path = FileUtils.getRelativeDir(getDocRoot(), dir);
		if( path == null ) {
			// Something is wrong
			throw new IllegalStateException("attempting to remove directory outside document "+
					"root: "+dir.getAbsolutePath()+"; document root is: "+getDocRoot().getAbsolutePath());
		}
		// Only the cache entry goes; the table file and folder stay on disk. True means an entry
		// was present.
		return tables.remove( getKey(dir) ) != null;
	}

	/**
	 * Upper-casing makes paths that differ only in letter case share one entry, and the trailing
	 * separator makes "/docs/a" and "/docs/a/" both map to "/DOCS/A/".
	 */
	private String getKey(File dir) {
		String path = dir.getAbsolutePath().toUpperCase();
		if( !path.endsWith(File.separator) ) {
			path = path + File.separator;
		}
		return path;
	}
	private DefaultDataSource createDataSource(File tableFile) {
		DefaultDataSource ds = new DefaultDataSource(
				tableFile.getAbsolutePath(), FIELDS, TYPES );
		ds.setConnector( new DelimitedFileConnector(tableFile, ds) );
		ds.setAutoFlushThreshold(-1);
		return ds;
	}

	public File getDocRoot() {
		// The root is read from configuration on every call, not kept here.
		return new File(Configuration.getInstance().getDocRoot());
	}
	public File getRecycleBin() { return new File(getDocRoot(), RECYCLED_NAME); }
	public synchronized File createRecycleDirectory() {
		File dir = getRecycleBin();
		if( !dir.exists() ) {
			dir.mkdirs();
		}
		// Folder names are the current epoch milliseconds, which getRecycledContent later parses
		// back as the deletion time; the loop retries until a name is unused.
		File newDir = new File(dir,""+System.currentTimeMillis());
		while( newDir != null && newDir.exists() ) {
			newDir = new File(dir, ""+System.currentTimeMillis());
		}
		// Created at once, so a call in the same millisecond cannot choose this name as well
		newDir.mkdirs();
		return newDir;
	}

	public boolean isSystemFile(File f) {
		return f.getName().startsWith("!");
	}

	/**
	 * The first call loads the inbox and later calls sweep it again; either way the result is
	 * filtered for the current user and is null for an anonymous one.
	 */
	public synchronized Iterator<Row> getLatest() {
		if( inbox != null ) {
			sweepInbox();
			return getAccessibleBy(DMSUtils.getUser());
		}
		initInbox();	// Inbox sweep is done in initInbox()
		return getAccessibleBy(DMSUtils.getUser());
	}

	private void initInbox() {
		File fInbox = Configuration.getInstance().getInboxFile();
		// read inbox file
		DefaultDataSource loaded = DataSourceUtils.loadBinary(fInbox);
		// A missing or unreadable inbox file gives an empty table, and only a loaded one needs
		// sweeping.
		inbox = loaded != null ? loaded : new DefaultDataSource( "Recent Files", INBOX_FIELDS, INBOX_TYPES );
		inbox.setConnector(new BinaryFileConnector(fInbox, inbox));
		inbox.setAutoFlushThreshold(-1);
		// The connector is set first, so the sweep's deletions are written to the file
		if( loaded != null ) {
			sweepInbox();
		}
	}

	/**
	 * A row goes when its folder is gone, its reference no longer resolves in that folder's table,
	 * or its age in whole days reaches getDaysToShowLatest. With a limit of 7, an entry 6 days 23
	 * hours old has daysBetween 6 and stays; at 7 days it is removed.
	 */
	private void sweepInbox() {
		// Remove deleted or too old files
		Iterator<Row> iter = inbox.getAll();
		while( iter.hasNext() ) {
			Row row = iter.next();
			File dir = new File(getDocRoot(), (String)row.get(FIELD_DIR));
			// A removed folder is not looked up, as getTableFor would create it again
			Row fr = !dir.isDirectory() ? null : FileUtils.getRowFor(
					((Long)row.get(INBOX_FIELD_REF)), dir.getAbsolutePath());
			if( fr == null ) {
				// It's been deleted
				row.delete();
				continue;
			}
			// Remove file that's too old
			DateTime then = new DateTime( (Long)row.get(INBOX_FIELD_TIME) );
			DateTime now = DateTime.now();
			int daysBetween = Days.daysBetween(then, now).getDays();
			if( daysBetween >= Configuration.getInstance().getDaysToShowLatest() ) {
				row.delete();
			}
		}
		// The table is flushed once after the loop, and only then sorted by time.
		inbox.flush();
		// sort
		inbox.sort(INBOX_FIELD_TIME, false);
	}

	private Iterator<Row> getAccessibleBy(String user) {
		if( user == null || "anonymous".equals(user) ) {
			return null;
		}
		DefaultDataSource result = new DefaultDataSource("Recent Files ("+user+")", INBOX_DS_FIELDS,
				INBOX_DS_TYPES);
		Iterator<Row> iter = inbox.getAll();
		while( iter.hasNext() ) {
			Row row = iter.next();
			String dir = (String)row.get(FIELD_DIR);
			// Rows whose folder fails checkUserAccess for this user are left out of the result.
			if( !UserManager.getInstance().checkUserAccess( user, dir ) ) {
				continue;
			}
			Row fr = FileUtils.getRowFor((Long)row.get(INBOX_FIELD_REF),
					new File(getDocRoot(), (String)row.get(FIELD_DIR)).getAbsolutePath());
			if( fr != null ) {
				// The file-table row is copied into positions 1 to 7 after the folder, matching
				// INBOX_DS_FIELDS.
				Object[] data = new Object[INBOX_DS_FIELDS.length];
				Object[] fileData = fr.getData();
				data[0] = dir;	// Files from the inbox save the relative directory separately
				for( int i=0; i<fileData.length;i++) {
					data[i+1] = fileData[i];
				}
				result.append(data);
			}
		}
		return result.getAll();
	}

	public synchronized void addToInbox(long ref, File dir) {
		if( inbox == null ) {
			initInbox();
		}
		// Rows are not deduplicated: adding the same reference twice keeps two rows with different
		// times. A null folder is stored as the separator, the relative path of the document root.
		inbox.append( new Object[] { new Long(System.currentTimeMillis()), new Long(ref),
				dir == null ? File.separator : FileUtils.getRelativeDir(getDocRoot(), dir) });
		// Persist immediately
		inbox.flush();
	}

	/**
	 * Recycle folders whose name is not a number get the current time as their deletion time.
	 * Inside each, subfolders are listed as entries with reference -1 and revision 0, then the
	 * folder's file table adds only the latest revision of each file name.
	 */
	public Iterator<Row> getRecycledContent(String user) {
		if( user == null || "anonymous".equals(user) ) {
			return null;
		}
		DefaultDataSource result = new DefaultDataSource( "Recycled Files ("+user+")", BIN_FIELDS,
				BIN_TYPES );
		File bin = getRecycleBin();
		File[] recycleDirs = bin.listFiles();
		if( recycleDirs == null ) {
			return null;
		}
		for( int i=0; i<recycleDirs.length; i++ ) {
			if( !recycleDirs[i].isDirectory() ) {
				continue;
			}
			if( DMSUtils.isSystemDirectory(recycleDirs[i]) ) {
				continue;
			}

			long timeDeleted;
			try {
				timeDeleted = new Long(recycleDirs[i].getName());
			} catch( NumberFormatException e ) {
				timeDeleted = System.currentTimeMillis();
			}

			// Add subfolders
			File[] recycledContent = recycleDirs[i].listFiles();
			for( File deleted : recycledContent ) {
				if( !deleted.isDirectory() ) {
					continue;
				}
				// The original folder falls back to the separator, meaning the document root.
				String od = FileUtils.readOriginalDir(recycleDirs[i]);
				if( od == null ) {
					od = File.separator;
				}
				result.append(new Object[] { FileUtils.getRelativeDir(getDocRoot(), recycleDirs[i]),
								od, timeDeleted, new Long(-1),
								deleted.getName(), 0,
								deleted.lastModified(), "", "", "" });
			}

			// recycle folder contains table data
			DataSource ds = getTableFor(recycleDirs[i]);
			// The table came from getTableFor, which indexes a recycle folder lacking a table file
			// and caches the result.
			int revIdx = ds.getFieldIndex(FIELD_REVISION);
			Iterator<Row> iter = ds.getAll();
			while( iter.hasNext() ) {
				Row fr = iter.next();
				if( fr == null ) {
					continue;
				}
				Object[] fileData = fr.getData();
				String currentFile = (String)fileData[ds.getFieldIndex(FIELD_FILE)];
				// Latest existing revision of this file name
				int rev = FileUtils.getNextRev(ds, currentFile) - 1;
				// If getNextRev yields 4 for "a.txt", rev is 3: rows with revision 1 or 2 are
				// skipped and revision 3 is listed.
				if( (Integer)fileData[revIdx] < rev ) {
					// This is not one of the most current revisions
					continue;
				}
				Object[] data = new Object[BIN_FIELDS.length];
				String od = FileUtils.readOriginalDir(recycleDirs[i]);
				if( od == null ) {
					od = File.separator;
				}
				data[0] = FileUtils.getRelativeDir(getDocRoot(), recycleDirs[i]);
				data[1] = od;
				data[2] = timeDeleted;
				// File columns land in positions 3 to 9, after the recycle folder, the original
				// folder and the deletion time.
				for( int j=0; j<fileData.length; j++ ) {
					data[j+3] = fileData[j];
				}
				result.append(data);
			}
		}
		// sort
		result.sort(BIN_FIELD_TIME_DELETED, false);
		return result.getAll();
	}

	// Methods related to disk space used

	private long sizeOnDisk = 0;
	/**
	 * Zero means no size has been computed yet; both getSizeOnDisk and calculateSize test for it.
	 */
	private volatile long lastSizeCalcTime = 0L;
	/**
	 * 15 × 60 × 1000 = 900000 milliseconds.
	 */
	private long SIZE_RECALC_PERIOD = 15L * 60L * 1000L;	// 15 minutes
	private AtomicBoolean isRebuilding = new AtomicBoolean(false);

	/**
	 * Only a call made before any result exists computes the size itself; afterwards it returns
	 * whatever calculateSize last stored.
	 */
	public long getSizeOnDisk() {
		logger.debug("Called getSizeOnDisk()");
		if( lastSizeCalcTime == 0L ) {
			calculateSize();
		}
		return sizeOnDisk;
	}

	private long calculateSize() {
		// While a calculation is running, other callers skip it and return the old value, except
		// before the first result, when they wait on the lock instead. Inside the lock the size is
		// recomputed only if more than one period has passed: with the last run at minute 0, a
		// call at minute 10 returns the old value and one at minute 16 recomputes.
		if( !isRebuilding.get() || lastSizeCalcTime == 0L ) {
			// skip while another calculation is running, unless never calculated before
			synchronized(this) {
				long currTime = System.currentTimeMillis();
				if( currTime - lastSizeCalcTime > SIZE_RECALC_PERIOD ) {
					isRebuilding.set(true);
					// The stored total is the document root size plus the configuration root size.
					long s = FileUtils.getSize(getDocRoot());
					s += FileUtils.getSize(new File(Configuration.getInstance().getConfigRoot()));
					sizeOnDisk = s;
					lastSizeCalcTime = System.currentTimeMillis();
					isRebuilding.set(false);
				}
			}
		}
		return sizeOnDisk;
	}

	/**
	 * How often this runs is up to the caller; calls closer together than the period leave the
	 * stored size unchanged.
	 */
	@Override
	public void runPeriodically() {
		calculateSize();
	}
}
