package com.pb.spectrum.platform.server.runtime.core.dataflow.engine;

/**
 * InputPorts reference ClientInputPorts which are used in the execution environment.
 * This interface can be used to proxy a ClientInputPort on the ServerInputPort within
 * an execution environment.
 */
public interface InputPortProxy
    extends ServerInputPort, PortProxy
{
    /**
     * Sets the contextInputPort.
     *
     * @param contextInputPort the contextInputPort
     */
    void setInputPort( ServerInputPort contextInputPort );
    
    /**
     * Removes the proxy of the passed class from the proxied object heirarchy, if it exists.
     * 
     * @param callback The PortProxy class to remove
     */
    void removePortProxy( Class<? extends InputPortProxy> callback );
}
