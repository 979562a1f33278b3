package com.pb.spectrum.api.metadata.connection.metadataconnection;

import com.pb.spectrum.api.fileserver.FileServer;
import com.pb.spectrum.api.metadata.connection.ResourceConnection;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionException;

public interface FileServerResourceConnection extends ResourceConnection
{
	FileServer getFileServer() throws ResourceConnectionException;
}
