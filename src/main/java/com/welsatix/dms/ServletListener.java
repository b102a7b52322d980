/*
 * Starts the web application: copies the servlet context parameters into the configuration,
 * converts and upgrades the document store, then runs a fixed set of periodical tasks every second
 * on a daemon timer. Shutdown stops the timer under the same lock the ticks hold and then releases
 * the repository and manager singletons.
 */
package com.welsatix.dms;

import com.welsatix.dms.lucene.CorrespondenceRepository;
import com.welsatix.dms.lucene.FileRepository;
import com.welsatix.dms.lucene.InvoiceRepository;
import com.welsatix.dms.lucene.MessageRepository;
import com.welsatix.dms.lucene.OrderRepository;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;

public class ServletListener implements ServletContextListener {

	/**
	 * Timer period in milliseconds.
	 */
	private static final int TASK_RUN_PERIOD = 1000;
	
	/**
	 * Daemon thread, so it never keeps the JVM alive on its own; also serves as the lock shared by
	 * each tick and shutdown.
	 */
	private Timer timer = new Timer("Background Thread", true);
	private PeriodicalTask [] tasks = null;
		 
	/**
	 * Built only once the configuration is initialized and null until then; shutdown replaces it
	 * with an empty array so later ticks do nothing.
	 */
	private final PeriodicalTask [] getTasks() {
		if (tasks == null && Configuration.getInstance().isInitialized()) {
			// Initialize periodical tasks
			tasks = new PeriodicalTask [] {
				FileRepository.getInstance(),
				CorrespondenceRepository.getInstance(),
				BackupManager.getInstance(),
				LogManager.getInstance(),
				FileManager.getInstance()
			};
		}
		return tasks;
	}
	
	@Override
	public void contextInitialized(ServletContextEvent event) {
		// The context parameters carry the settings, such as the data roots, under their keys
		Configuration conf = Configuration.getInstance();
		ServletContext context = event.getServletContext();
		Enumeration<String> names = context.getInitParameterNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			conf.set(name, context.getInitParameter(name));
		}
		conf.initialize();
		try {
			CharsetConverter.convert(new File(conf.getDocRoot()));
		} catch (IOException e) {
			Logger.getLogger(getClass()).error("Failed converting the file tables", e);
		}
		// The upgrade runs before the timer is scheduled, so no periodical task sees the store
		// mid-upgrade.
		new Upgrade(new File(conf.getConfigRoot(), "version.dat")).run();
		
		timer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				synchronized (timer) {
					PeriodicalTask [] tasks = getTasks();
					if (tasks == null) {
						// Not yet initialized
						return;
					}
					for (PeriodicalTask task : tasks) {
						try {
							task.runPeriodically();
						} catch (Throwable e) {
							Logger.getLogger(getClass()).error("Failed while running periodical task", e);
						}
					}		
				}
			}			
		}, 0, TASK_RUN_PERIOD);
	}
	
	@Override
	public void contextDestroyed(ServletContextEvent event) {
		Logger.getLogger(getClass()).info("Server shutting down...");
		
		// Stops the timer under the lock each tick holds, so a running tick ends first and a tick
		// that starts late finds no tasks to run against torn-down instances.
		synchronized (timer) {
			timer.cancel();
			tasks = new PeriodicalTask [0];
		}
		
		// Repositories are released only after the timer is stopped, so no tick uses them while
		// they close.
		MessageRepository.destroyInstance();
		OrderRepository.destroyInstance();
		CorrespondenceRepository.destroyInstance();
		FileRepository.destroyInstance();	
		InvoiceRepository.destroyInstance();
		
		LogManager.destroyInstance();
		Configuration.destroyInstance();
	}
}
