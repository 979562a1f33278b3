package com.pb.spectrum.platform.server.transaction.api.processflow;

/**
 * Thrown when the process flow history cannot be read or written.
 */
public class ProcessFlowTransactionException extends Exception
{
	public ProcessFlowTransactionException(String message)
	{
		super(message);
	}
}
