package com.pb.spectrum.platform.server.runtime.core.dataflow.engine;

/**
 * Object that can be used to run custom logic with the context.
 * An instance that implements this interface and that is stored
 * as an interface on the context will be called after the ServerStageContext
 * is initialized and also on closing.
 */
public interface ServerStageContextInterface
{
    /**
     * Called after the context is initialized
     */
    public void initialize();
    
    /**
     * Called after the context is closed.
     */
    public void cleanup();
    
}
