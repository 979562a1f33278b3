package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor;

import com.pb.spectrum.platform.server.common.validation.ValidationException;
import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowException;
import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowStartRequest;

public interface MicroFlowProcessBuilder
{

    /**
     * Creates a microflow process that is ready to be executed.
     * 
     * @param startRequest
     *            the start request for the microflow
     * @return the created microflow process
     * @throws MicroFlowException
     *             if the microflow process cannot be created
     * @throws ValidationException
     */
    public MicroFlowProcess createMicroFlowProcess(MicroFlowStartRequest startRequest)
            throws MicroFlowException, ValidationException;
}
