/*
 * Visits each stage before execution and caps its row count when its settings support that. It
 * installs a capturing proxy on every output port whose channel the collector tracks. For input
 * ports fed by an iterable source channel, it also installs proxies on that channel's own output
 * ports. Each proxy is given the channel's logical transformer as its pre transform and its data
 * transformer as its post transform.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.inspection;

import com.g1.dcg.stage.MaxRows;
import com.g1.dcg.stage.Settings;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Channel;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerInputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerOutputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageContextVisitor;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.IterableSourceChannel;

import java.util.List;

public class DataflowDataCollectorPortDecorator implements StageContextVisitor {
	private DataflowDataCollector collector;
	private int maxRows;

	DataflowDataCollectorPortDecorator(DataflowDataCollector collector, int maxRows) {
		this.collector = collector;
		this.maxRows   = maxRows;
	}

	@Override
	public void visit(ServerStageContext context) {
		// Apply the row limit to stages whose settings support it.
		Settings settings = context.getSettings();
		// The cap applies to any stage whose settings implement MaxRows; stages without it run
		// unlimited.
		if(settings instanceof MaxRows) {
			((MaxRows)settings).setMaxRows(maxRows);
		}
		
		int inputPortsCount = context.getNumberInputPorts();
		int outputPortsCount = context.getNumberOutputPorts();
		for (int i = 0; i < outputPortsCount; i++) {
			ServerOutputPort outputPort = (ServerOutputPort) context.getOutputPort(i);
			Channel outputChannel = outputPort.getChannel();
			// Ports not wired to a channel are skipped.
			if(outputChannel != null) {
				String channelId = outputChannel.getId();
				ChannelData channelData = collector.getDataflowData().getChannel(channelId);
				// Channels absent from the definition have no ChannelData and get no proxy.
				if (channelData != null) {
					DataflowDataCollectorOutputPortProxy proxyOut = new DataflowDataCollectorOutputPortProxy(channelId, outputChannel.getLogicalChannelDataTransformer(), outputChannel.getChannelDataTransformer(), collector);
					// Registered on the stage context by port id.
					context.addOutputPortProxy(outputPort.getPortId(), proxyOut);
				} 
			}
		}
		// Collect data written by iterable source channels feeding the input ports.
		for (int i = 0; i < inputPortsCount; i++) {
			ServerInputPort inputPort = (ServerInputPort) context.getInputPort(i);
			Channel inputChannel = inputPort.getChannel();
			if(inputChannel != null) {
				String channelId = inputChannel.getId();
				ChannelData channelData = collector.getDataflowData().getChannel(channelId);
				if (channelData != null) {
					// Input channels of other kinds get no proxy in this loop.
					if(inputChannel instanceof IterableSourceChannel) {
						List<ServerOutputPort> outputPorts = inputChannel.getOutputPorts();
						for (ServerOutputPort outputPort : outputPorts) {
							DataflowDataCollectorOutputPortProxy proxyOut = new DataflowDataCollectorOutputPortProxy(channelId, inputChannel.getLogicalChannelDataTransformer(), inputChannel.getChannelDataTransformer(), collector);
							// Registered on the channel's output port itself rather than on the
							// stage context.
							outputPort.addOutputPortProxy(outputPort.getPortId(), proxyOut);
						}
					}
				}
			}
		}
	}
}
