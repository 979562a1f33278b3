/*
 * Builds a MicroFlowProcess for a registered stage: one input wrapper and source channel per stage
 * input port, one output wrapper and sink channel per output port, then a dataflow process created
 * from those channels and the request's settings. The process is checked for nested distributor
 * stages and finished with post-build visitors for job ID, job number and exception resource
 * bundles. Failures in that checking and post-build phase are stored on the returned process
 * instead of thrown, while a missing stage or an error while creating the dataflow process
 * propagates to the caller.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.impl;

import com.g1.dcg.stage.Settings;
import com.g1.dcg.stage.metadata.Port;
import com.pb.spectrum.platform.server.common.validation.ValidationException;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowException;
import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowStartRequest;
import com.pb.spectrum.platform.server.runtime.core.dataflow.DataflowRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Channel;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageContextVisitor;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.CollectionSinkChannel;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.IterableSourceChannel;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller.MicroFlowDistributorSettings;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.MicroFlowProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.MicroFlowProcessBuilder;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.CollectionDataMapOutputAdapter;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.IterableDataMapInputAdapter;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.strategy.MicroflowStrategy;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MicroFlowProcessBuilderImpl implements MicroFlowProcessBuilder
{

    private static final Logger logger = LoggerFactory
            .getLogger(MicroFlowProcessBuilder.class);

    /**
     * The three runtime dependencies are injected through setters and must all be set before
     * createMicroFlowProcess is called.
     */
    private DataflowRuntimeManager dataflowRuntimeManager;
    private StageRuntimeManager stageRuntimeManager;
    private MicroflowStrategy microflowStrategy;


    public void setDataflowRuntimeManager(DataflowRuntimeManager runtimeMgr)
    {
        dataflowRuntimeManager = runtimeMgr;
    }

    public void setStageRuntimeManager(StageRuntimeManager runtimeMgr)
    {
        stageRuntimeManager = runtimeMgr;
    }

    public void setMicroflowStrategy(MicroflowStrategy microflowStrategy)
    {
        this.microflowStrategy = microflowStrategy;
    }


    @Override
    public MicroFlowProcess createMicroFlowProcess(MicroFlowStartRequest startRequest)
            throws MicroFlowException, ValidationException
    {
        logger.debug("Creating process: {}", startRequest);

        StageRegistration registeredStage = stageRuntimeManager.getRegisteredStage(startRequest
                .getStageName());
        // A stage name that is not registered is reported as a MicroFlowException before anything
        // is built.
        if (registeredStage == null)
        {
            throw new MicroFlowException("No stage named " + startRequest.getStageName()
                    + " found");
        }

        // Inputs and outputs are built in port order, and the channel lists below follow the same
        // order, so channel i always wraps the adapter of wrapper i.
        List<MicroFlowInput> inputs = createInputs(registeredStage.getMetadata()
                .getStageInterface().getInputPorts());
        List<MicroFlowOutput> outputs = createOutputs(registeredStage.getMetadata()
                .getStageInterface().getOutputPorts());

        List<Channel> inputChannels = createInputChannels(inputs);

        List<Channel> outputChannels = createOutputChannels(outputs);

        DataflowProcess process = dataflowRuntimeManager.createDataflowProcess(startRequest
                .getStageName(), startRequest.getStageLabel(), inputChannels, outputChannels,
                startRequest.getSettings(), startRequest.getOptions());
        // The job ID goes into the process context now; AddJobIdVisitor sets it on each stage
        // context again after the build.
        process.addContextValue("JobID", startRequest.getJobId());

        // Holds any failure from the checks below; a process is still returned, so the error
        // reaches the caller through execute.
        MicroFlowException exception = null;
        try
        {
            // Nested microflow stages are not allowed in the distributed environment;
            // detect them and throw an exception if found.
            NestedMicroflowVisitor visitor = new NestedMicroflowVisitor();
            process.accept(visitor);
            if (visitor.getNestedMicroflowStages().size() > 0)
            {
                StringBuilder nested = new StringBuilder();
                for (String nestedName : visitor.getNestedMicroflowStages())
                {
                    // Each name is prefixed with a comma and substring(1) drops the first one, so
                    // stages A and B give A,B; because the set is a HashSet, the order of names is
                    // not fixed.
                    nested.append(",").append(nestedName);
                }
                throw new MicroFlowException(
                        "Attempting to run nested distributed stages. Parent=["
                                + startRequest.getStageLabel() + "] Nested=["
                                + nested.toString().substring(1) + "]");
            }

            process.setUser(startRequest.getUsername());
            process.setRemote(false);
            process.setTopLevelProcess(true);
            process.addPostBuildVisitor(new AddJobIdVisitor(startRequest.getJobId()));
            process.addPostBuildVisitor(new AddJobNumVisitor(startRequest.getJobNum()));
            process.addPostBuildVisitor(new ExceptionResourceBundleVisitor());
            // postBuild is called only after the nested check passes and the three visitors are
            // registered.
            process.postBuild();
        }
        catch (MicroFlowException e)
        {
            exception = e;
        }
        catch (Exception e)
        {
            // Any other exception is wrapped so that the stored failure is always a
            // MicroFlowException.
            exception = new MicroFlowException(e);
        }
        return createMicroFlowProcess(startRequest, inputs, outputs, process, exception);
    }

    private List<MicroFlowInput> createInputs(List<Port> ports)
    {
        List<MicroFlowInput> inputs = new ArrayList<MicroFlowInput>();
        // One fresh adapter per port; an empty port list yields an empty list.
        for (Port port : ports)
        {
            IterableDataMapInputAdapter inputAdapter = new IterableDataMapInputAdapter();
            MicroFlowInput input = new MicroFlowInput(inputAdapter);
            inputs.add(input);
        }
        return inputs;
    }


    private List<MicroFlowOutput> createOutputs(List<Port> ports)
    {
        List<MicroFlowOutput> outputs = new ArrayList<MicroFlowOutput>();
        for (Port port : ports)
        {
            // The output side mirrors createInputs, with one collection adapter and wrapper per
            // output port.
            CollectionDataMapOutputAdapter outputAdapter = new CollectionDataMapOutputAdapter();
            MicroFlowOutput output = new MicroFlowOutput(outputAdapter);
            outputs.add(output);
        }
        return outputs;
    }


    private List<Channel> createInputChannels(List<MicroFlowInput> inputs)
    {
        List<Channel> channels = new ArrayList<Channel>();
        for (MicroFlowInput input : inputs)
        {
            // Each channel gets a random UUID as its ID, so channel IDs do not collide across
            // inputs, outputs or processes.
            String channelId = UUID.randomUUID().toString();
            IterableSourceChannel channel = new IterableSourceChannel(channelId, input
                    .getIterableAdapter());
            channels.add(channel);
        }
        return channels;
    }


    private List<Channel> createOutputChannels(List<MicroFlowOutput> outputs)
    {
        List<Channel> channels = new ArrayList<Channel>();
        for (MicroFlowOutput output : outputs)
        {
            String channelId = UUID.randomUUID().toString();
            CollectionSinkChannel channel = new CollectionSinkChannel(channelId, output
                    .getCollectionAdapter());
            channels.add(channel);
        }
        return channels;
    }


    /**
     * Assembles the process wrapper, copying in the strategy's request and response strategies and
     * the possibly null exception; the dataflow process is kept even when an exception was stored.
     */
    private MicroFlowProcessImpl createMicroFlowProcess(MicroFlowStartRequest startRequest,
            List<MicroFlowInput> inputs, List<MicroFlowOutput> outputs, DataflowProcess process,
            MicroFlowException exception)
    {
        MicroFlowProcessImpl microFlowProcess = new MicroFlowProcessImpl(startRequest);
        microFlowProcess.setRequestStrategy(microflowStrategy.getRequestStrategy());
        microFlowProcess.setResponseStrategy(microflowStrategy.getResponseStrategy());
        microFlowProcess.setDataflowProcess(process);
        microFlowProcess.setMicroFlowInputs(inputs);
        microFlowProcess.setMicroFlowOutputs(outputs);
        microFlowProcess.setException(exception);
        return microFlowProcess;
    }

    /**
     * Collects the labels of stages whose settings are MicroFlowDistributorSettings, which marks a
     * nested distributor inside the process.
     */
    private class NestedMicroflowVisitor implements StageContextVisitor
    {
        /**
         * A set, so a nested stage reached more than once is reported only once.
         */
        private Set<String> nestedMicroflowStages = new HashSet<String>();


        @Override
        public void visit(ServerStageContext context) throws Exception
        {
            Settings settings = context.getSettings();
            if (settings instanceof MicroFlowDistributorSettings)
            {
                String label = context.get("StageLabel");
                int index = label.indexOf("-distributor");
                // Strips the -distributor suffix and anything after it: Geocode-distributor
                // becomes Geocode; a label where the suffix is absent, or that begins with it, is
                // kept whole.
                label = index > 0 ? label.substring(0, index) : label;
                nestedMicroflowStages.add(label);
            }
        }


        Set<String> getNestedMicroflowStages()
        {
            return nestedMicroflowStages;
        }

    }
}
