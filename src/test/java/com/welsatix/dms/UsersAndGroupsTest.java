/*
 * Checks users and groups against files under the shared test root. Users are appended straight to
 * UserManager's data source, then read back through UserManager and by reloading config/users.dat.
 * Groups go through GroupManager and are re-read from config/groups.dat by a fresh instance. Both
 * managers are singletons shared by every test in the class, so each test uses its own user and
 * group names. Access combines the folders of a user's groups, which addGroup creates under docs,
 * with an optional home folder.
 */
package com.welsatix.dms;

import static org.junit.Assert.*;

import com.welsatix.commons.db.DataSource;
import com.welsatix.commons.db.DataSourceUtils;
import com.welsatix.commons.db.Row;

import java.io.File;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class UsersAndGroupsTest {
	private static File root;

	@BeforeClass
	public static void setUp() throws Exception {
		root = TestRoots.create();
	}

	/**
	 * Rows are positional, 14 columns: the level 1 sits third, the colon-separated group list
	 * tenth, the home folder eleventh and the locale "bg" last, as getUserLocale reads it back.
	 */
	private static void addUser(String id, String groups, String home) {
		UserManager.getInstance().getDataSource().append(new Object[] { id, "secret", 1, "Name " + id,
				"", "", "", "", "", groups, home, "", "", "bg" });
	}

	private static void addGroup(String name, String... dirs) throws Exception {
		// Each group folder is created under root/docs before the group is added. One test deletes
		// such a folder to show that missing folders are dropped.
		for (String dir : dirs) new File(root, "docs" + dir).mkdirs();
		GroupManager.getInstance().addGroup(name, dirs);
	}

	@Test
	public void usersPersistAcrossReload() {
		addUser("ann", "staff:sales", "");
		// Loading the file from disk shows that the append persisted without any explicit save.
		DataSource ds = DataSourceUtils.loadBinary(new File(root, "config/users.dat"));
		Row row = ds.getFirst(UserManager.FIELD_ID, "ann");
		assertEquals("Name ann", row.get(UserManager.FIELD_NAME));
		assertEquals("staff:sales", row.get(UserManager.FIELD_GROUP));
		assertEquals(1, row.get(UserManager.FIELD_LEVEL));
		UserManager um = UserManager.getInstance();
		assertEquals("Name ann", um.getUserName("ann"));
		assertEquals("bg", um.getUserLocale("ann"));
		// "staff:sales" is split on ':' with the order kept.
		assertArrayEquals(new String[] { "staff", "sales" }, um.getUserGroups("ann"));
	}

	@Test
	public void accessOnlyBelowGroupFolders() throws Exception {
		addGroup("eng", "/eng");
		addUser("bob", "eng", "");
		UserManager um = UserManager.getInstance();
		assertTrue(um.checkUserAccess("bob", "/eng"));
		assertTrue(um.checkUserAccess("bob", "/eng/specs/v1"));
		assertFalse(um.checkUserAccess("bob", "/other"));
		// A path that starts with /eng but climbs out through ".." is refused, and "/eng2" is
		// refused too, so the prefix match stops at folder boundaries.
		assertFalse(um.checkUserAccess("bob", "/eng/../other"));
		assertFalse(um.checkUserAccess("bob", "/eng2"));
		// getTableFor returns null where the user has no access and a table below a permitted
		// folder.
		assertNull(um.getTableFor("bob", "/other"));
		assertNotNull(um.getTableFor("bob", "/eng/specs"));
	}

	@Test
	public void userDirectoriesKeepOutermostFolders() throws Exception {
		// The expected result is "/home/cid", "/proj", "/proj2". /proj/a is nested in /proj and is
		// collapsed, "gone" loses its folder and "nosuch" is not a group, so both are dropped, and
		// the home folder comes first.
		addGroup("proj", "/proj", "/proj/a");
		addGroup("proj2", "/proj2");
		addGroup("gone", "/gone");
		new File(root, "docs/gone").delete();
		addUser("cid", "proj:proj2:gone:nosuch", "/home/cid");
		UserManager um = UserManager.getInstance();
		assertArrayEquals(new String[] { "/home/cid", "/proj", "/proj2" }, um.getUserDirectories("cid"));
		assertTrue(um.checkUserAccess("cid", "/proj2/x"));
		assertTrue(um.checkUserAccess("cid", "/home/cid"));
		// dan gets /proj/b, /proj and home /proj/c. Both other folders lie under /proj, so only
		// "/proj" remains.
		addGroup("projb", "/proj/b");
		addUser("dan", "projb:proj", "/proj/c");
		assertArrayEquals(new String[] { "/proj" }, um.getUserDirectories("dan"));
	}

	@Test
	public void groupsPersistInGroupsFile() throws Exception {
		GroupManager gm = GroupManager.getInstance();
		gm.addGroup("sales", new String[] { "/sales", "/shared" });
		// A new GroupManager built on the same file proves that the group was written to disk.
		GroupManager reread = new GroupManager(new File(root, "config/groups.dat"));
		assertArrayEquals(new String[] { "/sales", "/shared" }, reread.getGroupDirectories("sales"));
		try {
			// A duplicate name throws GroupAlreadyExists and leaves the stored folders unchanged.
			gm.addGroup("sales", new String[] { "/x" });
			fail("duplicate group added");
		} catch (GroupManager.GroupAlreadyExists e) {
			assertArrayEquals(new String[] { "/sales", "/shared" }, gm.getGroupDirectories("sales"));
		}
		// Cyrillic letters, spaces, hyphens, underscores and dots are accepted. ':' is rejected,
		// the same character that separates groups in the user rows above.
		gm.addGroup("Търговски отдел", new String[0]);
		gm.addGroup("IT-support_2.0", new String[0]);
		try {
			gm.addGroup("Продажби:Пловдив", new String[] { "/x" });
			fail("group name with ':' added");
		} catch (GroupManager.InvalidGroupNameException e) {
		}
	}

	@Test
	public void editedAndDeletedGroupsPersist() throws Exception {
		GroupManager gm = GroupManager.getInstance();
		gm.addGroup("hr", new String[] { "/hr" });
		gm.addGroup("ops", new String[] { "/ops" });
		gm.editGroup("hr", new String[] { "/hr", "/pay" });
		// editGroup on a name that does not exist creates it, as the re-read below expects.
		gm.editGroup("new", new String[] { "/new" });
		gm.deleteGroup("ops");
		GroupManager reread = new GroupManager(new File(root, "config/groups.dat"));
		assertArrayEquals(new String[] { "/hr", "/pay" }, reread.getGroupDirectories("hr"));
		assertArrayEquals(new String[] { "/new" }, reread.getGroupDirectories("new"));
		assertFalse(Arrays.asList(reread.listGroups()).contains("ops"));
		try {
			// A second delete of the same group throws GroupDoesntExist.
			gm.deleteGroup("ops");
			fail("deleted twice");
		} catch (GroupManager.GroupDoesntExist e) {
		}
	}
}
