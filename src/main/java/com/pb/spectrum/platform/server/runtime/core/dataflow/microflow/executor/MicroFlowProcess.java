package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor;

import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowStartRequest;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowRequest;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowResponse;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.impl.MicroFlowInput;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.impl.MicroFlowOutput;

import java.util.List;

public interface MicroFlowProcess
{
    public String getRuntimeAgentId();
    
    public void setRuntimeAgentId ( String id );

    public List<MicroFlowInput> getInputs();


    public List<MicroFlowOutput> getOutputs();

    public MicroFlowStartRequest getStartRequest();

    public MicroFlowResponse execute(MicroFlowRequest currentRequest);


    /**
     * Cleans up resources. Causes all inputs and outputs to be closed. This method is
     * automatically invoked from execute(MicroFlowRequest) after execution completes.
     */
    public void close();


    /**
     * Attempts to gracefully cancel the running microflow.
     */
    public void cancel();
}
