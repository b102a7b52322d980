/*
 * Creates, prunes and schedules filesystem backups of the document and configuration roots.
 * runPeriodically, from the PeriodicalTask interface, passes enable, throttle and interval checks
 * and then calls createSystemBackup at the configured hour and minute. createSystemBackup copies
 * both roots into a new prefixed folder and then calls rollSystemBackups, which deletes the oldest
 * prefixed folders beyond the keep limit. The instance keeps the time of the last backup, seeded
 * at construction from folder modification times. Each new folder's modification time is set to
 * the backup's start, so the seeding and the age sort both see when a backup began.
 */
package com.welsatix.dms;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class BackupManager implements PeriodicalTask {
    private static BackupManager instance = null;
    private static final long MIN_SECONDS_BETWEEN_CHECKS = 20;

    public static BackupManager getInstance() {
        if (instance == null)
            instance = new BackupManager();
        return instance;
    }

    /**
     * Sorts prefixed backup folders oldest first by modification time and deletes from the front.
     * For example, five backups with a keep limit of 3 give removeCount 2, so the two oldest are
     * deleted; a count of zero or less deletes nothing. The first failed delete is logged and ends
     * the method, leaving the remaining folders in place.
     */
    public void rollSystemBackups() {
        Configuration conf = Configuration.getInstance();
        File backupDir = new File(conf.getBackupDir());
        File[] files = backupDir.listFiles();
        if (files == null)
            return;
        // Plain files and folders without the prefix are never touched.
        File[] backups = FileFilterUtils.filter(
                FileFilterUtils.and(new IOFileFilter[]{FileFilterUtils.directoryFileFilter(), FileFilterUtils.prefixFileFilter(conf.getBackupFilePrefix())}),
                files
        );
        Arrays.sort(backups, new Comparator<File>() {
            @Override
            public int compare(final File file1, final File file2) {
                long time1 = file1.lastModified();
                long time2 = file2.lastModified();
                return (time1 < time2 ? -1 : (time1 > time2 ? 1 : 0));
            }

        });
        int removeCount = backups.length - conf.getMaxBackupsToKeep();
        for (File backup : backups) {
            if (removeCount-- <= 0) {
                break;
            }
            try {
                org.apache.commons.io.FileUtils.deleteDirectory(backup);
            } catch (IOException e) {
                Logger.getLogger(this.getClass()).error(DMSUtils.formatUserAction("Couldn't delete backup under " + backup), e);
                return;
            }
            Logger.getLogger(this.getClass()).info(DMSUtils.formatUserAction("Removed backup found under " + backup));
        }
    }

    public void createSystemBackup() {
        Configuration conf = Configuration.getInstance();
        long start = System.currentTimeMillis();
        File targetDir = new File(conf.getBackupDir() + File.separator + conf.getBackupFilePrefix() + "_" + DMSUtils.getStamp());
        //noinspection ResultOfMethodCallIgnored
        targetDir.mkdirs();
        try {
            org.apache.commons.io.FileUtils.copyDirectory(new File(conf.getDocRoot()), new File(targetDir, "docs"), false);
            org.apache.commons.io.FileUtils.copyDirectory(new File(conf.getConfigRoot()), new File(targetDir, "config"), false);
        } catch (IOException e) {
            Logger.getLogger(this.getClass()).error(DMSUtils.formatUserAction("Failed to create system backup"), e);
            // A partial copy would count as the newest backup
            org.apache.commons.io.FileUtils.deleteQuietly(targetDir);
            return;
        }
        // The folder keeps the time the backup started, which a restart reads back
        //noinspection ResultOfMethodCallIgnored
        targetDir.setLastModified(start);
        Logger.getLogger(this.getClass()).info(DMSUtils.formatUserAction("Created a system backup under " + targetDir));
        rollSystemBackups();
    }

    private long lastCheckMillis = 0;
    /**
     * Seeded from the newest backup in the backup dir, so a restart does not trigger an
     * immediate extra backup.
     */
    private long lastBackupTimeMillis = getLastBackupTimeMillis();
    /**
     * The interval and time of day are read from the configuration once, when the instance is
     * built, so later changes to those settings don't reach an existing instance. One day gives
     * 86,400,000 ms.
     */
    private long millisBetweenBackups = Configuration.getInstance().getDaysBetweenBackups() * 24*60*60*1000L; // n days
    private DateTime backupTime = DMSUtils.parseTime(Configuration.getInstance().getBackupTime());

    private synchronized long getLastBackupTimeMillis() {
        Configuration conf = Configuration.getInstance();
        File backupDir = new File(conf.getBackupDir());
        File[] files = backupDir.listFiles();
        if (files == null)
            return 0;
        long maxTimestamp = 0;
        for (File file : files) {
            // Only prefixed backups count, as in rollSystemBackups.
            if (file.isDirectory() && file.getName().startsWith(conf.getBackupFilePrefix()) && file.lastModified() > maxTimestamp)
                maxTimestamp = file.lastModified();
        }
        return maxTimestamp;
    }

    @Override
    public void runPeriodically() {
        if (!"true".equals(Configuration.getInstance().get(Configuration.KEY_ENABLE_BACKUP)))
            return;
        long now = System.currentTimeMillis();
        // Checks run at least 20 seconds apart; lastCheckMillis advances only when a call gets
        // past this gate, so skipped calls don't push the next check back.
        if (now - lastCheckMillis < MIN_SECONDS_BETWEEN_CHECKS * 1000)
            return;
        lastCheckMillis = now;
        // Skips until a full interval has passed since the last backup. With one day, a backup at
        // 00:00 today blocks every call until 00:00 tomorrow. With any interval over a minute,
        // this also stops repeat backups within the matching minute.
        if (now - millisBetweenBackups < lastBackupTimeMillis)
            return;
        DateTime nowTime = new DateTime(now);
        if (backupTime.getHourOfDay() == nowTime.getHourOfDay() && backupTime.getMinuteOfHour() == nowTime.getMinuteOfHour()) {
            // The time is recorded before the backup runs, so a failed backup is not retried until
            // the next interval.
            lastBackupTimeMillis = now;
            createSystemBackup();
        }
    }
}
