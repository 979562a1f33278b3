/*
 * Checked exception for failures while loading or parsing dataflows, with an optional underlying
 * cause.
 */
package com.pb.spectrum.platform.server.config.api.dataflow;

public class DataflowConfigurationException extends Exception
{
	public DataflowConfigurationException(String message)
	{
		super(message);
	}

	public DataflowConfigurationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
