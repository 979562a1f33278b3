package com.pb.spectrum.platform.server.runtime.core.dataflow.engine;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.license.RunMode;

import java.util.List;
import java.util.Map;

/**
 * A DataflowProcess that may be run multiple times within a single VM but not recursively.
 * Implementors guarantee that making repeat calls to execute does not introduce state that distorts results
 * or causes a memory leak.
 *
 * Methods in this class DO NOT manipulate legacy counters within data references and the calling
 * method should set total record read counts if they are expecting these values to be set
 *
 */
public interface RestartableDataflowProcess
{
    public void setRunMode(RunMode mode);

    /**
     * Execute the corresponding dataflow with the specified datamaps as input.
     *
     * @param inputData the list of datamaps to feed into the dataflow's input
     * @return the datamaps produced by running the dataflow. If no terminating feeds, then null is returned.
     * @throws DataflowRuntimeException
     */
    List<DataMap> execute( List<DataMap> inputData )
        throws DataflowRuntimeException;

    /**
     * Execute the corresponding dataflow with the specified datamaps as input and the
     * specified execution options.
     *
     * @param inputData  the list of datamaps to feed into the dataflow's input
     * @param options    the user/stage specified options to run the dataflow under
     * @return  the datamaps produced by running the dataflow. If no terminating feeds, then null is returned.
     * @throws DataflowRuntimeException
     */
    List<DataMap> execute( List<DataMap> inputData, Map<String,String> options )
        throws DataflowRuntimeException;

}
