/*
 * Imports orders from CSV with fixed columns, using column 0 as both the key and the order number;
 * columns 3, 5, 7 and 9 are not read.
 */
package com.welsatix.dms.importer;

import com.welsatix.commons.db2.Record;
import com.welsatix.dms.lucene.OrderRepository;

import java.io.IOException;

public class OrdersCSVImporter extends CSVImporter {
	
	public OrdersCSVImporter() throws IOException {
		setKeyColumn(0);
		setPrototype(OrderRepository.PROTOTYPE);
		
		addFieldMapping("number", 0);
		addFieldMapping("date", 1);
		
		addFieldMapping("from", 2);
		
		addFieldMapping("to", 4);
		
		addFieldMapping("subject", 6);
		
		addFieldMapping("file", 8);
		
		addFieldMapping("task_for", 10);
		
		addFieldMapping("deadline", 11);
	}
	
	@Override
	protected String processField(String fieldName, String value, String[] allValues,
			Record record) {
		// "to" keeps every listed user as a list, while "task_for" takes only the first known
		// user's id.
		if (fieldName.equals("task_for") ||
			fieldName.equals("to")) {
			return processUsers(fieldName, value, allValues, record, fieldName.equals("to"));
		}
		if (fieldName.equals("file")) {
			return processFile(fieldName, value, allValues, record);
		}
		return super.processField(fieldName, value, allValues, record);
	}
}
