/*
 * Checks that a value parses as a date through DMSUtils.parseDate. A null or empty value passes
 * without parsing only when the validator is optional.
 */
package com.welsatix.dms.validation;

import com.welsatix.commons.db2.Validator;
import com.welsatix.dms.DMSUtils;

public class DateValidator extends Validator
{
	private static final String ERROR_TEMPLATE = 
			  "Полето '%n' съдържа невалидна дата: %v";
	
	public DateValidator(String name)
	{
		this(name, false);
	}
	
	public DateValidator(String name, boolean optional)
	{
		super(name, ERROR_TEMPLATE, optional);
	}

	@Override
	public boolean check(String v) 
	{
		// A required validator sends even a null or empty value to parseDate, so any exception
		// that parse throws makes the value invalid.
		if ( (v != null && v.isEmpty() == false) || ( !this.isOptional()) )
		{
			try 
			{
				DMSUtils.parseDate(v);
				return true;
			} 
			catch (Exception e) 
			{
				return false;
			}
		}
		return true;
	}	

}
