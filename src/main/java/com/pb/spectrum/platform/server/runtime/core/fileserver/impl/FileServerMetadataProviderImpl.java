/*
 * Looks up a named file server connection in configuration and turns it into FileServerMetadata
 * carrying the connection's name and URL. A missing connection yields null instead of an
 * exception.
 */
package com.pb.spectrum.platform.server.runtime.core.fileserver.impl;

import com.pb.spectrum.api.fileserver.FileServerMetadata;
import com.pb.spectrum.api.fileserver.FileServerMetadataProvider;
import com.pb.spectrum.platform.server.config.api.fileserver.FileServerConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.fileserver.FileServerConnection;
import com.pb.spectrum.platform.server.config.api.fileserver.FileServerConnectionNotFoundException;

public class FileServerMetadataProviderImpl implements FileServerMetadataProvider {


    private FileServerConfigurationProvider streamDataSourceConfigurationProvider;


    public FileServerMetadataProviderImpl(FileServerConfigurationProvider provider) {
        this.streamDataSourceConfigurationProvider = provider;
    }

    @Override
    public FileServerMetadata getFileServerMetadata(String name) {
        FileServerMetadata metadata = null;
        try {
            FileServerConnection connection = streamDataSourceConfigurationProvider.getFileServerConnection(name);
            metadata = connection != null ? new FileServerMetadata(connection.getName(), connection.getUrl()): null;
        } catch (FileServerConnectionNotFoundException e) {

        }
        // Still null when the provider returned null or threw the not-found exception; that
        // exception is swallowed, so callers only need a null check.
        return metadata;
    }
}
