/*
 * Keeps each user's bookmarked files and folders as rows of user id, file name and relative folder
 * in one binary table, which is loaded or created when the singleton is built. The add, remove and
 * isFavorite methods all go through getRow, which turns a file reference into a file name inside
 * the folder and scans that user's rows for a match. A reference of -1 stands for the folder
 * itself and is stored with an empty file name. getFavoritesFor joins each bookmark with its
 * folder's file table into a display table and deletes bookmarks whose target is gone.
 */
package com.welsatix.dms;

import com.welsatix.commons.db.BinaryFileConnector;
import com.welsatix.commons.db.DataSourceUtils;
import com.welsatix.commons.db.DefaultDataSource;
import com.welsatix.commons.db.Row;

import java.io.File;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class FavoritesManager {
	private static final Logger logger = Logger.getLogger(FavoritesManager.class);
	private static final String FAVORITES_FILE = "favorites.dat";
	public static final String FIELD_ID = "id";
	public static final String FIELD_FILE = "file";
	public static final String FIELD_DIR = "dir";

	private static final String[] FAVORITES_FIELDS = { FIELD_ID, FIELD_FILE, FIELD_DIR }; 
	private static final Class<?>[] FAVORITES_TYPES = { String.class, String.class, String.class };

	// Used for displaying users' favorites; has one extra field "dir" at the beginning
	// representing the folder of the favorite
	public static final String[] LIST_FIELDS = { FileManager.FIELD_DIR, FileManager.FIELD_REF0,
									FileManager.FIELD_FILE, FileManager.FIELD_REVISION,
									FileManager.FIELD_DATE, FileManager.FIELD_AUTHOR,
									FileManager.FIELD_COMMENT,	FileManager.FIELD_FILE0 };
	/**
	 * Parallel to LIST_FIELDS; after the leading folder column the types follow FileManager.TYPES
	 * in order, because getFavoritesFor copies a file-table row into positions 1 to 7.
	 */
	public static final Class<?>[] LIST_TYPES = { String.class, Long.class,
										String.class, Integer.class,
										Long.class, String.class,
										String.class, String.class }; 

	private static final FavoritesManager instance = new FavoritesManager();
	private DefaultDataSource ds;

	/**
	 * A missing file and a file that cannot be loaded both end with an empty table; the binary
	 * connector is attached in either case, so the table stays bound to the same favorites file
	 * path.
	 */
	private FavoritesManager() {
		File file = getFavoritesFile();
		if( !file.exists() ) {
			ds = createDefaultFavoritesFile(file);
		} else {
			ds = DataSourceUtils.loadBinary(file);
			if( ds == null ) {
				logger.error("Could not load favorites file: "+file.getAbsolutePath());
				ds = createDefaultFavoritesFile(file);
			} else {
				logger.debug("Loaded favorites file: "+file.getAbsolutePath());
			}
		}
		ds.setConnector( new BinaryFileConnector(file, ds) );
		ds.setAutoFlushThreshold(1);
	}
	/**
	 * Builds only the empty three-column table and makes the parent folders; no row is added and
	 * the file itself is not touched here.
	 */
	private DefaultDataSource createDefaultFavoritesFile(File file) {
		DefaultDataSource ds = new DefaultDataSource( "Users", FAVORITES_FIELDS, FAVORITES_TYPES );
		File p = file.getParentFile();
		if( p != null ) {
			p.mkdirs();
		}
		logger.debug("Created default favorites file: "+file.getAbsolutePath());
		return ds;
	}

	public static FavoritesManager getInstance() { return instance; }

	public DefaultDataSource getDataSource() { return ds; }

	private File getFavoritesFile() {
		// The configured root is joined by plain string concatenation, so it needs a trailing
		// separator: "/cfg/" gives "/cfg/favorites.dat", while "/cfg" would give
		// "/cfgfavorites.dat".
		return new File( Configuration.getInstance().getConfigRoot() + FAVORITES_FILE );
	}

	public boolean add(String user, long ref, String dir) {
		if( getRow(user, ref, dir) != null ) {
			// Already added
			return false;
		}
		if( ref == -1 ) {
			ds.append( new Object[] {user, "", dir} );
		} else {
			// The folder is resolved against the document root and the reference is turned into
			// the stored name by the same steps getRow uses, so later lookups compare equal
			// strings.
			File fDir = new File( FileManager.getInstance().getDocRoot(), dir );
			String fn = FileUtils.getFileNameFor(ref, fDir.getAbsolutePath());
			ds.append( new Object[] {user, fn, dir} );
		}
		logger.debug("Added to the favorites of user \""+user+"\": ref "+ref+", directory "+dir);
		return true;
	}

	public boolean remove(String user, long ref, String dir) {
		Row row = getRow(user, ref, dir);
		if( row == null ) {
			// Not in favorites
			return false;
		}
		row.delete();
		logger.debug("Removed from the favorites of user \""+user+"\": ref "+ref+", directory "+dir);
		return true;
	}

	/**
	 * Matching is by stored file name and relative folder string, not by reference; a call for
	 * ("ann", -1, "a/b") finds the row {"ann", "", "a/b"}. The user's rows are scanned in turn and
	 * the first match is returned.
	 */
	private Row getRow(String user, long ref, String dir) {
		int idx1 = ds.getFieldIndex(FIELD_FILE);
		int idx2 = ds.getFieldIndex(FIELD_DIR);
		String fn;
		if( ref == -1 ) {
			fn = "";
		} else {
			File fDir = new File( FileManager.getInstance().getDocRoot(), dir );
			fn = FileUtils.getFileNameFor(ref, fDir.getAbsolutePath());
		}
		Iterator<Row> iter = ds.get(FIELD_ID, user);
		while( iter.hasNext() ) {
			Row row = iter.next();
			if( row.get(idx1).equals(fn) && row.get(idx2).equals(dir) ) {
				return row;
			}
		}
		return null;
	}

	public boolean isFavorite(String user, long ref, String dir) {
		return getRow(user, ref, dir) != null;
	}

	/**
	 * @param user
	 * @return null if no favorites for this user, an iterator of the favorites
	 *         containing the fields of {@link #LIST_FIELDS} otherwise
	 */
	public Iterator<Row> getFavoritesFor(String user) {
		// No rows for the user gives null rather than an empty iterator, so callers must test for
		// null.
		Iterator<Row> iter = ds.get(FIELD_ID, user);
		if( !iter.hasNext() ) {
			// No favorites set up for this user
			return null;
		}
		DefaultDataSource result = new DefaultDataSource("Favorites ("+user+")", LIST_FIELDS, LIST_TYPES);
		result.setOrderingField(FileManager.FIELD_DATE);
		result.setOrderAscending(false);
		while( iter.hasNext() ) {
			Row row = iter.next();
			String fileName = (String)(row.get(FIELD_FILE));
			String dirName = (String)(row.get(FIELD_DIR));
			File subd = new File(FileManager.getInstance().getDocRoot(), dirName);
			if( "".equals(fileName) ) {
				// this is a folder
				if( !subd.exists() ) {
					// It's been deleted
					row.delete();
				} else {
					// Folder entries fill the file columns with placeholders: reference -1, the
					// folder's own name as file name, revision 0, its last-modified time as date
					// and empty strings for the rest.
					result.append(new Object[] { dirName, -1l, subd.getName(), 0,
							subd.lastModified(), "", "", "" });
				}
			} else {
				// A removed folder is not looked up, as getTableFor would create it again
				Row fr = !subd.isDirectory() ? null : FileUtils.getRowFor(fileName, subd.getAbsolutePath());
				// The revision is stored under its own name, which may differ from the display name
				if( fr != null && new File(subd, (String)fr.get(FileManager.FIELD_FILE0)).exists() ) {
					// The file-table row follows FileManager.FIELDS, seven values, which land in
					// positions 1 to 7 after the folder name.
					Object[] fileData = fr.getData();
					Object[] data = new Object[LIST_FIELDS.length];
					data[0] = dirName;
					for( int j=0; j<fileData.length; j++) {
						data[j+1] = fileData[j];
					}
					result.append(data);
				} else {
					// It's been deleted
					row.delete();
				}
			}
		}
		return result.getAll();
	}
}
