package com.pb.spectrum.platform.server.runtime.core.dataflow.engine;

import com.pb.spectrum.platform.server.common.Namespace;
import com.pb.spectrum.platform.server.common.eventing.ProductEventRuntimePublisher;
import com.pb.spectrum.platform.server.common.validation.ValidationException;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;

import java.util.List;
import java.util.Map;

/**
 * An object that can create instances of Dataflow.
 */
public interface DataflowFactory
{
    /**
     * Creates a Dataflow from a definition. The resulting Dataflow is
     * initialized and any settings are bound to the dataflow.
     * That means the Dataflow can be run within the current JVM. 
     *
     * @param definition   The definition of the dataflow to create
     * @param inputChannels The channels to use for all the stage data feeds
     * @param outputChannels The channels to use for all the stage output ports
     * @return The newly created Dataflow
     */
    public Dataflow createDataflow(DataflowVersionDefinition definition, List<Channel> inputChannels, List<Channel> outputChannels)
            throws ValidationException;

    public Dataflow createDataflow(Namespace namespace, DataflowVersionDefinition definition,
                                   List<DataflowDecorator> decorators, List<Channel> inputChannels, List<Channel> outputChannels, Map<String,String> options)
            throws ValidationException;

    /**
     * Creates a Dataflow from a passed DataflowVersionDefinition but does not initialize the Dataflow.
     * 
     * @param id The id for the created dataflow
     * @param definition The definition of the dataflow
     * @param decorators A collection of decorators used for decorating this dataflow
     * @param publisher The publisher used to publish product events
     */
    public abstract Dataflow createDataflow( String id,
                                             DataflowVersionDefinition definition,
                                             List<DataflowDecorator> decorators,
                                             ProductEventRuntimePublisher publisher )
        throws ValidationException;

    /**
     * Creates a Dataflow from a definition. The resulting Dataflow is
     * initialized and any settings are bound to the dataflow.
     * That means the Dataflow can be run within the current JVM.
     *
     * @param dataflowId The id to use for the Dataflow
     * @param processId The id to use for the DataflowProcess
     * @param parentId The id of the parent to use. Can be null
     * @param user The user associated with this Dataflow
     * @param options A collection of options to be passed to all Stages
     * @return The newly created Dataflow
     */
    public Dataflow createDataflow(String dataflowId, String processId, String parentId,
                                   List<Channel> inputChannels,
                                   List<Channel> outputChannels,
                                   String user,
                                   Map<String, String> options)
            throws ValidationException;

    public int getActiveCount();

    public int getCorePoolSize();

    public long getKeepAliveTime();

    public int getLargestPoolSize();

    public int getMaximumPoolSize();

    public int getPoolSize();

    public long getCompletedTaskCount();

    public long getTaskCount();

}
