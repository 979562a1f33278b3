/*
 * Creates file server resource connections. Each connection is built from the caller's option map
 * and the FileServer passed to the constructor, which the superclass keeps. The overload without a
 * name draws a random UUID string as the connection name and delegates to the named overload.
 */
package com.pb.spectrum.platform.server.runtime.core.connection.fileserver;

import com.pb.spectrum.api.fileserver.FileServer;
import com.pb.spectrum.api.metadata.connection.ResourceConnection;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionException;
import com.pb.spectrum.platform.server.runtime.api.connection.fileserver.FileServerResourceConnectionFactory;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;

/**
 * Implementation of the FileServerResourceConnectionFactory.
 */
public class FileServerResourceConnectionFactoryImpl extends FileServerResourceConnectionFactory {
    public FileServerResourceConnectionFactoryImpl(FileServer fileServer) {
        super(fileServer);
    }

    public ResourceConnection createConnection(Map<String, Serializable> options) throws ResourceConnectionException {
        return createConnection(UUID.randomUUID().toString(), options);
    }

    @Override
    public ResourceConnection createConnection(String connectionName, Map<String, Serializable> options ) throws ResourceConnectionException {
        // The options map is passed on unchanged, and the new connection reads its url entry.
        return new FileServerResourceConnectionImpl(options, getFileServer());
    }

}
