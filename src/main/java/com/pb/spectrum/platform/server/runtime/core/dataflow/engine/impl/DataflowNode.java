/*
 * Data carried by a dataflow tree node, identified by a string id.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

public interface DataflowNode {
    public String getId();
}
