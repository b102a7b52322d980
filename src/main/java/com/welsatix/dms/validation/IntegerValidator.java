/*
 * Requires a non-blank value that Integer.parseInt accepts and that lies within optional inclusive
 * bounds. The error template names whichever bounds are set.
 */
package com.welsatix.dms.validation;

public class IntegerValidator extends NotEmptyValidator 
{
	private final Integer min;
	private final Integer max;
	
	public IntegerValidator(String name)
	{
		this(name, null, null);
	}
	
	public IntegerValidator(String name, Integer min, Integer max)
	{ 
		super(name);
		String tmp = "Стойността на полето '%n' трябва да бъде цяло число";
		if (min != null)
		{
			tmp += " по-голямо от " + min;
		}
		if (max != null)
		{
			// The joining word is added only when both bounds are present.
			tmp += ((min != null) ? " и" : "") + " по-малко от " + max;
		}
		this.setErrorTemplate(tmp);
		
		this.min = min;
		this.max = max;
	}

	@Override
	public boolean check(String s) 
	{
		// Blank values fail here first. parseInt does not trim, so " 5" is rejected.
		if (!super.check(s)) return false;
		Integer tmp;
		try
		{
			tmp = Integer.parseInt(s);
		}
		catch (NumberFormatException ex)
		{
			return false;
		}
		if (this.min != null)
		{
			// Bounds are inclusive: with min 1, "1" passes.
			if (tmp < min) return false;
		}
		if (this.max != null)
		{
			if (tmp > max) return false;
		}
		return true;
	}
}
