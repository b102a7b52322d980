/*
 * Checks that the upgrade steps and the table charset conversion each act only once. The first
 * test stores twenty letters with a single assignee and runs Upgrade. It expects each letter to
 * gain the matching list item, the version file to read 6, and the payments and events tables to
 * exist; a second run after dropping events must not rebuild that table. The second test converts
 * a cp1251 table file to UTF-8 and expects a later conversion of the same folder to leave the
 * bytes unchanged.
 */
package com.welsatix.dms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.welsatix.commons.db2.Database;
import com.welsatix.commons.db2.Record;
import com.welsatix.dms.lucene.CorrespondenceRepository;
import com.welsatix.dms.lucene.LuceneQuery;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

public class UpgradeTest {
	private static File root;

	@BeforeClass
	public static void setUp() throws Exception {
		root = TestRoots.create();
	}

	@Test
	public void stepsRunOnce() throws Exception {
		File versionFile = new File(Configuration.getInstance().getConfigRoot(), "version.dat");
		CorrespondenceRepository letters = CorrespondenceRepository.getInstance();
		for (int index = 0; index < 20; index++) {
			Record letter = new Record(CorrespondenceRepository.PROTOTYPE);
			letter.setField(CorrespondenceRepository.FIELD_TASK_FOR, "ivan");
			letters.update(letter);
		}
		new Upgrade(versionFile).run();
		LuceneQuery all = new LuceneQuery();
		all.matchAll();
		int migrated = 0;
		for (Iterator<Record> iter = letters.search(all); iter.hasNext();) {
			// Each letter's single assignee becomes the list entry "user(ivan)".
			migrated += iter.next().hasListItem(CorrespondenceRepository.FIELD_TASK_FOR_LIST, "user(ivan)") ? 1 : 0;
		}
		assertEquals(20, migrated);
		assertEquals("6", FileUtils.readFileToString(versionFile, "UTF-8"));
		Database db = Database.getInstance();
		assertNotNull(db.load("SELECT id, project_id, name, facture, timestamp, amount FROM payments"));
		assertNotNull(db.load("SELECT id, project_id, name, timestamp, icon, level FROM events"));

		db.save("DROP TABLE events");
		new Upgrade(versionFile).run();
		// The version is already 6, so no step runs again and the dropped table stays missing,
		// which makes load return null.
		assertNull(db.load("SELECT * FROM events"));
		assertEquals("6", FileUtils.readFileToString(versionFile, "UTF-8"));
	}

	@Test
	public void tablesConvertOnce() throws Exception {
		Charset cp1251 = Charset.forName("cp1251");
		File docs = new File(root, "converted");
		File table = new File(new File(docs, "sub"), FileManager.TABLE_NAME);
		FileUtils.writeStringToFile(table, "Договор", cp1251);
		CharsetConverter.convert(docs);
		assertEquals("Договор", FileUtils.readFileToString(table, "UTF-8"));

		FileUtils.writeStringToFile(table, "Договор", cp1251);
		CharsetConverter.convert(docs);
		assertArrayEquals("Договор".getBytes(cp1251), FileUtils.readFileToByteArray(table));
	}
}
