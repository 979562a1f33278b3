/*
 * Checked exception wrapping a failure raised while an activity executes or stops.
 */
package com.g1.dcg.activity;

public class ActivityException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ActivityException(Throwable cause)
	{
		super(cause);
	}
}
