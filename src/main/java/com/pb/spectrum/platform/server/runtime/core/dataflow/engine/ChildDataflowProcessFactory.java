/*
 * Builds a ChildDataflow from a parent Dataflow and a version definition, and reports any failure
 * as a DataflowRuntimeException.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine;

import com.g1.dcg.platform.ChildDataflow;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowRuntimeException;

public interface ChildDataflowProcessFactory
{
    public ChildDataflow create(Dataflow parent, DataflowVersionDefinition definition)
        throws DataflowRuntimeException;
}
