package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.impl;

import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapIOException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapInput;

import java.net.URL;

/**
 * An interface for classes capable
 * of creating {@link DataMapInput}'s from {@link URL}'s.
 */
public interface StreamDataMapInputFactory
{
    /**
     * Creates a {@link DataMapInput} from the given {@link URL}.
     *
     * @param input
     *            The {@link URL} to read from
     * @return The {@link DataMapInput} for the {@link URL}
     * @throws DataMapIOException if one occurred
     */
    DataMapInput create(URL input) throws DataMapIOException;
}
