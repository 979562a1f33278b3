/*
 * Checked exception a builder's build method raises, carrying a message and, optionally, the
 * underlying cause.
 */
package com.pb.spectrum.platform.server.common.deploy.car.component.builder;

public class BuildException extends Exception
{
	private static final long serialVersionUID = 1L;

	public BuildException(String message)
	{
		super(message);
	}

	public BuildException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
