/*
 * Imports incoming or outgoing correspondence from CSV into the correspondence prototype, then
 * resolves free-text link references between stored records. The constructor fixes the column
 * layout for the chosen type. Every record is stamped with that type before its mapped fields are
 * set. Task assignees go through processUsers as a single id, file cells through processFile, and
 * all other fields through the base date handling. finalizeImport must run after the records have
 * been added to the shared repository instance, since it reads and updates records there rather
 * than the imported list.
 */
package com.welsatix.dms.importer;

import com.welsatix.commons.db2.Record;
import com.welsatix.dms.DMSUtils;
import com.welsatix.dms.lucene.CorrespondenceRepository;
import com.welsatix.dms.lucene.LuceneQuery;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CorrespondenceCSVImporter extends CSVImporter {
	
	private String type;
	
	public CorrespondenceCSVImporter() throws IOException {
		this(CorrespondenceRepository.TYPE_IN);
	}
	
	public CorrespondenceCSVImporter(String type) throws IOException {
		// The incoming number column doubles as the key, so rows with it empty continue the next
		// numbered row.
		setKeyColumn(0);
		setPrototype(CorrespondenceRepository.PROTOTYPE);
		this.type = type;
		
		boolean isIn = type.equals(CorrespondenceRepository.TYPE_IN);
		// Outgoing files have no sender company column, so every column after 5 moves one to the
		// left; for example, FIELD_IN_NAME is read from column 7 for incoming files and from
		// column 6 for outgoing ones. Column 13 (12 for outgoing) is not mapped.
		int adjust = isIn ? 0 : -1;
		
		addFieldMapping(CorrespondenceRepository.FIELD_IN_NUMBER, 0);
		addFieldMapping(CorrespondenceRepository.FIELD_IN_DATE, 1);
		
		addFieldMapping(CorrespondenceRepository.FIELD_OUT_NUMBER, 2);
		addFieldMapping(CorrespondenceRepository.FIELD_OUT_DATE, 3);
		addFieldMapping(CorrespondenceRepository.FIELD_OUT_NAME, 4);
		addFieldMapping(CorrespondenceRepository.FIELD_OUT_POSITION, 5);
		if (isIn) addFieldMapping(CorrespondenceRepository.FIELD_OUT_COMPANY, 6);
		
		addFieldMapping(CorrespondenceRepository.FIELD_IN_NAME, 7 + adjust);
		addFieldMapping(CorrespondenceRepository.FIELD_IN_POSITION, 8 + adjust);
		addFieldMapping(CorrespondenceRepository.FIELD_IN_COMPANY, 9 + adjust);
		
		addFieldMapping(CorrespondenceRepository.FIELD_SUBJECT, 10 + adjust);
		addFieldMapping(CorrespondenceRepository.FIELD_LINK_STR, 11 + adjust);
		
		addFieldMapping(CorrespondenceRepository.FIELD_FILE, 12 + adjust);
		
		addFieldMapping(CorrespondenceRepository.FIELD_TASK_FOR, 14 + adjust);
		addFieldMapping(CorrespondenceRepository.FIELD_TASK_DEADLINE, 15 + adjust);
		
		addFieldMapping(CorrespondenceRepository.FIELD_NOTE, 16 + adjust);
	}
	
	@Override
	protected String processField(String fieldName, String value, String[] allValues,
			Record record) {
		if (fieldName.equals(CorrespondenceRepository.FIELD_TASK_FOR)) {
			return processUsers(fieldName, value, allValues, record, false);
		}
		if (fieldName.equals(CorrespondenceRepository.FIELD_FILE)) {
			return processFile(fieldName, value, allValues, record);
		}
		return super.processField(fieldName, value, allValues, record);
	}
	
	@Override
	protected Record preprocessRecord(Record record) {
		record.setField(CorrespondenceRepository.FIELD_TYPE, type);
		return record;
	}
	
	public void finalizeImport() throws IOException {
		LuceneQuery query = new LuceneQuery();
		query.matchAll();
		
		Iterator<Record> iter = CorrespondenceRepository.getInstance().search(query);
		
		// links maps a record id to its raw link text; numbers maps a formatted number-and-date
		// key to a record id. Keys are built from both the incoming and the outgoing pair of every
		// record, and later records replace earlier ones on the same key.
		HashMap<String, String> links = new HashMap<String, String>();
		HashMap<String, String> numbers = new HashMap<String, String>();
		
		while (iter.hasNext()) {
			Record record = iter.next();
			
			String link = record.getStringField("link_str");
			if (link != null && !link.isEmpty()) {
				links.put(record.getId(), link);
			}
			
			numbers.put(DMSUtils.formatNumberDate(record.getStringField("in_number"), record.getDateField("in_date")), record.getId());
			numbers.put(DMSUtils.formatNumberDate(record.getStringField("out_number"), record.getDateField("out_date")), record.getId());
		}
		
		// Matches a number, either after "№" or at the start of the text, followed by "/" or "от"
		// and a date of two, two and four digits; group 2 is the number and group 4 the date.
		Pattern p = Pattern.compile("(№|^)\\s*(\\d(?:[\\d\\- \\.]*\\d)?)\\s*(/|от)\\s*(\\d{2}.\\d{2}.\\d{4})");
		
		for (String id : links.keySet()) {
			String link = links.get(id);
			String linkedId = null;
			
			Matcher m = p.matcher(link);
			// Tries each reference in order and keeps the first one that names a known record.
			while (m.find()) {
				Date date = DMSUtils.parseDateNoException(m.group(4));
				String number = m.group(2);
				
				String formattedNumber = DMSUtils.formatNumberDate(number, date);
				if (numbers.containsKey(formattedNumber)) {
					linkedId = numbers.get(formattedNumber);
					break;
				}
			}
			
			// The record is reloaded by id and saved through the repository's update, which also
			// recomputes its derived fields.
			Record record = CorrespondenceRepository.getInstance().get(id);
			if (linkedId != null) {
				record.setField("link", linkedId);
			} else {
				// Unresolved link text is recorded as an error on the record, and the record is
				// still saved.
				record.reportError("Невалидна връзка: " + link);
			}
			
			CorrespondenceRepository.getInstance().update(record);
		}
	}
}
