/*
 * A checked exception for service configuration problems that carries only a message.
 */
package com.pb.spectrum.platform.server.config.api.service;

public class ServiceConfigurationException extends Exception
{
	public ServiceConfigurationException(String message)
	{
		super(message);
	}
}
