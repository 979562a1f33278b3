/*
 * Checked exception for license configuration failures; it carries only a message.
 */
package com.pb.spectrum.platform.server.config.api.license;

public class LicenseConfigurationException extends Exception
{
	public LicenseConfigurationException(String message)
	{
		super(message);
	}
}
