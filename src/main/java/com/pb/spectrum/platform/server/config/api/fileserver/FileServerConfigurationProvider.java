package com.pb.spectrum.platform.server.config.api.fileserver;

/**
 * Looks up a file server connection by name, or throws when none is found.
 */
public interface FileServerConfigurationProvider
{
	FileServerConnection getFileServerConnection(String name) throws FileServerConnectionNotFoundException;
}
