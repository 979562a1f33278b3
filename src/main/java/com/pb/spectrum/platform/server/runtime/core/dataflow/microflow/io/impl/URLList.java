package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.impl;

import java.net.URL;

/**
 * An interface for classes capable of retaining input and/or output
 * {@link URL}'s.
 */
public interface URLList
{
    /**
     * Adds an input or output {@link URL}.
     * @param url The {@link URL} to add.
     */
    void add(URL url);
}
