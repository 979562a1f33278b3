/*
 * Checked exception for resource configuration failures, carrying only their cause.
 */
package com.pb.spectrum.platform.server.config.api.resource;

public class ProductResourceConfigurationException extends Exception
{
	public ProductResourceConfigurationException(Throwable cause)
	{
		super(cause);
	}
}
