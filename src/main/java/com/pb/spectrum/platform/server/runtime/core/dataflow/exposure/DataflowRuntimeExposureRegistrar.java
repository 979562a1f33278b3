package com.pb.spectrum.platform.server.runtime.core.dataflow.exposure;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;

/**
 * An instance of this class knows how to register dataflows with a specific exposure type
 */
public interface DataflowRuntimeExposureRegistrar {

    /**
     * @return true if this registrar can handle the Dataflow
     */
    boolean accepts(DataflowVersionDefinition dataflowVersionDefinition);

    /**
     * Registers the Dataflow with the specific access method this registrar handles
     *
     * @param updated true if this is an updated Dataflow
     */
    void register(DataflowVersionDefinition dataflowVersionDefinition, boolean updated);

    /**
     * Unregisters the Dataflow with the specific access method this registrar handles
     */
    void unregister(DataflowVersionDefinition dataflowVersionDefinition);
}
