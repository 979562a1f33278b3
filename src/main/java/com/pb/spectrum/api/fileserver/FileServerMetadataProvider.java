package com.pb.spectrum.api.fileserver;

public interface FileServerMetadataProvider
{
	/**
	 * @return the metadata of the named file server connection, or null if none is defined
	 */
	FileServerMetadata getFileServerMetadata(String name);
}
