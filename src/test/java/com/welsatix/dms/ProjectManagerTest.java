/*
 * Exercises the project manager end to end on fresh data roots; setup runs Upgrade so the payments
 * and events tables exist before any test uses them. saveProject creates the project's folder
 * under the document root, saves a record with fixed February 2024 dates and reloads it by path.
 * The tests then check lookups, listing by finished state, deletion, merged payment lists and
 * event icons.
 */
package com.welsatix.dms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welsatix.commons.db2.Record;
import com.welsatix.dms.lucene.InvoiceRepository;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class ProjectManagerTest {
	private static File root;

	@BeforeClass
	public static void setUp() throws Exception {
		root = TestRoots.create();
		new Upgrade(new File(Configuration.getInstance().getConfigRoot(), "version.dat")).run();
	}

	private static Record saveProject(String path, String finished) {
		new File(Configuration.getInstance().getDocRoot(), path).mkdirs();
		Record project = new Record(ProjectManager.PROJECT_FIELDS);
		project.setField(ProjectManager.FIELD_PATH, path);
		// The name is the path without its leading slash, so "/Bridge" is named Bridge.
		project.setField(ProjectManager.FIELD_NAME, path.substring(1));
		project.setField(ProjectManager.FIELD_START, "01.02.2024");
		project.setField(ProjectManager.FIELD_END, "01.03.2024");
		project.setField(ProjectManager.FIELD_FINISHED, finished);
		assertTrue(ProjectManager.getInstance().saveProject(project));
		return ProjectManager.getInstance().loadProject(path, false);
	}

	private static List<Object> fields(List<Record> records, String name) {
		List<Object> values = new LinkedList<>();
		for (Record record : records) {
			values.add(record.getField(name));
		}
		return values;
	}

	@Test
	public void savedProjectLoadsBackByPathIdAndHash() {
		ProjectManager manager = ProjectManager.getInstance();
		Record project = saveProject("/Bridge", null);
		assertEquals("Bridge", project.getStringField(ProjectManager.FIELD_NAME));
		// The year is filled in by the manager, since the test never sets it.
		assertEquals(Integer.valueOf(2024), project.getIntegerField(ProjectManager.FIELD_YEAR));
		// 01.02.2024 to 01.03.2024 spans 29 days because 2024 is a leap year.
		assertEquals(29, manager.computeTotalDays(project));
		int id = project.getIntegerField(ProjectManager.FIELD_ID);
		assertEquals("/Bridge", manager.loadProjectById(id).getStringField(ProjectManager.FIELD_PATH));
		// The hash is held as a Long and passed back in decimal text form.
		String hash = Long.toString((Long) project.getField(ProjectManager.FIELD_HASH));
		assertEquals(Integer.valueOf(id), manager.loadProjectByHash(hash).getIntegerField(ProjectManager.FIELD_ID));

		int finished = saveProject("/Dam", "yes").getIntegerField(ProjectManager.FIELD_ID);
		List<Object> ongoing = fields(manager.listProjects(ProjectManager.TYPE_ONGOING), ProjectManager.FIELD_ID);
		// Dam is saved with finished set to "yes" and Bridge with null, so each lands in one list
		// only; Dam is the only finished project in the class, hence the exact list below.
		assertTrue(ongoing.contains(id) && !ongoing.contains(finished));
		assertEquals(Arrays.asList(finished), fields(manager.listProjects(ProjectManager.TYPE_FINISHED), ProjectManager.FIELD_ID));

		Record timesheet = TimesheetManager.getInstance().newTimesheet();
		timesheet.setField(TimesheetManager.FIELD_PROJECTID, id);
		timesheet.setField(TimesheetManager.FIELD_DURATION, 8);
		assertTrue(TimesheetManager.getInstance().saveTimesheet(timesheet));
		// Deleting by path also removes the project's timesheets, saved above with only a project
		// id and a duration.
		manager.deleteProject("/Bridge");
		assertTrue(TimesheetManager.getInstance().listTimesheets(null, null, id, null).isEmpty());
		assertFalse(manager.isProject("/Bridge"));
		assertNull(manager.loadProject("/Bridge", false));
		assertNull(manager.loadProjectById(id));
		assertFalse(fields(manager.listProjects(0), ProjectManager.FIELD_ID).contains(id));
	}

	private static void savePayment(int projectId, String name, String date, double amount) {
		Record payment = ProjectManager.getInstance().newPayment();
		payment.setField(ProjectManager.FIELD_PROJECT_ID, projectId);
		payment.setField(ProjectManager.FIELD_NAME, name);
		// Payments and events keep their timestamp as whole seconds, whereas timesheets keep
		// milliseconds.
		payment.setField(ProjectManager.FIELD_TIMESTAMP, (int) (DMSUtils.parseDate(date).getTime() / 1000));
		payment.setField(ProjectManager.FIELD_AMOUNT, amount);
		assertTrue(ProjectManager.getInstance().savePayment(payment));
	}

	private static void saveInvoice(int projectId, String number, String description, String paidDate) throws Exception {
		Record invoice = new Record(InvoiceRepository.PROTOTYPE);
		invoice.setField(InvoiceRepository.FIELD_NUMBER, number);
		invoice.setField(InvoiceRepository.FIELD_DATE, "01.02.2024");
		invoice.setField(InvoiceRepository.FIELD_DESCRIPTION, description);
		invoice.setField(InvoiceRepository.FIELD_PROJECT_ID, projectId);
		// The invoice value is comma-decimal text and reads back as 100.5.
		invoice.setField(InvoiceRepository.FIELD_VALUE, "100,5");
		invoice.setField(InvoiceRepository.FIELD_PAID_DATE, paidDate);
		InvoiceRepository.getInstance().update(invoice);
	}

	@Test
	public void paymentsIncludePaidInvoicesInTimeOrder() throws Exception {
		int id = saveProject("/Tunnel", null).getIntegerField(ProjectManager.FIELD_ID);
		savePayment(id, "Advance", "05.02.2024", 500);
		savePayment(id, "Final", "20.02.2024", 300);
		saveInvoice(id, "7", "Stage one", "10.02.2024");
		saveInvoice(id, "8", "Stage two", null);
		List<Record> payments = ProjectManager.getInstance().listPayments(id);
		// The invoice paid on 10.02 falls between the payments of 05.02 and 20.02, and the unpaid
		// invoice 8 is left out, so the list is ordered by time across both sources.
		assertEquals(Arrays.asList("Advance", "Stage one", "Final"), fields(payments, ProjectManager.FIELD_NAME));
		// An invoice row shows its number and date joined by " / " as its facture.
		assertEquals("7 / 01.02.2024", payments.get(1).getStringField(ProjectManager.FIELD_FACTURE));
		assertEquals(100.5, payments.get(1).getDoubleField(ProjectManager.FIELD_AMOUNT), 1e-9);
		// With false, the total counts both invoices, paid or not: 2 × 100.5 = 201.
		assertEquals(201.0, InvoiceRepository.getInstance().calculateTotalProjectValue(id, false), 1e-9);
		assertEquals(500.0, payments.get(0).getDoubleField(ProjectManager.FIELD_AMOUNT), 1e-9);
	}

	@Test
	public void eventKeepsItsLevelAndItsIconIsFound() {
		ProjectManager manager = ProjectManager.getInstance();
		Record event = manager.newEvent();
		event.setField(ProjectManager.FIELD_PROJECT_ID, 77);
		event.setField(ProjectManager.FIELD_NAME, "Handover");
		event.setField(ProjectManager.FIELD_TIMESTAMP, (int) (DMSUtils.parseDate("01.03.2024").getTime() / 1000));
		event.setField(ProjectManager.FIELD_ICON, "delivery");
		event.setField(ProjectManager.FIELD_LEVEL, 2);
		assertTrue(manager.saveEvent(event));
		List<Record> events = manager.listEvents(77);
		assertEquals(Arrays.asList(2), fields(events, ProjectManager.FIELD_LEVEL));
		// A known icon key gives its key, image file name and label, while an unknown key gives
		// null.
		assertArrayEquals(new String[] { "delivery", "delivery.png", "Предаване" },
				manager.getEventIcon(events.get(0).getStringField(ProjectManager.FIELD_ICON)));
		assertNull(manager.getEventIcon("unknown"));
	}
}
