/*
 * Tests Configuration on the shared singleton: a stored setting comes back in a new instance, the
 * whitelist accepts only valid addresses, and the server's public IP must be a valid address.
 */
package com.welsatix.dms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

public class ConfigurationTest {
	private static File root;

	@BeforeClass
	public static void setUp() throws Exception {
		root = TestRoots.create();
	}

	@Test
	public void settingSurvivesStoreAndNewLoad() throws Exception {
		Configuration conf = Configuration.getInstance();
		conf.setMessagesPerPage(25);
		conf.store();

		Field instance = Configuration.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Clearing the private static instance forces getInstance to build a new object. It shows
		// the default of 10 until its roots point back at the test tree and initialize loads the
		// stored 25.
		instance.set(null, null);
		Configuration reloaded = Configuration.getInstance();
		assertEquals(10, reloaded.getMessagesPerPage());
		reloaded.setConfigRoot(new File(root, "config").getAbsolutePath());
		reloaded.setDocRoot(new File(root, "docs").getAbsolutePath());
		reloaded.setBackupDir(new File(root, "backup").getAbsolutePath());
		reloaded.initialize();
		assertEquals(25, reloaded.getMessagesPerPage());
	}

	@Test
	public void whitelistAndServerIP() {
		Configuration conf = Configuration.getInstance();
		assertFalse(conf.isWhitelisted("10.0.0.1"));
		assertTrue(conf.addToWhitelist("10.0.0.1"));
		assertTrue(conf.addToWhitelist("10.0.0.2"));
		// 256 is beyond the range of an IPv4 octet, so the address is rejected.
		assertFalse(conf.addToWhitelist("10.0.0.256"));
		assertArrayEquals(new String[] {"10.0.0.1", "10.0.0.2"}, conf.getWhitelist());
		// localhost counts as whitelisted although it was never added.
		assertTrue(conf.isWhitelisted("localhost"));
		assertTrue(conf.removeFromWhitelist("10.0.0.1"));
		// A second removal returns false because the address is already gone.
		assertFalse(conf.removeFromWhitelist("10.0.0.1"));
		assertFalse(conf.isWhitelisted("10.0.0.1"));
		assertTrue(conf.isWhitelisted("10.0.0.2"));

		assertFalse(conf.setServerPublicIP("not an ip"));
		assertTrue(conf.setServerPublicIP("127.0.0.1"));
		assertEquals("127.0.0.1", conf.getServerPublicIP());
	}
}
