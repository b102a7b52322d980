package com.welsatix.dms;

import com.welsatix.commons.db2.Database;
import com.welsatix.commons.db2.Record;
import com.welsatix.dms.lucene.CorrespondenceRepository;
import com.welsatix.dms.lucene.FileRepository;
import com.welsatix.dms.lucene.LuceneQuery;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

/**
 * This class controls the upgrading of the system and databases. Each upgrade
 * must be added in sequence to the upgrades array member. The number inside
 * the version file denotes how many upgrades were already run; every upgrade
 * after it is run in sequence and the file is updated afterwards.
 */
public class Upgrade {
	private static Logger logger = Logger.getLogger(Upgrade.class);
	private File versionFile;
	private int versionNumber = 0;
	/**
	 * Steps run by position: a stored version N means the first N ran, so new steps go only at the
	 * end and existing ones keep their place.
	 */
	private UpgradeStep[] upgrades = new UpgradeStep[]{
		new UpgradeStep(){
			/**
			 * Loads all correspondences and reindexes them. The update()
			 * method reindexes the correspondence anyhow.
			 */
			@Override
			public void run() {
				LuceneQuery query = new LuceneQuery();
				query.matchAll();
				LinkedList<Record> records = new LinkedList<Record>();
				Iterator<Record> iter = null;
				try {
					iter = CorrespondenceRepository.getInstance().search(query);
				} catch (IOException e) {
					logger.error(e);
					// A failed step only logs and returns; run() still counts it as done and the
					// version file moves past it.
					return;
				}
				// All records are read before any update, since updating the repository while its
				// search iterator is still open could disturb that iteration.
				while (iter.hasNext())
					records.push(iter.next());
				// it is important to empty out the iterator before you start
				// updating the records in the repository
				for (Record record : records) {
					try {
						CorrespondenceRepository.getInstance().update(record);
					} catch (IOException e) {
						logger.error(e);
						return;
					}
				}
			}

			@Override
			public String name() {
				return "Upgrading correspondences' sorting order";
			}
		},
		new UpgradeStep(){
			/**
			 * Builds the file index from scratch.
			 */
			@Override
			public void run() {
				try {
					FileRepository.getInstance().rebuildFully();
				} catch (IOException e) {
					logger.error("Failed building the file index",e);
				}
			}

			@Override
			public String name() {
				return "Building file index";
			}
		},
		new UpgradeStep(){
			@Override
			public void run() {
				ClassLoader loader = Thread.currentThread().getContextClassLoader();
				InputStream schemaStream = loader.getResourceAsStream("payments.sql");
				boolean result = Database.getInstance().executeScript(schemaStream);
				if (result)
					Logger.getLogger(getClass()).info("Created payments table");
				else
					Logger.getLogger(getClass()).error("Failed creating payments table");
			}

			@Override
			public String name() {
				return "Creating payments database table";
			}
		}, 
		new UpgradeStep(){
			@Override
			public void run() {
				ClassLoader loader = Thread.currentThread().getContextClassLoader();
				InputStream schemaStream = loader.getResourceAsStream("events.sql");
				boolean result = Database.getInstance().executeScript(schemaStream);
				if (result)
					Logger.getLogger(getClass()).info("Created events table");
				else
					Logger.getLogger(getClass()).error("Failed creating events table");
			}

			@Override
			public String name() {
				return "Creating events database table";
			}
		}, 
		new UpgradeStep(){
			@Override
			public void run() {
				LuceneQuery query = new LuceneQuery();
				query.matchAll();
				LinkedList<Record> records = new LinkedList<Record>();
				try {
					Iterator<Record> iter = CorrespondenceRepository.getInstance().search(query);
					// All records are read before any update, as in the first step.
					while (iter.hasNext())
						records.add(iter.next());
					for (Record record : records) {
						String taskFor = record.getStringField("task_for");
						// Records with no task_for value are left untouched, so running the
						// migration again changes nothing for them.
						if (taskFor == null || taskFor.isEmpty()) continue;
						// migrate the single value/string field to its new list
						// location
						record.setField("task_for_list",
								new String[]{UserManager.encodeUser(taskFor)});
						CorrespondenceRepository.getInstance().update(record);
					}
					
				} catch (IOException e) {
					Logger.getLogger(getClass()).error("Migration failed",e);
				}
			}

			@Override
			public String name() {
				return "Migrating Correspondence [task_for] string field to " +
						"[task_for_list] list field";
			}
		}, 
		new UpgradeStep(){
			// This step adds the level column to the events table
			@Override
			public void run() {
				ClassLoader loader = Thread.currentThread().getContextClassLoader();
				InputStream schemaStream = loader.getResourceAsStream("events_level.sql");
				boolean result = Database.getInstance().executeScript(schemaStream);
				if (result)
					Logger.getLogger(getClass()).info("Added column successfully");
				else
					Logger.getLogger(getClass()).error("Failed adding column");
			}

			@Override
			public String name() {
				return "Adding `level` column to events table";
			}
		}
	};
	
	private static interface UpgradeStep {
		void run();
		String name();
	}
	
	/**
	 * Static, so upgrades are serialised across every Upgrade instance and not only within one.
	 */
	private static ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	
	public Upgrade(File versionFile) {
		this.versionFile = versionFile;
		try {
			String fileContents = org.apache.commons.io.FileUtils.readFileToString(versionFile);
			// A missing or unreadable version file leaves versionNumber at 0, so every step runs.
			// Contents that are not a number throw NumberFormatException, which is not caught
			// here.
			this.versionNumber = Integer.parseInt(fileContents);
		} catch (IOException e) {
		}
	}
	
	/**
	 * Run all steps for the upgrade of the system
	 */
	public void run() {
		// run the upgrades
		lock.writeLock().lock();
		try { 
			// Read again under the lock, as this or another instance may have upgraded since
			try {
				this.versionNumber = Integer.parseInt(org.apache.commons.io.FileUtils.readFileToString(versionFile));
			} catch (IOException e) {
			}
			// A stored version at or past the step count means nothing is pending, so the file is
			// not rewritten.
			if (versionNumber >= upgrades.length) {
				logger.info("Installation up to date. No upgrades are available");
				return;
			}
			for (int index = versionNumber; index < upgrades.length; index++) {
				UpgradeStep upgrade = upgrades[index];
				logger.info("Upgrading from version " + index + " to version " + 
						(index + 1) + ". Executing the following upgrade: " + 
						upgrade.name());
				upgrade.run();
			}
			try {
				// The file is written only after all steps have run, so a crash partway leaves the
				// old number and the whole range is run again next time.
				org.apache.commons.io.FileUtils.write(versionFile,"" + upgrades.length);
			} catch (IOException e) {
				logger.error("Failed upgrading the version file: " + e.getMessage());
			}
		} finally {
			lock.writeLock().unlock();
		}
	}
}
