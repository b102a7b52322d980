/*
 * Keeps named groups, each mapped to an array of directory strings, in a binary data file under
 * the config root. Reads go through a lazily built LinkedHashMap cache. Each write first loads a
 * fresh DataSource from the file, changes it, saves it, and only then updates the cache. reload
 * drops the cache so that the next read rebuilds it from the file. getInstance shares one manager,
 * while the public constructor can point a separate manager at another file.
 */
package com.welsatix.dms;

import com.welsatix.commons.db.DataSource;
import com.welsatix.commons.db.DataSourceUtils;
import com.welsatix.commons.db.Row;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

public class GroupManager {
	private static final String GROUPS_FILE = "groups.dat";
	private static final String FIELD_NAME = "name";
	private static final String FIELD_DIRECTORIES = "access";

	public class GroupAlreadyExists extends Exception {
		private static final long serialVersionUID = 1L;

		public GroupAlreadyExists(String name) {
			super("Групата '" + name + "' вече съществува.");
		}
	}

	public class GroupDoesntExist extends Exception {
		private static final long serialVersionUID = 1L;

		public GroupDoesntExist(String name) {
			super("Групата '" + name + "' не съществува.");
		}
	}

	public class InvalidGroupNameException extends Exception {
		private static final long serialVersionUID = 1L;

		public InvalidGroupNameException(String name) {
			super("Името '" + name + "' не е валидно.");
		}
	}

	private static final String[] GROUP_FIELDS = { FIELD_NAME, FIELD_DIRECTORIES };
	private static final Class<?>[] GROUP_TYPES = { String.class, String[].class };

	private static GroupManager instance;

	private File file;
	private LinkedHashMap<String, String[]> groups;

	public static GroupManager getInstance() {
		if (instance == null)
			instance = new GroupManager(new File(Configuration.getInstance().getConfigRoot() + GROUPS_FILE));
		return instance;
	}

	public GroupManager(File file) {
		this.file = file;
	}

	private File getFile() {
		return file;
	}

	private DataSource getDataSource() {
		// The file is read again on every call, and a null result, such as for a missing file,
		// produces an empty source with the two group columns.
		DataSource ds = DataSourceUtils.loadBinary(getFile());
		if (ds == null)
			ds = DataSourceUtils.createDefaultDataSource(getFile(), GROUP_FIELDS, GROUP_TYPES);
		return ds;
	}

	/**
	 * Columns 0 and 1 follow the GROUP_FIELDS order (name, access); if two rows share a name, the
	 * later row replaces the earlier one in the map.
	 */
	private LinkedHashMap<String, String[]> getGroupsCache() {
		if (groups != null)
			return groups;
		
		groups = new LinkedHashMap<String, String[]>();
		DataSource ds = getDataSource();
		Iterator<Row> iter = ds.getAll();
		while (iter.hasNext()) {
			Row row = iter.next();
			String name = (String) row.get(0);
			String[] directories = (String[]) row.get(1);
			groups.put(name, directories);
		}
		return groups;
	}
	
	public void reload() {
		groups = null;
	}

	public String[] listGroups() {
		String[] array = new String[getGroupsCache().size()];
		getGroupsCache().keySet().toArray(array);
		// The result is sorted in natural String order, not in the file's insertion order.
		Arrays.sort(array);
		return array;
	}

	public void clearGroups() {
		// Once the cache is dropped, the next read finds no file and starts from an empty default
		// source.
		getFile().delete();
		reload();
	}

	private void validateName(String name) throws InvalidGroupNameException {
		if (name != null) {
			name.trim();
			// The name needs at least one letter, combining mark, digit, space, dot, underscore or
			// hyphen and nothing else, so "Отдел 2_A" passes while "a/b", "" and null are
			// rejected.
			if (name.matches("[\\p{L}\\p{M}\\d ._-]+"))
				return;
		}
		throw new InvalidGroupNameException(name);
	}

	public void addGroup(String name, String[] directories) throws GroupAlreadyExists, InvalidGroupNameException {
		validateName(name);

		// The duplicate check uses the cache, so a name added to the file by another manager goes
		// undetected until reload.
		if (getGroupsCache().containsKey(name))
			throw new GroupAlreadyExists(name);

		DataSource ds = getDataSource();
		ds.append(new Object[] { name, directories });
		DataSourceUtils.saveBinary(ds, getFile());
		// The cache is updated only after saveBinary returns, so if the save throws, the cache
		// does not gain the group.
		getGroupsCache().put(name, directories);
		
		Logger.getLogger(getClass()).info(DMSUtils.formatUserAction("Added group " + name));
	}

	public String[] getGroupDirectories(String name) throws GroupDoesntExist {
		if (!getGroupsCache().containsKey(name))
			throw new GroupDoesntExist(name);

		return getGroupsCache().get(name);
	}

	public void editGroup(String name, String[] directories) throws GroupDoesntExist, InvalidGroupNameException {
		// An unknown name is delegated to addGroup, which does its own validation, so editing acts
		// as create-or-update.
		if (!getGroupsCache().containsKey(name)) {
			try {
				addGroup(name, directories);
			} catch (GroupAlreadyExists e) {
				// The cache was just seen to lack the name, so addGroup should never report it as
				// existing.
				assert(false): "Non-existing group actually exists";
			}
			return;
		}
		validateName(name);
		DataSource ds = getDataSource();
		Iterator<Row> iter = ds.get(FIELD_NAME, name);
		// The cache can be stale relative to the file, so a row missing on disk is still reported
		// as a missing group.
		if (!iter.hasNext())
			throw new GroupDoesntExist(name);

		Row row = iter.next();
		// Column 1 is the access (directories) field.
		row.set(1, directories);
		DataSourceUtils.saveBinary(ds, file);
		getGroupsCache().put(name, directories);
		
		Logger.getLogger(getClass()).info(DMSUtils.formatUserAction("Modified group " + name));
	}

	public void deleteGroup(String name) throws GroupDoesntExist {
		if (!getGroupsCache().containsKey(name))
			throw new GroupDoesntExist(name);
		
		DataSource ds = getDataSource();
		Iterator<Row> iter = ds.get(FIELD_NAME, name);
		if (!iter.hasNext())
			throw new GroupDoesntExist(name);
		// Only the first row matching the name is deleted.
		iter.next().delete();
		DataSourceUtils.saveBinary(ds, file);
		getGroupsCache().remove(name);

		Logger.getLogger(getClass()).info(DMSUtils.formatUserAction("Deleted group " + name));
	}
}
