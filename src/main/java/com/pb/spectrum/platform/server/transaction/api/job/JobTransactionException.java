package com.pb.spectrum.platform.server.transaction.api.job;

/**
 * Thrown when the job history cannot be read or written.
 */
public class JobTransactionException extends Exception
{
	public JobTransactionException(String message)
	{
		super(message);
	}
}
