/*
 * A checked exception that carries only a message and no cause.
 */
package com.pb.spectrum.platform.server.config.api.exposure;

public class ExposureConfigurationException extends Exception
{
	public ExposureConfigurationException(String message)
	{
		super(message);
	}
}
