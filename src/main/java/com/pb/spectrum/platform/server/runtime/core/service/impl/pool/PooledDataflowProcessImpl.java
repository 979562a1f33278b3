/*
 * Runs a pooled, restartable dataflow for one caller. It records the run mode and user on the
 * process, then delegates to the inherited execute, and a performance monitor named
 * "PooledDataflowProcess" times the whole call.
 */
package com.pb.spectrum.platform.server.runtime.core.service.impl.pool;

import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.MonitorFactory;
import com.g1.dcg.server.security.SecurityHelper;
import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.RestartableDataflowProcessImpl;
import com.pb.spectrum.platform.server.runtime.core.license.RunMode;

import java.util.List;
import java.util.Map;

public class PooledDataflowProcessImpl extends RestartableDataflowProcessImpl implements PooledDataflowProcess {

    public PooledDataflowProcessImpl(DataflowProcess dataflowProcess, List<DataMap> inputData, List<DataMap> outputData) {
        super(dataflowProcess, inputData, outputData);
    }

    @Override
    public List<DataMap> execute(String username,
                                 RunMode runMode,
                                 List<DataMap> inputData,
                                 Map<String, String> jobProperties) throws DataflowRuntimeException {

        Monitor monitor = MonitorFactory.start("PooledDataflowProcess");
        try {
            setRunMode(runMode);
            
            // A null username falls back to the user SecurityHelper reports as logged in, so
            // callers pass an explicit name only to override that user.
            if (username == null) {
            	username = SecurityHelper.getInstance().getLoggedInUsername();
            }
            setUsername(username);
            
            return super.execute(inputData, jobProperties);
        }
        finally {
            // Stopped in finally so the timing is recorded even when execute throws.
            monitor.stop();
        }
    }

}
