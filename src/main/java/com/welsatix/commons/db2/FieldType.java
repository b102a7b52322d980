/*
 * Converts field values between their string form and Java objects. Each constant is an anonymous
 * subclass whose parse turns text into a value, and toString turns a value back into text, by
 * default through Object.toString with null kept as null. Unknown, String and StringOnlyIndexed
 * parse the same way and differ only by which constant is used.
 */
package com.welsatix.commons.db2;

import com.welsatix.dms.DMSUtils;

import java.util.Date;

public abstract class FieldType{
	
	public abstract Object parse(String value);
	
	public String toString(Object value){
		if(value == null)
			return null;
		return value.toString();
	}
	
	public static final FieldType Integer = new FieldType(){
		
		@Override
		public Object parse(String value) {
			// The full java.lang name is needed because a plain Integer would mean this class's
			// Integer field here; non-numeric text throws NumberFormatException.
			return value == null ? null : java.lang.Integer.parseInt(value);
		}
	};
	
	public static final FieldType Unknown = new FieldType(){
		
		@Override
		public Object parse(String value) {
			return value;
		}
	};
	
	public static final FieldType String = new FieldType(){
		
		@Override
		public Object parse(String value) {
			return value;
		}
	};

	public static final FieldType StringOnlyIndexed = new FieldType(){
		
		@Override
		public Object parse(String value) {
			return value;
		}
	};
	
	public static final FieldType List = new FieldType(){
		
		@Override
		public Object parse(String value) {
			return null == value ? null : DMSUtils.split(value, ":");
		}
		
		@Override
		public String toString(Object value){
			// String arrays are joined with ':' to mirror parse; any other value uses the plain
			// form.
			if(value instanceof String[])
				return DMSUtils.join(":", (String[])value);
			else
				return super.toString(value);
		}
	};
	
	public static final FieldType Date = new FieldType(){
		
		@Override
		public Object parse(String value) {
			return null == value ? null : DMSUtils.parseDate(value);
		}
		
		@Override
		public String toString(Object value){
			if(value instanceof Date)
				return DMSUtils.formatDate((Date)value, true);
			else
				return super.toString(value);
		}
	};
	
	public static final FieldType Boolean = new FieldType(){
		
		@Override
		public Object parse(String value) {
			// null, "" and "false" give false; anything else, including "0" or "FALSE", gives
			// true.
			return value != null && !value.isEmpty() && !"false".equals(value);
		}
	};
}
