/*
 * Checked exception that the deployer and installer methods declare; it can carry a message, a
 * cause, or both.
 */
package com.g1.dcg.server.deploy;

public class DeploymentException extends Exception
{
	private static final long serialVersionUID = 1L;

	public DeploymentException(String message)
	{
		super(message);
	}

	public DeploymentException(Throwable cause)
	{
		super(cause);
	}

	public DeploymentException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
