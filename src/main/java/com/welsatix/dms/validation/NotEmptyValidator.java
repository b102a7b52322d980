/*
 * Rejects null and whitespace-only values, and serves as the base check for the numeric
 * validators.
 */
package com.welsatix.dms.validation;

import com.welsatix.commons.db2.Validator;

public class NotEmptyValidator extends Validator
{
	public NotEmptyValidator(String name)
	{
		super(name, "Полето '%n' не може да бъде празно", false);
	}

	@Override
	public boolean check(String v) 
	{
		// trim strips leading and trailing characters up to the space character.
		return (v != null && v.trim().length() > 0);	
	}
}
