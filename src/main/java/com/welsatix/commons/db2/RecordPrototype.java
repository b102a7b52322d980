/*
 * Holds the ordered field descriptors that records of one kind share. They are built either from
 * bare names, each typed Unknown with a null third argument, or from given descriptors. Fields are
 * found by position or by exact, case-sensitive name.
 */
package com.welsatix.commons.db2;

/**
 * The ordered field descriptors that records of one kind share.
 */
public class RecordPrototype {
	private final FieldDescriptor[] fields;

	public RecordPrototype(String[] names) {
		fields = new FieldDescriptor[names.length];
		for(int idx=0; idx<names.length; idx++) {
			fields[idx] = new FieldDescriptor(names[idx], FieldType.Unknown, null);
		}
	}

	public RecordPrototype(FieldDescriptor... fields) {
		// The varargs array is kept as given, so a caller who still holds it shares it with this
		// prototype.
		this.fields = fields;
	}

	public FieldDescriptor getField(int index) {
		return fields[index];
	}

	/**
	 * Returns null for a name that is not a field of this prototype.
	 */
	public FieldDescriptor getField(String name) {
		for(FieldDescriptor field : fields) {
			if(field.getName().equals(name)) {
				return field;
			}
		}
		return null;
	}

	public FieldDescriptor[] getFields() {
		// Returns the internal array itself, so writes into it change this prototype; clone builds
		// a new array instead.
		return fields;
	}

	public String[] getFieldNames() {
		String[] names = new String[fields.length];
		for(int idx=0; idx<fields.length; idx++) {
			names[idx] = fields[idx].getName();
		}
		return names;
	}

	public int size() {
		return fields.length;
	}

	public RecordPrototype clone() {
		FieldDescriptor[] copies = new FieldDescriptor[fields.length];
		for(int idx=0; idx<fields.length; idx++) {
			// Each slot gets a new descriptor from FieldDescriptor's copy constructor, so the
			// clone's array is independent of this one.
			copies[idx] = new FieldDescriptor(fields[idx]);
		}
		return new RecordPrototype(copies);
	}
}
