/*
 * Records user actions in a SQLite table stored in users.log under the config root. The log
 * methods only enqueue a LogEvent on a concurrent queue. runPeriodically drains that queue into
 * the data source, which runs with auto-commit off, and then flushes it. Query methods read the
 * data source directly, so events still waiting in the queue are not visible to them until the
 * next drain. destroyInstance drains the queue one last time before closing the data source.
 */
package com.welsatix.dms;

import com.welsatix.commons.db.Row;
import com.welsatix.commons.db.SQLDataSource;

import java.io.File;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;

public class LogManager implements PeriodicalTask {
	private static final Logger logger = Logger.getLogger(LogManager.class);
	
	private static final String LOG_FILE = "users.log";
	private static final String LOG_TABLE_NAME= "user_log";
	public static final String FIELD_TIMESTAMP = "timestamp";
	public static final String FIELD_ID = "id";
	public static final String FIELD_ACTION = "action";
	public static final String FIELD_PARAM1 = "parameter1";
	public static final String FIELD_PARAM2 = "parameter2";
	public static final String FIELD_PARAM3 = "parameter3";
	/**
	 * The column order matches the slots LogEvent fills: 0 timestamp, 1 user, 2 action, 3 to 5
	 * parameters.
	 */
	private static final String[] LOG_FIELDS = {
		LogManager.FIELD_TIMESTAMP, LogManager.FIELD_ID, LogManager.FIELD_ACTION, 
		LogManager.FIELD_PARAM1, LogManager.FIELD_PARAM2, LogManager.FIELD_PARAM3 
	};
	private static final java.lang.Class<?>[] LOG_TYPES = {
		Long.class, String.class, Integer.class, String.class, String.class, String.class
	};
	
	/**
	 * By their names, the codes fall into groups by hundreds: 1xx for sessions, 2xx for file
	 * changes, 3xx for reading and sharing, and 4xx for administration and records.
	 */
	public static final int ACTION_LOGIN = 101;
	public static final int ACTION_LOGOUT = 102;
	public static final int ACTION_LOGIN_FAIL = 103;
	public static final int ACTION_IP_REJECTED = 104;
	public static final int ACTION_UPLOAD = 201;
	public static final int ACTION_DELETE_REVISION = 202;
	public static final int ACTION_DELETE_FILE = 203;
	public static final int ACTION_DELETE_FOREVER = 204;
	public static final int ACTION_RESTORE = 205;
	public static final int ACTION_COPY = 206;
	public static final int ACTION_MOVE = 207;
	public static final int ACTION_NEW_FOLDER = 208;
	public static final int ACTION_EDIT_DESCR = 209;
	public static final int ACTION_DOWNLOAD = 301;
	public static final int ACTION_EXPORT = 302;
	public static final int ACTION_SEARCH = 303;
	public static final int ACTION_SHARE = 304;
	public static final int ACTION_SHARED_DELETE = 305;
	public static final int ACTION_SHARED_VIEW = 306;
	public static final int ACTION_USER_EDIT = 401;
	public static final int ACTION_USER_DELETE = 402;
	public static final int ACTION_GROUP_EDIT = 403;
	public static final int ACTION_GROUP_DELETE = 404;
	public static final int ACTION_ORDER_EDIT = 405;
	public static final int ACTION_ORDER_DELETE = 406;
	public static final int ACTION_TIMESHEET_EDIT = 407;
	public static final int ACTION_TIMESHEET_DELETE = 408;
	public static final int ACTION_MESSAGE_SEND = 411;
	public static final int ACTION_MESSAGE_DELETE = 412;
	public static final int ACTION_CORRESPONDENCE_EDIT = 421;
	public static final int ACTION_CORRESPONDENCE_DELETE = 422;
	public static final int ACTION_CORRESPONDENCE_EXPORT = 423;
	public static final int ACTION_CORRESPONDENCE_SEARCH = 424;
	public static final int ACTION_INVOICE_DELETE = 432;
	public static final int ACTION_INVOICE_EXPORT = 433;
	public static final int ACTION_INVOICE_SEARCH = 434;
	public static final int ACTION_INVOICE_EDIT = 435;
	public static final int ACTION_CHANGE_SETTINGS = 450;
	
	/**
	 * The instance is created when the class initialises, so opening or creating the database
	 * happens on first use of LogManager.
	 */
	private static final LogManager instance = new LogManager();
	
	private SQLDataSource ds;
	private final ConcurrentLinkedQueue<LogEvent> logEventTasks = new ConcurrentLinkedQueue<LogEvent>();
	
	private class LogEvent {
		/**
		 * Parameter slots with no value supplied stay null.
		 */
		private Object[] data = new Object[LOG_FIELDS.length];

		LogEvent(long timestamp, String user, int event, String[] param) {
            data[0] = new Long(timestamp);
            data[1] = user;
            data[2] = new Integer(event);
            // At most three parameters are stored: four parameters drop the fourth, and zero
            // parameters leave slots 3 to 5 null.
            for (int i = 0; i < Math.min(3, param.length); ++i)
                    data[3+i] = param[i];
		}
		
		void log() {
			ds.append(data);
		}
	}
	
	private LogManager() {
		File file = getLogFile();
		if (!file.exists()) {
			// A missing file gets the full schema; an existing file that fails to open is logged
			// and recreated at the same path.
			ds = createDefaultLogDB(file);
		} else {
			try {
				ds = new SQLDataSource("org.sqlite.JDBC", "jdbc:sqlite:" + getLogFile().getAbsolutePath(), LOG_TABLE_NAME);
			} catch (java.lang.Throwable e) {
				logger.error("Could not load user log database file: " + getLogFile().getAbsolutePath(), e);
				ds = createDefaultLogDB(file);
			}
		}
		// With auto-commit off, the appends made in runPeriodically are followed by a flush.
		ds.setAutoCommit(false);
		ds.setOrderingField(LogManager.FIELD_TIMESTAMP);
		ds.setOrderAscending(false);
	}

	private SQLDataSource createDefaultLogDB(File file) {
		File p = file.getParentFile();
		if (p != null)
			p.mkdirs();
		SQLDataSource ds = null;
		try {
			ds = new SQLDataSource("org.sqlite.JDBC", "jdbc:sqlite:" + getLogFile().getAbsolutePath(), LOG_TABLE_NAME, LOG_FIELDS, LOG_TYPES);
		} catch (Throwable e) {
			logger.error("Could not create default user log database to file: " + getLogFile().getAbsolutePath(), e);
			// Thrown during the static initialisation of instance, this exception surfaces as an
			// ExceptionInInitializerError.
			throw new IllegalStateException(e);
		}
		logger.debug("Created default user log database: " + file.getAbsolutePath());
		return ds;
	}
	
	private File getLogFile() {
		return new File(Configuration.getInstance().getConfigRoot() + LOG_FILE);
	}
	
	public static LogManager getInstance() {
		return instance;
	}
	
	public SQLDataSource getDataSource() {
		return ds;
	}
	
	/**
	 * Uses the current time and the user returned by DMSUtils.getUser().
	 */
	public void log(int event, String... param) {
		logEventTasks.add(new LogEvent(System.currentTimeMillis(), DMSUtils.getUser(), event, param));
	}
	
	public void log(String user, int event, String... param) {
		logEventTasks.add(new LogEvent(System.currentTimeMillis(), user, event, param));
	}
	
	public void log(long timestamp, String user, int event, String... param) {
		logEventTasks.add(new LogEvent(timestamp, user, event, param));
	}

	@Override
	public void runPeriodically() throws Throwable {
		while (!logEventTasks.isEmpty()) {
			LogEvent event = logEventTasks.poll();
			event.log();
		}
		ds.flush();
	}
	
	public static void destroyInstance() {
		if (instance != null)
			try {
				// The queue is drained first so that pending events reach the table before it is
				// closed.
				instance.runPeriodically();
				instance.ds.close();
			} catch (Throwable e) {
				logger.error("Could not close log table", e);
			}
	}

	/**
	 * Returns the latest timestamp of any action by the user, not only logins, or -1 if the user
	 * has no rows.
	 */
	public long lastSeen(String user) {
		int idx = ds.getFieldIndex(LogManager.FIELD_TIMESTAMP);
		long max = -1;
		Iterator<Row> iter = ds.get(LogManager.FIELD_ID, user);
		while (iter.hasNext()) {
			Row row = iter.next();
			long t = (Long)row.get(idx);
			if (t > max)
				max = t;
		}
		return max;
	}
	
	public int countUploads(String user, long time) {
		int actionIdx = ds.getFieldIndex(LogManager.FIELD_ACTION);
		int timestampIdx = ds.getFieldIndex(LogManager.FIELD_TIMESTAMP);
		// time is a window length in milliseconds, so 3600000 counts ACTION_UPLOAD rows from the
		// last hour.
		long since = System.currentTimeMillis() - time;
		int count = 0;
		Iterator<Row> iter = ds.get(LogManager.FIELD_ID, user);
		while (iter.hasNext()) {
			Row row = iter.next();
			if ((Integer)row.get(actionIdx) == LogManager.ACTION_UPLOAD && (Long)row.get(timestampIdx) >= since)
				count++;
		}
		return count;
	}

	public List<Row> getEvents(String user, long time) {
		long currentTime = System.currentTimeMillis();
		// An action of -1 means no action filter.
		return getEvents(user, currentTime - time, currentTime, -1);
	}
	
	public List<Row> getEvents(String user, long time, int action) {
		long currentTime = System.currentTimeMillis();
		return getEvents(user, currentTime - time, currentTime, action);
	}

	/**
	 * A null user matches every user, an action of -1 matches every action, and both period bounds
	 * are inclusive, so 1000, 2000 and 201 give "...timestamp>=1000 AND timestamp<=2000 AND
	 * action=201 ORDER BY timestamp DESC".
	 */
	public List<Row> getEvents(String user, long periodStart, long periodEnd, int action) {
		String sql = "SELECT * FROM " + ds.getTable() + " WHERE ";
		// quotes in the user id are doubled so it stays a single SQL string literal
		if (user != null)
			sql += FIELD_ID + "='" + user.replace("'", "''") + "' AND ";
		sql += LogManager.FIELD_TIMESTAMP + ">=" + periodStart + " AND " + LogManager.FIELD_TIMESTAMP + "<=" + periodEnd;
		if (action != -1)
			sql += " AND " + LogManager.FIELD_ACTION + "=" + action;
		sql += " ORDER BY " + LogManager.FIELD_TIMESTAMP + " DESC";
		ResultSet rs = ds.executeQuery(sql);
		return ds.toList(rs);
	}
}
