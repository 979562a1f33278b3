package com.pb.spectrum.platform.server.runtime.core.dataflow.impl.visitors.collector;

import com.g1.dcg.platform.Latch;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Channel;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerInputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerOutputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageContextVisitor;

/**
 * StageContextVisitor that will look for the "collector" stage and perform the necessary handling
 * to emulate stage context merging.  Basically, the collector stage is paired up with an
 * OutputPortProxy for every output port connected to it.  Then, the stage context registers a
 * Latch object.
 *
 */
public class CollectorStageVisitor implements StageContextVisitor {

    private final static String STAGE_NAME = "collector";

    @Override
    public void visit(ServerStageContext context) throws Exception {
        if (context.getDescriptor().getMetadata().getName().equals(STAGE_NAME)) {

            /*
                The number of collector latches will be determined by the number of output ports
                going into a collector stage.
             */
            int inputPortCount = context.getNumberInputPorts();
            int outputPortCount = 0;
            for (int i = 0; i < inputPortCount; i++) {
                ServerInputPort inputPort = (ServerInputPort) context.getInputPort(i);
                Channel channel = inputPort.getChannel();
                outputPortCount += channel.getOutputPorts().size();
            }
            CountdownLatch collectorLatch = new CountdownLatch(outputPortCount);
            context.registerInterface(Latch.class, collectorLatch);

            /*
                Attach an output port proxy to each output port going into the collector stage
                so that it can perform its magic.  That is each input to the collector stage
                will be copied to the output of the collector.
             */
            for (int i=0; i<inputPortCount; i++) {
                ServerInputPort inputPort = (ServerInputPort) context.getInputPort(i);
                Channel channel = inputPort.getChannel();
                for (ServerOutputPort outputPort : channel.getOutputPorts()) {
                    CollectorOutputPortProxy proxy = new CollectorOutputPortProxy(inputPort, context, collectorLatch);
                    outputPort.addOutputPortProxy(outputPort.getPortId(), proxy);
                }
            }
        }
    }
}
