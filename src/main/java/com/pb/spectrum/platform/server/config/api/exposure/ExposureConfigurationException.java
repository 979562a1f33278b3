package com.pb.spectrum.platform.server.config.api.exposure;

public class ExposureConfigurationException extends Exception
{
	public ExposureConfigurationException(String message)
	{
		super(message);
	}

	public ExposureConfigurationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
