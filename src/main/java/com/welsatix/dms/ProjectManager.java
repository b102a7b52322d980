/*
 * Keeps project folders under the document root and their rows in the projects table in step, and
 * stores payments and events per project. A project is a folder holding a marker subfolder with a
 * properties file of descriptive fields, while its database row keeps only id, name, path, year
 * and type. saveProject writes the file and then registers the row. loadProject reads the file,
 * registers unknown folders on discovery and merges the row back, or with cleanup drops the row
 * when the folder is gone. System projects listed in a classpath file are synced into the table
 * when the instance is built.
 */
package com.welsatix.dms;

import com.welsatix.commons.db2.Database;
import com.welsatix.commons.db2.Record;
import com.welsatix.dms.lucene.InvoiceRepository;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.log4j.Logger;

public class ProjectManager {

	/**
	 * Name of the subfolder that marks a folder as a project; its existence is what isProject and
	 * loadProject test.
	 */
	public static final String PROJECT_DIR  = "!JOB_DESCR!";
	public static final String PROJECT_PROPS = "project.properties";
	/**
	 * Classpath resource listing one system project name per line; each line is trimmed and blank
	 * lines are skipped.
	 */
	public static final String SYSTEM_CONFIG = "system_projects.txt";
	
	public static final String UPLOAD_PREFIX = "upload_";
	public static final String REMOVE_PREFIX = "remove_";
	
	public static final String DATABASE_TABLE = "projects";
	/**
	 * Path prefix given to system projects; for a name X the stored path becomes "$SYSTEM/X".
	 */
	public static final String SYSTEM_PREFIX  = "$SYSTEM/";
	
	public static final String PAYMENTS_TABLE = "payments";
	public static final String EVENTS_TABLE   = "events";
	
	public static final String PUBLIC_DIR = "PUBLIC INFO";
	
	public static final String FIELD_ID      = "id";
	public static final String FIELD_PATH    = "path";
	public static final String FIELD_NAME    = "name";
	public static final String FIELD_YEAR    = "year";
	public static final String FIELD_TYPE    = "type";
	public static final String FIELD_DESC    = "desc";
	public static final String FIELD_OWNER   = "owner";
	public static final String FIELD_VALUE   = "value";
	public static final String FIELD_START   = "start";
	public static final String FIELD_END     = "end";
	public static final String FIELD_DAYS    = "days";
	public static final String FIELD_MANAGER = "manager";
	public static final String FIELD_FINISHED  = "finished";
	public static final String FIELD_CONTRACT  = "contract";
	public static final String FIELD_ANNEX1  = "annex1";
	public static final String FIELD_ANNEX2  = "annex2";
	public static final String FIELD_ANNEX3  = "annex3";
	public static final String FIELD_ANNEX4  = "annex4";
	public static final String FIELD_ANNEX5  = "annex5";
	public static final String FIELD_NUMBER  = "number";
	public static final String FIELD_CONTRACT_ID = "contract_id";
	public static final String FIELD_TASK    = "task";
	public static final String FIELD_FACTURE = "facture";
	public static final String FIELD_DATE    = "date";	
	public static final String FIELD_AMOUNT  = "amount";
	public static final String FIELD_PROJECT_ID = "project_id";
	public static final String FIELD_TIMESTAMP  = "timestamp";
	public static final String FIELD_ICON 	 = "icon";
	public static final String FIELD_HASH 	 = "hash";
	public static final String FIELD_DETAILS = "details";
	public static final String FIELD_LEVEL	 = "level";
	
	/**
	 * Type values are distinct bits so listProjects can match several at once with a bitwise AND;
	 * registerProject and markProjectAs each store a single one.
	 */
	public static final int TYPE_SYSTEM   = 1;
	public static final int TYPE_ONGOING  = 2;
	public static final int TYPE_FINISHED = 4;
	public static final int TYPE_DELETED  = 8;
	
	/**
	 * Every field a loaded project record may carry: the properties-file fields plus id, year,
	 * path and hash, which come from the database row or are computed.
	 */
	public static final String [] PROJECT_FIELDS = { 
		FIELD_ID, FIELD_YEAR, FIELD_PATH, FIELD_NAME, FIELD_DESC, FIELD_TYPE, FIELD_OWNER,
		FIELD_VALUE, FIELD_START, FIELD_END, FIELD_DAYS, FIELD_MANAGER, FIELD_FINISHED, FIELD_CONTRACT,
		FIELD_ANNEX1, FIELD_ANNEX2, FIELD_ANNEX3, FIELD_ANNEX4, FIELD_ANNEX5, FIELD_NUMBER,
		FIELD_CONTRACT_ID, FIELD_TASK, FIELD_HASH, FIELD_DETAILS
	};
	
	public static final String [] PAYMENT_FIELDS = {
		FIELD_ID, FIELD_PROJECT_ID, FIELD_NAME, FIELD_FACTURE, FIELD_DATE, 
		FIELD_TIMESTAMP, FIELD_AMOUNT
	};
	
	/**
	 * Persisted payment columns; unlike PAYMENT_FIELDS they leave out date, so savePayment writes
	 * only the timestamp.
	 */
	public static final String [] PAYMENTS_DATABASE_FIELDS = {
		FIELD_ID, FIELD_PROJECT_ID, FIELD_NAME, FIELD_FACTURE, FIELD_TIMESTAMP,
		FIELD_AMOUNT
	};
	
	public static final String [] EVENT_FIELDS = {
		FIELD_ID, FIELD_PROJECT_ID, FIELD_NAME, FIELD_DATE, FIELD_TIMESTAMP,
		FIELD_ICON, FIELD_LEVEL
	};
	
	/**
	 * As with payments, the event date field is not written, only the timestamp.
	 */
	public static final String [] EVENTS_DATABASE_FIELDS = {
		FIELD_ID, FIELD_PROJECT_ID, FIELD_NAME, FIELD_TIMESTAMP, 
		FIELD_ICON, FIELD_LEVEL
	};
	
	/**
	 * Fields written to and read back from the properties file; only String values among them are
	 * stored.
	 */
	private static final String [] PROPERTY_FIELDS = {
		FIELD_NAME, FIELD_DESC, FIELD_TYPE, FIELD_OWNER, FIELD_VALUE,
		FIELD_START, FIELD_END, FIELD_DAYS, FIELD_MANAGER, FIELD_FINISHED,
		FIELD_CONTRACT, FIELD_ANNEX1, FIELD_ANNEX2, FIELD_ANNEX3,
		FIELD_ANNEX4, FIELD_ANNEX5, FIELD_NUMBER, FIELD_CONTRACT_ID,
		FIELD_TASK, FIELD_DETAILS
	};
	
	/**
	 * Columns written to the projects table; every other field lives only in the properties file.
	 */
	private static final String [] DATABASE_FIELDS = {
		FIELD_ID, FIELD_NAME, FIELD_PATH, FIELD_YEAR, FIELD_TYPE
	};
	
	public static final String [] UPLOAD_FIELDS = {
		FIELD_CONTRACT, FIELD_ANNEX1, FIELD_ANNEX2, FIELD_ANNEX3, FIELD_ANNEX4, 
		FIELD_ANNEX5, FIELD_TASK
	};
	
	public static final String [] DYNAMIC_FIELDS = {
		FIELD_ANNEX1, FIELD_ANNEX2, FIELD_ANNEX3, FIELD_ANNEX4, FIELD_ANNEX5
	};
	
	/**
	 * Becomes true on the first registerProject call; nothing in this class resets it.
	 */
	public static boolean registeredProject = false;
	
	private static ProjectManager instance = null;
	
	private Logger logger = Logger.getLogger(getClass());
	
	/**
	 * Cache of id, file and label triples from event_icons.xml; stays null until getEventIcons
	 * loads it successfully.
	 */
	private String [][] eventIcons = null;
	
	/**
	 * Lazily creates the shared instance; the first call runs initSystemProjects and so needs the
	 * database.
	 */
	public static ProjectManager getInstance() {
		if (instance == null) {
			instance = new ProjectManager();
		}
		return instance;
	}	

	/**
	 * Each construction syncs the system projects with the database.
	 */
	public ProjectManager() {
		initSystemProjects();
	}
	
	/**
	 * Builds docRoot/path/PROJECT_DIR after turning both slash kinds into the platform separator,
	 * e.g. "Clients/Bridge" on Unix gives <docRoot>/Clients/Bridge/!JOB_DESCR!; existence is not
	 * checked.
	 */
	public File getProjectDir(String path) {
		path = normalizePath(path);
		String root = Configuration.getInstance().getDocRoot();
		return new File(root + File.separator + path + File.separator + PROJECT_DIR).getAbsoluteFile();
	}
	
	/**
	 * Uses mkdir, so the project folder itself must already exist; on failure the error is logged
	 * and the nonexistent File is still returned.
	 */
	public File createProjectDir(String path) {
		File projectDir = getProjectDir(path);
		if (!projectDir.exists()) {
			if (!projectDir.mkdir()) {
				logger.error("Failed to create project directory: " + projectDir);
			}
		}
		return projectDir;
	}
	
	public File getPublicDir(String path) {
		path = normalizePath(path);
		String root = Configuration.getInstance().getDocRoot();
		return new File(root + File.separator + path + File.separator + PUBLIC_DIR).getAbsoluteFile();
	}
	
	/**
	 * Same contract as createProjectDir, for the public info folder beside the marker folder.
	 */
	public File createPublicDir(String path) {
		File publicDir = getPublicDir(path);
		if (!publicDir.exists()) {
			if (!publicDir.mkdir()) {
				logger.error("Failed to create public project directory: " + publicDir);
			}
		}
		return publicDir;
	}
	
	/**
	 * Writes the properties file first and only then registers the database row, so a failed write
	 * leaves the table untouched; returns false on either failure.
	 */
	public boolean saveProject(Record project) {
		String path = (String) project.getField(FIELD_PATH);
		
		File projectDir = getProjectDir(path);		
		if (!projectDir.exists()) {
			if (!projectDir.mkdir()) {
				logger.error("Failed to create project directory: " + projectDir);
				return false;
			}
		}

		Properties props = new Properties();
		for (String prop : PROPERTY_FIELDS) {
			Object value = project.getField(prop);
			// Non-string values such as numbers are dropped here, so every field meant to persist
			// must be stored as text.
			if (value instanceof String) {
				props.setProperty(prop, (String) value);
			}			
		}		
		
		File projectFile = new File(projectDir.getAbsolutePath() + File.separator + PROJECT_PROPS);
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(projectFile))) {
			// store rewrites the whole file, so fields missing from the record disappear from
			// disk.
			props.store(out, null);
		} catch (IOException ex) {
			logger.error("Failed to save project properties", ex);
			return false;
		}
		
		return registerProject(project);
	}
	
	public boolean registerProject(Record project) {
		return registerProject(project, false);
	}
	
	/**
	 * Derives year and type before saving: the year is the start date's calendar year, and a
	 * non-system project is TYPE_ONGOING (2) while finished is empty and TYPE_FINISHED (4)
	 * otherwise.
	 */
	private boolean registerProject(Record project, boolean isSystem) {
		Date startDate = null;
		try {
			// Any exception from parsing is treated as a missing start and replaced by the current
			// time.
			startDate = DMSUtils.parseDate((String) project.getField(FIELD_START));
		} catch (Exception ex) {
			logger.error("Invalid date, assuming current time");
			startDate = new Date();
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(startDate);
		
		project.setField(FIELD_YEAR, cal.get(Calendar.YEAR));
		project.setField(FIELD_TYPE, isSystem ? TYPE_SYSTEM : (project.isEmpty(FIELD_FINISHED) ? TYPE_ONGOING : TYPE_FINISHED));
		registeredProject = true;
		return Database.getInstance().save(project, DATABASE_TABLE, DATABASE_FIELDS);
	}
	
	/**
	 * Rewrites only the type column of every row with this path; the folder is not touched.
	 */
	private void markProjectAs(String path, int type) {
		Database.getInstance().save("UPDATE " + DATABASE_TABLE + 
				" SET " + FIELD_TYPE + " = ? WHERE " + FIELD_PATH + " = ?", type, path);
	}
	
	/**
	 * Before the project rows are deleted, cashflow rows pointing at the project are detached and
	 * its timesheets removed; only the first row found for the path supplies that id.
	 */
	private void unregisterProject(String path) {
		// Unreference projects completely
		List <Record> projects = Database.getInstance().load("SELECT " + FIELD_ID + " FROM " + DATABASE_TABLE +
													" WHERE " + FIELD_PATH + " = ?", path);
		if (!projects.isEmpty()) {
			int id = projects.get(0).getIntegerField(FIELD_ID);
			Database.getInstance().save("UPDATE cashflow" + 
										" SET " + FIELD_PROJECT_ID + " = NULL " + 
										" WHERE " + FIELD_PROJECT_ID + " = ?", id);
			Database.getInstance().save("DELETE FROM timesheets" +
										" WHERE " + FIELD_PROJECT_ID + " = ?", id);
		}
		Database.getInstance().save("DELETE FROM " + DATABASE_TABLE + " WHERE " + FIELD_PATH + " = ?", path);
	}
	
	/**
	 * Returns null when the properties file can't be read, which loadProject passes on as no
	 * project.
	 */
	private Record readProperties(File projectDir) {
		File propsFile = new File(projectDir.getAbsolutePath() + File.separator + PROJECT_PROPS);
		Properties props = new Properties();
		
		try (InputStream in = new BufferedInputStream(new FileInputStream(propsFile))) {
			props.load(in);
		} catch (IOException e) {
			logger.error("Failed to read project properties", e);
			return null;
		}
		
		return Record.create(props, PROJECT_FIELDS);
	}
	
	/**
	 * Returns null when the folder is missing, unreadable or can't be registered; with doCleanup a
	 * missing folder also removes the database row and its dependents.
	 */
	public Record loadProject(String path, boolean doCleanup) {
		Record project = null;
		
		File projectDir = getProjectDir(path);
		if (projectDir.exists()) {
			// Read project properties
			project = readProperties(projectDir);
			if (project == null) {
				return null;
			}
			
			project.setField(FIELD_PATH, path);
			// The hash is derived from the path set just above, so this must follow it.
			project.setField(FIELD_HASH, getProjectHash(project));
			
			// Make sure this project is in the database
			List <Record> records = Database.getInstance().load(
					"SELECT * FROM " + DATABASE_TABLE + " WHERE " + FIELD_PATH + " = ?", path);
			// A folder with no row counts as newly discovered: it is registered, then re-read so
			// the merge gets the generated id.
			if (records.size() < 1) {
				logger.info("Discovered new project under '" + path + "'. Registering in database.");
				if (!registerProject(project)) {
					return null;
				}
				records = Database.getInstance().load(
						"SELECT * FROM " + DATABASE_TABLE + " WHERE " + FIELD_PATH + " = ?", path);
				if (records.size() < 1) {
					logger.error("Failed to register project in database");
					return null;
				}						
			}
			assert(records.size() > 0);
			// Brings the row's columns, such as id, into the file-based record.
			project.merge(records.get(0));
			
		} else if (doCleanup) {
			unregisterProject(path);			
		}
		
		return project;
	}
	
	/**
	 * Scans all project rows instead of querying by id, then reloads from disk, so a row whose
	 * folder is gone yields null.
	 */
	public Record loadProjectById(int id) {
		List <Record> projects = listProjects(0);
		for (Record project : projects) {
			Integer projectId = project.getIntegerField(FIELD_ID);
			if (projectId != null) {
				if (projectId.intValue() == id) {
					String path = (String) project.getField(FIELD_PATH);
					return loadProject(path, false);
				}
			}			
		}
		return null;
	}
	
	/**
	 * Compares the decimal string of each row's path hash with the given hash, then reloads the
	 * match from disk.
	 */
	public Record loadProjectByHash(String hash) {
		List <Record> projects = listProjects(0);
		for (Record project : projects) {
			Long projectHash = getProjectHash(project);
			if (projectHash != null) {
				if (Long.toString(projectHash.longValue()).equals(hash)) {
					String path = (String) project.getField(FIELD_PATH);
					return loadProject(path, false);
				}
			}
		}
		return null;
	}
	
	/**
	 * MD5 of the path bytes in the platform default charset; the first eight bytes are read as a
	 * big-endian long and made non-negative. Null only when MD5 is unavailable.
	 */
	private Long getProjectHash(Record project) {
		String path = (String) project.getField(FIELD_PATH);
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte [] md5 = digest.digest(path.getBytes());
			ByteBuffer buffer = ByteBuffer.allocate(md5.length);
			buffer.put(md5);
			buffer.flip();
			return Math.abs(buffer.getLong());
		} catch (NoSuchAlgorithmException e) {
			Logger.getLogger(getClass()).error("Failed to compute MD5 hash of project", e);
		}
		return null;
	}
	
	/**
	 * Type 0 returns all rows unordered; otherwise rows whose type shares a bit with the mask,
	 * ordered by type then id, e.g. TYPE_SYSTEM | TYPE_DELETED = 9 matches types 1 and 8.
	 */
	public List <Record> listProjects(int type) {
		String query = "SELECT * FROM " + DATABASE_TABLE; 
		if (type != 0) {
			query += " WHERE type & " + type + " ORDER BY " + FIELD_TYPE + ", " + FIELD_ID;
		}

		return Database.getInstance().load(query, (Object []) null);			
	}
	
	public boolean isProject(String path) {
		return getProjectDir(path).exists();
	}
	
	/**
	 * A missing folder makes loadProject drop the row and return null, so only existing projects
	 * reach the deletion; only the marker folder is removed, not its parent or the public folder.
	 */
	public void deleteProject(String path) {
		Record project = loadProject(path, true);
		if (project == null) {
			return;
		}

		// Remove project information and all files
		logger.info("Deleting project " + path);
		FileUtils.deleteDir(getProjectDir(path));
		unregisterProject(path);
		logger.info("Deleted project " + path);
	}

	public String normalizePath(String path) {
		if (path != null) {
			path = path.replace('\\', File.separatorChar);
			path = path.replace('/', File.separatorChar);
		}
		return path;
	}
	
	/**
	 * Returns the last path segment, e.g. "Clients/Bridge" gives "Bridge"; a path with no
	 * separator gives null, not the whole string.
	 */
	public String getProjectName(String path) {
		if (path == null) {
			return null;
		}

		// Split path at separators
		path = normalizePath(path);
		int index = path.lastIndexOf(File.separator);
		return index < 0 ? null : path.substring(index+1);		
	}
	
	/**
	 * The result comes from File.delete, which is false when the file didn't exist or couldn't be
	 * removed.
	 */
	public boolean removeProjectFile(String path, String fileName) {
		File projectFile = getProjectFile(path, fileName);
		if (projectFile != null) {
			return projectFile.delete();
		} else {
			return true;
		}
	}
	
	/**
	 * Resolves fileName inside the marker folder without checking that it exists.
	 */
	public File getProjectFile(String path, String fileName) {
		File projectDir = getProjectDir(path);
		return projectDir == null ? null : new File(projectDir, fileName);
	}
	
	/**
	 * Existing system or deleted rows are revived to system when listed and marked deleted when
	 * not; listed names with no row get a new one. A missing resource yields an empty set, so
	 * every system project gets marked deleted.
	 */
	private void initSystemProjects() {
		// Read configuration of system projects
		InputStream stream = Thread.currentThread().getContextClassLoader().
								getResourceAsStream(SYSTEM_CONFIG);
		HashSet <String> sysProjects = new HashSet <String> ();
		if (stream != null) {
			String line;
			try (BufferedReader in = new BufferedReader(new InputStreamReader(stream))) {
				while ((line = in.readLine()) != null) {
					line = line.trim();
					if (line.length() != 0) {
						sysProjects.add(line);
					}
				}
			} catch (IOException e) {
				logger.error("Failed reading system projects configuration file", e);
			}			
		}
		
		HashSet <String> newSysProjects = new HashSet <String> ();
		newSysProjects.addAll(sysProjects);
		
		// Update list of system projects
		List <Record> projects = listProjects(TYPE_SYSTEM | TYPE_DELETED);		
		for (Record project : projects) {
			String name = project.getStringField(FIELD_NAME);
			if (sysProjects.contains(name)) {
				newSysProjects.remove(name);
				// Unflag previously deleted system projects
				if (project.getIntegerField(FIELD_TYPE) == TYPE_DELETED) {
					markProjectAs(project.getStringField(FIELD_PATH), TYPE_SYSTEM);
				}
			} else {
				// Flag as no longer existing project
				markProjectAs(project.getStringField(FIELD_PATH), TYPE_DELETED);
			}
		}
		
		// Registered with path $SYSTEM/name and today's start date, so their year is the current
		// one.
		for (String name : newSysProjects) {
			// Register new system project
			Record project = new Record(PROJECT_FIELDS);				
			project.setField(FIELD_PATH, SYSTEM_PREFIX + name);
			project.setField(FIELD_NAME, name);
			project.setField(FIELD_START, DMSUtils.formatDate(new Date()));				
			registerProject(project, true);
		}
	}
	
	/**
	 * Millisecond span from start to end, turned into days by timestampToDays.
	 */
	public int computeTotalDays(Record project) {
		long time = DMSUtils.parseDate(project.getStringField(FIELD_END)).getTime() - 
				DMSUtils.parseDate(project.getStringField(FIELD_START)).getTime();
		return DMSUtils.timestampToDays(time);		
	}
	
	/**
	 * Same conversion for the span from start until now; a start in the future gives a negative
	 * span.
	 */
	public int computePassedDays(Record project) {
		long time = (new Date()).getTime() - DMSUtils.parseDate(project.getStringField(FIELD_START)).getTime();
		return DMSUtils.timestampToDays(time);
	}
	
	/**
	 * Path of the project with this id, or null for a null id or no matching row.
	 */
	public String findById(Integer id) {
		if (id == null) {
			return null;
		}
		List <Record> results = Database.getInstance().load("SELECT " + FIELD_PATH + 
					" FROM " + DATABASE_TABLE + " WHERE " + FIELD_ID + " = ? ", id);
		if (results.isEmpty()) {
			return null;
		}
		return results.get(0).getStringField(FIELD_PATH);
	}
	
	/**
	 * Carries PAYMENT_FIELDS, including date, which savePayment does not persist.
	 */
	public Record newPayment() {
		return new Record(ProjectManager.PAYMENT_FIELDS);
	}
	
	public Record loadPayment(int paymentId) {
		return Database.getInstance().loadFirst("SELECT * FROM " + PAYMENTS_TABLE + 
														" WHERE " + FIELD_ID + " = ?", paymentId);
	}
	
	public boolean savePayment(Record payment) {
		return Database.getInstance().save(payment, PAYMENTS_TABLE, PAYMENTS_DATABASE_FIELDS);
	}
	
	/**
	 * Stored payments are loaded first, then paid invoices are converted to payment records, and
	 * the combined list is re-sorted because the two sources are each ordered separately.
	 */
	public List <Record> listPayments(int projectId) {
		List <Record> payments = Database.getInstance().load("SELECT * FROM " + PAYMENTS_TABLE + 
												" WHERE " + FIELD_PROJECT_ID + " = ?" +
												" ORDER BY " + FIELD_TIMESTAMP + " ASC", projectId);
		try {
			Iterator <Record> invoiceRecords = InvoiceRepository.getInstance().getProjectInvoices(projectId);
			while (invoiceRecords.hasNext()) {
				Record invoice = invoiceRecords.next();
				Date paidDate = invoice.getDateField("paid_date_str");
				// Invoices without a paid date are skipped.
				if (paidDate == null) {
					continue;
				}
				Record payment = newPayment();
				payment.setField(FIELD_PROJECT_ID, projectId);
				payment.setField(FIELD_NAME, invoice.getStringField("description"));
				payment.setField(FIELD_FACTURE, DMSUtils.formatNumberDate(invoice.getStringField("number"), 
																			invoice.getDateField("date")));
				payment.setField(FIELD_DATE, invoice.getStringField("paid_date_str"));
				// Timestamp in seconds to match the stored column.
				payment.setField(FIELD_TIMESTAMP, (int) (DMSUtils.dateToTimestamp(paidDate, false) / 1000));
				payment.setField(FIELD_AMOUNT, invoice.getDoubleField("value"));
				// The extra invoice_id field, outside PAYMENT_FIELDS, tells invoice-derived
				// entries apart from stored ones.
				payment.setField("invoice_id", invoice.getId());				
				payments.add(payment);
			}
		} catch (IOException ex) {
			// An invoice index failure is logged and the stored payments are still returned.
			logger.error("Failed loading the project's invoices", ex);
		}
		
		// Ascending by timestamp in seconds across both sources.
		Collections.sort(payments, new Comparator <Record> () {
			public int compare(Record r1, Record r2) {
				int t1 = r1.getIntegerField(FIELD_TIMESTAMP);
				int t2 = r2.getIntegerField(FIELD_TIMESTAMP);
				return t1 - t2;
			}			
		});
		
		return payments;
	}
	
	public boolean deletePayment(int paymentId) {
		return Database.getInstance().save("DELETE FROM " + PAYMENTS_TABLE +
										" WHERE " + FIELD_ID + " = ?", paymentId);
	}
	
	/**
	 * Sum of stored payment amounts plus the invoice repository's project total; SUM over no rows
	 * is null and counts as 0, e.g. stored 100 and 50 plus invoices 200 gives 350.
	 */
	public double calculateTotalPayments(int projectId, boolean paidOnly) {
		Record result = Database.getInstance().loadFirst("SELECT SUM(" + FIELD_AMOUNT + ") AS total" +
				" FROM " + PAYMENTS_TABLE + " WHERE " + FIELD_PROJECT_ID + " = ?", projectId);
		Double total = result.getDoubleField("total");
		if (total == null) {
			total = 0.0;
		}
		return total + InvoiceRepository.getInstance().calculateTotalProjectValue(projectId, paidOnly);
	}
	
	public Record newEvent() {
		return new Record(EVENT_FIELDS);
	}
	
	public boolean saveEvent(Record event) {
		return Database.getInstance().save(event, EVENTS_TABLE,  EVENTS_DATABASE_FIELDS);
	}
	
	public Record loadEvent(int eventId) {
		return Database.getInstance().loadFirst("SELECT * FROM " + EVENTS_TABLE +
														" WHERE " + FIELD_ID + " = ? ", eventId);
	}
	
	public List <Record> listEvents(int projectId) {
		return Database.getInstance().load("SELECT * FROM " + EVENTS_TABLE + 
												" WHERE " + FIELD_PROJECT_ID + " = ?" +
												" ORDER BY " + FIELD_TIMESTAMP + " ASC", projectId);
		
	}
	
	public boolean deleteEvent(int eventId) {
		return Database.getInstance().save("DELETE FROM " + EVENTS_TABLE +
				" WHERE " + FIELD_ID + " = ?", eventId);
	}
	
	/**
	 * Reads each icon element's id, file and label attributes into a triple in that order; any
	 * load failure returns null.
	 */
	private String [][] loadEventIcons() {
		String CONFIG_FILE = "event_icons.xml";
		XMLConfiguration iconsConfig = new XMLConfiguration();
		LinkedList <String []> iconsList = new LinkedList <String []> ();
		try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(CONFIG_FILE)) {
			iconsConfig.load(in);
			List <HierarchicalConfiguration> icons = iconsConfig.configurationsAt("icon");
			Iterator <HierarchicalConfiguration> it = icons.iterator();
			while (it.hasNext()) {
				HierarchicalConfiguration icon = it.next();
				iconsList.add(new String[] {
						icon.getString("[@id]"),
						icon.getString("[@file]"),
						icon.getString("[@label]")				
				});
			}
		} catch (ConfigurationException | IOException ex) {
			logger.error("Failed loading event icons", ex);
			return null;
		}
		String [][] iconsArray = new String[iconsList.size()][];
		iconsList.toArray(iconsArray);		
		return iconsArray;
	}
	
	/**
	 * A failed load leaves the cache null, so the next call tries again while callers get an empty
	 * array.
	 */
	public String [][] getEventIcons() {
		if (eventIcons == null) {
			eventIcons = loadEventIcons();
		}
		return eventIcons == null ? new String[0][] : eventIcons;
	}
	
	/**
	 * Linear search on the id in slot 0; null when no icon matches.
	 */
	public String [] getEventIcon(String id) {
		String [][] eventIcons = getEventIcons();
		for (String [] icon : eventIcons) {
			if (icon[0].equals(id)) {
				return icon;
			}
		}
		return null;
	}
}
