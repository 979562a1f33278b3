/*
 * Checked exception that FileServerConfigurationProvider throws when no connection has the
 * requested name.
 */
package com.pb.spectrum.platform.server.config.api.fileserver;

public class FileServerConnectionNotFoundException extends Exception
{
	private static final long serialVersionUID = 1L;

	public FileServerConnectionNotFoundException(String message)
	{
		super(message);
	}
}
