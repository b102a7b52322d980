/*
 * Holds the application's settings as string properties layered over a built-in default table, and
 * saves them to a settings file under the configuration root. getInstance builds the single
 * instance with defaults only. initialize creates the config, document and backup folders and then
 * loads the file over the defaults once. store writes the file back, and destroyInstance calls
 * store when an instance exists. Typed getters parse or normalise the stored strings, and the
 * whitelist helpers keep the allowed IPs as one comma-separated value.
 */
package com.welsatix.dms;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class Configuration {

    private static final Logger logger = Logger.getLogger(Configuration.class);
    private static final String CONFIG_FILE = "settings.dat";

    public static final String KEY_FRAME_TITLE = "frame.title";
    public static final String KEY_FRAME_ICON = "frame.icon";
    public static final String KEY_VERSION = "system.version";
    public static final String KEY_HOME_PAGE = "home.page";
    public static final String KEY_ADMIN_NAME = "admin.name";
    public static final String KEY_ADMIN_EMAIL = "admin.email";
    public static final String KEY_ADMIN_PHONE = "admin.phone";
    public static final String KEY_COMPANY_TITLE = "owner.title";
    public static final String KEY_COMPANY_LOGO = "owner.logo";
    public static final String KEY_DOMAIN = "system.domain";

    public static final String KEY_DOC_BASE_DEFAULT = "project.root.docs";
    public static final String KEY_CONFIG_BASE = "project.root.config";
    public static final String KEY_BACKUP_BASE = "project.root.backup";

    public static final String KEY_FILE_BASE = "file.base";
    public static final String KEY_CSS_BASE = "file.base.css";
    public static final String KEY_SCRIPT_BASE = "file.base.scripts";
    public static final String KEY_TEMP_BASE = "file.base.temp";
    public static final String KEY_USER_PIC_BASE = "file.base.pictures";
    public static final String KEY_SOUNDS_BASE = "file.base.sounds";
    public static final String KEY_NOTIFICATION_SOUND = "notification.sound";

    public static final String KEY_CSS_DEFAULT = "filename.css";
    public static final String KEY_BACKUP_FILE = "filename.backup";
    public static final String KEY_INBOX_FILE = "filename.latest";
    public static final String KEY_LOG_FILE = "filename.log.system";

    public static final String KEY_MAX_UPL_FILE = "max.upload.file";
    public static final String KEY_MAX_SECONDS_TO_KEEP_TICKETS = "max.seconds.tickets";
    public static final String KEY_NUMBER_OF_MESSAGES_PER_PAGE = "max.messages.page";
    public static final String KEY_SECONDS_BETWEEN_FIELD_CACHE_UPDATES = "max.seconds.fieldcache";
    public static final String KEY_INDEXABLE_FILE_SIZE_LIMIT = "max.indexable.size";
    public static final String KEY_FULL_INDEX_REBUILD_TIME = "time.index.rebuild";

    public static final String KEY_MAX_BACKUPS_TO_KEEP = "max.backups.keep";
    public static final String KEY_DAYS_BETWEEN_BACKUPS = "max.backups.days";
    public static final String KEY_BACKUP_TIME = "time.backup";
    public static final String KEY_ENABLE_BACKUP = "backup.enable";

    public static final String KEY_CHECK_USER_IP = "ip.check.user";
    public static final String KEY_CHECK_ADMIN_IP = "ip.check.admin";
    public static final String KEY_IP_WHITELIST = "ip.whitelist";
    public static final String KEY_IP_BLACKLIST = "ip.blacklist";
    public static final String KEY_SERVER_PUBLIC_IP = "ip.server.public";

    public static final String KEY_DAYS_TO_SHOW_LATEST = "days.show.latest";
    public static final String KEY_INCORRECT_LOGIN_DELAY = "system.login.delay";

    public static final String KEY_ENABLE_ACCOUNTS = "system.enable.accounts";
    public static final String KEY_ENABLE_PROJECTS = "system.enable.projects";
    public static final String KEY_ENABLE_COMPANIES = "system.enable.companies";
    public static final String KEY_ENABLE_TIMESHEETS = "system.enable.timesheets";
    public static final String KEY_ENABLE_MESSAGES = "system.enable.messages";
    public static final String KEY_ENABLE_ORDERS = "system.enable.orders";
    public static final String KEY_ENABLE_CONTRACTS = "system.enable.contracts";
    public static final String KEY_ENABLE_REGISTRY = "system.enable.registry";
    public static final String KEY_ENABLE_CORRESPONDENCE = "system.enable.correspondence";
    public static final String KEY_ENABLE_INVOICES = "system.enable.invoices";

    public static final String KEY_DEFAULT_LOCALE = "user.locale";

    private static Configuration instance = null;

    /**
     * Set only at the end of initialize, so an early return on a folder failure leaves it false
     * and a later initialize call tries again.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    private final Properties properties;

    private Configuration(Properties p) {
        // The defaults go in as the fallback table, not as entries. get finds them when a key is
        // absent, but Properties.store writes only keys that were loaded or set.
        properties = new Properties(p);
    }

    /**
     * Synchronized so that concurrent first calls build one instance; that instance holds only
     * defaults until initialize loads the file.
     */
    public static synchronized Configuration getInstance() {
        if (instance == null) {
            instance = new Configuration(generateDefaultSettings());
        }
        return instance;
    }

    private static Properties generateDefaultSettings() {
        Properties p = new Properties();
        p.setProperty(KEY_FRAME_TITLE, "Welsatix Cloud Office");
        p.setProperty(KEY_FRAME_ICON, "cloud_logo.ico");
        p.setProperty(KEY_VERSION,"4.0");
        p.setProperty(KEY_HOME_PAGE,"http://");
        p.setProperty(KEY_ADMIN_NAME,"Administrator");
        p.setProperty(KEY_ADMIN_EMAIL,"office@");
        p.setProperty(KEY_ADMIN_PHONE,"");
        p.setProperty(KEY_COMPANY_TITLE, "");
        p.setProperty(KEY_COMPANY_LOGO, "cloud_logo.svg");
        p.setProperty(KEY_DOMAIN, "http://");
        p.setProperty(KEY_DOC_BASE_DEFAULT, "/Welsatix Cloud Office/docs/");
        p.setProperty(KEY_CONFIG_BASE, "/Welsatix Cloud Office/config/");
        p.setProperty(KEY_BACKUP_BASE, "/Welsatix Cloud Office/backup/");
        p.setProperty(KEY_FILE_BASE, "webapps/");
        p.setProperty(KEY_CSS_BASE, "css/");
        p.setProperty(KEY_SCRIPT_BASE, "scripts/");
        p.setProperty(KEY_TEMP_BASE, "temp/");
        p.setProperty(KEY_USER_PIC_BASE, "pictures/");
        p.setProperty(KEY_SOUNDS_BASE, "sounds/");
        p.setProperty(KEY_NOTIFICATION_SOUND, "sounds-882-solemn.mp3");
        p.setProperty(KEY_CSS_DEFAULT, "default.css");
        p.setProperty(KEY_BACKUP_FILE, "DMS_ARCHIVE");
        p.setProperty(KEY_INBOX_FILE, "latest.dat");
        p.setProperty(KEY_LOG_FILE, "dms.log");
        p.setProperty(KEY_MAX_UPL_FILE, "73400320"); // default: 70 MB
        p.setProperty(KEY_MAX_SECONDS_TO_KEEP_TICKETS, "604800"); // default: 7 days
        p.setProperty(KEY_NUMBER_OF_MESSAGES_PER_PAGE, "10");
        p.setProperty(KEY_SECONDS_BETWEEN_FIELD_CACHE_UPDATES, "60");
        p.setProperty(KEY_INDEXABLE_FILE_SIZE_LIMIT, "5242880"); // default: 5MB
        p.setProperty(KEY_FULL_INDEX_REBUILD_TIME, "01:21"); // default: 1:21 am
        p.setProperty(KEY_MAX_BACKUPS_TO_KEEP, "3"); // default: 3 backups
        p.setProperty(KEY_DAYS_BETWEEN_BACKUPS, "1"); // default: one backup every day
        p.setProperty(KEY_BACKUP_TIME, "00:00"); // default: midnight
        p.setProperty(KEY_ENABLE_BACKUP, "true");
        p.setProperty(KEY_CHECK_USER_IP, "true");
        p.setProperty(KEY_CHECK_ADMIN_IP, "false");
        p.setProperty(KEY_SERVER_PUBLIC_IP, "");
        p.setProperty(KEY_DAYS_TO_SHOW_LATEST, "5");
        p.setProperty(KEY_INCORRECT_LOGIN_DELAY, "0");
        p.setProperty(KEY_ENABLE_ACCOUNTS, "false");
        p.setProperty(KEY_ENABLE_PROJECTS, "false");
        p.setProperty(KEY_ENABLE_COMPANIES, "false");
        p.setProperty(KEY_ENABLE_TIMESHEETS, "true");
        p.setProperty(KEY_ENABLE_MESSAGES, "true");
        p.setProperty(KEY_ENABLE_ORDERS, "true");
        p.setProperty(KEY_ENABLE_CONTRACTS, "false");
        p.setProperty(KEY_ENABLE_REGISTRY, "true");
        p.setProperty(KEY_ENABLE_CORRESPONDENCE, "true");
        p.setProperty(KEY_ENABLE_INVOICES, "true");
        p.setProperty(KEY_DEFAULT_LOCALE, "en_US");
        return p;
    }

    public boolean isInitialized() {
        return initialized.get();
    }

    public void initialize() {
        if (initialized.get()) {
            return;
        }
        logger.info("Initializing configuration...");
        // The roots come from defaults or from earlier set calls, because settings.dat is read
        // only after the folders exist. A root changed in the file takes effect for later getters,
        // but not for where that file itself was read.
        File configRoot = new File(getConfigRoot());
        if (!configRoot.isDirectory() && !configRoot.mkdirs()) {
            logger.fatal("Failed creating configuration root directory: " + getConfigRoot());
            return;
        }
        File docRoot = new File(getDocRoot());
        // A missing config or document root is fatal and returns early, while a failure on the
        // backup folder below is only logged and initialization carries on.
        if (!docRoot.isDirectory() && !docRoot.mkdirs()) {
            logger.fatal("Failed creating document root directory: " + getDocRoot());
            return;
        }
        File backupDir = new File(getBackupDir());
        if (!backupDir.isDirectory() && !backupDir.mkdirs()) {
            logger.error("Failed creating backup directory: " + getBackupDir());
        }
        File cf = new File(configRoot, CONFIG_FILE);
        logger.info("Loading settings from file: " + cf.getAbsolutePath());
        // A missing or unreadable file leaves the defaults in effect and still counts as
        // initialized.
        if (!load(cf)) {
            logger.error("Failed to load configuration from file: " + cf.getAbsolutePath() + "; using default settings");
        } else {
            logger.info("Configuration initialized successfully");
        }
        initialized.set(true);
    }

    private boolean load(File cf) {
        // Properties.load writes over the existing table, so keys in the file override values set
        // earlier and keys absent from the file keep their values.
        try (FileReader reader = new FileReader(cf)) {
            properties.load(reader);
            return true;
        } catch(IOException e) {
            return false;
        }
    }

    public void store() {
        File cf = new File(getConfigRoot(), CONFIG_FILE);
        // Overwrites the file with only the explicitly held keys; an I/O error is logged and the
        // settings stay in memory.
        try (FileWriter writer = new FileWriter(cf)) {
            properties.store(writer, "Welsatix Cloud Office - Settings File");
            logger.info("Configuration saved to file: " + cf.getAbsolutePath());
        } catch (IOException e) {
            logger.error("Could not store configuration to file: " + cf.getAbsolutePath());
        }
    }

    public String[] getKeys() {
        // Includes default keys as well as loaded or set ones, since stringPropertyNames also
        // walks the fallback table.
        Set<String> set = properties.stringPropertyNames();
        String[] keys = new String[set.size()];
        keys = set.toArray(keys);
        return keys;
    }

    public String get(final String key) {
        return properties.getProperty(key);
    }

    /**
     * Uses the same fallback to the default table as get, and returns def when the key is in
     * neither table.
     */
    public String get(final String key, final String def) {
        String res = properties.getProperty(key);
        if (res == null) {
            return def;
        }
        return res;
    }

    /**
     * Returns def both for a missing key and for a value that isn't an int, such as "70MB" or
     * "3.5".
     */
    public int getInt(final String key, final int def) {
        String s = properties.getProperty(key);
        if (s == null) {
            return def;
        }
        Integer i;
        try {
            i = new Integer(s);
        } catch (NumberFormatException e) {
            return def;
        }
        return i;
    }

    /**
     * Changes live only in memory until store runs.
     */
    public void set(final String key, final String value) {
        properties.setProperty(key, value);
    }

    private String normalizePath(final String path) {
        // Appends the platform separator unless the path already ends with a forward slash or
        // backslash. For example, "/data/docs" becomes "/data/docs/" on Unix, while a path ending
        // in a backslash stays as is. Expects a non-null path.
        return !path.endsWith("\\") && !path.endsWith("/") ? path + File.separator : path;
    }

    /**
     * Setters normalise on the way in and getters normalise again on the way out, so a value
     * loaded from the file without a trailing slash still comes back with one.
     */
    public String getConfigRoot() {
        return normalizePath(get(KEY_CONFIG_BASE));
    }
    public void setConfigRoot(final String path) {
        set(KEY_CONFIG_BASE, normalizePath(path));
    }

    public String getDocRoot() {
        return normalizePath(get(KEY_DOC_BASE_DEFAULT));
    }
    public void setDocRoot(final String path) {
        set(KEY_DOC_BASE_DEFAULT, normalizePath(path));
    }

    public String getFileBase() {
        return normalizePath(get(KEY_FILE_BASE));
    }
    public void setFileBase(final String path) {
        set(KEY_FILE_BASE, normalizePath(path));
    }

    public String getBackupDir() {
        return normalizePath(get(KEY_BACKUP_BASE));
    }
    public void setBackupDir(final String dir) { set(KEY_BACKUP_BASE, normalizePath(dir)); }

    public String getScriptBase() {
        return normalizePath(get(KEY_SCRIPT_BASE));
    }
    public void setScriptBase(final String dir) { set(KEY_SCRIPT_BASE, normalizePath(dir)); }

    public String getCSSBase() {
        return normalizePath(get(KEY_CSS_BASE));
    }
    public void setCSSBase(final String dir) {
        set(KEY_CSS_BASE, normalizePath(dir));
    }

    /**
     * Each subfolder is rebuilt from the current config root on every call, so it follows
     * setConfigRoot without any caching.
     */
    public File getMessageRoot() { return new File(getConfigRoot(), "messages"); }
    public File getOrderRoot() { return new File(getConfigRoot(), "orders"); }
    public File getOrderFileRoot() { return new File(getOrderRoot(), "files"); }
    public File getInvoicesRoot() {
        return new File(getConfigRoot(), "invoices");
    }
    public File getInvoicesFileRoot() {
        return new File(getInvoicesRoot(), "files");
    }
    public File getCorrespondenceRoot() {
        return new File(getConfigRoot(), "correspondence");
    }
    public File getCorrespondenceFileRoot() {
        return new File(getCorrespondenceRoot(), "files");
    }

    public File getSystemLogFile() {
        return new File(getConfigRoot(), get(KEY_LOG_FILE));
    }
    public void setInboxFileName(final String inboxFileName) {
        set(KEY_INBOX_FILE, inboxFileName);
    }
    public File getInboxFile() {
        return new File(getConfigRoot(), get(KEY_INBOX_FILE));
    }
    public File getFileRoot() {
        return new File(getConfigRoot(), "files");
    }

    // file upload limit
    public int getMaxUploadSize() {
        // The default table already holds this key, so this fallback applies only when the stored
        // value doesn't parse as an int.
        return getInt(KEY_MAX_UPL_FILE, 73400320); // 70 MB
    }
    public void setMaxUploadSize(final int size) {
        set(KEY_MAX_UPL_FILE, "" + size);
    }

    // maximum size of files which should be indexed
    public int getIndexableFileSizeLimit() {
        // The 5242880 entry in the default table normally wins; this 2 MB value is used only when
        // the stored value fails to parse.
        return getInt(KEY_INDEXABLE_FILE_SIZE_LIMIT, 2097152); // 2MB
    }
    public void setIndexableFileSizeLimit(final int limit) {
        set(KEY_INDEXABLE_FILE_SIZE_LIMIT, "" + limit);
    }

    // full index rebuild time
    public String getFullIndexRebuildTime() {
        return get(KEY_FULL_INDEX_REBUILD_TIME);
    }
    public void setFullIndexRebuildTime(String time) {
        set(KEY_FULL_INDEX_REBUILD_TIME, time);
    }

    // maximum number of seconds between field cache updates
    public int getSecondsBetweenFieldCacheUpdates() {
        return getInt(KEY_SECONDS_BETWEEN_FIELD_CACHE_UPDATES, 60); // every minute
    }
    public void setSecondsBetweenFieldCacheUpdates(final int seconds) {
        set(KEY_SECONDS_BETWEEN_FIELD_CACHE_UPDATES, "" + seconds);
    }

    // Backup options
    public String getBackupFilePrefix() {
        // The prefix names new backup folders and decides which folders count as backups, both
        // when pruning and when reading the last backup time.
        return get(KEY_BACKUP_FILE);
    }

    public void setBackupFilePrefix(final String prefix) {
        set(KEY_BACKUP_FILE, prefix);
    }

    // maximum number of backups to keep
    public int getMaxBackupsToKeep() {
        return getInt(KEY_MAX_BACKUPS_TO_KEEP, 3);
    }

    public void setMaxBackupsToKeep(final int max) {
        set(KEY_MAX_BACKUPS_TO_KEEP, "" + max);
    }

    public int getDaysBetweenBackups() {
        // Read once by the backup scheduler when it is built, so a change takes effect only for a
        // newly built scheduler.
        return getInt(KEY_DAYS_BETWEEN_BACKUPS, 1);
    }

    public void setDaysBetweenBackups(final int days) {
        set(KEY_DAYS_BETWEEN_BACKUPS, "" + days);
    }

    public String getBackupTime() {
        // The backup scheduler compares only the hour and minute of this value; the default
        // "00:00" fires during the minute 00:00.
        return get(KEY_BACKUP_TIME);
    }

    public void setBackupTime(final String time) {
        set(KEY_BACKUP_TIME, time);
    }

    public int getDaysToShowLatest() {
        return getInt(KEY_DAYS_TO_SHOW_LATEST, 5);
    }
    public void setDaysToShowLatest(final int daysToShowLatest) {
        set(KEY_DAYS_TO_SHOW_LATEST, "" + daysToShowLatest);
    }

    public String getOwnerName() {
        return get(KEY_COMPANY_TITLE);
    }

    public void setOwnerName(final String ownerName) {
        set(KEY_COMPANY_TITLE, ownerName);
    }

    public int getMessagesPerPage() {
        return getInt(KEY_NUMBER_OF_MESSAGES_PER_PAGE, 10);
    }
    public void setMessagesPerPage(final int n) {
        set(KEY_NUMBER_OF_MESSAGES_PER_PAGE, "" + n);
    }

    // IP whitelist
    public void setWhitelist(final String s) {
        set(KEY_IP_WHITELIST, s);
    }

    /**
     * Returns null when the key was never set, which is the default, since the default table has
     * no whitelist entry. An empty stored value splits into a single empty string.
     */
    public String[] getWhitelist() {
        String ips = get(KEY_IP_WHITELIST);
        return ips == null ? null : ips.split(",");
    }

    public boolean isWhitelisted(final String ip) {
        String[] ips = getWhitelist();
        if (ips == null) {
            return false;
        }
        if (ip.equalsIgnoreCase("localhost")) {
            return true;
        }
        for (String s : ips) {
            if (s.equals(ip)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only dotted IPv4 addresses pass isIP. Duplicates are not checked, so adding an address twice
     * stores it twice.
     */
    public boolean addToWhitelist(final String ip) {
        if (!isIP(ip)) {
            return false;
        }
        String ips = get(KEY_IP_WHITELIST);
        // An empty stored value is replaced rather than appended to, which avoids a leading comma.
        if (ips == null || ips.equals("")) {
            set(KEY_IP_WHITELIST, ip);
        } else {
            set(KEY_IP_WHITELIST, ips + "," + ip);
        }
        return true;
    }

    public boolean removeFromWhitelist(final String ip) {
        String[] ips = getWhitelist();
        if (ips == null) {
            return false;
        }
        String result = "";
        boolean b = false;
        for (int i = 0; i < ips.length; i++) {
            String s = ips[i];
            if (s.equals(ip)) {
                b = true;
            } else {
                if (!result.isEmpty()) {
                    result += ",";
                }
                result += s;
            }
        }
        set(KEY_IP_WHITELIST, result);
        return b;
    }

    /**
     * Rejects anything that isn't an IPv4 address and leaves the stored value unchanged.
     */
    public boolean setServerPublicIP(final String ip) {
        if (!isIP(ip)) {
            return false;
        }
        set(KEY_SERVER_PUBLIC_IP, ip);
        return true;
    }

    public String getServerPublicIP() {
        return get(KEY_SERVER_PUBLIC_IP);
    }

    private boolean isIP(final String ip) {
        return ip.matches("^(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$");
    }

    /**
     * Writes the settings to disk but keeps the instance, so a later getInstance call returns the
     * same one.
     */
    public static void destroyInstance() {
        if (instance != null) {
            instance.store();
        }
    }
}
