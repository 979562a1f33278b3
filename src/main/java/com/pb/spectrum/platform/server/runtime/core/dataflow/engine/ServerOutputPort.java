package com.pb.spectrum.platform.server.runtime.core.dataflow.engine;

import com.g1.dcg.stage.OutputPort;
import com.g1.dcg.stage.metadata.Schema;

/**
 * A ServerOutputPort.
 *
 */
public interface ServerOutputPort
    extends OutputPort, ServerPort, SchemaCapable
{
    public void setSchema( Schema schema );

    public void initialize();

    public void close();

    /** getChannel method.
     *
     * @return Channel
     */
    public Channel getChannel();

    /**
     * Adds an output port proxy using the specified schemaFieldList location.
     *
     * @param index The location of the port in the list of proxies.
     * @param contextOutputPort The output port.
     */
    void addOutputPortProxy( int index, OutputPortProxy contextOutputPort );

    /**
     * Adds an output port proxy using the specified name.
     *
     * @param name The name of the port.
     * @param contextOutputPort The output port.
     */
    void addOutputPortProxy( String name, OutputPortProxy contextOutputPort );

    /**
     * Removes output port proxy using the specified schemaFieldList location.
     *
     * @param index The location of the port in the list of proxies.
     * @param cls The class that the instances must equal.
     */
    void removeOutputPortProxy( int index, Class<? extends OutputPortProxy> cls );
    /**
     * Removes output port proxy using the specified name.
     *
     * @param name The name of the port.
     * @param cls The class that the instances must equal.
     */
    void removeOutputPortProxy( String name, Class<? extends OutputPortProxy> cls );
}
