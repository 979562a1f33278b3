package com.pb.spectrum.platform.server.runtime.core.processflow;

import com.pb.spectrum.platform.server.runtime.executors.api.job.FileResource;

import java.util.Collection;

/**
 * Interface for file transfer to client during process flow
 */
public interface ClientFileHandler
{
    /**
     * Registers a collection of file resources
     *
     * @param fileResources
     */
    void registerFileResources( Collection<FileResource> fileResources );
}
