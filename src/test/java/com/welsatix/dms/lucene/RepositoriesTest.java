/*
 * Covers the record repositories built on Lucene (messages, orders, correspondence and invoices)
 * and the CSV importers that feed orders and correspondence. Records start from each repository's
 * PROTOTYPE, are filled field by field, and are stored with update or sendMessage. They are then
 * read back through search iterators, counts, chains and cached field values. Recipients are
 * encoded with UserManager.encodeUser or encodeGroup, or given as "*", and a user's query also
 * matches what is sent to that user's groups. The repositories are singletons shared across tests,
 * except in one test that opens a second CorrespondenceRepository on its own folder.
 */
package com.welsatix.dms.lucene;

import static org.junit.Assert.*;

import com.welsatix.commons.db2.Record;
import com.welsatix.dms.DMSUtils;
import com.welsatix.dms.GroupManager;
import com.welsatix.dms.TestRoots;
import com.welsatix.dms.UserManager;
import com.welsatix.dms.importer.CorrespondenceCSVImporter;
import com.welsatix.dms.importer.OrdersCSVImporter;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.BeforeClass;
import org.junit.Test;

public class RepositoriesTest {
	private static File root;

	@BeforeClass
	public static void setUp() throws Exception {
		root = TestRoots.create();
	}

	private static void addUser(String id, String groups) {
		// Rows are positional, 14 columns, with the colon-separated group list tenth. The display
		// name equals the id, and the password and locale are empty.
		UserManager.getInstance().getDataSource().append(new Object[] { id, "", 1, id, "", "", "", "", "", groups, "", "", "", "" });
	}

	/**
	 * Drains the iterator and keeps one field per record in iteration order, so order-sensitive
	 * checks such as chains can compare lists.
	 */
	private static List<String> values(Iterator<Record> records, String field) {
		List<String> result = new ArrayList<String>();
		while (records.hasNext()) {
			result.add(records.next().getStringField(field));
		}
		return result;
	}

	/**
	 * Takes name and value pairs: ("a", 1, "b", 2) sets a=1 and b=2. An odd count throws
	 * ArrayIndexOutOfBoundsException on the missing value.
	 */
	private static Record record(Record record, Object... fields) {
		for (int index = 0; index < fields.length; index += 2) {
			record.setField((String)fields[index], fields[index + 1]);
		}
		return record;
	}

	/**
	 * One line per argument, written in the platform default charset. In the CSVs below, the
	 * second line numbers the columns.
	 */
	private static File csv(String name, String... lines) throws Exception {
		File file = new File(root, name);
		Files.write(file.toPath(), Arrays.asList(lines), Charset.defaultCharset());
		return file;
	}

	@Test
	public void groupMessageReachesMembersAndIsReadAndDeletedPerUser() throws Exception {
		addUser("ann", "crew");
		addUser("bob", "ops:crew");
		addUser("cid", "ops");
		GroupManager.getInstance().addGroup("crew", new String[0]);
		MessageRepository messages = MessageRepository.getInstance();
		// Sent to the group crew and to ann directly. ann, who is in both, still sees a single
		// message, bob gets it through crew, and cid is only the sender.
		Record message = record(new Record(MessageRepository.PROTOTYPE),
				MessageRepository.FIELD_FROM, "cid",
				MessageRepository.FIELD_TO, new String[] { UserManager.encodeGroup("crew"), UserManager.encodeUser("ann") },
				MessageRepository.FIELD_SUBJECT, "Meeting",
				MessageRepository.FIELD_TIMESTAMP, new Date());
		messages.sendMessage(message);
		assertEquals(Arrays.asList("Meeting"), values(messages.getUserMessages("ann", 10), MessageRepository.FIELD_SUBJECT));
		assertEquals(Arrays.asList("Meeting"), values(messages.getUserMessages("bob", 10), MessageRepository.FIELD_SUBJECT));
		assertTrue(values(messages.getUserMessages("cid", 10), MessageRepository.FIELD_SUBJECT).isEmpty());
		// The stored record holds two recipients.
		assertEquals(2, ((String[])messages.get(message.getId()).getParsedField(MessageRepository.FIELD_RECIPIENTS)).length);

		// Read state is tracked per user: ann's unread count drops to 0 while bob's stays 1.
		messages.markRead(message.getId(), "ann");
		assertEquals(0, messages.getUnreadMessageCount("ann"));
		assertEquals(1, messages.getUnreadMessageCount("bob"));
		// Deleting hides the message for bob only. ann still counts it, and with the two extra
		// flags cid's query counts it too, although cid is not a recipient.
		messages.markDeleted(message.getId(), "bob");
		assertEquals(0, messages.count(messages.getUserQuery("bob")));
		assertEquals(1, messages.count(messages.getUserQuery("ann")));
		assertEquals(1, messages.count(messages.getUserQuery("cid", false, true)));
	}

	@Test
	public void ordersReachUserGroupAndEveryone() throws Exception {
		addUser("olga", "plan");
		addUser("petr", "build");
		OrderRepository orders = OrderRepository.getInstance();
		// Five orders: one to a user, one to a group, one to everyone as "*", one to another user,
		// and one with the non-numeric number A-999.
		String[][] addressed = { { "107", UserManager.encodeUser("olga") }, { "108", UserManager.encodeGroup("plan") },
				{ "109", "*" }, { "110", UserManager.encodeUser("petr") }, { "A-999", UserManager.encodeUser("olga") } };
		for (String[] order : addressed) {
			orders.update(record(new Record(OrderRepository.PROTOTYPE), OrderRepository.FIELD_NUMBER, order[0],
					OrderRepository.FIELD_DATE, "01.03.2021", OrderRepository.FIELD_TO, new String[] { order[1] },
					OrderRepository.FIELD_SUBJECT, "Order " + order[0]));
		}
		List<String> forOlga = values(orders.search(orders.getUserQuery("olga")), OrderRepository.FIELD_NUMBER);
		assertTrue(forOlga.containsAll(Arrays.asList("107", "108", "109", "A-999")));
		assertFalse(forOlga.contains("110"));
		assertTrue(values(orders.search(orders.getUserQuery("petr")), OrderRepository.FIELD_NUMBER).containsAll(Arrays.asList("109", "110")));
		// 110 is expected despite "A-999", so the non-numeric number does not raise the maximum.
		assertEquals(110, orders.getMaxId());
	}

	@Test
	public void ordersImportFromCSV() throws Exception {
		addUser("vera", "");
		addUser("ivo", "");
		// An empty order3.pdf exists under the root so that order 3's file resolves, while
		// missing.pdf does not exist.
		Files.write(new File(root, "order3.pdf").toPath(), new byte[0]);
		File file = csv("orders.csv",
				"No,Date,From,,To,,Subject,,File,,Task for,Deadline",
				"1,2,3,4,5,6,7,8,9,10,11,12",
				",,,,Ivo I.,,,,,,,",
				"3,1/14/2020,Director,,Vera V.,,Annual plan,,order3.pdf,,Vera V.,15.03.2020",
				"4,05.02.2020г.,Director,,всички служители,,Holidays,,missing.pdf,,,31.04.2020");
		OrdersCSVImporter importer = new OrdersCSVImporter();
		// Maps the display names used in the CSV to user ids.
		HashMap<String, String> users = new HashMap<String, String>();
		users.put("Vera V.", "vera");
		users.put("Ivo I.", "ivo");
		importer.setUsers(users);
		importer.setRoot(root);
		importer.importFile(file);
		importer.importRecords(OrderRepository.getInstance());

		OrderRepository orders = OrderRepository.getInstance();
		// ivo is expected to reach order 3, although its To column names Vera.
		assertTrue(values(orders.search(orders.getUserQuery("ivo")), OrderRepository.FIELD_NUMBER).containsAll(Arrays.asList("3", "4")));
		Record first = null;
		Record second = null;
		for (Record record : importer.getImportedRecords()) {
			if ("3".equals(record.getField(OrderRepository.FIELD_NUMBER))) {
				first = orders.get(record.getId());
			} else {
				second = orders.get(record.getId());
			}
		}
		assertEquals("14.01.2020", first.getField(OrderRepository.FIELD_DATE_STR));
		assertEquals("order3.pdf", first.getField(OrderRepository.FIELD_FILE));
		assertArrayEquals(new String[] { "vera" }, (String[])first.getParsedField(OrderRepository.FIELD_TASK_FOR));
		assertEquals("05.02.2020", second.getField(OrderRepository.FIELD_DATE_STR));
		assertArrayEquals(new String[] { "*" }, (String[])second.getParsedField(OrderRepository.FIELD_TO));
		assertNull(second.getField(OrderRepository.FIELD_FILE));
		assertNull(second.getField(OrderRepository.FIELD_DEADLINE));
		// Order 4 loses its file, because missing.pdf is absent, and its deadline, because April
		// has no 31st. Three errors are expected on it.
		assertEquals(3, second.getErrors().length);
	}

	private static Record letter(String type, String number, String inDate, String outDate) {
		Record letter = record(new Record(CorrespondenceRepository.PROTOTYPE), CorrespondenceRepository.FIELD_TYPE, type,
				CorrespondenceRepository.FIELD_IN_DATE, inDate, CorrespondenceRepository.FIELD_OUT_DATE, outDate,
				CorrespondenceRepository.FIELD_SUBJECT, "Letter " + number);
		// The number goes into the in-number or the out-number field, depending on
		// isIncoming(type).
		letter.setField(CorrespondenceRepository.isIncoming(type) ? CorrespondenceRepository.FIELD_IN_NUMBER : CorrespondenceRepository.FIELD_OUT_NUMBER, number);
		return letter;
	}

	@Test
	public void correspondenceNumbersChainsYearsAndCachedValues() throws Exception {
		CorrespondenceRepository letters = CorrespondenceRepository.getInstance();
		String today = DMSUtils.formatDate(new Date());
		String yearsAgo = DMSUtils.formatDate(DateTime.now().minusYears(3).toDate());
		// Three outgoing letters linked back one to the next: third links to second, and second to
		// first. first has an out-date three years ago and the in-year 1999, second the in-year
		// 2035.
		Record first = letter(CorrespondenceRepository.TYPE_OUT, "041", "02.01.1999", yearsAgo);
		Record second = letter(CorrespondenceRepository.TYPE_OUT, "7", "03.05.2035", today);
		Record third = letter(CorrespondenceRepository.TYPE_OUT, "X-1", today, today);
		first.setField(CorrespondenceRepository.FIELD_IN_COMPANY, "Acme");
		second.setField(CorrespondenceRepository.FIELD_LINK, first.getId());
		third.setField(CorrespondenceRepository.FIELD_LINK, second.getId());
		for (Record letter : Arrays.asList(first, second, third)) {
			letters.update(letter);
		}
		// The expected "042" is one past "041" with its three-digit width kept, even though "7"
		// and "X-1" are newer.
		assertEquals("042", letters.suggestNextNumber(CorrespondenceRepository.TYPE_OUT));
		// The chain walks the links from third back to first.
		assertEquals(Arrays.asList("X-1", "7", "041"), values(letters.getChain(third.getId()), CorrespondenceRepository.FIELD_OUT_NUMBER));
		// The letter dated three years ago is left out of the most recent.
		List<String> recent = values(letters.getMostRecent(CorrespondenceRepository.TYPE_OUT), CorrespondenceRepository.FIELD_OUT_NUMBER);
		assertTrue(recent.contains("7") && recent.contains("X-1"));
		assertFalse(recent.contains("041"));
		assertEquals(1999, letters.getMinYear());
		assertEquals(2035, letters.getMaxYear());

		// The cached company values still hold "Acme" until runPeriodically. After the run they
		// hold the HTML-escaped form with &bdquo; and &ldquo;, and neither the old value nor the
		// raw text.
		first.setField(CorrespondenceRepository.FIELD_IN_COMPANY, "„Borla“");
		letters.update(first);
		assertTrue(Arrays.asList(letters.getCachedFieldValues().get(CorrespondenceRepository.FIELD_IN_COMPANY)).contains("Acme"));
		letters.runPeriodically();
		List<String> companies = Arrays.asList(letters.getCachedFieldValues(first).get(CorrespondenceRepository.FIELD_IN_COMPANY));
		assertTrue(companies.contains("&bdquo;Borla&ldquo;"));
		assertFalse(companies.contains("Acme") || companies.contains("„Borla“"));
	}

	@Test
	public void repositoryReleasesReadersAndOpensAgain() throws Exception {
		File path = new File(root, "letters");
		// A separate repository in its own folder; a search with a null query on it yields
		// nothing.
		CorrespondenceRepository letters = new CorrespondenceRepository(path);
		assertFalse(letters.search(null).hasNext());
		LuceneQuery all = new LuceneQuery();
		all.matchAll();
		// Counts the open descriptors listed under /proc/self/fd. Sixty update-and-search rounds
		// must add fewer than 30, which shows readers are released, and after close a reopened
		// repository still counts all 60 records.
		int handles = new File("/proc/self/fd").list().length;
		for (int index = 0; index < 60; index++) {
			letters.update(new Record(CorrespondenceRepository.PROTOTYPE));
			letters.search(all).hasNext();
		}
		assertTrue(new File("/proc/self/fd").list().length < handles + 30);
		letters.close();
		assertEquals(60, new CorrespondenceRepository(path).count(all));
	}

	@Test
	public void correspondenceImportResolvesLinks() throws Exception {
		// Fills the second name, position and company columns so that the subject comes next.
		String tail = ",Mara,Clerk,Us,";
		// Links are written as "5 от 10.01.2019", "към № 6 / 12.01.2019" and "№ 99 / 01.01.2019".
		// The first two point at earlier rows by number and date; no letter 99 exists.
		File file = csv("letters.csv",
				"In,Date,Out,Date,Name,Position,Company,Name,Position,Company,Subject,Link,File,,Task for,Deadline,Note",
				"1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17",
				"5,10.01.2019,O-1,08.01.2019,Ivan,Mgr,Foo" + tail + "Offer,,,,,,",
				"6,12.01.2019,O-2,11.01.2019,Ivan,Mgr,Foo" + tail + "Reply,5 от 10.01.2019,,,,,",
				"17,1/14/2019,O-3,13.01.2019,Ivan,Mgr,Foo" + tail + "Follow-up,\"към № 6 / 12.01.2019\",,,,,",
				"18,15.01.2019,O-4,14.01.2019,Ivan,Mgr,Foo" + tail + "Stray,№ 99 / 01.01.2019,,,,,");
		CorrespondenceCSVImporter importer = new CorrespondenceCSVImporter();
		importer.setRoot(root);
		importer.importFile(file);
		CorrespondenceRepository letters = CorrespondenceRepository.getInstance();
		importer.importRecords(letters);
		// Called after importRecords; the link and chain checks below run only after it.
		importer.finalizeImport();

		HashMap<String, String> ids = new HashMap<String, String>();
		for (Record record : importer.getImportedRecords()) {
			ids.put(record.getStringField(CorrespondenceRepository.FIELD_IN_NUMBER), record.getId());
		}
		assertEquals("14.01.2019", letters.get(ids.get("17")).getField(CorrespondenceRepository.FIELD_IN_DATE_STR));
		assertEquals(Arrays.asList("17", "6", "5"), values(letters.getChain(ids.get("17")), CorrespondenceRepository.FIELD_IN_NUMBER));
		Record stray = letters.get(ids.get("18"));
		// The unresolved link to 99 leaves the field empty and records one error.
		assertNull(stray.getField(CorrespondenceRepository.FIELD_LINK));
		assertEquals(1, stray.getErrors().length);
	}

	@Test
	public void invoiceTotalsAllAndPaid() throws Exception {
		InvoiceRepository invoices = InvoiceRepository.getInstance();
		// Invoices 501 and 502 belong to project 77 and only 501 is paid; 503 belongs to project
		// 78.
		Object[][] data = { { "501", 77, "100.50", "10.02.2022" }, { "502", 77, "200", null }, { "503", 78, "50", "11.02.2022" } };
		List<String> ids = new ArrayList<String>();
		for (Object[] row : data) {
			Record invoice = record(new Record(InvoiceRepository.PROTOTYPE), InvoiceRepository.FIELD_NUMBER, row[0],
					InvoiceRepository.FIELD_PROJECT_ID, row[1], InvoiceRepository.FIELD_VALUE, row[2],
					InvoiceRepository.FIELD_PAID_DATE, row[3], InvoiceRepository.FIELD_DATE, "01.02.2022");
			invoices.update(invoice);
			ids.add(invoice.getId());
		}
		assertEquals(503, invoices.getMaxId());
		assertEquals(2, values(invoices.getProjectInvoices(77), InvoiceRepository.FIELD_NUMBER).size());
		// The total for all invoices is 100.50 + 200 = 300.5; for paid invoices only, it is 100.5.
		assertEquals(300.5, invoices.calculateTotalProjectValue(77, false), 0.001);
		assertEquals(100.5, invoices.calculateTotalProjectValue(77, true), 0.001);

		// Deleting 502 leaves 100.5 for the project, and deleting 503 lowers the maximum id to
		// 501.
		invoices.delete(ids.get(1));
		assertEquals(100.5, invoices.calculateTotalProjectValue(77, false), 0.001);
		invoices.delete(ids.get(2));
		assertEquals(501, invoices.getMaxId());
	}
}
