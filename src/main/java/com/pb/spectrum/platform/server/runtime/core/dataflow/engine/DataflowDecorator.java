/*
 * Single-method callback that receives a DataflowProcess and may throw any Exception.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine;

public interface DataflowDecorator
{
    public void decorate( DataflowProcess dataflowProcess )
        throws Exception;
}
