package com.pb.spectrum.platform.server.runtime.core.dataflow.engine;

/**
 * OutputPorts reference ClientInputPorts which are used in the execution environment.
 * This interface can be used to proxy a ClientInputPort on the ServerInputPort within
 * an execution environment.
 */
public interface OutputPortProxy
    extends ServerOutputPort, PortProxy
{
    /**
     * Sets the contextOutputPort.
     *
     * @param contextOutputPort the contextOutputPort
     */
    void setOutputPort( ServerOutputPort contextOutputPort );

    /**
     * Removes the proxy of the passed class from the proxied object heirarchy, if it exists.
     * 
     * @param callback The PortProxy class to remove
     */
    void removePortProxy( Class<? extends OutputPortProxy> callback );
}
