/*
 * Tests file management on the document root. It covers uploads registered as revisions in each
 * folder's table, copies, moves, recycling and restoring, which latest files each group may see,
 * favorites, and size on disk. Helpers write files, register them for user "ann", open folder
 * tables, and bind a mocked request so the current user can be chosen. All tests share the
 * singletons and document root, so each works in its own folder.
 */
package com.welsatix.dms;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import com.welsatix.commons.db.DataSource;
import com.welsatix.commons.db.Row;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.Test;

public class FilesTest {
	private static File root;
	private static File docs;

	@BeforeClass
	public static void setUp() throws Exception {
		root = TestRoots.create();
		docs = FileManager.getInstance().getDocRoot();
	}

	private static File write(File dir, String name, String text) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private static long upload(File dir, String name, String display, String text) throws Exception {
		table(dir);
		// Opens the folder's table before registering; the display name may differ from the stored
		// name, and the new row's ref is returned.
		return FileUtils.registerFile(write(dir, name, text), display, "ann", "");
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	private static DataSource table(File dir) {
		return FileManager.getInstance().getTableFor(dir);
	}

	private static List<Row> list(Iterator<Row> iter) {
		List<Row> rows = new ArrayList<Row>();
		while (iter != null && iter.hasNext()) rows.add(iter.next());
		return rows;
	}

	private static long size(File dir) throws Exception {
		try (Stream<Path> paths = Files.walk(dir.toPath())) {
			return paths.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
		}
	}

	private static void bind(String user) {
		HttpServletRequest request = mock(HttpServletRequest.class);
		HttpSession session = mock(HttpSession.class);
		// The mock returns the same session for any getSession argument, and that session returns
		// the given user; callers clear the binding with setContext(null).
		when(request.getSession(anyBoolean())).thenReturn(session);
		when(session.getAttribute(DMSUtils.SESSION_USER)).thenReturn(user);
		DMSUtils.setContext(request);
	}

	@Test
	public void uploadsOfOneNameBecomeRevisions() throws Exception {
		File dir = new File(docs, "rev");
		long r0 = upload(dir, "a.txt", "a.txt", "one");
		// A different stored file under the same display name a.txt becomes revision 1 of it.
		long r1 = FileUtils.registerFile(write(dir, "a1.txt", "two"), "a.txt", "ann", "second");
		// After the table is removed and opened again, both rows must still be there.
		assertTrue(FileManager.getInstance().removeTableFor(dir));
		DataSource ds = table(dir);
		assertEquals(2, ds.size());
		assertEquals(0, ds.getFirst(FileManager.FIELD_REF0, r0).get(FileManager.FIELD_REVISION));
		// Looking up by display name gives the latest revision, here r1 with its comment.
		Row latest = FileUtils.getRowFor("a.txt", dir.getAbsolutePath());
		assertEquals(r1, latest.get(FileManager.FIELD_REF0));
		assertEquals(1, latest.get(FileManager.FIELD_REVISION));
		assertEquals("second", latest.get(FileManager.FIELD_COMMENT));
		assertEquals("two", read(FileUtils.getFileFor(r1, dir.getAbsolutePath())));
	}

	@Test
	public void copyGetsUniqueName() throws Exception {
		File src = new File(docs, "copysrc");
		File dest = new File(docs, "copydest");
		long ref = upload(src, "c.txt", "c.txt", "source");
		// dest already holds c.txt, so the copy must be named c(1).txt. The existing file keeps
		// its content, and the source row stays unchanged.
		upload(dest, "c.txt", "c.txt", "present");
		assertTrue(FileUtils.copyRevision(ref, src.getAbsolutePath(), dest.getAbsolutePath()));
		Row copy = FileUtils.getRowFor("c(1).txt", dest.getAbsolutePath());
		assertEquals("source", read(new File(dest, (String) copy.get(FileManager.FIELD_FILE0))));
		assertEquals("present", read(new File(dest, "c.txt")));
		Row orig = FileUtils.getRowFor(ref, src.getAbsolutePath());
		assertEquals("c.txt", orig.get(FileManager.FIELD_FILE));
		assertEquals("c.txt", orig.get(FileManager.FIELD_FILE0));
	}

	@Test
	public void folderWithoutTableIsIndexed() throws Exception {
		File dir = new File(docs, "plain");
		// These files are written without registering them; opening the table must index both as
		// revision 0 by admin, skip the subfolder and write the table file.
		write(dir, "x.txt", "x");
		write(dir, "y.txt", "y");
		new File(dir, "sub").mkdirs();
		DataSource ds = table(dir);
		assertEquals(2, ds.size());
		Row row = ds.getFirst(FileManager.FIELD_FILE, "y.txt");
		assertEquals("y.txt", row.get(FileManager.FIELD_FILE0));
		assertEquals(0, row.get(FileManager.FIELD_REVISION));
		assertEquals("admin", row.get(FileManager.FIELD_AUTHOR));
		assertTrue(new File(dir, FileManager.TABLE_NAME).exists());
	}

	@Test
	public void copyDirKeepsNestedFolders() throws Exception {
		File src = new File(docs, "tree");
		upload(new File(src, "sub"), "n.txt", "n.txt", "nested");
		File dest = new File(docs, "treecopy");
		dest.mkdirs();
		// copyDir places src under dest as "tree" together with its tables, so the nested row is
		// found; moveDir then removes the source.
		assertTrue(FileUtils.copyDir(src, dest));
		File copy = new File(dest, "tree/sub");
		assertEquals("nested", read(new File(copy, "n.txt")));
		assertNotNull(FileUtils.getRowFor("n.txt", copy.getAbsolutePath()));

		File moved = new File(docs, "treemoved");
		moved.mkdirs();
		assertTrue(FileUtils.moveDir(src, moved));
		assertFalse(src.exists());
		assertEquals("nested", read(new File(moved, "tree/sub/n.txt")));
	}

	@Test
	public void recycledFileIsListedAndRestored() throws Exception {
		File dir = new File(docs, "bin");
		long ref = upload(dir, "r.txt", "r.txt", "v0");
		upload(dir, "r1.txt", "r.txt", "v1");
		// Recycling ref 0 takes r.txt out of the folder, and the bin must list it once, at
		// revision 1, with its original folder given relative to the document root.
		assertTrue(FileUtils.recycleFile(ref, dir.getAbsolutePath()));
		assertNull(FileUtils.getRowFor("r.txt", dir.getAbsolutePath()));
		assertFalse(new File(dir, "r.txt").exists());
		Row binned = null;
		for (Row row : list(FileManager.getInstance().getRecycledContent("ann")))
			if ("r.txt".equals(row.get(FileManager.FIELD_FILE))) {
				assertNull("one row per file", binned);
				binned = row;
			}
		assertEquals("/bin", binned.get(FileManager.BIN_FIELD_ORIGINAL_DIR));
		assertEquals(1, binned.get(FileManager.FIELD_REVISION));
		// The bin row's folder is relative to the document root. Restoring from it brings v1 back,
		// makes the next revision 2 and removes that bin folder.
		File rDir = new File(docs, (String) binned.get(FileManager.FIELD_DIR));
		assertTrue(FileUtils.restoreFile((Long) binned.get(FileManager.FIELD_REF0), rDir.getAbsolutePath()));
		assertEquals(2, FileUtils.getNextRev(table(dir), "r.txt"));
		Row back = FileUtils.getRowFor("r.txt", dir.getAbsolutePath());
		assertEquals("v1", read(new File(dir, (String) back.get(FileManager.FIELD_FILE0))));
		assertFalse(rDir.exists());
	}

	@Test
	public void recycledFolderTreeLeavesItsPlace() throws Exception {
		File dir = new File(docs, "old");
		upload(dir, "o.txt", "o.txt", "o");
		upload(new File(dir, "sub"), "s.txt", "s.txt", "s");
		upload(new File(dir, "sub/deep"), "d.txt", "d.txt", "d");
		assertTrue(FileUtils.recycleDir(dir.getAbsolutePath()));
		FileManager.getInstance().getLatest();
		assertFalse(dir.exists());
		List<String> origins = new ArrayList<String>();
		for (Row row : list(FileManager.getInstance().getRecycledContent("ann")))
			origins.add(row.get(FileManager.BIN_FIELD_ORIGINAL_DIR) + "/" + row.get(FileManager.FIELD_FILE));
		assertTrue(origins.contains("/old/o.txt"));
		assertTrue(origins.contains("/old/sub/s.txt"));
		assertTrue(origins.contains("/old/sub/deep/d.txt"));
	}

	@Test
	public void latestFilesOnlyForUsersWithAccess() throws Exception {
		GroupManager.getInstance().addGroup("pub", new String[] { "/pub" });
		GroupManager.getInstance().addGroup("priv", new String[] { "/priv" });
		new File(docs, "priv").mkdirs();
		// dan is given the group pub and eve the group priv; each group grants access only to its
		// own path.
		UserManager.getInstance().getDataSource().append(new Object[] { "dan", "", 1, "Dan", "", "", "",
				"", "", "pub", "", "", "", "" });
		UserManager.getInstance().getDataSource().append(new Object[] { "eve", "", 1, "Eve", "", "", "",
				"", "", "priv", "", "", "", "" });
		long ref = upload(new File(docs, "pub"), "news.txt", "news.txt", "n");
		try {
			bind("dan");
			List<Row> rows = list(FileManager.getInstance().getLatest());
			assertEquals(1, rows.size());
			assertEquals("/pub", rows.get(0).get(FileManager.FIELD_DIR));
			assertEquals(ref, rows.get(0).get(FileManager.FIELD_REF0));
			assertEquals("news.txt", rows.get(0).get(FileManager.FIELD_FILE));
			bind("eve");
			// priv holds no files, so eve's latest list is empty.
			assertTrue(list(FileManager.getInstance().getLatest()).isEmpty());
		} finally {
			DMSUtils.setContext(null);
		}
	}

	@Test
	public void favoritesNewestFirstAndPruned() throws Exception {
		FavoritesManager fm = FavoritesManager.getInstance();
		File folder = new File(docs, "fav/folder");
		folder.mkdirs();
		// The folder is an hour older than the uploaded files, so it must come last when favorites
		// are listed newest first.
		folder.setLastModified(System.currentTimeMillis() - 3600000L);
		File dir = new File(docs, "fav/docs");
		long ref = upload(dir, "g.txt", "g.txt", "g");
		upload(dir, "g1.txt", "g.txt", "g1");
		assertTrue(fm.add("fred", -1, "/fav/folder"));
		assertTrue(fm.add("fred", ref, "/fav/docs"));
		// Adding the same favorite again returns false.
		assertFalse(fm.add("fred", ref, "/fav/docs"));
		assertTrue(fm.isFavorite("fred", ref, "/fav/docs"));
		// With revision 0 deleted, the file favorite is shown by its remaining stored file g1.txt,
		// while the folder favorite keeps ref -1.
		assertTrue(FileUtils.deleteRevision(ref, dir.getAbsolutePath()));
		List<Row> rows = list(fm.getFavoritesFor("fred"));
		assertEquals(2, rows.size());
		assertEquals("g1.txt", rows.get(0).get(FileManager.FIELD_FILE0));
		assertEquals("folder", rows.get(1).get(FileManager.FIELD_FILE));
		assertEquals(-1L, rows.get(1).get(FileManager.FIELD_REF0));
		// Recycling the folder must prune its favorite both from the list and from the stored
		// favorites, leaving only the folder favorite.
		assertTrue(FileUtils.recycleDir(dir.getAbsolutePath()));
		rows = list(fm.getFavoritesFor("fred"));
		assertEquals(1, rows.size());
		assertEquals("/fav/folder", rows.get(0).get(FileManager.FIELD_DIR));
		assertEquals(1, list(fm.getDataSource().get(FavoritesManager.FIELD_ID, "fred")).size());
		assertFalse(dir.exists());
	}

	@Test
	public void sizeOnDiskCountsDocsAndConfig() throws Exception {
		// 5000 NUL characters encode to 5000 bytes in UTF-8. The expected size is the total of
		// every regular file under the document and config roots.
		write(new File(docs, "size"), "big.bin", new String(new char[5000]));
		long expected = size(docs) + size(new File(root, "config"));
		assertEquals(expected, FileManager.getInstance().getSizeOnDisk());
	}
}
