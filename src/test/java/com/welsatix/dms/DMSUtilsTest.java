/*
 * Tests translation lookups and the strict date helpers of DMSUtils after the shared test roots
 * are set up.
 */
package com.welsatix.dms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.welsatix.commons.Lang;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.BeforeClass;
import org.junit.Test;

public class DMSUtilsTest {

	@BeforeClass
	public static void setUp() throws Exception {
		TestRoots.create();
	}

	@Test
	public void translations() {
		assertEquals("Everyone", Lang.getInstance("en_US").get("dmsutils.all"));
		assertEquals("Всички", Lang.getInstance("bg").get("dmsutils.all"));
		assertArrayEquals(new String[] {"sales (group)", "Everyone"},
				UserManager.displayEncodedUsersOrGroups(new String[] {"group(sales)", "*"}));
		// An unknown key comes back unchanged. Each "%" is filled with the next argument, and "%%"
		// gives a literal percent.
		assertEquals("no.such.key", Lang.getInstance().get("no.such.key"));
		assertEquals("Sent 3 of 4, 50%", Lang.getInstance().get("Sent % of %, 50%%", 3, 4));
	}

	@Test
	public void datesAreStrict() {
		// Each input must throw IllegalArgumentException, and the no-exception variant must return
		// null; 29.02.2019 fails because 2019 is no leap year.
		for (String invalid : new String[] {null, "", "32.01.2020", "01.13.2020", "29.02.2019", "1.1.20x"}) {
			try {
				DMSUtils.parseDate(invalid);
				fail("accepted " + invalid);
			} catch (IllegalArgumentException e) {
			}
			assertNull(DMSUtils.parseDateNoException(invalid));
		}
		Date date = new GregorianCalendar(2020, Calendar.FEBRUARY, 29, 13, 45, 10).getTime();
		// The date-and-time format keeps seconds, and the calendar sets no milliseconds, so the
		// round trip is exact.
		assertEquals(date, DMSUtils.parseDate(DMSUtils.formatDate(date, true)));
		assertEquals("29.02.2020", DMSUtils.formatDate(date));
		assertEquals("7 / 29.02.2020", DMSUtils.formatNumberDate("7", date));
	}

	@Test
	public void dayBounds() {
		Date date = new GregorianCalendar(2021, Calendar.MARCH, 5, 13, 45, 10).getTime();
		long start = new GregorianCalendar(2021, Calendar.MARCH, 5).getTimeInMillis();
		long next = new GregorianCalendar(2021, Calendar.MARCH, 6).getTimeInMillis();
		// From 13:45:10 on 5 March, false gives midnight of that day and true gives one
		// millisecond before 6 March. The 24-hour difference divides to one day.
		assertEquals(start, DMSUtils.dateToTimestamp(date, false));
		assertEquals(next - 1, DMSUtils.dateToTimestamp(date, true));
		assertEquals(1, DMSUtils.timestampToDays(next - start));
	}
}
