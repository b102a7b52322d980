/*
 * Holds one row of values keyed by field name, plus a generated id and a list of validation
 * errors. A RecordPrototype supplies the field order, the validators and the field types. Index
 * access goes through the prototype to find a field's name. The static valueToX helpers convert
 * loosely typed stored values, often strings, and the getXField methods apply them to a single
 * field.
 */
package com.welsatix.commons.db2;

import com.welsatix.dms.DMSUtils;
import com.welsatix.dms.Parameters;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringEscapeUtils;

public class Record {
	private String id;
	private RecordPrototype proto;
	/**
	 * Any name can be stored here through setField(String, …), but toString, merge and isValid
	 * only walk the prototype's fields.
	 */
	private final HashMap<String,Object> values = new HashMap<>();
	/**
	 * Messages from isValid or reportError stay here until clearErrors runs or isValid is called
	 * with clearing on.
	 */
	private final LinkedList<String> errors = new LinkedList<>();

	/**
	 * Every constructor chains here, so each new record, clones included, starts with a fresh
	 * upper-case random UUID as its id.
	 */
	private Record() {
		generateID();
	}

	public Record(String[] names) {
		this();
		proto = new RecordPrototype(names);
	}

	public Record(RecordPrototype proto) {
		this();
		this.proto = proto; 
	}

	/**
	 * Values are matched to names by position: values[0] goes to names[0], and so on.
	 */
	public Record(String[] names, Object[] values) {
		this(names);
		for(int idx=0; idx<values.length; idx++) {
			setField(idx, values[idx]);
		}
	}

	public RecordPrototype getPrototype() {
		return proto;
	}

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void generateID() {
		setId(UUID.randomUUID().toString().toUpperCase());
	}

	public int size() {
		return proto.size();
	}

	public <Type> Type getField(int index) {
		return getField(proto.getField(index).getName());
	}

	public <Type> Type getField(String name) {
		// The reserved name "$ID$" reads the record id instead of the value map, so it works even
		// though it is not a prototype field.
		if("$ID$".equals(name)) {
			return (Type) getId();
		}
		return (Type) values.get(name);
	}

	public <Type> void setField(int index, Type value) {
		setField(proto.getField(index).getName(), value);
	}

	public <Type> void setField(String name, Type value) {
		values.put(name, value);
	}

	public String[] getFieldNames() {
		return proto.getFieldNames();
	}

	public void clear() {
		values.clear();
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append('{');
		for(int idx=0; idx<proto.getFields().length; idx++) {
			if(idx>0) {
				sb.append(',');
			}
			// Fields appear in prototype order, and null values are shown as "null", e.g.
			// {id=1,name=null}.
			sb.append(proto.getField(idx).getName()).append('=').append(""+getField(idx));
		}
		sb.append('}');
		return sb.toString();
	}

	/**
	 * Unlike isValid, a value made only of spaces counts as not empty here, since only the length
	 * of toString() is tested.
	 */
	public boolean isEmpty(String name) {
		Object value = getField(name);
		if(value==null) {
			return true;
		}
		if(value.toString().length()==0) {
			return true;
		}
		return false;
	}

	/**
	 * Copies only the non-null values of this record's own prototype fields, so a null in the
	 * other record never overwrites a value here.
	 */
	public void merge(Record record) {
		for(FieldDescriptor field : proto.getFields()) {
			Object value = record.getField(field.getName());
			if(value!=null) {
				setField(field.getName(), value);
			}
		}
	}

	/**
	 * Every listed name is set, so a property absent from props is stored as null.
	 */
	public static Record create(Properties props, String[] names) {
		Record record = new Record(names);
		for(String name : names) {
			record.setField(name, props.getProperty(name));
		}
		return record;
	}

	public static Integer valueToInteger(Object value) {
		return valueToInteger(value, null);
	}

	/**
	 * Integers pass through unchanged, and anything else is parsed from its text. Null or a parse
	 * failure gives defaultValue, e.g. "12" gives 12 while "1.5" or "abc" gives the default.
	 */
	public static Integer valueToInteger(Object value, Integer defaultValue) {
		Integer intValue = null;
		if(value instanceof Integer) {
			return (Integer)value;
		}
		if(value != null) {
			try {
				intValue = Integer.parseInt(value.toString());
			}
			catch(NumberFormatException e) {
			}
		}
		if(intValue == null) {
			intValue = defaultValue;
		}
		return intValue;
	}

	public static Long valueToLong(Object value) {
		if(value instanceof Long) {
			return (Long)value;
		}
		if(value instanceof Integer) {
			return ((Integer)value).longValue();
		}
		if(value==null) {
			return null;
		}
		try {
			return Long.parseLong(value.toString());
		}
		catch(NumberFormatException nfe) {
			return null;
		}
	}

	public static String valueToString(Object value) {
		return valueToString(value, null);
	}

	public static String valueToString(Object value, String defaultValue) {
		if(value instanceof String) {
			return (String)value;
		}
		String strValue = null;
		if(value!=null) {
			strValue = value.toString();
		}
		return (strValue==null) ? defaultValue : strValue;
	}

	public static Float valueToFloat(Object value) {
		if(value instanceof Float) {
			return (Float)value;
		}
		if(value==null) {
			return null;
		}
		try {
			return Float.parseFloat(value.toString());
		}
		catch(NumberFormatException nfe) {
			return null;
		}
	}

	/**
	 * A comma is turned into a decimal point before parsing, so "3,5" gives 3.5; a value that
	 * still fails to parse gives null.
	 */
	public static Double valueToDouble(Object value) {
		if(value instanceof Double) {
			return (Double)value;
		}
		if(value instanceof Float) {
			return ((Float)value).doubleValue();
		}
		if(value==null) {
			return null;
		}
		try {
			return Double.parseDouble(value.toString().replace(',', '.'));
		}
		catch(NumberFormatException nfe) {
			return null;
		}
	}

	public static Date valueToDate(Object value) {
		if(value==null) {
			return null;
		}
		try {
			return DMSUtils.parseDate(value.toString());
		}
		catch(Exception e) {
			return null;
		}
	}

	/**
	 * Only a value whose text is exactly "true" gives TRUE; "TRUE", "1" and null all give FALSE.
	 */
	public static Boolean valueToBoolean(Object value) {
		if(value==null) {
			return Boolean.FALSE;
		}
		return ("true".equals(value.toString())) ? Boolean.TRUE : Boolean.FALSE;
	}

	public Integer getIntegerField(String name) {
		return valueToInteger(getField(name));
	}

	public Long getLongField(String name) {
		return valueToLong(getField(name));
	}

	public Float getFloatField(String name) {
		return valueToFloat(getField(name));
	}

	public Double getDoubleField(String name) {
		return valueToDouble(getField(name));
	}

	public String getStringField(String name) {
		return valueToString(getField(name));
	}

	public Date getDateField(String name) {
		return valueToDate(getField(name));
	}

	public Boolean getBooleanField(String name) {
		return valueToBoolean(getField(name));
	}

	public static Record fromParameters(String[] names, Parameters params) {
		return fromParameters(new RecordPrototype(names), params);
	}

	/**
	 * Parameters that are missing are not set, so those fields stay absent and read as null.
	 */
	public static Record fromParameters(RecordPrototype proto, Parameters params) {
		Record record = new Record(proto);
		for(FieldDescriptor field : proto.getFields()) {
			String value = params.getParameter(field.getName());
			if(value!=null) {
				record.setField(field.getName(), value);
			}
		}
		return record;
	}

	/**
	 * Never returns null: a missing record or a missing field gives an empty string.
	 */
	public static String getStringValue(Record record, String name) {
		String value = null;
		if(record!=null) {
			value = record.getStringField(name);
		}
		return (value==null) ? "" : value;
	}

	public void addValidator(String name, Validator validator) {
		addValidator(name, validator, false);
	}

	/**
	 * The optional flag is written onto the validator itself. The validator is then attached to
	 * each prototype field with that name, and nothing is attached if no field matches.
	 */
	public void addValidator(String name, Validator validator, boolean optional) {
		validator.setOptional(optional);
		for(FieldDescriptor field : proto.getFields()) {
			if(field.getName().equals(name)) {
				field.setValidator(validator);
			}
		}
	}

	public boolean isValid() {
		return isValid(true);
	}

	/**
	 * With clearErrors false, new messages are appended to earlier ones. Optional validators skip
	 * values that are null or blank after trimming. Every validated field is checked, so all
	 * failures are reported, not just the first.
	 */
	public boolean isValid(boolean clearErrors) {
		boolean valid = true;
		if(clearErrors) {
			clearErrors();
		}
		for(FieldDescriptor field : proto.getFields()) {
			Validator validator = field.getValidator();
			if(validator!=null) {
				String value = getStringField(field.getName());
				boolean isEmpty = ((value == null) || (value.trim().length() == 0));
				if(validator.isOptional() && isEmpty) {
					continue;
				}
				if(!validator.check(value)) {
					reportError(validator.formatError(value));
					valid = false;
				}
			}
		}
		return valid;
	}

	public String[] getErrors() {
		String[] errorsArray = new String[errors.size()];
		errors.toArray(errorsArray);
		return errorsArray;
	}

	public void reportError(String error) {
		errors.add(error);
	}

	public void clearErrors() {
		errors.clear();
	}

	public void setErrors(String[] errorsArray) {
		for(String error : errorsArray) {
			reportError(error);
		}
	}

	/**
	 * Returns the value field of the first record whose key field equals key, or null when no
	 * record matches.
	 */
	public static String lookup(List<Record> records, String keyField, String valueField, String key) {
		for(Record record : records) {
			if(record.getStringField(keyField).equals(key)) {
				return record.getStringField(valueField);
			}
		}
		return null;
	}

	/**
	 * The copy gets a cloned prototype and the same value objects, but a newly generated id and no
	 * errors.
	 */
	public Record clone() {
		Record cloned = new Record(proto.clone());
		cloned.values.putAll(values);
		return cloned;
	}

	/**
	 * Records with a null key or a null value are skipped, and a later record with the same key
	 * overwrites an earlier one.
	 */
	public static Map<String,Object> recordsToMap(List<Record> records, String keyField, String valueField) {
		Map<String,Object> map = new HashMap<>();
		for(Record record : records) {
			String key = record.getStringField(keyField);
			if(key==null) {
				continue;
			}
			Object value = record.getField(valueField);
			if(value==null) {
				continue;
			}
			map.put(key, value);
		}
		return map;
	}

	public String getFieldForWeb(String name) {
		Object value = getField(name);
		if(value==null) {
			return "";
		}
		return StringEscapeUtils.escapeHtml4(value.toString());
	}

	/**
	 * Non-string values are taken as already parsed and returned as they are. Strings go through
	 * the field type's parse, with an empty string passed as null.
	 */
	public<Type> Type getParsedField(String name) {
		Object value = getField(name);
		if(value!=null && (value instanceof String)==false) {
			return (Type)value;
		}
		String stringValue = (String)value;
		return (Type)proto.getField(name).getType().parse((stringValue==null || stringValue.isEmpty()) ? null : stringValue);
	}

	public FieldType getType(String name) {
		return proto.getField(name).getType();
	}

	/**
	 * The list helpers expect the field to parse to a String[]; a missing list counts as not
	 * containing the item.
	 */
	public boolean hasListItem(String name, String item) {
		String[] items = getParsedField(name);
		return ArrayUtils.contains(items, item);
	}

	public void addListItem(String name, String item) {
		String[] items = getParsedField(name);
		if(ArrayUtils.contains(items, item)) {
			return;
		}
		// A new array with the item appended is stored only when the item is absent, so duplicates
		// are never added.
		setField(name, ArrayUtils.add(items, item));
	}

	public void removeListItem(String name, String item) {
		String[] items = getParsedField(name);
		if(!ArrayUtils.contains(items, item)) {
			return;
		}
		// Only the first occurrence is removed.
		setField(name, ArrayUtils.removeElement(items, item));
	}
}
