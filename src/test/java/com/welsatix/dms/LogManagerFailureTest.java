/*
 * Points the config root at a path under a plain file, so its folder cannot be created, and
 * expects the first LogManager use to fail during static initialization with an
 * IllegalStateException cause.
 */
package com.welsatix.dms;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Test;

public class LogManagerFailureTest {

	@Test
	public void logThatCannotBeCreatedFailsAtOnce() throws Exception {
		File blocked = new File(TestRoots.create(), "blocked");
		blocked.createNewFile();
		Configuration.getInstance().setConfigRoot(new File(blocked, "config").getAbsolutePath());
		try {
			LogManager.getInstance();
			fail();
		} catch (ExceptionInInitializerError e) {
			assertTrue(e.getCause() instanceof IllegalStateException);
		}
	}
}
