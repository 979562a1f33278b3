package com.pb.spectrum.platform.server.runtime.core.dataflow.engine;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowException;

import java.util.Map;

/**
 * Interface for concrete classes that validate and convert stages using 
 * StageConverter services.
 */
public interface StageConverter
{
    /**
     * Converts the specified stage according to the parameters in the options. The stage is validated and in cases
     * where old formats must be converted to new formats the stageDefinition is modified and returned.
     *
     * @param registration The registration associated with the stageDefinition
     * @param stageDefinition The definition of the stage to be validated and converted
     * @param options The options associated with the validation and conversion operations
     * @return The converted stage
     */
    public DataflowStageDefinition convert( StageRegistration registration,
                                            DataflowStageDefinition stageDefinition,
                                            Map<String,String> options )
            throws MicroFlowException;
}
