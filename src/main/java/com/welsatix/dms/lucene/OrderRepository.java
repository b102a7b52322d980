/*
 * Stores orders as Lucene-backed records and keeps derived fields in step with the fields users
 * enter. update fills number_int from the textual number and the string forms of date and
 * deadline, logs the change, then writes the record. getMaxId reads number_int back to find the
 * highest numeric order number. getUserQuery matches the to list against the user's group
 * encodings, the user's own encoding and "*". getInstance returns one shared instance on the
 * configured order root until destroyInstance closes it.
 */
package com.welsatix.dms.lucene;

import com.welsatix.commons.db2.FieldDescriptor;
import com.welsatix.commons.db2.FieldType;
import com.welsatix.commons.db2.Record;
import com.welsatix.commons.db2.RecordPrototype;
import com.welsatix.dms.Configuration;
import com.welsatix.dms.DMSUtils;
import com.welsatix.dms.UserManager;
import com.welsatix.dms.validation.DateValidator;
import com.welsatix.dms.validation.NotEmptyValidator;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class OrderRepository extends LuceneRepository {

	public static final String FIELD_NUMBER = "number";
	public static final String FIELD_NUMBER_INT = "number_int";
	public static final String FIELD_DATE = "date";
	public static final String FIELD_DATE_STR = "date_str";
	public static final String FIELD_FROM = "from";
	public static final String FIELD_TO = "to";
	public static final String FIELD_SUBJECT = "subject";
	public static final String FIELD_FILE = "file";
	public static final String FIELD_TASK_FOR = "task_for";
	public static final String FIELD_DEADLINE = "deadline";
	public static final String FIELD_DEADLINE_STR = "deadline_str";
	
	/**
	 * to, subject and file must be non-empty, and deadline goes through a DateValidator.
	 * number_int, date_str and deadline_str are derived by update from number, date and deadline.
	 */
	public static final RecordPrototype PROTOTYPE = new RecordPrototype(
			new FieldDescriptor(FIELD_NUMBER, FieldType.String, null),
			new FieldDescriptor(FIELD_NUMBER_INT, FieldType.Integer, null),
			new FieldDescriptor(FIELD_DATE, FieldType.Date, null),
			new FieldDescriptor(FIELD_DATE_STR, FieldType.String, null),
			new FieldDescriptor(FIELD_FROM, FieldType.String, null),
			new FieldDescriptor(FIELD_TO, FieldType.List, new NotEmptyValidator("До")),
			new FieldDescriptor(FIELD_SUBJECT, FieldType.String, new NotEmptyValidator("Относно")),
			new FieldDescriptor(FIELD_FILE, FieldType.String, new NotEmptyValidator("Заповед")),
			new FieldDescriptor(FIELD_DEADLINE, FieldType.Date, new DateValidator("Срок", true)),
			new FieldDescriptor(FIELD_DEADLINE_STR, FieldType.String, null),
			new FieldDescriptor(FIELD_TASK_FOR, FieldType.List, null));
	
	private static OrderRepository instance = null;
	private static Logger logger = Logger.getLogger(OrderRepository.class);
	
	
	public OrderRepository(File path) throws IOException {
		super(path);
	}
	
	@Override
	protected RecordPrototype getPrototype() {
		return PROTOTYPE;
	}
	
	/**
	 * Opens the repository on first use. A failing open is logged and leaves the field null, so
	 * later calls try again.
	 */
	public static synchronized OrderRepository getInstance() {
		if (instance == null) {
			try {
				instance = new OrderRepository(Configuration.getInstance().getOrderRoot());
			} catch (IOException e) {
				logger.error("Failed to initialize order repository: " + e.getMessage());
			}
		}
		return instance;
	}
	
	/**
	 * Closes and clears the shared instance so the next getInstance reopens it. A failing close is
	 * logged, and the field is cleared anyway.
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
	 * A null user gets every order. Otherwise the to list is matched against the terms built
	 * below. Results are sorted on date in both cases.
	 */
	public LuceneQuery getUserQuery(String user) {
		LuceneQuery query = new LuceneQuery();
		if (user != null) {
			String[] groups = UserManager.getInstance().getUserGroups(user);
			// Two extra slots follow the groups: one for the user's own encoding and one for "*".
			// Example: a user in groups g1 and g2 yields four entries, [group g1, group g2, user,
			// "*"].
			String[] tos = new String[groups.length + 2];
			for (int index = 0; index < groups.length; index++) {
				tos[index] = UserManager.encodeGroup(groups[index]);
			}
			tos[tos.length - 2] = UserManager.encodeUser(user);
			tos[tos.length - 1] = "*";
			query.addListItems(tos, FIELD_TO);
		} else {
			query.matchAll();
		}
		query.setSort(FIELD_DATE, true, true);
		return query;
	}
	
	/**
	 * Restricts the search to records with number_int between 0 and Integer.MAX_VALUE, sorts on
	 * that field and takes the single first hit as the maximum. With no numbered orders it returns
	 * 0.
	 */
	public int getMaxId() throws IOException {
		LuceneQuery query = new LuceneQuery();
		query.addRange(0, Integer.MAX_VALUE, FIELD_NUMBER_INT);
		query.setSort(FIELD_NUMBER_INT, true, true);
		Iterator<Record> iter = search(query, 1);
		return iter.hasNext() ? iter.next().getIntegerField(FIELD_NUMBER_INT).intValue() : 0;
	}
	
	@Override
	public void update(Record record) throws IOException {
		// A number such as "42" sets number_int to 42. A non-numeric one such as "42a" throws
		// NumberFormatException, which is swallowed, so this call leaves number_int untouched.
		String number = (String)record.getField(FIELD_NUMBER);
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
		// The string forms are rebuilt on every update so they follow date and deadline. The log
		// line written next reads date_str, so this step must come first.
		record.setField(FIELD_DATE_STR, DMSUtils.formatDate(record.getDateField(FIELD_DATE), false));
		record.setField(FIELD_DEADLINE_STR, DMSUtils.formatDate(record.getDateField(FIELD_DEADLINE), false));
		Logger.getLogger(getClass()).info(DMSUtils.formatUserAction("Modifying order " + getOrderDescription(record)));
		super.update(record);
	}

	@Override
	public void delete(String id) throws IOException {
		// The order is loaded only to describe it in the log. A missing id is still passed to
		// super.delete.
		Record order = get(id);
		if (order != null) {
			Logger.getLogger(getClass()).info(DMSUtils.formatUserAction("Deleting order " + getOrderDescription(order)));
		}
		super.delete(id);
	}
	
	private String getOrderDescription(Record record) {
		return "#" + record.getField(FIELD_NUMBER) + "/" + record.getField(FIELD_DATE_STR);
	}
}
