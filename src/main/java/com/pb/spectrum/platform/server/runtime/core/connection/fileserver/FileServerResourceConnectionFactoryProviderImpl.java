/*
 * Supplies factories for file server connections. Each createFactory call returns a new
 * FileServerResourceConnectionFactoryImpl bound to the given FileServer, with no caching, so two
 * calls yield two distinct factories.
 */
package com.pb.spectrum.platform.server.runtime.core.connection.fileserver;

import com.pb.spectrum.api.fileserver.FileServer;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionException;
import com.pb.spectrum.platform.server.runtime.api.connection.fileserver.FileServerResourceConnectionFactory;
import com.pb.spectrum.platform.server.runtime.api.connection.fileserver.FileServerResourceConnectionFactoryProvider;

/**
 * Implementation of the FileServerResourceConnectionFactory provider.
 */
public class FileServerResourceConnectionFactoryProviderImpl implements FileServerResourceConnectionFactoryProvider {

    @Override
    public FileServerResourceConnectionFactory createFactory(FileServer fileServer) throws ResourceConnectionException {
        // The factory keeps the FileServer through its superclass constructor and hands it to
        // every connection it creates.
        return new FileServerResourceConnectionFactoryImpl(fileServer);
    }
}
