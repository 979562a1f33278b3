/*
 * Checked exception that carries only a message and has no cause constructor.
 */
package com.g1.dcg.stage;

public class LicenseException extends Exception
{
	private static final long serialVersionUID = 1L;

	public LicenseException(String message)
	{
		super(message);
	}
}
