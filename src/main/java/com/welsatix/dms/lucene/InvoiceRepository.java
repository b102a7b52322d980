/*
 * Keeps invoices in a Lucene index, with validators on the fields a user fills in. Before saving,
 * update derives helper fields: an integer copy of the invoice number, which getMaxId searches and
 * sorts on, and formatted string copies of the three dates. Update and delete log each change as a
 * user action. A project's invoices can be listed or summed. A shared instance is created lazily
 * by getInstance.
 */
package com.welsatix.dms.lucene;

import com.welsatix.commons.db2.FieldDescriptor;
import com.welsatix.commons.db2.FieldType;
import com.welsatix.commons.db2.Record;
import com.welsatix.commons.db2.RecordPrototype;
import com.welsatix.dms.Configuration;
import com.welsatix.dms.DMSUtils;
import com.welsatix.dms.validation.DateValidator;
import com.welsatix.dms.validation.NotEmptyValidator;
import com.welsatix.dms.validation.NumericValidator;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class InvoiceRepository extends LuceneRepository {
	public final static String FIELD_NUMBER = "number";
	public final static String FIELD_NUMBER_INT = "number_int";
	public final static String FIELD_DATE = "date";
	public final static String FIELD_DATE_STR = "date_str";
	public final static String FIELD_DESCRIPTION = "description";
	public final static String FIELD_PROJECT_ID = "project_id";
	public final static String FIELD_PROJECT_NAME = "project_name";
	public final static String FIELD_PROJECT_CODE = "project_code";
	public final static String FIELD_DEADLINE_DATE = "deadline_date";
	public final static String FIELD_DEADLINE_DATE_STR = "deadline_date_str";
	public final static String FIELD_PAID_DATE = "paid_date";
	public final static String FIELD_PAID_DATE_STR = "paid_date_str";
	public final static String FIELD_VALUE = "value";
	public final static String FIELD_TAX = "tax";
	public final static String FIELD_COMPANY_ID = "company_id";
	public final static String FIELD_COMPANY_NAME = "company_name";
	public final static String FIELD_ISSUED_TO_ID = "issud_to_id";
	public final static String FIELD_ISSUED_TO_NAME = "issud_to_name";
	public final static String FIELD_FILE = "file";
	public final static String FIELD_CONTROL_LIST_FILE = "control_list_file";
	public final static String[] UPLOAD_FIELDS = { FIELD_FILE, FIELD_CONTROL_LIST_FILE };
	/**
	 * The number_int and *_str fields are filled by update rather than entered by the user.
	 */
	public final static RecordPrototype PROTOTYPE = new RecordPrototype(
			new FieldDescriptor(FIELD_NUMBER, FieldType.String, null),
			new FieldDescriptor(FIELD_NUMBER_INT, FieldType.Integer, null),
			new FieldDescriptor(FIELD_DATE, FieldType.Date, new DateValidator("Дата")),
			new FieldDescriptor(FIELD_DATE_STR, FieldType.String, null),
			new FieldDescriptor(FIELD_DESCRIPTION, FieldType.String, new NotEmptyValidator("Описание")),
			new FieldDescriptor(FIELD_PROJECT_ID, FieldType.Integer, null),
			new FieldDescriptor(FIELD_PROJECT_NAME, FieldType.String, null, true),
			new FieldDescriptor(FIELD_PROJECT_CODE, FieldType.String, null, true),
			new FieldDescriptor(FIELD_DEADLINE_DATE, FieldType.Date, new DateValidator("Срок за плащане")),
			new FieldDescriptor(FIELD_DEADLINE_DATE_STR, FieldType.String, null),
			new FieldDescriptor(FIELD_PAID_DATE, FieldType.Date, new DateValidator("Дата на плащане", true)),
			new FieldDescriptor(FIELD_PAID_DATE_STR, FieldType.String, null),
			new FieldDescriptor(FIELD_VALUE, FieldType.String, new NumericValidator("Сума (без ДДС)", 0.0f, null)),
			new FieldDescriptor(FIELD_TAX, FieldType.String, new NumericValidator("ДДС", 0.0f, null)),
			new FieldDescriptor(FIELD_COMPANY_ID, FieldType.Integer, null),
			new FieldDescriptor(FIELD_COMPANY_NAME, FieldType.String, new NotEmptyValidator("Издател"), true),
			new FieldDescriptor(FIELD_ISSUED_TO_ID, FieldType.Integer, null),
			new FieldDescriptor(FIELD_ISSUED_TO_NAME, FieldType.String, new NotEmptyValidator("Получател"), true),
			new FieldDescriptor(FIELD_FILE, FieldType.String, new NotEmptyValidator("Фактура")),
			new FieldDescriptor(FIELD_CONTROL_LIST_FILE, FieldType.String, null));

	private static InvoiceRepository instance = null;
	private static Logger logger = Logger.getLogger(InvoiceRepository.class);

	public InvoiceRepository(File path) throws IOException {
		super(path);
	}

	@Override
	protected RecordPrototype getPrototype() {
		return PROTOTYPE;
	}

	/**
	 * A failed construction is logged and yields null, and the next call tries again.
	 */
	public static synchronized InvoiceRepository getInstance() {
		if (instance == null) {
			try {
				instance = new InvoiceRepository(Configuration.getInstance().getInvoicesRoot());
			} catch (IOException e) {
				logger.error("Failed to initialize invoice repository: " + e.getMessage());
			}
		}
		return instance;
	}

	/**
	 * The instance is cleared even when close fails, so a later getInstance builds a fresh one.
	 */
	public static synchronized void destroyInstance() {
		if (instance != null) {
			try {
				instance.close();
			} catch (IOException e) {
				logger.error("Failed closing the repository: " + e.getMessage());
			}
			instance = null;
		}
	}

	/**
	 * Returns number_int of the single top hit of a search sorted on that field and limited to 0
	 * through Integer.MAX_VALUE, or 0 when nothing matches. Numbers that never parsed as integers
	 * lack number_int and are not considered.
	 */
	public int getMaxId() throws IOException {
		LuceneQuery query = new LuceneQuery();
		query.addRange(0, Integer.MAX_VALUE, FIELD_NUMBER_INT);
		query.setSort(FIELD_NUMBER_INT, true, true);
		Iterator<Record> iter = search(query, 1);
		return iter.hasNext() ? iter.next().getIntegerField(FIELD_NUMBER_INT) : 0;
	}

	@Override
	public void update(Record record) throws IOException {
		// A number such as 0042 gives 42; a non-numeric one such as 12A throws inside the try and
		// leaves number_int as the record already had it.
		String number = (String) record.getField(FIELD_NUMBER);
		if (number != null) {
			Integer intNumber = null;
			try {
				intNumber = Integer.parseInt(number);
			} catch (NumberFormatException e) {
			}
			if (intNumber != null) {
				record.setField(FIELD_NUMBER_INT, intNumber);
			}
		}

		// The string dates are rebuilt on each update, so they follow any change to the Date
		// fields.
		record.setField(FIELD_DATE_STR, DMSUtils.formatDate(record.getDateField(FIELD_DATE), false));
		record.setField(FIELD_DEADLINE_DATE_STR, DMSUtils.formatDate(record.getDateField(FIELD_DEADLINE_DATE), false));
		record.setField(FIELD_PAID_DATE_STR, DMSUtils.formatDate(record.getDateField(FIELD_PAID_DATE), false));

		// Logged before saving, so the entry appears even if the save then fails.
		Logger.getLogger(getClass()).info(DMSUtils.formatUserAction("Modifying invoice " + getInvoiceDescription(record)));
		super.update(record);
	}

	@Override
	public void delete(String id) throws IOException {
		// The record is read only to describe it in the log; an unknown id is not logged but is
		// still passed on to the delete.
		Record invoice = get(id);
		if (invoice != null) {
			Logger.getLogger(getClass()).info(DMSUtils.formatUserAction("Deleting invoice " + getInvoiceDescription(invoice)));
		}
		super.delete(id);
	}

	private String getInvoiceDescription(Record record) {
		return "#" + record.getField(InvoiceRepository.FIELD_NUMBER) + "/"
				+ record.getField(InvoiceRepository.FIELD_DATE_STR);
	}

	public Iterator<Record> getProjectInvoices(int projectId) throws IOException {
		LuceneQuery query = new LuceneQuery();
		query.addNumber(projectId, InvoiceRepository.FIELD_PROJECT_ID);
		return search(query);
	}

	/**
	 * Paid means only that a paid date is set.
	 */
	public static boolean isInvoicePaid(Record invoice) {
		return invoice.getDateField(InvoiceRepository.FIELD_PAID_DATE) != null;

	}

	/**
	 * Invoices with no value are skipped. With values 100 (paid), 50 (unpaid) and none, the result
	 * is 150, or 100 when paidOnly. A search failure is logged, and the sum gathered so far is
	 * returned.
	 */
	public double calculateTotalProjectValue(int projectId, boolean paidOnly) {
		double total = 0;
		try {
			Iterator<Record> invoices = getInstance().getProjectInvoices(projectId);
			while (invoices.hasNext()) {
				Record invoice = invoices.next();
				if (paidOnly && !isInvoicePaid(invoice)) {
					continue;
				}
				Double value = invoice.getDoubleField(FIELD_VALUE);
				if (value != null) {
					total += value;
				}
			}
		} catch (IOException e) {
			Logger.getLogger(this.getClass()).error("Failed computing project invoice payments", e);
		}

		return total;
	}
}
