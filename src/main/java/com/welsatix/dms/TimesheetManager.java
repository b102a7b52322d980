package com.welsatix.dms;

import com.welsatix.commons.db2.Database;
import com.welsatix.commons.db2.Record;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Timesheets live in the SQL database, while tickets and users are kept in binary files.
 */
public class TimesheetManager {
	private static final String TABLE_TIMESHEETS = "timesheets";
	public static final String FIELD_ID = "id";
	public static final String FIELD_PROJECTID = "project_id";
	public static final String FIELD_DESCRIPTION = "description";
	public static final String FIELD_TIMESTAMP = "timestamp";
	public static final String FIELD_USER = "user";
	public static final String FIELD_DURATION = "duration"; // hours
	public static final String[] TIMESHEET_FIELDS = {FIELD_ID,FIELD_PROJECTID,
			FIELD_DESCRIPTION,FIELD_TIMESTAMP,FIELD_USER,FIELD_DURATION};
	
	private static TimesheetManager instance;
	
	public static TimesheetManager getInstance() {
		// Lazy creation without synchronisation, so two threads calling this at the same time may
		// each build an instance.
		if (instance == null) instance = new TimesheetManager();
		return instance;
	}
	
	/**
	 * Create and return a new timesheet record
	 * @return new uninitialized timesheet record
	 */
	public Record newTimesheet() {
		return new Record(TIMESHEET_FIELDS);
	}
	
	/**
	 * Save the timesheet given to the database
	 * @param timesheet the timesheet to save
	 * @return true if successful
	 */
	public boolean saveTimesheet(Record timesheet) {
		Logger.getLogger(getClass()).info(DMSUtils.formatUserAction("Saving " + getTimesheetDescription(timesheet)));
		return Database.getInstance().save(timesheet, TABLE_TIMESHEETS, TIMESHEET_FIELDS);
	}
	
	/**
	 * Load the timehseet with a given ID 
	 * @param timesheetId
	 * @return the record that corresponds to the timesheet with the given ID or
	 * null if no record was found
	 */
	public Record loadTimesheet(int timesheetId) {
		List<Record> timesheets = Database.getInstance().load("SELECT * FROM " + 
				TABLE_TIMESHEETS + " WHERE id = ?", timesheetId);
		if (timesheets == null || timesheets.isEmpty()) return null;
		else return timesheets.get(0);
	}
	
	/**
	 * Delete the timesheet with the given ID
	 */
	public boolean deleteTimesheet(int timesheetId) {
		// The record is loaded before deleting only so the log line can name its user; a missing
		// ID logs an empty description.
		Logger.getLogger(getClass()).info(DMSUtils.formatUserAction("Deleting " + getTimesheetDescription(loadTimesheet(timesheetId))));
		return Database.getInstance().save("DELETE FROM " + TABLE_TIMESHEETS + 
				" WHERE id = ?", timesheetId);
	}
	
	private String getTimesheetDescription(Record timesheet) {
		// A null record gives an empty description, so logging never fails for a missing
		// timesheet.
		if (timesheet == null) return "";
		else return "timesheet of user " + timesheet.getFieldForWeb(FIELD_USER);
	}
	
	/**
	 * @return the list of timesheets for: (1) a specific interval that was given
	 * by lower and upper, (2) a specific project that was given by the 
	 * projectId and (3) a specific user
	 * @param lower included
	 * @param upper included
	 */
	public List<Record> listTimesheets(Date lower, Date upper, int projectId,
			String user) {
		StringBuilder query = new StringBuilder("SELECT ").append(TABLE_TIMESHEETS)
			.append(".").append("*, ")
			.append("projects").append(".").append("name")
			.append(" as project_name, ")
			.append("projects").append(".").append("path")
			.append(" as project_path")
			.append(" FROM ").append(TABLE_TIMESHEETS)
			.append(" LEFT JOIN ").append("projects").append(" ON ")
			.append("projects").append(".").append("id")
			.append("=")
			.append(FIELD_PROJECTID)
			.append(" WHERE 1");
		// Four slots match the four optional filters below, so argCount can never exceed the array
		// length.
		Object[] args = new Object[4]; // max number of arguments
		int argCount = 0;
		if (lower != null) {
			// The lower bound is floored and the upper bound ceilinged, so both dates are
			// inclusive.
			long lowerStamp = DMSUtils.dateToTimestamp(lower,false); // floor
			query.append(" AND ").append(FIELD_TIMESTAMP).append(" >= ?");
			args[argCount++] = lowerStamp;
		}
		if (upper != null) {
			long upperStamp = DMSUtils.dateToTimestamp(upper,true); // ceiling
			query.append(" AND ").append(FIELD_TIMESTAMP).append(" <= ?");
			args[argCount++] = upperStamp;
		}
		// A projectId of zero or less means any project.
		if (projectId > 0) {
			query.append(" AND ").append(FIELD_PROJECTID).append(" = ?");
			args[argCount++] = projectId;
		}
		// A null or empty user means any user.
		if (user != null && user.length() > 0) {
			query.append(" AND ").append(FIELD_USER).append(" = ?");
			args[argCount++] = user;
		}
		query.append(" ORDER BY ").append(FIELD_TIMESTAMP).append(" DESC");
		// The argument array is trimmed to the filters actually used so the placeholder count
		// matches.
		Object[] argsArray = new Object[argCount];
		System.arraycopy(args, 0, argsArray, 0, argCount);
		return Database.getInstance().load(query.toString(), argsArray);
	}
	
	/**
	 * @return the total duration recorded for a particular project 
	 */
	public int calculateProjectDuration(int projectId) {
		// Because HAVING filters after grouping, the result has at most one row, that of the
		// requested project.
		List<Record> result = Database.getInstance().load("SELECT SUM(" + FIELD_DURATION + ") AS total FROM " +
				TABLE_TIMESHEETS + " GROUP BY " + FIELD_PROJECTID + " HAVING " + FIELD_PROJECTID + " = ?", projectId);
		// A project with no timesheets has no group, so zero is returned rather than a missing
		// row.
		if (result == null || result.size() < 1) return 0;
		return result.get(0).getIntegerField("total");
	}
	
	/**
	 * @return the list of users that have added timesheets for the given
	 * project. The total working hours are appended to the record.
	 */
	public List<Record> getWorkingHoursForProject(int projectId) {
		// Grouping by user and project and then filtering on the project gives one row per user
		// with that user's summed hours.
		return Database.getInstance().load("SELECT " + FIELD_USER + ", SUM(" + FIELD_DURATION + ") AS hours FROM " +
				TABLE_TIMESHEETS + " GROUP BY " + FIELD_USER + ", " + FIELD_PROJECTID + " HAVING " + FIELD_PROJECTID + " = ?", projectId);
	}
}
