/*
 * Lets an object report its Schema through a single getter.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine;

import com.g1.dcg.stage.metadata.Schema;

public interface SchemaCapable {
    public Schema getSchema();
}
