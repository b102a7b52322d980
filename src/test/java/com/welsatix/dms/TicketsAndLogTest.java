/*
 * Checks the ticket store and the user log on fresh data roots. Log events are queued and become
 * readable only after runPeriodically flushes them, and the ticket visit count relies on that
 * flush too. Tickets are appended straight to the manager's data source with a date two hours old,
 * so refreshing and sweeping act on known ages.
 */
package com.welsatix.dms;

import static org.junit.Assert.*;

import com.welsatix.commons.db.DataSource;
import com.welsatix.commons.db.DataSourceUtils;
import com.welsatix.commons.db.DefaultDataSource;
import com.welsatix.commons.db.Row;

import java.io.File;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class TicketsAndLogTest {
	private static File root;

	@BeforeClass
	public static void setUp() throws Exception {
		root = TestRoots.create();
	}

	@Test
	public void ticketsRefreshSweepAndCountVisits() throws Throwable {
		TicketManager tm = TicketManager.getInstance();
		DefaultDataSource ds = tm.getDataSource();
		long now = System.currentTimeMillis();
		String fresh = tm.generateID();
		String old = tm.generateID();
		assertNotEquals(fresh, old);
		ds.append(new Object[] { fresh, "3", "/share", "ann", now - 7200000L });
		ds.append(new Object[] { old, "4", "/share", "ann", now - 7200000L });
		assertTrue(tm.refresh(fresh));
		assertFalse(tm.refresh("NO-SUCH"));
		// Sweeping with 3600 drops old, which keeps its two-hour-old date, and keeps fresh, which
		// was just refreshed; the result is saved to tickets.dat.
		tm.sweepOldTickets(3600);
		DataSource saved = DataSourceUtils.loadBinary(new File(root, "config/tickets.dat"));
		assertNull(saved.getFirst(TicketManager.FIELD_TICKET, old));
		assertTrue((Long) saved.getFirst(TicketManager.FIELD_TICKET, fresh).get(TicketManager.FIELD_DATE) >= now);

		LogManager lm = LogManager.getInstance();
		lm.log("anonymous", LogManager.ACTION_SHARED_VIEW, "/share/x.txt", fresh);
		lm.log("anonymous", LogManager.ACTION_SHARED_VIEW, "/share/x.txt", fresh);
		lm.log("anonymous", LogManager.ACTION_SHARED_VIEW, "/share/x.txt", old);
		lm.log("anonymous", LogManager.ACTION_SHARED_VIEW, "/share/x.txt");
		lm.log("ann", LogManager.ACTION_SHARED_VIEW, "/share/x.txt", fresh);
		lm.runPeriodically();
		// Only anonymous views carrying the fresh ticket count, giving 2. The view by ann with
		// that ticket, the one with the old ticket and the one with no ticket are not counted.
		assertEquals(2, tm.getNumberOfVisits(fresh));
	}

	@Test
	public void eventsComeBackTypedAfterFlush() throws Throwable {
		LogManager lm = LogManager.getInstance();
		long now = System.currentTimeMillis();
		lm.log(now - 5000, "carl", LogManager.ACTION_UPLOAD, "/a", "x.txt");
		lm.log(now - 7200000L, "carl", LogManager.ACTION_UPLOAD, "/a", "y.txt");
		lm.log(now - 1000, "carl", LogManager.ACTION_DOWNLOAD, "/a", "x.txt", "3", "extra");
		lm.log(now - 7200000L, "o'hara", LogManager.ACTION_UPLOAD, "/b");
		assertTrue(lm.getEvents("carl", 3600000L).isEmpty());
		lm.runPeriodically();

		List<Row> rows = lm.getEvents("carl", 3600000L);
		// Within the last hour, only carl's events at now - 5000 and now - 1000 qualify, newest
		// first; y.txt is two hours old.
		assertEquals(2, rows.size());
		Row first = rows.get(0);
		assertEquals(Long.valueOf(now - 1000), first.get(LogManager.FIELD_TIMESTAMP));
		assertEquals(Integer.valueOf(LogManager.ACTION_DOWNLOAD), first.get(LogManager.FIELD_ACTION));
		assertEquals("3", first.get(LogManager.FIELD_PARAM3));
		rows = lm.getEvents("carl", 3600000L, LogManager.ACTION_UPLOAD);
		assertEquals(1, rows.size());
		assertEquals("x.txt", rows.get(0).get(LogManager.FIELD_PARAM2));
		// An event logged with fewer parameters has null in the unused ones.
		assertNull(rows.get(0).get(LogManager.FIELD_PARAM3));
		// Both bounds equal now - 2 h, with a null user and action -1, and the two events logged
		// at exactly that time match, so the bounds are inclusive.
		assertEquals(2, lm.getEvents(null, now - 7200000L, now - 7200000L, -1).size());
		assertEquals(1, lm.getEvents("o'hara", 3 * 3600000L).size());

		assertEquals(now - 1000, lm.lastSeen("carl"));
		assertEquals(-1, lm.lastSeen("nobody"));
		assertEquals(1, lm.countUploads("carl", 3600000L));
		assertEquals(2, lm.countUploads("carl", 3 * 3600000L));
	}
}
