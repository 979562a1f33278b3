/*
 * Checked exception for task configuration errors, carrying only a message.
 */
package com.pb.spectrum.platform.server.config.api.task;

public class TaskConfigurationException extends Exception
{
	public TaskConfigurationException(String message)
	{
		super(message);
	}
}
