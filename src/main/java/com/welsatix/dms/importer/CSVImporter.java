/*
 * Reads a CSV file into records of one prototype, folds rows whose key cell is empty into the next
 * keyed row, and holds the results until they are added to a repository. Callers first set the key
 * column, the header row count, the field-to-column mappings, the prototype, the user map and the
 * file root. They then call importFile, followed by importRecords. For each mapped field,
 * importFile merges the keyed group column by column, picks one value and the full list of values,
 * and passes both through processField. Subclasses override processField, preprocessRecord and
 * processRecord to add their own field rules.
 */
package com.welsatix.dms.importer;

import com.csvreader.CsvReader;
import com.welsatix.commons.db2.FieldType;
import com.welsatix.commons.db2.Record;
import com.welsatix.commons.db2.RecordPrototype;
import com.welsatix.dms.DMSUtils;
import com.welsatix.dms.lucene.LuceneRepository;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public abstract class CSVImporter {
	/**
	 * Joins the cells of merged rows within one column, and each field splits on it again, so any
	 * cell text that contains it is split as well.
	 */
	private static final String SEPARATOR = "####";
	
	private int keyColumn;
	private int skipHeaderRows = 2;
	
	/**
	 * Maps a prototype field name to a zero-based column; adding the same name twice keeps the
	 * last column.
	 */
	private HashMap<String, Integer> fields = new HashMap<String, Integer>();
	private RecordPrototype prototype;
	private LinkedList<Record> importedRecords = new LinkedList<Record>();
	
	/**
	 * Maps the user names written in the file to user ids for processUsers.
	 */
	private HashMap<String, String> userIds = new HashMap<String, String>();
	/**
	 * Base directory against which processFile resolves file cells; it defaults to the absolute
	 * working directory.
	 */
	private File root = new File(".").getAbsoluteFile();
	
	public void addFieldMapping(String fieldName, int columnIndex) {
		fields.put(fieldName, columnIndex);
	}
	
	public void setKeyColumn(int columnIndex) {
		keyColumn = columnIndex;
	}
	
	public void setPrototype(RecordPrototype prototype) {
		this.prototype = prototype;
	}
	
	public void setHeaderRows(int rowCount) {
		skipHeaderRows = rowCount;
	}
	
	public void setUsers(HashMap<String, String> users) {
		this.userIds = users;
	}
	
	public void setRoot(File root) {
		this.root = root;
	}
	
	public void importFile(File path) throws IOException {
		// The list is reset on each call, so records from the previous file are dropped, also for
		// anyone holding the list from getImportedRecords.
		importedRecords.clear();
		
		CsvReader reader = new CsvReader(new BufferedReader(new FileReader(path)));
		
		try {
			// Consumes skipHeaderRows rows before any data row is read.
			for (int i = 0; i < skipHeaderRows; i++) {
				// A file shorter than the header rows yields no records.
				if (!reader.readHeaders()) return;
			}
		
			// Holds unkeyed rows until the next keyed row; unkeyed rows after the last keyed row
			// are never merged or imported.
			LinkedList<String[]> buffer = new LinkedList<String[]>();
			while (reader.readRecord()) {
				String[] parts = reader.getValues();
				String keyPart = reader.get(keyColumn);
			
				// Rows without a key continue the next keyed row
				if (keyPart.isEmpty()) {
					buffer.add(reader.getValues());
					continue;
				}
			
				String[] mergedParts = new String[parts.length];
				LinkedList<String> join = new LinkedList<String>();
			
				// For each column, the non-empty buffered cells come first in file order and the
				// keyed row's own cell comes last; for example, buffered cells "a" and "" with
				// keyed cell "b" join "a" and "b". Buffered cells beyond the keyed row's width are
				// dropped.
				for (int i = 0; i < mergedParts.length; i++) {
					join.clear();
					for (String[] p : buffer) {
						if (p.length > i && !p[i].isEmpty()) {
							join.add(StringUtils.trim(p[i]));
						}
					}
					join.add(StringUtils.trim(parts[i]));
				
					String[] array = new String[join.size()];
					join.toArray(array);
					mergedParts[i] = DMSUtils.join(SEPARATOR, array);
				}
				buffer.clear();
			
				// preprocessRecord runs before any mapped field is set, so a mapped column can
				// overwrite a value it sets.
				Record record = preprocessRecord(new Record(prototype));
			
				for (String fieldName : fields.keySet()) {
					int columnIndex = fields.get(fieldName);
					// A mapped column beyond this row's width leaves the field unset.
					if (columnIndex < mergedParts.length) {
						String[] allValues = mergedParts[columnIndex].split(SEPARATOR);
						// oneValue is the last piece, which is the keyed row's own cell when that
						// cell is non-empty; allValues keeps every piece for fields that take
						// lists.
						String oneValue = (allValues.length == 0) ? mergedParts[columnIndex] : allValues[allValues.length - 1];
					
						Object fieldValue = processField(fieldName, oneValue, allValues, record);
						// A null result means the handler either stored the value itself or
						// rejected it, so nothing is written here.
						if (fieldValue == null) continue;
					
						record.setField(fieldName, fieldValue);
					}
				}
				record.isValid(false);
				importedRecords.add(processRecord(record));
			}
		} finally {
			reader.close();
		}
	}
	
	public Collection<Record> getImportedRecords() {
		// Returns the live list, which the next importFile clears.
		return importedRecords;
	}
	
	public void importRecords(LuceneRepository repository) throws IOException {
		for (Record record : importedRecords) {
			repository.add(record);
		}
	}
	
	/**
	 * Attaches the message to the record and logs it; the import goes on with the next field.
	 */
	protected void reportError(String fieldName, String value, String errorDescription, Record record) {
		String error = "Полето " + fieldName + " = " + value + " не е валидно: " + errorDescription;
		record.reportError(error);
		Logger.getLogger(CSVImporter.class).error(error);
	}
	
	/**
	 * Only Date fields are rewritten; values of every other type pass through as read.
	 */
	protected String processField(String fieldName, String value, String[] allValues, Record record) {
		if (prototype.getField(fieldName).getType().equals(FieldType.Date)) {
			return processDate(fieldName, value, record);
		}
		
		return value;
	}
	
	protected String processDate(String fieldName, String date, Record record) {
		// An empty date stays empty and reports no error.
		if (date.isEmpty()) return date;
		
		date = date.replaceAll("/", ".");
		// Accepts a one- or two-digit day and month and a four-digit year separated by dots
		// (slashes are already converted); trailing non-digit text is ignored.
		Matcher m = Pattern.compile("(\\d{1,2})\\.(\\d{1,2})\\.(\\d{4})([^\\d]*)").matcher(date);
		
		if (!m.matches()) {
			reportError(fieldName, date, "Невалидна дата.", record);
			return "";
		}
		int day = Integer.parseInt(m.group(1));
		int month = Integer.parseInt(m.group(2));
		// For example, day 7 and month 25 are swapped and come out padded as 25.07 followed by the
		// year.
		int year = Integer.parseInt(m.group(3));
		
		// A month above 12 means day and month are swapped
		if (month > 12)
			date = String.format("%02d.%02d.%04d", month, day, year);
		else
			date = String.format("%02d.%02d.%04d", day, month, year);
		
		// A value that DMSUtils cannot parse after reformatting is reported and cleared to empty.
		if (DMSUtils.parseDateNoException(date) == null) {
			reportError(fieldName, date, "Невалидна дата.", record);
			return "";
		}
		return date;
	}
	
	protected String processUsers(String fieldName, String value, String[] allValues, Record record, boolean allowList) {
		LinkedList<String> foundList = new LinkedList<String>();
		for (String userId : allValues) {
			if (userId.isEmpty()) continue;
			
			// A name containing the fixed marker word adds the wildcard "*" in place of a user.
			if (userId.toLowerCase().contains("всички")) {
				foundList.add("*");
			} else if (!userIds.containsKey(userId)) {
				reportError(fieldName, userId, "Несъществуващо потребителско име.", record);
			} else {
				String id = userIds.get(userId);
				// With allowList false, the first known user's id is returned as the single value,
				// and any wildcard found earlier is dropped.
				if (!allowList) return id;
				foundList.add("user(" + id + ")");
			}
		}
		
		// If nothing matched, the method returns null so the field stays unset.
		if (foundList.size() < 1) {
			return null;
		}
		
		String[] foundArray = new String[foundList.size()];
		foundList.toArray(foundArray);
		
		// The list is set here and null is returned, so importFile does not overwrite it with a
		// string.
		record.setField(fieldName, foundArray);
		return null;
	}
	
	protected String processFile(String fieldName, String value, String[] allValues, Record record) {
		// The path is resolved against root, and the name is stored unchanged only when that file
		// exists.
		if (!new File(root, value).exists()) {
			reportError(fieldName, value, "Не съществува такъв файл.", record);
		} else {
			record.setField(fieldName, value);
		}
		return null;
	}
	
	/**
	 * Hook run on the empty record before field mapping; by default it returns the record
	 * unchanged.
	 */
	protected Record preprocessRecord(Record record) {
		return record;
	}
	
	/**
	 * Hook run after all fields are set; its result, not necessarily the same object, is what gets
	 * stored.
	 */
	protected Record processRecord(Record record) {
		return record;
	}
}
