/*
 * Lucene-backed store for incoming and outgoing correspondence, holding the field names, the
 * record prototype and a lazily created shared instance. Writes go through update, which fills the
 * derived integer, sort, date-string and topic-list fields from the editable ones before
 * delegating to the base repository. Searches and sorts over those derived fields therefore depend
 * on every save passing through update. Query helpers suggest the next register number, find the
 * year span of incoming dates, list recent records by type, and walk chains of linked records.
 * runPeriodically lets a scheduler refresh the base class's field cache.
 */
package com.welsatix.dms.lucene;

import com.welsatix.commons.db2.FieldDescriptor;
import com.welsatix.commons.db2.FieldType;
import com.welsatix.commons.db2.Record;
import com.welsatix.commons.db2.RecordPrototype;
import com.welsatix.dms.Configuration;
import com.welsatix.dms.DMSUtils;
import com.welsatix.dms.PeriodicalTask;
import com.welsatix.dms.validation.DateValidator;
import com.welsatix.dms.validation.NotEmptyValidator;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class CorrespondenceRepository extends LuceneRepository implements PeriodicalTask {

	public final static String FIELD_TYPE = "type";
	
	/**
	 * Number fields hold the typed strings; the _INT twins hold their integer form for range
	 * queries and numeric sorting.
	 */
	public final static String FIELD_OUT_NUMBER = "out_number";
	public final static String FIELD_OUT_NUMBER_INT = "out_number_int";
	public final static String FIELD_OUT_DATE = "out_date";
	public final static String FIELD_OUT_DATE_STR = "out_date_str";
	public final static String FIELD_OUT_NAME = "out_name";
	public final static String FIELD_OUT_COMPANY = "out_company";
	public final static String FIELD_OUT_POSITION = "out_position";
	
	public final static String FIELD_IN_NUMBER = "in_number";
	public final static String FIELD_IN_NUMBER_INT = "in_number_int";
	public final static String FIELD_IN_DATE = "in_date";
	public final static String FIELD_IN_DATE_STR = "in_date_str";
	public final static String FIELD_IN_NAME = "in_name";
	public final static String FIELD_IN_COMPANY = "in_company";
	public final static String FIELD_IN_POSITION = "in_position";
	
	/**
	 * The sort fields mirror the number and date of whichever side matches the record's type, so a
	 * list with both types sorts on one pair.
	 */
	public final static String FIELD_SORT_NUMBER_INT = "sort_number_int";
	public final static String FIELD_SORT_DATE = "sort_date";
	
	public final static String FIELD_SUBJECT = "subject";
	
	public final static String FIELD_TOPIC = "topic";
	public final static String FIELD_TOPIC_LIST = "topic_list";
	
	public final static String FIELD_FILE = "file";
	
	/**
	 * link holds the id of another record; link_str is the raw reference text that the
	 * correspondence importer resolves into it.
	 */
	public final static String FIELD_LINK = "link";
	public final static String FIELD_LINK_STR = "link_str";
	
	public final static String FIELD_NOTE = "note";
	
	public final static String FIELD_TASK = "task";
	public final static String FIELD_TASK_FOR = "task_for";
	public final static String FIELD_TASK_FOR_LIST = "task_for_list";
	public final static String FIELD_TASK_DEADLINE = "task_deadline";
	public final static String FIELD_TASK_DEADLINE_STR = "task_deadline_str";
	
	/**
	 * These are the values of FIELD_TYPE; isIncoming treats anything other than TYPE_IN, null
	 * included, as outgoing.
	 */
	public final static String TYPE_IN = "incoming";
	public final static String TYPE_OUT = "outgoing";
	
	/**
	 * Only type, both names, subject and the three date fields carry validators; the derived
	 * fields have none, since update computes them.
	 */
	public static final RecordPrototype PROTOTYPE = new RecordPrototype(
		new FieldDescriptor(FIELD_TYPE, FieldType.String, new NotEmptyValidator("Тип")),
		
		new FieldDescriptor(FIELD_OUT_NUMBER, FieldType.String, null),
		new FieldDescriptor(FIELD_OUT_NUMBER_INT, FieldType.Integer, null),
		new FieldDescriptor(FIELD_OUT_DATE, FieldType.Date, new DateValidator("Изходяща дата", true)),
		new FieldDescriptor(FIELD_OUT_DATE_STR, FieldType.String, null),
		new FieldDescriptor(FIELD_OUT_NAME, FieldType.String, new NotEmptyValidator("Име на подател"), true),
		new FieldDescriptor(FIELD_OUT_POSITION, FieldType.String, null, true),
		new FieldDescriptor(FIELD_OUT_COMPANY, FieldType.String, null, true),
		
		new FieldDescriptor(FIELD_IN_NUMBER, FieldType.String, null),
		new FieldDescriptor(FIELD_IN_NUMBER_INT, FieldType.Integer, null),
		new FieldDescriptor(FIELD_IN_DATE, FieldType.Date, new DateValidator("Входяща дата", true)),
		new FieldDescriptor(FIELD_IN_DATE_STR, FieldType.String, null),
		new FieldDescriptor(FIELD_IN_NAME, FieldType.String, new NotEmptyValidator("Име на получател"), true),
		new FieldDescriptor(FIELD_IN_POSITION, FieldType.String, null, true),
		new FieldDescriptor(FIELD_IN_COMPANY, FieldType.String, null, true),
		
		new FieldDescriptor(FIELD_SORT_NUMBER_INT, FieldType.Integer, null),
		new FieldDescriptor(FIELD_SORT_DATE, FieldType.Date, null),
		
		new FieldDescriptor(FIELD_SUBJECT, FieldType.String, new NotEmptyValidator("Относно")),
		new FieldDescriptor(FIELD_TOPIC, FieldType.String, null, true),
		new FieldDescriptor(FIELD_TOPIC_LIST, FieldType.List, null),
		
		new FieldDescriptor(FIELD_FILE, FieldType.String, null),
		
		new FieldDescriptor(FIELD_LINK, FieldType.String, null),
		new FieldDescriptor(FIELD_LINK_STR, FieldType.String, null),
		
		new FieldDescriptor(FIELD_NOTE, FieldType.String, null),
		
		new FieldDescriptor(FIELD_TASK, FieldType.String, null),
		new FieldDescriptor(FIELD_TASK_FOR, FieldType.String, null),
		new FieldDescriptor(FIELD_TASK_FOR_LIST, FieldType.List, null),
		new FieldDescriptor(FIELD_TASK_DEADLINE, FieldType.Date, new DateValidator("Срок", true)),
		new FieldDescriptor(FIELD_TASK_DEADLINE_STR, FieldType.String, null)
	);
	
	/**
	 * Created on the first getInstance call and cleared by destroyInstance; both methods are
	 * synchronized on the class.
	 */
	private static CorrespondenceRepository instance = null;
	private static Logger logger = Logger.getLogger(CorrespondenceRepository.class);
	
	public CorrespondenceRepository(File path) throws IOException {
		super(path);
	}
	
	@Override
	protected RecordPrototype getPrototype() {
		return PROTOTYPE;
	}
	
	/**
	 * If opening fails, the error is logged and null is returned, and the next call tries again.
	 */
	public static synchronized CorrespondenceRepository getInstance() {
		if (instance == null) {
			try {
				instance = new CorrespondenceRepository(Configuration.getInstance().getCorrespondenceRoot());
			} catch (IOException e) { 
				logger.error("Failed to initialize correspondence repository: " + e.getMessage());
			}
		}
		
		return instance;
	}
	
	/**
	 * The instance field is cleared, so getInstance afterwards opens the repository again.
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
	
	public static boolean isIncoming(String type) {
		return TYPE_IN.equals(type);
	}
	
	public static boolean isIncoming(Record record) {
		return isIncoming(record.getFieldForWeb(FIELD_TYPE));
	}
	
	/**
	 * Finds the highest stored integer number for the type with a range query over 0 to
	 * Integer.MAX_VALUE, sorted in reverse, reading only one hit. For example, a highest number of
	 * 41 gives "042", an empty store gives "001", and 1234 gives "1235", since %03d only pads.
	 */
	public String suggestNextNumber(String type) throws IOException {
		LuceneQuery query = new LuceneQuery();
		
		String field = isIncoming(type) ? FIELD_IN_NUMBER_INT : FIELD_OUT_NUMBER_INT;
		query.addRange(0, Integer.MAX_VALUE, field);
		query.setSort(field, true, true);
		
		Iterator<Record> iter = search(query, 1);
		int maxId = 0;
		if (iter.hasNext()) maxId = iter.next().getIntegerField(field);
		
		return String.format("%03d", maxId + 1);
	}
	
	
	// Follows the link field from record to record, stopping on a loop
	private class ChainIterator implements Iterator<Record> {
		/**
		 * The record that next will return; null ends the iteration.
		 */
		private Record nextMessage;
		
		/**
		 * Ids already returned, used to stop on a repeated record.
		 */
		private HashSet<String> visited = new HashSet<String>();
		
		/**
		 * A null from get makes the chain empty.
		 */
		public ChainIterator(String id) throws IOException {
			nextMessage = CorrespondenceRepository.this.get(id);
		}

		@Override
		public boolean hasNext() {
			return (nextMessage != null);
		}
		
		@Override
		public Record next() {
			Record result = nextMessage;
			nextMessage = null;
			
			// An IOException while following the link is swallowed, which simply ends the chain.
			String link = (String)result.getField(FIELD_LINK);
			if (link != null) {
				try {
					nextMessage = CorrespondenceRepository.this.get(link);
				} catch (IOException e) { }
			}
			if (result != null) {
				// In a loop A to B to A, the iterator returns A, then B, then A again; the
				// repeated record is returned once and only then does the chain stop.
				if (visited.contains(result.getId())) {
					Logger.getLogger(CorrespondenceRepository.class).error("Correspondence loop chain detected!");
					nextMessage = null;
				}
				visited.add(result.getId());
			}
			
			return result;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
	
	/**
	 * Iterates from the given record along link ids; remove is unsupported.
	 */
	public Iterator<Record> getChain(String id) throws IOException {
		return new ChainIterator(id);
	}
	
	@Override
	public void update(Record record) throws IOException {
		boolean isIncoming = isIncoming(record);
		if (isIncoming) {
			// When getIntegerField gives null, the _INT and sort number fields keep their previous
			// values.
			Integer inNumber = record.getIntegerField(FIELD_IN_NUMBER);
			if (inNumber != null) {
				record.setField(FIELD_IN_NUMBER_INT, inNumber);
				record.setField(FIELD_SORT_NUMBER_INT, inNumber);
			}
			
			// The sort date is set even when the date is null, unlike the sort number.
			record.setField(FIELD_SORT_DATE, record.getDateField(FIELD_IN_DATE));
		
		} else {
			Integer outNumber = record.getIntegerField(FIELD_OUT_NUMBER);
			if (outNumber != null) {
				record.setField(FIELD_OUT_NUMBER_INT, outNumber);
				record.setField(FIELD_SORT_NUMBER_INT, outNumber);
			}
			
			record.setField(FIELD_SORT_DATE, record.getDateField(FIELD_OUT_DATE));
		}
		
		// Both date strings are refreshed on every save whatever the type.
		record.setField(FIELD_IN_DATE_STR, DMSUtils.formatDate(record.getDateField(FIELD_IN_DATE), false));
		record.setField(FIELD_OUT_DATE_STR, DMSUtils.formatDate(record.getDateField(FIELD_OUT_DATE), false));
		
		record.setField(FIELD_TASK_DEADLINE_STR, DMSUtils.formatDate(record.getDateField(FIELD_TASK_DEADLINE), false));
		
		// A topic becomes a one-element topic list; a null topic leaves any earlier list in place.
		String topic = record.getStringField(FIELD_TOPIC);
		if (topic != null) {
			record.setField(FIELD_TOPIC_LIST, new String [] { topic });
		}
		
		// The log entry is written before the save, so it appears even if super.update fails.
		Logger.getLogger(getClass()).info(DMSUtils.formatUserAction("Modified correspondence " + getCorrespondenceDescription(record)));
		
		super.update(record);
	}
	
	@Override
	public void delete(String id) throws IOException {
		// The record is loaded only for the log line; a missing record is still passed to
		// super.delete.
		Record record = get(id);
		if (record != null) {
			Logger.getLogger(getClass()).info(DMSUtils.formatUserAction("Deleting correspondence " + getCorrespondenceDescription(record)));
		}
		
		super.delete(id);
	}
	
	private String getCorrespondenceDescription(Record record) {
		// Always uses the incoming number and date string, also for outgoing records.
		return "#" + record.getField(FIELD_IN_NUMBER) + "/" + record.getField(FIELD_IN_DATE_STR);
	}
	
	public int getMinYear() {
		return getYear(false);
	}
	
	public int getMaxYear() {
		return getYear(true);
	}
	
	/**
	 * Sorts all records by incoming date, ascending for getMinYear and reversed for getMaxYear,
	 * and takes the first record with a non-null date. For example, incoming dates spread over two
	 * years give the earlier year for getMinYear. With no dated record, or on an IOException, the
	 * current year is returned.
	 */
	private int getYear(boolean reverseOrder) {
		Date inTime = null;
		try {
			LuceneQuery query = new LuceneQuery();
			query.matchAll();
			query.setSort(FIELD_IN_DATE, true, reverseOrder);
			
			Iterator<Record> messages = search(query);
			
			while (messages.hasNext()) 
			{
				Record message = messages.next();
				
				inTime = message.getDateField(FIELD_IN_DATE);
				if (inTime != null) break;
			}
		} catch (IOException e) { }
		
		Calendar cal = Calendar.getInstance();
		if (inTime != null) {
			cal.setTime(inTime);
		}
		return cal.get(Calendar.YEAR);
	}
	
	public Iterator<Record> getMostRecent(String type) throws IOException
	{
		boolean isIncoming = TYPE_IN.equals(type);
		
		LuceneQuery query = new LuceneQuery();
		query.addText(type, FIELD_TYPE);
		
		// The cutoff is six months before now; only records whose own type's date is on or after
		// it match, highest number first.
		Calendar startFrom = Calendar.getInstance();
		startFrom.add(Calendar.MONTH, -6);
		
		query.addDateRange(startFrom.getTime(), null, isIncoming ? FIELD_IN_DATE : FIELD_OUT_DATE);
		query.setSort(isIncoming ? FIELD_IN_NUMBER_INT : FIELD_OUT_NUMBER_INT, true, true);
		
		return search(query);
	}
	
	@Override
	public void runPeriodically() throws Exception {
		periodicallyUpdateFieldCache
			( Configuration.getInstance().getSecondsBetweenFieldCacheUpdates()
			);
	}
}
