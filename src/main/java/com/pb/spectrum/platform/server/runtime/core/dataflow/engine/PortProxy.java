package com.pb.spectrum.platform.server.runtime.core.dataflow.engine;

/**
 * InputPorts reference ClientInputPorts which are used in the execution environment.
 * This interface can be used to proxy a ClientInputPort on the ServerInputPort within
 * an execution environment.
 */
public interface PortProxy
{
    /**
     * Indicates if this object or any objects this object proxies implement the passed class
     * 
     * @param cls The class to check for existence
     * @return true of cls exists for this object or any objects this object proxies
     */
    boolean hasProxy( Class<? extends ServerPort> cls );
    
    /**
     * Returns the object proxied by this proxy
     */
    ServerPort getProxiedPort();
}
