/*
 * Checked exception carrying ValidationResults; its message joins the errors with "; ", so errors
 * a and b give "a; b", and null results give a null message.
 */
package com.g1.dcg.stage;

public class ValidationException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final ValidationResults results;

	public ValidationException(ValidationResults results)
	{
		super(describe(results));
		this.results = results;
	}

	public ValidationResults getResults()
	{
		return results;
	}

	private static String describe(ValidationResults results)
	{
		return results != null ? String.join("; ", results.getErrors()) : null;
	}
}
