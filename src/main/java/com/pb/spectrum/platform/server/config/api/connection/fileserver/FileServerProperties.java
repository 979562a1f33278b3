/*
 * Constants-only holder describing the file server connection's url property, a String with no
 * preset value.
 */
package com.pb.spectrum.platform.server.config.api.connection.fileserver;

import com.pb.spectrum.platform.server.config.api.connection.PropertyMetadata;

public final class FileServerProperties
{
	public static final PropertyMetadata URL = new PropertyMetadata("url", String.class.getName(), null, "URL of the file server");

	private FileServerProperties()
	{
	}
}
