package com.pb.spectrum.platform.server.runtime.core.dataflow.engine;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer.ChannelFieldTransformer;

import java.util.List;
import java.util.Map;

public interface Channel
{
    /**
     * The unique identifier for this channel.
     *
     * @return The Channel identifier.
     */
    public String getId();

    /**
     * Appends the specified dataTransformer to the end of the channels list of ChannelDataTransformers.
     *
     * @param dataTransformer The dataTransformer to append to the list.
     */
    public void appendFieldTransformerList( ChannelFieldTransformer dataTransformer );

    /**
     * Prepends the specified dataTransformer to the beginning of the channels list of ChannelDataTransformers.
     *
     * @param dataTransformer The dataTransformer to prepend to the list.
     */
    public void prependFieldTransformerList( ChannelFieldTransformer dataTransformer );

    /**
     * Transforms the fields of the specified schemaFieldList using the channels list of ChannelDataTransformers.
     *
     * @param schemaFieldList The schemaFieldList to pass through the channels ChannelDataTransformer list
     */
    public void transformFields( Map schemaFieldList );

    /**
     * Returns the ChannelDataTransformer used by the channel.
     *
     * @return The ChannelDataTransformer used by the channel
     */
    public ChannelFieldTransformer getChannelDataTransformer();

    /**
     * Returns the LogicalChannelDataTransformer used by the channel.
     *
     * @return The LogicalChannelDataTransformer used by the channel
     */
    public ChannelFieldTransformer getLogicalChannelDataTransformer();

    /**
     * Prepares the channel for execution.
     */
    public void initialize();

    /**
     * Aborts the Channel.
     */
    public void abort();

    /**
     * Calls the {@link com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerOutputPort#close} method
     * for all the {@link ServerOutputPort}s associated with the channel.<br> The dataflow runtime
     * environment calls this method when a stage is finished executing.
     */
    public void close();

    /**
     * Creates a new {@link com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerOutputPort} for the channel.
     *
     * @return The new {@link com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerOutputPort} for the channel.
     */
    public ServerOutputPort newOutputPort();

    /**
     * Creates a new {@link com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerInputPort} for the channel.
     *
     * @return The new {@link ServerInputPort} for the input port.
     */
    public ServerInputPort newInputPort();

    /**
     * Gets list of output ports 
     * @return the OutputPort 
     */
    public List<ServerOutputPort> getOutputPorts();

    /**
     * Gets list of input ports 
     * @return the InputPort
     */
    public List<ServerInputPort> getInputPorts();

    /**
     * Gets a data map from this Channel
     * @return The DataMap
     */
  public DataMap get()
    throws InterruptedException;

    /**
     * Puts a DataMap in this Channel.  If successful, true is returned
     *
     * @param data The data to put into the channel
     * @return data was put in the channel
     */
  public boolean put(DataMap data)
    throws InterruptedException;
}
