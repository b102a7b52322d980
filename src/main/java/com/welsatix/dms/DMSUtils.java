package com.welsatix.dms;

import com.welsatix.commons.Lang;

import java.io.File;
import java.util.Collection;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Helpers shared by the managers: the request of the current thread, dates and text lists.
 */
public class DMSUtils {
	/** The session attribute that holds the ID of the logged in user */
	public static final String SESSION_USER = "user";
	/**
	 * Returned only when a request is bound but its session holds no user.
	 */
	public static final String ANONYMOUS = "anonymous";

	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("dd.MM.yyyy");
	private static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormat.forPattern("dd.MM.yyyy HH:mm:ss");
	private static final DateTimeFormatter TIME_FORMAT = DateTimeFormat.forPattern("HH:mm");
	private static final DateTimeFormatter STAMP_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd_HH-mm-ss-SSS");
	private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

	/**
	 * Every bound request must be unbound when the thread finishes serving it. Otherwise a reused
	 * thread keeps reporting the previous request's user.
	 */
	private static final ThreadLocal<HttpServletRequest> context = new ThreadLocal<HttpServletRequest>();

	/**
	 * Binds the request that the current thread serves; null unbinds it.
	 */
	public static void setContext(HttpServletRequest request) {
		// remove() drops this thread's entry entirely instead of storing null in it.
		if (request == null) context.remove();
		else context.set(request);
	}

	/**
	 * @return the request of the current thread or null outside a request
	 */
	public static HttpServletRequest getContext() {
		return context.get();
	}

	/**
	 * @return the ID of the user of the current request, "anonymous" if no
	 * user is logged in, or null outside a request
	 */
	public static String getUser() {
		HttpServletRequest request = getContext();
		if (request == null) return null;
		// false keeps a user lookup from creating a session as a side effect.
		HttpSession session = request.getSession(false);
		Object user = session == null ? null : session.getAttribute(SESSION_USER);
		return user == null ? ANONYMOUS : user.toString();
	}

	/**
	 * @return the translator of the current user's locale or the default one
	 */
	public static Lang getLang() {
		String user = getUser();
		// Outside a request no locale is looked up. A null or empty locale falls back to the
		// default translator.
		String locale = user == null ? null : UserManager.getInstance().getUserLocale(user);
		Lang lang = null;
		if (locale != null && !locale.isEmpty()) lang = Lang.getInstance(locale);
		return lang == null ? Lang.getInstance() : lang;
	}

	/**
	 * @return the text prefixed with the user that performs the action
	 */
	public static String formatUserAction(String text) {
		String user = getUser();
		// "system" appears only outside a request. A request without a logged in user shows
		// "anonymous".
		return "User " + (user == null ? "system" : user) + ": " + text;
	}

	/**
	 * Parses "dd.MM.yyyy" or "dd.MM.yyyy HH:mm:ss" strictly.
	 * @throws IllegalArgumentException on null, empty or invalid text
	 */
	public static Date parseDate(String text) {
		if (text == null || text.isEmpty()) throw new IllegalArgumentException("No date given");
		// A colon anywhere in the text selects the pattern with time, so "01.02.2020" and
		// "01.02.2020 10:00:00" both parse.
		DateTimeFormatter format = text.indexOf(':') < 0 ? DATE_FORMAT : DATE_TIME_FORMAT;
		// Blank text passes the check above, trims to empty and then fails to parse with
		// IllegalArgumentException.
		return format.parseDateTime(text.trim()).toDate();
	}

	/**
	 * @return the parsed date or null if the text is not a valid date
	 */
	public static Date parseDateNoException(String text) {
		try {
			return parseDate(text);
		} catch (RuntimeException e) {
			return null;
		}
	}

	public static String formatDate(Date date) {
		return formatDate(date, false);
	}

	public static String formatDate(Date date, boolean withTime) {
		// A null date gives null, and formatNumberDate then yields "7 / null".
		if (date == null) return null;
		return (withTime ? DATE_TIME_FORMAT : DATE_FORMAT).print(date.getTime());
	}

	/**
	 * @return the first millisecond of the date's day, or its last one if
	 * ceiling is set
	 */
	public static long dateToTimestamp(Date date, boolean ceiling) {
		DateTime day = new DateTime(date).withTimeAtStartOfDay();
		// The end is the next day's start minus 1 ms, so days of 23 or 25 hours still end
		// correctly.
		return ceiling ? day.plusDays(1).getMillis() - 1 : day.getMillis();
	}

	public static int timestampToDays(long time) {
		// This uses plain 86,400,000 ms days with no time zone, and the division truncates toward
		// zero: 86,399,999 gives 0 and 86,400,000 gives 1.
		return (int) (time / MILLIS_PER_DAY);
	}

	/**
	 * Parses a time of day given as "HH:mm".
	 * @throws IllegalArgumentException if the text is not a valid time
	 */
	public static DateTime parseTime(String text) {
		// Only the hour and minute come from the text.
		return TIME_FORMAT.parseDateTime(text);
	}

	/**
	 * @return the current date and time as a stamp usable in file names
	 */
	public static String getStamp() {
		// Fields run from year down to millisecond, so the stamps sort by time. The pattern
		// contains no colons or spaces.
		return STAMP_FORMAT.print(System.currentTimeMillis());
	}

	/**
	 * @return the text "number / date" that refers to a numbered document
	 */
	public static String formatNumberDate(String number, Date date) {
		return number + " / " + formatDate(date);
	}

	/**
	 * @return the parts of the text between the separators; empty parts are
	 * left out, and null or empty text gives an empty array
	 */
	public static String[] split(String text, String separator) {
		if (text == null || text.isEmpty()) return new String[0];
		// A null separator splits on whitespace, per StringUtils.
		return ArrayUtils.removeAllOccurrences(StringUtils.splitByWholeSeparator(text, separator), "");
	}

	public static String join(String separator, String[] items) {
		// A null array gives null.
		return StringUtils.join(items, separator);
	}

	public static String[] toStrings(Collection<String> items) {
		// A null collection throws NullPointerException.
		return items.toArray(new String[items.size()]);
	}

	/**
	 * System directories, such as the recycle bin, have names starting with "!".
	 */
	public static boolean isSystemDirectory(File dir) {
		// Only the last path element is checked, so a file inside a "!" directory is not itself
		// flagged.
		return dir.getName().startsWith("!");
	}
}
