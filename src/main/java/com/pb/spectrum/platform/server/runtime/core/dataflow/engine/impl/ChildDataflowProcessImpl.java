package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.g1.dcg.platform.ChildDataflow;
import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.MonitorFactory;
import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.license.RunMode;

import java.util.List;
import java.util.Map;

public class ChildDataflowProcessImpl extends RestartableDataflowProcessImpl implements ChildDataflow {

    /**
     * Constructs a ChildDataflowProcessImpl from a dataflow process.
     *
     * @param dataflowProcess the child dataflow process
     * @param inputData the list of input data maps
     * @param outputData the list of output data maps
     */
    public ChildDataflowProcessImpl(DataflowProcess dataflowProcess, List<DataMap> inputData, List<DataMap> outputData) {
        super(dataflowProcess, inputData, outputData);
    }

    /**
     * Executes the child dataflow with the specified input data and returns the output.
     * Runs with the current run mode.
     *
     * @param inputData the data to use as input to the child dataflow
     * @param options the optional options
     * @return the output from the dataflow
     */
    @Override
    public List<DataMap> execute(List<DataMap> inputData, Map<String, String> options) {
        Monitor monitor = MonitorFactory.start("ChildDataflowProcess");
        try {
            setRunMode(RunMode.getMode());
            return super.execute(inputData, options);
        } finally {
            monitor.stop();
        }
    }
}
