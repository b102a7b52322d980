/*
 * Checks one field's string value and formats a message when the check fails, using a label and an
 * optional flag that Record.isValid reads.
 */
package com.welsatix.commons.db2;

public abstract class Validator {
	private String errorTemplate;
	private String label;
	private boolean optional;

	public Validator(String label) {
		this(label,null);
	}

	public Validator(String label, String errorTemplate) {
		this(label,errorTemplate,false);
	}

	public Validator(String label, String errorTemplate, boolean optional) {
		this.errorTemplate = errorTemplate;
		this.label = label;
		this.optional = optional;
	}

	/**
	 * Replaces %v with the value, using an empty string for null, and %n with the label when one
	 * is set; e.g. "%n is invalid: %v" with label IBAN and value x gives "IBAN is invalid: x".
	 */
	public String formatError(String value) {
		String error = errorTemplate;
		if(value==null) {
			value = "";
		}
		error = error.replace("%v", value);
		String label = getLabel();
		if(label!=null) {
			error = error.replace("%n", label);
		}
		return error;
	}

	public boolean isOptional() {
		return optional;
	}

	public void setOptional(boolean value) {
		this.optional = value;
	}

	public String getErrorTemplate() {
		return errorTemplate;
	}

	public void setErrorTemplate(String errorTemplate) {
		// A null template is ignored, so the current one is kept.
		if(errorTemplate!=null) {
			this.errorTemplate = errorTemplate;
		}
	}

	public String getLabel() {
		return this.label;
	}

	public abstract boolean check(String value);
}
