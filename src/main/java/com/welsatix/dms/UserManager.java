package com.welsatix.dms;

import com.welsatix.commons.Lang;
import com.welsatix.commons.db.BinaryFileConnector;
import com.welsatix.commons.db.DataSource;
import com.welsatix.commons.db.DataSourceUtils;
import com.welsatix.commons.db.DefaultDataSource;
import com.welsatix.commons.db.Row;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * The user manager takes care of the task of controlling user access to the
 * document management system. At this stage we are using a file to store the
 * user list and access information. The file is persisted in binary format.
 *
 */
public class UserManager {
	private static final Logger logger = Logger.getLogger(UserManager.class);
	
	private static final String USERS_FILE = "users.dat";
	
	// table fields 
	public static final String FIELD_ID = "id";
	public static final String FIELD_PASS = "pass";
	public static final String FIELD_LEVEL = "level";
	public static final String FIELD_NAME = "name";
	public static final String FIELD_EMAIL = "email";
	public static final String FIELD_PHONE = "phone";
	public static final String FIELD_PAGE = "page";
	public static final String FIELD_CSS = "css";
	public static final String FIELD_GROUP = "group";
	public static final String FIELD_HOME = "home";
	public static final String FIELD_PICTURE = "picture";
	public static final String FIELD_ADDRESS = "address";
	public static final String FIELD_MODULES = "modules"; // visible modules
	public static final String FIELD_LOCALE = "locale";
	
	private static final String[] USER_FIELDS = {FIELD_ID,FIELD_PASS,
		FIELD_LEVEL, FIELD_NAME, FIELD_EMAIL, FIELD_PHONE, FIELD_ADDRESS, FIELD_PAGE, FIELD_CSS,
		FIELD_GROUP, FIELD_HOME, FIELD_PICTURE, FIELD_MODULES, FIELD_LOCALE};
	private static final Class<?>[] USER_TYPES = {String.class, String.class, Integer.class,
		String.class, String.class, String.class, String.class, String.class, String.class,
		String.class, String.class, String.class, String.class, String.class};
	
	// singleton
	private static final UserManager instance = new UserManager();
	
	private DefaultDataSource ds;
	
	/**
	 * Singleton - private constructor
	 */
	private UserManager() {
		File file = getUsersFile();
		if (!file.exists()) {
			ds = createDefaultUsersFile(file);
		} else {
			ds = DataSourceUtils.loadBinary(file);
			if (ds == null) {
				logger.error("Could not load users file: " + file.getAbsolutePath());
				ds = createDefaultUsersFile(file);
			} else {
				logger.debug("Loaded users file: " + file.getAbsolutePath());
				// Fields added after older users files were written are appended when missing, so
				// files from earlier versions still load.
				String[] newFields = {FIELD_ADDRESS, FIELD_MODULES, FIELD_LOCALE};
				Class<?>[] newTypes = {String.class, String.class, String.class};
				for (int i = 0; i< newFields.length; i++) {
					if (ds.getFieldIndex(newFields[i]) == -1) {
						ds.addField(newFields[i], newTypes[i]);
						logger.debug("Added field to users file: " + newFields[i]);
					}
				}
			}
		}
		// The connector is attached only after ds is settled, and a threshold of 1 persists every
		// change immediately.
		ds.setConnector(new BinaryFileConnector(file,ds));
		ds.setAutoFlushThreshold(1);
	}

	/**
	 * Create the default users file 
	 */
	private DefaultDataSource createDefaultUsersFile(File file) {
		DefaultDataSource ds = new DefaultDataSource("Users",USER_FIELDS,USER_TYPES);
		File p = file.getParentFile();
		if (p != null) p.mkdirs();
		logger.debug("Created default users file: " + 
				file.getAbsolutePath());
		return ds;
	}
	
	/**
	 * Getter for singleton instance
	 */
	public static UserManager getInstance() {
		return instance;
	}
	
	/**
	 * Resolves the data source that is produced by the content of the users
	 * file and returns the user table. The users file is backed by the
	 * DefaultDataSource implementation of the generic DataSource interface.
	 */
	public DefaultDataSource getDataSource() {
		return ds;
	}
	
	/**
	 * @return the user file which resides in the web application's
	 * configuration directory
	 */
	private File getUsersFile() {
		return new File(Configuration.getInstance().getConfigRoot() + USERS_FILE);
	}
	
	/**
	 * @return true if the current user has been authenticated
	 */
	public boolean isUserAuthenticated() {
		return DMSUtils.getContext().getSession().getAttribute("authenticated") != null;
	}
	
	/**
	 * Change the authentication status of the current user
	 * @param isAuthenticated true if user is authenticated
	 */
	public void setUserAuthenticated(boolean isAuthenticated) {
		DMSUtils.getContext().getSession().setAttribute("authenticated", 
				isAuthenticated ? Boolean.valueOf(true) : null );
	}
	
	/**
	 * @return the ID of the current user if the user has been authenticated
	 */
	public String getCurrentUser() {
		return DMSUtils.getUser();
	}

	/**
	 * @return get the data row that corresponds to a user ID
	 */
	public Row getUserRow(String id) {
		return ds.getFirst(FIELD_ID, id);
	}
	
	/**
	 * @return an iterator through all the registered users 
	 */
	public Iterator<Row> getUsers() {
		return ds.getAll();
	}

	/**
	 * Deletes an existing user
	 */
	public boolean deleteUser(String id) {
		Row user = ds.getFirst(FIELD_ID, id);
		if (user == null) return false;
		return user.delete();
	}

	/**
	 * @return the display name of the user with the given ID, or the ID
	 * itself if the user is unknown or has an empty name
	 */
	public String getUserName(String id) {
		Row user = ds.getFirst(FIELD_ID, id);
		// An unknown user or an empty name falls back to the ID; a null name is returned as null.
		if (user == null || "".equals(user.get(FIELD_NAME))) return id;
		else return (String)user.get(FIELD_NAME);
	}
	
	/**
	 * @return the user locale which represents the preferred environment for
	 * the UI and potentially other resources. This is a free string. If the
	 * user is not known, null will be returned.
	 */
	public String getUserLocale(String id) {
		Row user = ds.getFirst(FIELD_ID, id);
		if (user == null) return null;
		else return (String)user.get(FIELD_LOCALE);
	}

	/**
	 * @param id the user ID string
	 * @return the list of groups that the user is member of
	 */
	public String[] getUserGroups(String id) {
		return getUserGroups(ds.getFirst(FIELD_ID, id));
	}
	
	/**
	 * @param user the row which contains information for the particular user
	 * @return the list of groups that the user is member of
	 */
	public String[] getUserGroups(Row user) {
		if (user == null) return null;
		return DMSUtils.split((String)user.get(FIELD_GROUP),":");
	}

	/**
	 * Goes through all the groups the user belongs to and returns a set that
	 * contains all the directories that the groups have access to.
	 * 
	 * @param id user ID
	 * @return the set of directories the user has access to
	 */
	public String[] getUserDirectories(String id) {
		HashSet<String> dirs = new HashSet<String>();
		Row user = ds.getFirst(FIELD_ID, id);
		// Assumes the user exists; an unknown id throws NullPointerException here.
		String home = (String)user.get(FIELD_HOME);
		if (home != null && !home.isEmpty()) dirs.add(home);
		// Assumes DMSUtils.split returns an array even when the user has no group value; a null
		// result would fail the loop.
		String[] groups = getUserGroups(user);
		for (String group : groups) {
			try {
				for (String dir : GroupManager.getInstance().getGroupDirectories(group)) {
					if (!new File(Configuration.getInstance().getDocRoot(),dir).exists())
						continue; // dir removed after being associated with the group
					Iterator<String> iter = dirs.iterator();
					// root dirs always have priority over their children
					while (iter.hasNext()) {
						String currDir = iter.next();
						if (isWithin(currDir, dir)) {
							iter.remove();
						} else if (isWithin(dir, currDir)) {
							// set to null so that a child of this intended element is not added
							dir = null;
							break;
						}
					}
					if (dir != null) {
						dirs.add(dir);
					}
				}
			} catch (GroupManager.GroupDoesntExist ex) {
				continue; // the group was removed
			}
		}
		// Sorted so the result has a stable order, since the HashSet has none.
		String[] stringDirs = dirs.toArray(new String[dirs.size()]);
		Arrays.sort(stringDirs);
		return stringDirs;
	}

	/**
	 * @return true if dir is root or lies below it; "/docs2" is not below "/docs"
	 */
	private static boolean isWithin(String dir, String root) {
		return dir.equals(root) || dir.startsWith(root.endsWith("/") ? root : root + "/");
	}

	/**
	 * @return true if user has access to the folder with the given name
	 * according to the groups that he/she belongs to
	 */
	public boolean checkUserAccess(String id, String dir) {
		return checkUserAccess(id,dir,getUserDirectories(id));
	}	
	
	/**
	 * @return true if user has access to the folder with the given name
	 * according to the groups that he/she belongs to
	 */
	public boolean checkUserAccess(String id, String dir, String[] roots) {
		if (dir == null) return false;
		// in case the user tries to get just past the folder boundaries
		String baseDir = Configuration.getInstance().getDocRoot();
		// Normalising removes ".." segments before the prefix test, so a path like "x/../../y"
		// cannot climb above a root.
		String absPath = new File(baseDir,dir).getAbsoluteFile().toPath().normalize().toString();
		for (String root : roots) {
			File rootDir = new File(baseDir,root);
			String rootPath = rootDir.getAbsoluteFile().toPath().normalize().toString();
			// The trailing separator stops root "docs" from also granting "docs2"; an exact match
			// grants the root itself.
			if (absPath.equals(rootPath) || absPath.startsWith(rootPath + File.separator)) return true;
		}
		return false;
	}
	
	/**
	 * Returns the table that corresponds to files in the given folder, or null
	 * if the given user has no access to the folder.
	 */
	public DataSource getTableFor(String id, String dir) {
		// each file is kept in the table that pertains to the groups that the
		// user is member of
		boolean hasAccess = checkUserAccess(id,dir);
		// Without access, null is returned before any table lookup.
		if (!hasAccess) return null;
		// get the virtual user data source
		File f = new File(FileManager.getInstance().getDocRoot(),dir);
		return FileManager.getInstance().getTableFor(f);
	}
	
	/**
	 * @return a string that encodes a user.
	 */
	public static String encodeUser(String user) {
		return "user(" + user + ")";
	}
	
	/**
	 * @return the user entity encoded in the string
	 */
	public static String decodeUser(String user) {
		return decode(user,"user(",")");
	}

	/**
	 * @return the string that represents the user that will be shown to the
	 * user
	 */
	public static String displayUser(String user) {
		return UserManager.getInstance().getUserName(user);
	}
	
	/**
	 * @return a string that encodes a group.
	 */
	public static String encodeGroup(String group) {
		return "group(" + group + ")";
	}
	
	/**
	 * @return the group entity encoded in the string
	 */
	public static String decodeGroup(String group) {
		return decode(group,"group(",")");
	}
	
	public static String displayGroup(String group) {
		Lang lang = DMSUtils.getLang();
		return group + " " + lang.get("dmsutils.group");
	} 
	
	private static String decode(String message, String prefix, String suffix) {
		// Only a string with both the prefix and the suffix decodes; anything else yields null. A
		// null message throws NullPointerException.
		if (message.startsWith(prefix) && message.endsWith(suffix)) {
			return message.substring(prefix.length(),message.length() - suffix.length());
		} else {
			return null;
		}
	}
	
	/**
	 * @return the representation of the encoded user or group to show
	 * to the current user.
	 */
	public static String displayEncodedUserOrGroup(String userOrGroup) {
		// User encoding is tried first; a value that decodes as neither user nor group gives null.
		String user = decodeUser(userOrGroup);
		if (user != null) {
			return displayUser(user);
		}
		String group = decodeGroup(userOrGroup);
		if (group != null) {
			return displayGroup(group);
		}
		return null;
	}
	
	/**
	 * @return the representation of the encoded users or groups to show to the
	 * current user.
	 */
	public static String[] displayEncodedUsersOrGroups(String[] usersOrGroups) {
		if (usersOrGroups == null) return new String[0];
		Lang lang = DMSUtils.getLang();
		String[] result = new String[usersOrGroups.length];
		for (int index = 0; index < usersOrGroups.length; index++) {
			String value = usersOrGroups[index];
			// The literal "*" stands for everyone and is shown with the localized "all" label.
			result[index] = "*".equals(value) ?
					lang.get("dmsutils.all") :
					UserManager.displayEncodedUserOrGroup(value);
		}
		return result;
	}
}
