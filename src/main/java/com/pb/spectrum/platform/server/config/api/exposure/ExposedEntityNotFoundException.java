/*
 * Signals that a requested exposed entity could not be found.
 */
package com.pb.spectrum.platform.server.config.api.exposure;

public class ExposedEntityNotFoundException extends ExposureConfigurationException
{
	public ExposedEntityNotFoundException(String message)
	{
		super(message);
	}
}
