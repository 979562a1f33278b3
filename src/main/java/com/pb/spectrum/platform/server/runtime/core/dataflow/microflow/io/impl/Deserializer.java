package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.impl;

import java.io.InputStream;

public interface Deserializer {

    void initialize(InputStream input) throws Exception;

    <T> T next(Class<T> clazz) throws Exception;

    /**
     * Closes the underlying input stream
     * 
     * @throws Exception
     */
    void close() throws Exception;

}
