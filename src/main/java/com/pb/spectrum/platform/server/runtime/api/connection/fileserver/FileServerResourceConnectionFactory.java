/*
 * Base for resource connection factories bound to one FileServer, fixed at construction and read
 * back through getFileServer; subclasses supply the ResourceConnectionFactory methods.
 */
package com.pb.spectrum.platform.server.runtime.api.connection.fileserver;

import com.pb.spectrum.api.fileserver.FileServer;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionFactory;

public abstract class FileServerResourceConnectionFactory implements ResourceConnectionFactory
{
	private final FileServer fileServer;

	protected FileServerResourceConnectionFactory(FileServer fileServer)
	{
		this.fileServer = fileServer;
	}

	public FileServer getFileServer()
	{
		return fileServer;
	}
}
