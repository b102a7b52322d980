/*
 * Tests system backups against the test roots. A full backup copies the document and config roots
 * into a prefixed folder. Rolling deletes the oldest prefixed backup folders beyond the number
 * kept, and the periodic run backs up only when backups are enabled. Each test sets its own prefix
 * on the shared Configuration, so it finds only its own backups.
 */
package com.welsatix.dms;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileFilter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.joda.time.DateTime;
import org.junit.BeforeClass;
import org.junit.Test;

public class BackupManagerTest {
	private static File root;

	@BeforeClass
	public static void setUp() throws Exception {
		root = TestRoots.create();
	}

	private static File[] backups(final String prefix) {
		// listFiles gives null when the backup directory does not exist, which the timer test
		// relies on.
		return new File(Configuration.getInstance().getBackupDir()).listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.getName().startsWith(prefix);
			}
		});
	}

	@Test
	public void backupHoldsDocsAndConfig() throws Exception {
		Configuration conf = Configuration.getInstance();
		conf.setBackupFilePrefix("FULL");
		File doc = new File(conf.getDocRoot(), "contracts/deal.txt");
		doc.getParentFile().mkdirs();
		Files.write(doc.toPath(), "deal".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(conf.getConfigRoot(), "note.dat").toPath(), "note".getBytes(StandardCharsets.UTF_8));

		BackupManager.getInstance().createSystemBackup();
		File[] backups = backups("FULL_");
		assertEquals(1, backups.length);
		// The backup mirrors the document root under "docs" and the config root under "config".
		assertEquals("deal", new String(Files.readAllBytes(new File(backups[0], "docs/contracts/deal.txt").toPath()), StandardCharsets.UTF_8));
		assertTrue(new File(backups[0], "config/note.dat").isFile());
	}

	@Test
	public void rollKeepsOnlyTheNewestBackups() throws Exception {
		Configuration conf = Configuration.getInstance();
		conf.setBackupFilePrefix("ROLL");
		conf.setMaxBackupsToKeep(2);
		long now = System.currentTimeMillis();
		String[] names = { "ROLL_c", "ROLL_a", "ROLL_d", "ROLL_b", "other" };
		// Ages are in days. With two kept, the two oldest ROLL folders, ROLL_a (3) and ROLL_b (2),
		// must go, and ROLL_c (1) and ROLL_d (0) must stay.
		long[] ages = { 1, 3, 0, 2, 5 };
		for (int index = 0; index < names.length; index++) {
			File dir = new File(conf.getBackupDir(), names[index]);
			dir.mkdirs();
			dir.setLastModified(now - ages[index] * 86400000L);
		}
		// A plain file with the prefix, older than every folder, must survive, as must "other",
		// which lacks the prefix.
		Files.write(new File(conf.getBackupDir(), "ROLL_file").toPath(), new byte[0]);
		new File(conf.getBackupDir(), "ROLL_file").setLastModified(now - 9 * 86400000L);

		BackupManager.getInstance().rollSystemBackups();
		HashSet<String> left = new HashSet<String>();
		for (File file : new File(conf.getBackupDir()).listFiles()) {
			left.add(file.getName());
		}
		assertTrue(left.containsAll(Arrays.asList("ROLL_c", "ROLL_d", "other", "ROLL_file")));
		assertFalse(left.contains("ROLL_a") || left.contains("ROLL_b"));
	}

	@Test
	public void timerBacksUpOnlyWhenEnabled() throws Exception {
		Configuration conf = Configuration.getInstance();
		conf.setBackupDir(new File(root, "timed").getAbsolutePath());
		conf.setBackupFilePrefix("TIMED");
		// Setting the backup time to the current minute makes the periodic run due at once.
		conf.setBackupTime(new DateTime().toString("HH:mm"));
		conf.set(Configuration.KEY_ENABLE_BACKUP, "false");
		BackupManager manager = new BackupManager();
		manager.runPeriodically();
		// While disabled, no backup is made and the backup directory is not even created, so the
		// listing is null.
		assertNull(backups("TIMED_"));
		conf.set(Configuration.KEY_ENABLE_BACKUP, "true");
		manager.runPeriodically();
		assertEquals(1, backups("TIMED_").length);
	}
}
