package com.welsatix.dms;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Points the configuration at fresh data roots. The managers are singletons that read the
 * configuration when first used, so a test class calls this before any of them loads; each test
 * class runs in a JVM of its own.
 */
public class TestRoots {

	/**
	 * Sets all three roots before initialize(); config, docs and backup lie under the returned
	 * folder.
	 */
	public static File create() throws IOException {
		File root = Files.createTempDirectory("dms").toFile();
		Configuration conf = Configuration.getInstance();
		conf.setConfigRoot(new File(root, "config").getAbsolutePath());
		conf.setDocRoot(new File(root, "docs").getAbsolutePath());
		conf.setBackupDir(new File(root, "backup").getAbsolutePath());
		conf.initialize();
		return root;
	}
}
