/*
 * Contract for building DataflowProcess objects from either a dataflow version definition or a
 * dataflow id. Data can come from in-memory rows, inspection inputs or explicit Channels, with
 * optional decorators, option maps, a namespace or a user name. Through its two parent interfaces
 * an implementation also serves as a DataflowRuntimeProvider and a DataflowRuntimePublisher. Every
 * creation method declares ValidationException, so callers must handle a rejected definition or
 * input.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.common.Namespace;
import com.pb.spectrum.platform.server.common.validation.ValidationException;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowRuntimeProvider;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowRuntimePublisher;
import com.pb.spectrum.platform.server.runtime.api.dataflow.inspection.InspectionInputData;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Channel;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowDecorator;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Manages the creation of Dataflows
 */
public interface DataflowRuntimeManager
    extends DataflowRuntimeProvider, DataflowRuntimePublisher
{

    /**
     * Builds from a definition under a caller-given id; each entry of decorators is a
     * DataflowDecorator, whose decorate method takes a DataflowProcess.
     */
    public DataflowProcess createDataflowProcess(String id, DataflowVersionDefinition def, List<DataflowDecorator> decorators, Map<String,String> options)
        throws ValidationException;

    /**
     * Variant for inspection that takes InspectionInputData in place of channels or row sources.
     */
    public DataflowProcess createDataflowProcess( DataflowVersionDefinition def,
                                                  List<InspectionInputData> inputs )
        throws ValidationException;
    
    /**
     * Identifies the dataflow by id rather than by definition; inputs are Iterables of DataMap,
     * and outputs are Collections of DataMap.
     */
    public DataflowProcess createDataflowProcess( String dataflowId, List<Iterable<DataMap>> inputs, List<Collection<DataMap>> outputs, String user, Map<String,String> options )
        throws ValidationException;

    /**
     * Connects the definition to input and output Channels supplied by the caller, without
     * decorators or options.
     */
    public DataflowProcess createDataflowProcess(DataflowVersionDefinition def,
                                                 List<Channel> inputChannels,
                                                 List<Channel> outputChannels )
        throws ValidationException;

    /**
     * Most general definition-based form, taking a namespace, decorators, both channel lists and
     * options in one call.
     */
    public DataflowProcess createDataflowProcess(Namespace namespace,
                                                 DataflowVersionDefinition def,
                                                 List<DataflowDecorator> decorators,
                                                 List<Channel> inputChannels, List<Channel> outputChannels, Map<String,String> options )
              throws ValidationException;

    /**
     * Id-based form that also takes a process id, explicit channels and the user name.
     */
    public DataflowProcess createDataflowProcess(String dataflowId, String processId,
                                                 List<Channel> inputChannels,
                                                 List<Channel> outputChannels,
                                                 String user,
                                                 Map<String, String> options)
        throws ValidationException;

    /**
     * Shorter form with a single Iterable of input rows and a single Collection for the result
     * rows.
     */
    DataflowProcess createDataflowProcess(DataflowVersionDefinition definition, Iterable<DataMap> inputRows, Collection<DataMap> resultRows)
            throws ValidationException;
}
