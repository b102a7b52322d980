/*
 * Exercises the data sources of this package with JUnit 4: an in-memory DefaultDataSource with a
 * four-field schema, its binary and tab-delimited file connectors, and SQLDataSource on an SQLite
 * file. Each test builds its own source, mostly inside a TemporaryFolder. The tests check
 * case-insensitive field lookup, deleting rows during iteration, ordering, and round trips through
 * files. They also cover auto-flush, and reopening SQL tables with their column types intact.
 */
package com.welsatix.commons.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

public class DataSourceTest {

   /**
    * Schema shared by most tests; TYPES matches it by position, so "$REF" is a Long key.
    */
   private static final String[] FIELDS = { "$REF", "File", "Revision", "Comment" };

   private static final Class<?>[] TYPES = { Long.class, String.class, Integer.class, String.class };

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /**
    * Each call gives a fresh, empty source named "files", so tests never share rows.
    */
   private static DefaultDataSource files() {
      return new DefaultDataSource("files", FIELDS, TYPES);
   }

   @org.junit.Test
   public void fieldNamesIgnoreCase() {
      DefaultDataSource ds = files();
      ds.append(new Object[] { 1L, "a.txt", 3, "c" });
      // Field lookups ignore case: "$ref" finds index 0 and "REVISION" index 2, while an unknown
      // name gives -1.
      assertEquals(0, ds.getFieldIndex("$ref"));
      assertEquals(2, ds.getFieldIndex("REVISION"));
      assertEquals(-1, ds.getFieldIndex("missing"));
      assertEquals(3, ds.getFirst("file", "a.txt").get("revision"));
      // Deleting a field also drops its value from the stored row, which shrinks from 4 to 3
      // values. addField then refuses "FILE" because "File" already exists under case-insensitive
      // comparison.
      assertTrue(ds.deleteField("comment"));
      assertArrayEquals(new String[] { "$REF", "File", "Revision" }, ds.getFields());
      assertEquals(3, ds.getAll().next().getData().length);
      assertFalse(ds.addField("FILE", String.class));
   }

   @org.junit.Test
   public void deleteWhileIterating() {
      DefaultDataSource ds = files();
      for (long i = 0; i < 5; i++) {
         // Refs 0, 2 and 4 are "even" rows and go through Row.delete; refs 1 and 3 are deleted
         // through the source by key while the iterator is still open.
         ds.append(new Object[] { i, i % 2 == 0 ? "even" : "odd", 0, null });
      }
      int seen = 0;
      Iterator<Row> iter = ds.getAll();
      while (iter.hasNext()) {
         Row row = iter.next();
         seen++;
         if ("even".equals(row.get("File"))) {
            assertTrue(row.delete());
            assertTrue(row.isDeleted());
         } else {
            ds.delete("$REF", row.get(0));
         }
      }
      // The iterator must still visit all five rows despite the deletions, and the source must end
      // empty.
      assertEquals(5, seen);
      assertEquals(0, ds.size());
   }

   @org.junit.Test
   public void getDataIsACopyAndOrderingApplies() {
      DefaultDataSource ds = files();
      ds.append(new Object[] { 1L, "b", 1, null });
      ds.append(new Object[] { 2L, "a", 2, null });
      Row row = ds.getFirst("$REF", 1L);
      // Writing into the returned array must not reach the stored row, as the lookup on the next
      // line shows.
      row.getData()[1] = "changed";
      assertEquals("b", ds.lookup("$REF", 1L, "File"));
      // Key matching is type-sensitive: Integer 1 does not find the Long 1L.
      assertNull(ds.getFirst("$REF", 1));
      ds.setOrderingField("revision");
      ds.setOrderAscending(false);
      // With descending order on Revision, row 2L (revision 2) comes before row 1L (revision 1).
      assertEquals(2L, ds.getAll().next().get(0));
   }

   @org.junit.Test
   public void binaryRoundTrip() throws Exception {
      File file = new File(tmp.getRoot(), "groups.dat");
      // loadBinary gives null for an absent file, and again below for a file holding three junk
      // bytes.
      assertNull(DataSourceUtils.loadBinary(file));
      DefaultDataSource ds = DataSourceUtils.createDefaultDataSource(file, new String[] { "name", "access" },
            new Class<?>[] { String.class, String[].class });
      ds.append(new Object[] { "staff", new String[] { "/a", "/b" } });
      // A null String[] value must survive the round trip as null.
      ds.append(new Object[] { "none", null });
      assertTrue(DataSourceUtils.saveBinary(ds, file));
      DefaultDataSource loaded = DataSourceUtils.loadBinary(file);
      assertEquals(ds.getName(), loaded.getName());
      assertArrayEquals(ds.getTypes(), loaded.getTypes());
      assertArrayEquals(new String[] { "/a", "/b" }, (String[]) loaded.getFirst("NAME", "staff").get(1));
      assertNull(loaded.lookup("name", "none", "access"));
      // A freshly loaded source must report no unsaved changes.
      assertFalse(loaded.hasChanged());
      Files.write(file.toPath(), new byte[] { 1, 2, 3 });
      assertNull(DataSourceUtils.loadBinary(file));
   }

   @org.junit.Test
   public void delimitedRoundTrip() throws Exception {
      File file = new File(tmp.getRoot(), "!TABLE!.txt");
      DefaultDataSource ds = files();
      ds.setConnector(new DelimitedFileConnector(file, ds));
      // 5000000000L is outside the int range; the name holds a tab, and the comment holds a
      // newline plus a literal backslash-n. The delimited format must escape all of these and tell
      // them apart on reading.
      ds.append(new Object[] { 5000000000L, "Документ\tс табулация.txt", 7, "line1\nline2\\n" });
      // An empty string and a null must load back as distinct values.
      ds.append(new Object[] { 6L, "", 0, null });
      // Appending alone writes nothing; only flush creates the file.
      assertFalse(file.exists());
      assertTrue(ds.flush());
      assertFalse(ds.hasChanged());
      DefaultDataSource loaded = DataSourceUtils.loadDelimited(file);
      assertArrayEquals(FIELDS, loaded.getFields());
      assertArrayEquals(TYPES, loaded.getTypes());
      assertEquals(2, loaded.size());
      Row row = loaded.getFirst("$REF", 5000000000L);
      assertArrayEquals(new Object[] { 5000000000L, "Документ\tс табулация.txt", 7, "line1\nline2\\n" }, row.getData());
      assertArrayEquals(new Object[] { 6L, "", 0, null }, loaded.getFirst("$REF", 6L).getData());
      String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
      // Layout of the file: a line of field names, then a line of type simple names, then the
      // rows, all tab-separated.
      assertTrue(text.startsWith("$REF\tFile\tRevision\tComment\nLong\tString\tInteger\tString\n"));
      // A data line with fewer values than the two header fields makes loadDelimited return null.
      Files.write(file.toPath(), "a\tb\nString\tString\nonly one\n".getBytes(StandardCharsets.UTF_8));
      assertNull(DataSourceUtils.loadDelimited(file));
   }

   @org.junit.Test
   public void autoFlushThresholdOfOneSavesAtOnce() {
      File file = new File(tmp.getRoot(), "tickets.dat");
      DefaultDataSource ds = files();
      ds.setConnector(new BinaryFileConnector(file, ds));
      // A threshold of 1 writes every change through at once, checked by reloading the file after
      // append, set and delete.
      ds.setAutoFlushThreshold(1);
      ds.append(new Object[] { 1L, "a", 0, null });
      assertEquals(1, DataSourceUtils.loadBinary(file).size());
      assertTrue(ds.getFirst("$REF", 1L).set("comment", "seen"));
      assertEquals("seen", DataSourceUtils.loadBinary(file).lookup("$REF", 1L, "Comment"));
      Row row = ds.getFirst("$REF", 1L);
      assertTrue(row.delete());
      // A deleted row refuses any further set.
      assertFalse(row.set("comment", "revived"));
      assertEquals(0, DataSourceUtils.loadBinary(file).size());

      // With -1 nothing is saved automatically: the file still holds zero rows and the source
      // reports a change.
      ds.setAutoFlushThreshold(-1);
      ds.append(new Object[] { 2L, "b", 0, null });
      assertEquals(0, DataSourceUtils.loadBinary(file).size());
      assertTrue(ds.hasChanged());
      // Flushing a source that has no connector must not throw.
      new DefaultDataSource("x", FIELDS, TYPES).flush();
   }

   @org.junit.Test
   public void sqlRowsKeepTypesAfterReopen() {
      String url = "jdbc:sqlite:" + new File(tmp.getRoot(), "users.log").getAbsolutePath();
      SQLDataSource ds = new SQLDataSource("org.sqlite.JDBC", url, "user_log",
            new String[] { "timestamp", "id", "action", "parameter1" },
            new Class<?>[] { Long.class, String.class, Integer.class, String.class });
      // With autocommit off the appends stay pending, as hasChanged shows, until flush.
      ds.setAutoCommit(false);
      ds.append(new Object[] { 1000L, "ann", 201, "it's" });
      ds.append(new Object[] { 3000L, "bob", 301, null });
      ds.append(new Object[] { 2000L, "ann", 101, "Кирилица" });
      assertTrue(ds.hasChanged());
      ds.flush();
      ds.close();

      // The three-argument constructor reads the schema from the existing table, and the column
      // types must come back as the Java classes given at creation.
      SQLDataSource reopened = new SQLDataSource("org.sqlite.JDBC", url, "user_log");
      assertArrayEquals(new Class<?>[] { Long.class, String.class, Integer.class, String.class },
            reopened.getTypes());
      assertEquals(3, reopened.size());
      reopened.setOrderingField("TIMESTAMP");
      reopened.setOrderAscending(false);
      Row first = reopened.getAll().next();
      assertEquals(Long.valueOf(3000L), first.get("timestamp"));
      assertEquals(Integer.valueOf(301), first.get(reopened.getFieldIndex("Action")));
      assertEquals("Кирилица", reopened.lookup("timestamp", 2000L, "parameter1"));
      // executeQuery runs raw SQL, and toList turns its result into rows; ann's two rows come
      // newest first, so 2000L is first.
      List<Row> rows = reopened.toList(reopened.executeQuery("SELECT * FROM user_log WHERE id='ann' ORDER BY timestamp DESC"));
      assertEquals(2, rows.size());
      assertEquals(Long.valueOf(2000L), rows.get(0).get(0));
      // Returns the count of changed rows; only bob's row has a null parameter1.
      assertEquals(1, reopened.set("parameter1", null, "none"));
      assertEquals(1, reopened.delete("action", 201));
      assertNull(reopened.getFirst("id", "nobody"));
      assertEquals(2, reopened.size());
      reopened.close();
   }

   @org.junit.Test
   public void sqlOpeningAnAbsentTableThrows() {
      String url = "jdbc:sqlite:" + new File(tmp.getRoot(), "empty.db").getAbsolutePath();
      try {
         // Opening a table that does not exist must throw a RuntimeException that carries a
         // message.
         new SQLDataSource("org.sqlite.JDBC", url, "user_log");
         fail("expected an exception for an absent table");
      } catch (RuntimeException e) {
         assertNotNull(e.getMessage());
      }
   }

   @org.junit.Test
   public void harnessWritesTableWithoutDeletedField() throws Exception {
      File file = new File("test.txt");
      // The harness writes test.txt in the working directory, so any old copy is deleted first.
      file.delete();
      com.welsatix.commons.db.testing.Test.main(new String[0]);
      DataSource ds = DataSourceUtils.loadDelimited(file);
      // The table written by the harness holds only Number and ID, with IDs up to 100000 in 100001
      // rows.
      assertArrayEquals(new String[] { "Number", "ID" }, ds.getFields());
      assertEquals(100001, ds.size());
      assertEquals(100000, ds.getFirst("ID", 100000).get("ID"));
   }
}
