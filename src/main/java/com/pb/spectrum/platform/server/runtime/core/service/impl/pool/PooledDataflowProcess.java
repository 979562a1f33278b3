package com.pb.spectrum.platform.server.runtime.core.service.impl.pool;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.license.RunMode;

import java.util.List;
import java.util.Map;

public interface PooledDataflowProcess {

    /**
     * Execute the pooled process.
     * Use this method when working with the process through a pool.
     * Items passed into this method will be a drop-in replacement to what was
     * required at the creation of the pool.
     */
    public List<DataMap> execute(String username,
                                 RunMode runMode,
                                 List<DataMap> inputData,
                                 Map<String, String> jobProperties) throws DataflowRuntimeException;
}
