/*
 * Synchronous event for a dataflow version that was unpublished.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.event;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;

public class DataflowUnpublishedEvent extends DataflowDefinitionEvent {
    public DataflowUnpublishedEvent(DataflowVersionDefinition df) {
        super(df);
    }
}
