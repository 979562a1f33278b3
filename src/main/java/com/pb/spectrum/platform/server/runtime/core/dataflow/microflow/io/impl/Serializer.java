package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.impl;

import java.io.OutputStream;

/**
 * Wraps different serialization approaches so that we can swap in other serialization approaches.
 *
 */
public interface Serializer {

    void initialize(OutputStream output) throws Exception;

    void serialize(Object data) throws Exception;

    /**
     * Closes the underlying output stream
     *
     * @throws Exception
     */
    void close() throws Exception;
}
