/*
 * Requires a non-blank decimal number in plain notation, with a dot or comma separator, that lies
 * within optional inclusive float bounds. The error template names whichever bounds are set.
 */
package com.welsatix.dms.validation;

public class NumericValidator extends NotEmptyValidator 
{
	private final Float min;
	private final Float max;
	
	public NumericValidator(String name)
	{
		this(name, null, null);
	}
	
	public NumericValidator(String name, Float min, Float max)
	{ 
		super(name);
		String tmp = "Стойността на полето '%n' трябва да бъде число";
		if (min != null)
		{
			tmp += " по-голямо от " + min;
		}
		if (max != null)
		{
			tmp += ((min != null) ? " и" : "") + " по-малко от " + max;
		}
		this.setErrorTemplate(tmp);
		this.min = min;
		this.max = max;
	}

	@Override
	public boolean check(String s) 
	{
		if (!super.check(s)) return false;
		// The pattern allows surrounding whitespace, an optional sign, digits and an optional
		// fraction. "1e3" and ".5" are rejected here even though parseFloat would take them.
		if (!s.matches("\\s*[+-]?[\\d]+([\\.,][\\d]+)?\\s*"))
		{
			return false;
		}
		Float tmp;
		try
		{
			// a comma is accepted as decimal separator
			tmp = Float.parseFloat(s.replace(',', '.'));
		}
		catch (NumberFormatException ex)
		{
			return false;
		}
		if (this.min != null)
		{
			// The comparison is done as float, so "2,5" becomes 2.5f, and a value equal to a bound
			// passes.
			if (tmp < min) return false;
		}
		if (this.max != null)
		{
			if (tmp > max) return false;
		}
		return true;
	}
}
