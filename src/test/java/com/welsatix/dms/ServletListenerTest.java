/*
 * Starts the servlet listener against a mocked context whose init parameters point at a temporary
 * root, then checks the setup it performs. That setup covers an initialized configuration, created
 * document and backup folders, a backup limit read as 7, a version file at 6, and the payments and
 * events tables. It then logs two user events, expecting one to be written by the timer and the
 * other when the context is destroyed. Destroying the context also saves the settings file.
 */
package com.welsatix.dms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class ServletListenerTest {

	@Test
	public void startsRunsTasksAndStops() throws Exception {
		File root = Files.createTempDirectory("dms").toFile();
		File config = new File(root, "config");
		final Map<String, String> params = new HashMap<String, String>();
		params.put(Configuration.KEY_CONFIG_BASE, config.getAbsolutePath());
		params.put(Configuration.KEY_DOC_BASE_DEFAULT, new File(root, "docs").getAbsolutePath());
		params.put(Configuration.KEY_BACKUP_BASE, new File(root, "backup").getAbsolutePath());
		params.put(Configuration.KEY_MAX_BACKUPS_TO_KEEP, "7");
		ServletContext context = mock(ServletContext.class);
		when(context.getInitParameterNames()).thenReturn(Collections.enumeration(params.keySet()));
		// Any parameter name is answered from the map, so names not set here come back null.
		when(context.getInitParameter(org.mockito.ArgumentMatchers.anyString()))
				.thenAnswer(invocation -> params.get(invocation.getArgument(0)));
		ServletContextEvent event = new ServletContextEvent(context);

		ServletListener listener = new ServletListener();
		listener.contextInitialized(event);
		assertTrue(Configuration.getInstance().isInitialized());
		assertTrue(new File(root, "docs").isDirectory());
		assertTrue(new File(root, "backup").isDirectory());
		assertEquals(7, Configuration.getInstance().getMaxBackupsToKeep());
		assertEquals("6", FileUtils.readFileToString(new File(config, "version.dat"), "UTF-8"));
		try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + new File(config, "database.dat"))) {
			connection.createStatement().executeQuery("SELECT id, project_id, amount FROM payments").close();
			connection.createStatement().executeQuery("SELECT id, project_id, icon, level FROM events").close();
		}

		// a tick of the timer writes the queued log events
		LogManager.getInstance().log("alice", LogManager.ACTION_LOGIN);
		// The write happens on a timer tick, so the table is polled every 200 ms for up to 10
		// seconds; if nothing arrives, count stays 0 and the assertion fails.
		long deadline = System.currentTimeMillis() + 10000;
		int count = 0;
		while (count == 0 && System.currentTimeMillis() < deadline) {
			Thread.sleep(200);
			try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + new File(config, "users.log"))) {
				ResultSet rs = connection.createStatement().executeQuery("SELECT COUNT(*) FROM user_log");
				count = rs.getInt(1);
				rs.close();
			}
		}
		assertEquals(1, count);

		// events queued just before the stop are written when the log closes
		LogManager.getInstance().log("alice", LogManager.ACTION_LOGOUT);
		// There is no polling here: contextDestroyed must write the queued logout before it
		// returns.
		listener.contextDestroyed(event);
		try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + new File(config, "users.log"))) {
			assertEquals(2, connection.createStatement().executeQuery("SELECT COUNT(*) FROM user_log").getInt(1));
		}
		// The settings are stored as key=value text and must keep the backup limit given as an
		// init parameter.
		String settings = FileUtils.readFileToString(new File(config, "settings.dat"), "ISO-8859-1");
		assertTrue(settings.contains(Configuration.KEY_MAX_BACKUPS_TO_KEEP + "=7"));
	}
}
