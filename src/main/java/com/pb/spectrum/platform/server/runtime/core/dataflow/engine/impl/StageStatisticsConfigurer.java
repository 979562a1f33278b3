package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.g1.dcg.stage.metadata.Port;
import com.g1.dcg.stage.performance.PerformanceMonitor;
import com.pb.spectrum.platform.server.runtime.api.dataflow.statistics.PortStatistics;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Channel;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerInputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerOutputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.statistics.DataflowStatisticsMonitor;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.statistics.PortStatisticsInputPortProxy;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.statistics.PortStatisticsMonitor;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.statistics.PortStatisticsOutputPortProxy;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.statistics.StageIdentifier;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.statistics.StageStatisticsMonitor;

import java.util.UUID;

/**
 * Sets up dataflow engine's internal performance statistics monitoring.
 */
class StageStatisticsConfigurer {
	/**
	 * Set up performance statistics monitoring for a particular stage (node)
	 * within a dataflow.
	 *
	 * @param context the stage's context
	 * @return the configured <code>StageStatisticsMonitor</code>
	 */
	StageStatisticsMonitor configureStatistics(ServerStageContext context) {
		String id = context.getStageId();
		String stageName = context.getDescriptor().getMetadata().getName();
		StageStatisticsMonitor stageStatisticsMonitor = context.getStatistics();
		if (stageStatisticsMonitor == null) {
			DataflowStatisticsMonitor dataflowStatisticsMonitor = context.getDataflow().getStatisticsMonitor();

			stageStatisticsMonitor =
					dataflowStatisticsMonitor.createStatistics(new StageIdentifier(id, stageName, String.valueOf(context.getNamespace()) + context.get("StageLabel")));
			stageStatisticsMonitor.setTerminatingStage(isTerminatingStage(context));

			for (int x = 0; x < context.getNumberInputPorts(); x++) {
				ServerInputPort inputPort = (ServerInputPort) context.getInputPort(x);
				String channelId = inputPort.getChannel().getId();

				//add statistics for input port
				PortStatisticsMonitor portStatisticsMonitor = new PortStatisticsMonitor(inputPort.getPortId(), context.getInputPortName(x),
						PortStatistics.PortType.Input,
						channelId, stageStatisticsMonitor);
				stageStatisticsMonitor.addInputPortStatisticsMonitor(portStatisticsMonitor);
			}

			for (int x = 0; x < context.getNumberOutputPorts(); x++) {
				ServerOutputPort outputPort = (ServerOutputPort) context.getOutputPort(x);
				String portName = context.getOutputPortName(x);
				Channel channel = outputPort.getChannel();

				if (channel != null) {
					String channelId = channel.getId();
					PortStatistics.PortType portType = "error_port".equals(portName)
							? PortStatistics.PortType.Error
							: PortStatistics.PortType.Output;

					PortStatisticsMonitor portStats =
							new PortStatisticsMonitor(outputPort.getPortId(), context.getOutputPortName(x), portType, channelId, stageStatisticsMonitor);

					stageStatisticsMonitor.addOutputPortStatisticsMonitor(portStats);
				} else {
					// if there is no channel, use a generated channel id so the port
					// is still monitored and the port numbers stay aligned
					String channelId = UUID.randomUUID().toString();
					PortStatistics.PortType portType = "error_port".equals(portName)
							? PortStatistics.PortType.Error
							: PortStatistics.PortType.Output;

					PortStatisticsMonitor portStats =
							new PortStatisticsMonitor(outputPort.getPortId(), context.getOutputPortName(x), portType, channelId, stageStatisticsMonitor);

					stageStatisticsMonitor.addOutputPortStatisticsMonitor(portStats);
				}
			}

			dataflowStatisticsMonitor.addStageStatisticsMonitor(stageStatisticsMonitor);

			context.registerInterface(PerformanceMonitor.class, stageStatisticsMonitor);

			int x = 0;
			for (PortStatisticsMonitor portStats : stageStatisticsMonitor.getInputPortStatisticsMonitors()) {
				context.removeInputPortProxy(x, PortStatisticsInputPortProxy.class);
				PortStatisticsInputPortProxy portProxy = new PortStatisticsInputPortProxy(portStats);
				context.addInputPortProxy(x++, portProxy);
			}

			x = 0;
			for (PortStatisticsMonitor portStats : stageStatisticsMonitor.getOutputPortStatisticsMonitors()) {
				context.removeOutputPortProxy(x, PortStatisticsOutputPortProxy.class);
				PortStatisticsOutputPortProxy portProxy = new PortStatisticsOutputPortProxy(portStats);
				context.addOutputPortProxy(x++, portProxy);
			}
		}

		return stageStatisticsMonitor;
	}

	private boolean isTerminatingStage(ServerStageContext context) {
		// if there are no output ports, this must be a terminating stage
		if (context.getNumberOutputPorts() == 0) {
			return true;
		}

		// if the stage allows dynamic output ports, we don't know what the output will look like
		if (context.getDescriptor().getMetadata().isAllowDynamicOutputPorts()) {
			return false;
		}

		// if any output port is not optional, this isn't a terminating stage since data will flow
		// out to that port
		for (Port port : context.getDescriptor().getMetadata().getStageInterface().getOutputPorts()) {
			if (!port.isOptional()) {
				return false;
			}
		}

		return true;
	}

}
