/*
 * Creates a FileServerResourceConnectionFactory for a given FileServer, reporting failure through
 * the checked ResourceConnectionException.
 */
package com.pb.spectrum.platform.server.runtime.api.connection.fileserver;

import com.pb.spectrum.api.fileserver.FileServer;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionException;

public interface FileServerResourceConnectionFactoryProvider
{
	FileServerResourceConnectionFactory createFactory(FileServer fileServer) throws ResourceConnectionException;
}
