package com.pb.spectrum.platform.server.runtime.core.dataflow.engine;

import com.g1.dcg.stage.InputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer.ChannelFieldTransformer;

/**
 *
 * A ServerInputPort class.
 *
 *
 */
public interface ServerInputPort
    extends InputPort, ServerPort
{
    /**
     * ChannelInputPort initialize method.
     * This method will be called by the channel setup code and allows the ServerInputPort to setup any runtime
     * resources it will need.
     */
    public void initialize();

    /**
     * Sets the field transformer list from the specified field transformer.
     *
     * @param fieldTransformerList The list of field transformers with the first
     *          in the list at the head of the list.
     */
    public void setFieldTransformerList( ChannelFieldTransformer fieldTransformerList );


    /**
     * Gets channel.
     *
     * @return the channel
     */
    public Channel getChannel();

    /**
     * Adds an input port proxy using the specified schemaFieldList name.
     *
     * @param index The location of the port in the list of proxies.
     * @param contextInputPort The input port.
     */
    void addInputPortProxy( int index, InputPortProxy contextInputPort );

    /**
     * Adds an input port proxy using the specified name.
     *
     * @param name The name of the port.
     * @param contextInputPort The input port.
     */
    void addInputPortProxy( String name, InputPortProxy contextInputPort );

    /**
     * Removes input port proxy using the specified schemaFieldList name.
     *
     * @param name The name of the port.
     * @param cls The class that the instances must equal.
     */
    void removeInputPortProxy( String name, Class<InputPortProxy> cls );

    /**
     * Removes input port proxy using the specified port location.
     *
     * @param index The location of the port in the list of proxies.
     * @param cls The class that the instances must equal.
     */
    void removeInputPortProxy( int index, Class<InputPortProxy> cls );
}
