package com.welsatix.dms;

import com.welsatix.commons.db.BinaryFileConnector;
import com.welsatix.commons.db.DataSourceUtils;
import com.welsatix.commons.db.DefaultDataSource;
import com.welsatix.commons.db.Row;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Allows for the handling of application-wide tickets, which are stored in a
 * simple binary file.
 *
 */
public class TicketManager {
	private static final Logger logger = Logger.getLogger(TicketManager.class);
	
	private static final String TICKETS_FILE = "tickets.dat";
	private static final long CHECK_INTERVAL = 60; // seconds
	
	// table fields 
	public static final String FIELD_TICKET = "ticket";
	public static final String FIELD_REF = "ref";
	public static final String FIELD_DIR = "dir";
	public static final String FIELD_USER = "user";
	public static final String FIELD_DATE = "date";
	
	public static final String[] TICKET_FIELDS = {FIELD_TICKET,FIELD_REF,FIELD_DIR,
		FIELD_USER, FIELD_DATE};
	public static final Class<?>[] TICKET_TYPES = {String.class, String.class, String.class, String.class, Long.class};
	
	// singleton
	private static final TicketManager instance = new TicketManager();
	
	private DefaultDataSource ds;
	
	// Last time we checked for old tickets
	// We don't want to waste too much time doing this sweeping
	private long lastChecked = 0;
	
	/**
	 * Singleton - private constructor
	 */
	private TicketManager() {
		File file = getTicketsFile();
		if (!file.exists()) {
			ds = createDefaultTicketsFile(file);
			File p = file.getParentFile();
			if (p != null && !p.exists()) p.mkdirs();
		} else {
			ds = DataSourceUtils.loadBinary(file);
			if (ds == null) {
				logger.fatal("Could not load tickets file: " + file.getAbsolutePath());
				ds = createDefaultTicketsFile(file);	
			}
		}
		// The connector is attached only after ds is settled, so a freshly created source and a
		// loaded one are both written back to the same file.
		ds.setConnector(new BinaryFileConnector(file,ds));
		// A flush threshold of 1 persists every change right away, so a refresh or delete survives
		// a restart.
		ds.setAutoFlushThreshold(1);
	}

	/**
	 * Create the default tickets file 
	 */
	private DefaultDataSource createDefaultTicketsFile(File file) {
		// This assigns the field as well as returning it, so the constructor's own assignment of
		// the result is what keeps ds set.
		ds = new DefaultDataSource("Tickets",TICKET_FIELDS,TICKET_TYPES);
		File p = file.getParentFile();
		if (p != null) p.mkdirs();
		logger.debug("Created default tickets file: " + 
				file.getAbsolutePath());
		return ds;
	}
	
	/**
	 * Getter for singleton instance
	 */
	public static TicketManager getInstance() {
		return instance;
	}
	
	/**
	 * Resolves the data source that is produced by the content of the tickets
	 * file and returns the tickets table. The tickets file is backed by the
	 * DefaultDataSource implementation of the generic DataSource interface.
	 */
	public DefaultDataSource getDataSource() {
		return ds;
	}
	
	/**
	 * @return the tickets file which resides in the web application's
	 * configuration directory
	 */
	private File getTicketsFile() {
		return new File(Configuration.getInstance().getConfigRoot() + TICKETS_FILE);
	}
	
	/**
	 * Goes through the list of active tickets and deletes those residing in
	 * the database for longer than a specific time
	 */
	public void sweepOldTickets(int maxSecondsToLive) {
		// checking procedure is expensive, so we do it only once the timeout
		// has expired
		long now = System.currentTimeMillis();
		// The sweep runs at most once per CHECK_INTERVAL, so calls within 60 seconds of the last
		// sweep return without looking at maxSecondsToLive at all.
		if ((now - lastChecked) < CHECK_INTERVAL*1000)
			return;
		lastChecked = now;
		Iterator<Row> iter = ds.getAll();
		while (iter.hasNext()) {
			Row row = iter.next();
			// Unboxing assumes every row has a date; a row with a null date would throw here and
			// stop the sweep.
			long timestamp = (Long)row.get(FIELD_DATE);
			String name = (String)row.get(FIELD_TICKET);
			// Age is truncated to whole seconds before comparing, so with maxSecondsToLive 3600 a
			// ticket aged 3600999 ms is deleted and one aged 3599999 ms is kept.
			if (((now - timestamp)/(1000)) >= maxSecondsToLive) {
				logger.info("Deleting old ticket: " + name);
				row.delete();
			}
		}
	}
	
	/**
	 * @return the number of logged anonymous visits made with the given ticket
	 */
	public int getNumberOfVisits(String ticket) {
		int count = 0;
		// Only anonymous shared-view events in the range from 0 to now are scanned; the ticket is
		// matched against their parameter2 field.
		List<Row> allViews = LogManager.getInstance().getEvents("anonymous",0,System.currentTimeMillis(),LogManager.ACTION_SHARED_VIEW);
		int idx = LogManager.getInstance().getDataSource().getFieldIndex("parameter2");
		Iterator<Row> iter = allViews.iterator();
		while (iter.hasNext()) {
			Row row = iter.next();
			String t = (String)row.get(idx);
			// Events logged without a parameter2 are skipped rather than compared.
			if (t == null) continue;
			if (t.equals(ticket)) count++;
		}
		return count;
	}
	
	/**
	 * @return a randomly generated ID for a ticket
	 */
	public String generateID() {
		return UUID.randomUUID().toString().toUpperCase();
	}
	
	/**
	 * Update the timestamp of a ticket so that it resets its lifetime
	 */
	public boolean refresh(String ticket) {
		// Only the first row with this ticket is refreshed, so any duplicate rows keep their old
		// date.
		Row row = ds.getFirst(FIELD_TICKET, ticket);
		if (row == null) return false;
		// Refreshing only moves the date forward; a ticket that a sweep has already deleted cannot
		// be revived and yields false.
		return row.set(FIELD_DATE, new Long(System.currentTimeMillis()));
	}
}
