package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.impl;

import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapIOException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapOutput;

import java.net.URL;

/**
 * An interface for classes capable
 * of creating {@link DataMapOutput}'s from {@link URL}'s.
 */
public interface StreamDataMapOutputFactory
{
    /**
     * Creates a {@link DataMapOutput} with the given {@link URL}.
     * @param output The {@link URL} to output to
     * @return The {@link DataMapOutput} for the {@link URL}
     * @throws DataMapIOException If one occurred
     */
    DataMapOutput create(URL output) throws DataMapIOException;
}
