/*
 * Synchronous event base that carries the dataflow version definition it concerns. Its constructor
 * is package-private, so only subclasses in this package create it.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.event;

import com.pb.spectrum.platform.server.common.eventing.SynchEvent;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;

abstract class DataflowDefinitionEvent extends SynchEvent {
    private DataflowVersionDefinition dataflow;

    DataflowDefinitionEvent(DataflowVersionDefinition df) {
        this.dataflow = df;
    }

    public DataflowVersionDefinition getDataflow() {
        return dataflow;
    }
}
