package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.g1.dcg.platform.SystemOptions;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of {@link com.g1.dcg.platform.SystemOptions}.
 */
public class SystemOptionsImpl implements SystemOptions {

    private Map<String, Serializable> options;

    /**
     * Create a new SystemOptionsImpl with the provided option map.
     * 
     * @param options the system options 
     */
    public SystemOptionsImpl(Map<String, Serializable> options) {
        this.options = new HashMap<>(options);
    }

    @Override
    public Map<String, Serializable> getSystemOptions() {
        return new HashMap<>(options);
    }
}
