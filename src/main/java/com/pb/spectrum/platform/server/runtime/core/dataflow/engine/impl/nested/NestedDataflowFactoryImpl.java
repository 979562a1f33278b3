/*
 * Builds a nested dataflow process once and returns the same instance on later calls. On the first
 * create call it wraps the caller's ports in proxies and builds input and output channels over
 * those proxies. It then asks the DataflowRuntimeManager for a process using the stored namespace,
 * definition and decorators, links the process to the parent dataflow, and rejects it if any stage
 * uses local file resources. Later calls skip all of this and only re-initialize the iteration
 * port proxy. Any failure during the build surfaces as a DataflowRuntimeException.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.nested;

import com.g1.dcg.platform.nested.NestedDataflow;
import com.g1.dcg.platform.nested.NestedDataflowFactory;
import com.g1.dcg.stage.InputPort;
import com.g1.dcg.stage.OutputPort;
import com.g1.dcg.stage.nested.NestedDataflowIteratorSettings;
import com.pb.spectrum.platform.server.common.Namespace;
import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationException;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.DataflowRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Channel;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Dataflow;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowDecorator;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.ClientStreamConsumerVisitor;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.nested.proxies.IterationInputPortProxy;

import java.util.List;

/**
 * The <code>NestedDataflowFactoryImpl</code> class is the backing implementation
 * of the NestedDataflow API.
 */
public class NestedDataflowFactoryImpl implements NestedDataflowFactory {

    private Namespace namespace;
    private DataflowVersionDefinition dataflowVersionDefinition;
    private List<DataflowDecorator> decorators;
    private DataflowRuntimeManager dataflowRuntimeManager;
    private Dataflow parentDataflow;

    /**
     * Holds the result of the first successful create and is assigned only as the last step of the
     * build. While it is null, the next create call rebuilds everything, so a failed build is
     * tried again on the following call.
     */
    private NestedDataflow nestedDataflow;

    public NestedDataflowFactoryImpl(Dataflow parent, Namespace namespace,
                                     DataflowVersionDefinition dataflowVersionDefinition,
                                     List<DataflowDecorator> decorators, DataflowRuntimeManager dataflowRuntimeManager) {
        this.parentDataflow = parent;
        this.namespace = namespace;
        this.dataflowVersionDefinition = dataflowVersionDefinition;
        this.decorators = decorators;
        this.dataflowRuntimeManager = dataflowRuntimeManager;
    }

    @Override
    public NestedDataflow create(List<InputPort> inputPorts,
                                 List<OutputPort> outputPorts,
                                 NestedDataflowIteratorSettings settings) {

        // On later calls the ports and settings passed in are ignored, because the cached flow
        // keeps the proxies built the first time. Only its iteration proxy is reset through
        // initialize, and that cast assumes the iteration port is an IterationInputPortProxy.
        if (nestedDataflow == null) {

            try {

                // The dataflow definition's name becomes the id handed to every port proxy.
                NestedDataflowPortsFactory nestedDataflowPortsFactory =
                        new NestedDataflowPortsFactory(dataflowVersionDefinition.getName());

                NestedDataflowPorts proxies = nestedDataflowPortsFactory.create(inputPorts, outputPorts, settings);

                NestedDataflowChannelFactory channelFactory =
                        new NestedDataflowChannelFactory(namespace, dataflowVersionDefinition, proxies);

                // Channels are built from the proxies rather than the raw ports, so the process
                // reads and writes through them.
                List<Channel> inputChannels = channelFactory.createInputChannels();
                List<Channel> outputChannels = channelFactory.createOutputChannels();

                DataflowProcess dataflowProcess =
                        dataflowRuntimeManager.createDataflowProcess(namespace, dataflowVersionDefinition,
                                decorators, inputChannels, outputChannels, null);

                // The process id is stored in the context as JobID before postBuild runs, and both
                // happen before the visitor walks the stages.
                dataflowProcess.setParentDataflow(parentDataflow);
                dataflowProcess.addContextValue("JobID", dataflowProcess.getProcessId());
                dataflowProcess.postBuild();

                //
                // Verify that this Nested Dataflow does not use any local file resources.
                //
                ClientStreamConsumerVisitor cscv = new ClientStreamConsumerVisitor();

                dataflowProcess.accept( cscv);

                // Finding even one local file resource anywhere in the built process fails the
                // whole build with a validation error, which the catch below wraps.
                if ( cscv.getFileResources().size() > 0) {

                    throw new ValidationException(new ValidationResults(
                          ValidationErrorType.Dataflow, "", "Local files are not supported within iterated embedded flows")
                    );
                }

                dataflowProcess.setTopLevelProcess(false);

                nestedDataflow = new NestedDataflowImpl(dataflowProcess, proxies);
            }
            catch (Exception e) {

                throw new DataflowRuntimeException(e);
            }

        } else {
            ((IterationInputPortProxy) nestedDataflow.getIterationPort()).initialize();
        }

        return nestedDataflow;
    }
}
