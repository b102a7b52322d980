/*
 * Describes one field by name, type, validator and cached flag; only the validator can be replaced
 * after construction.
 */
package com.welsatix.commons.db2;

public class FieldDescriptor {

	private String name;
	private FieldType type;
	private Validator validator;
	private boolean cached;

	public FieldDescriptor(String name, FieldType type, Validator validator){
		// cached defaults to false.
		this(name, type, validator, false);
	}
	
	public FieldDescriptor(String name, FieldType type, Validator validator, boolean cached){
		this.name = name;
		this.type = type;
		this.validator = validator;
		this.cached = cached;
	}
	
	/**
	 * The copy refers to the same type and validator objects as the original.
	 */
	public FieldDescriptor(FieldDescriptor desc){
		this(desc.name, desc.type, desc.validator, desc.cached);
	}
	
	public boolean isCached(){
		return cached;
	}
	
	public String getName(){
		return name;
	}
	
	public FieldType getType(){
		return type;
	}
	
	public Validator getValidator(){
		return validator;
	}
	
	public void setValidator(Validator validator){
		this.validator = validator;
	}
	
}
