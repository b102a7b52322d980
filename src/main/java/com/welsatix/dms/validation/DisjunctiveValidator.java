/*
 * Accepts a value when at least one of the given validators accepts it, trying them in order and
 * stopping at the first success.
 */
package com.welsatix.dms.validation;

import com.welsatix.commons.db2.Validator;

public class DisjunctiveValidator extends Validator
{
	private Validator[] options;
	
	public DisjunctiveValidator(String name, Validator...vals) 
	{
		super(name);
		this.options = vals;
	}

	@Override
	public boolean check(String v) 
	{
		// An explicit null array rejects every value, and an empty array also ends the loop with
		// false.
		if (this.options == null) return false;
		for (Validator val : options)
		{
			if (val.check(v)) return true;
		}
		return false;
	}

}
