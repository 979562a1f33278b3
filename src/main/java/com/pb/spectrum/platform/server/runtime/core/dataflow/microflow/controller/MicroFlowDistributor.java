/*
 * A dataflow stage that sends the records of its first input port to a distributed micro flow and
 * writes the results to all its output ports. execute builds a correlation id from the job and
 * stage ids. It then resolves the node set, runner count and batch size from the settings and
 * context options, and starts the flow through the runtime publisher. Finally it hands the input
 * and outputs to a controller, which drives the exchange through an executor over correlated
 * request and response messaging. On every exit the flow is stopped, the distributed counter and
 * executor are closed, and the strategy is cleaned up for that correlation id. The injected
 * collaborators are used without null checks.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller;

import com.g1.dcg.server.security.SecurityHelper;
import com.g1.dcg.stage.Stage;
import com.g1.dcg.stage.StageContext;
import com.g1.dcg.stage.StageException;
import com.g1.dcg.stage.annotations.DataflowStage;
import com.pb.spectrum.platform.server.common.cluster.ClusterNodeManager;
import com.pb.spectrum.platform.server.common.collections.distributed.DistributedAtomicLong;
import com.pb.spectrum.platform.server.common.collections.distributed.DistributedCollectionFactory;
import com.pb.spectrum.platform.server.config.api.microflow.MicroFlowConfiguration;
import com.pb.spectrum.platform.server.config.api.microflow.MicroFlowConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowException;
import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowRuntimePublisher;
import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowStartRequest;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ExceptionHandler;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.DataflowExceptionHandler;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.CorrelationIdFactory;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowMessageFactory;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowRequestSender;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowResponseReceiver;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroflowConstants;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller.impl.InputPortDataMapInputAdapter;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller.impl.MicroFlowCancelMonitorImpl;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller.impl.MicroFlowControllerImpl;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller.impl.MicroFlowExecutor;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller.impl.OutputPortDataMapOutputAdapter;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapInput;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapOutput;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.strategy.MicroflowStrategy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MicroFlowDistributor runs micro flow stages.
 *
 */
@DataflowStage(isPassthrough = false, name = "microFlowDistributor", remotable = false, allowDynamicOutputPorts = true, isService = false, isPalette = false, settingsClass = MicroFlowDistributorSettings.class)
public class MicroFlowDistributor implements Stage, MicroflowConstants {

	private static final Logger logger = LoggerFactory.getLogger(MicroFlowDistributor.class);

	private MicroFlowConfigurationProvider microFlowConfigProvider;
	private MicroFlowRuntimePublisher microFlowRuntimePublisher;
	private MicroFlowMessageFactory microFlowMessageFactory;
	private MicroflowStrategy microflowStrategy;
	private ClusterNodeManager clusterNodeManager;
	private DistributedCollectionFactory distributedCollectionFactory;
	private String logsDir;
	
	public void setMicroflowStrategy(MicroflowStrategy microflowStrategy) {
		this.microflowStrategy = microflowStrategy;
	}

	public void setMicroFlowConfigurationProvider(MicroFlowConfigurationProvider configProvider) {
		microFlowConfigProvider = configProvider;
	}

	public void setMicroFlowRuntimePublisher(MicroFlowRuntimePublisher runtimePublisher) {
		microFlowRuntimePublisher = runtimePublisher;
	}

	public void setMicroFlowMessageFactory(MicroFlowMessageFactory factory) {
		microFlowMessageFactory = factory;
	}

	public void setClusterNodeManager(ClusterNodeManager clusterNodeManager) {
		this.clusterNodeManager = clusterNodeManager;
	}

	public void setDistributedCollectionFactory(DistributedCollectionFactory distributedCollectionFactory) {
		this.distributedCollectionFactory = distributedCollectionFactory;
	}

	public void setLogsDir(String logsDir) {
		this.logsDir = logsDir;
	}
	
	/*
	 * The MicroFlowDistributor.execute is responsible for conforming to the following
	 * flow: 
	 * 
	 * 0. Collect arguments 
	 * 1. startFlow for the correlation ID 
	 * 2. Initialize the executor and controller 
	 * 3. Execute the micro flow with the controller
	 */
	@Override
	public void execute(StageContext context) throws StageException {
		// The following values are placed in the context
		String flowId = context.get("JobID");
		// Without a job id there is no correlation id to key the flow, so the stage refuses to
		// run.
		if (flowId == null){
			throw new StageException("Job ID must be specified. Distributed flows can only be run as part of a job.");
		}
		String dataflowName = context.get("DataflowName");
		String stageLabel = context.get("StageLabel");
		String jobNumber = context.get("JobNum");
		// The casts here and below require the engine to supply a ServerStageContext.
		String stageId = ((ServerStageContext)context).getStageId();
		
		// Keys all per-run resources: the message channels, the distributed counter name, and the
		// start, cancel and stop calls on the publisher.
		String correlationId = CorrelationIdFactory.create(flowId, stageId);
		// Declared outside try so that finally closes only what was actually created.
		DistributedAtomicLong nodeCount = null;
		ExceptionHandler exceptionHandler = new DataflowExceptionHandler(((ServerStageContext)context).getDataflow());
		MicroFlowExecutor microFlowExecutor = null;
		
		try {
			MicroFlowDistributorSettings settings = (MicroFlowDistributorSettings) context.getSettings();
			// A missing or non-numeric microflow.node.max makes Integer.valueOf throw
			// NumberFormatException. That exception takes the RuntimeException path, which cancels
			// the flow.
			int maxNodes = getMaxNodes(context);
			int numberOfNodes = getNumberOfNodes(context, maxNodes);
			Set<String> nodes = getNodes(context);
			// With maxNodes 1 this server's node id is added to any listed nodes. For example, a
			// list of a:1,b:2 then gives three nodes.
			adjustNodes(nodes, maxNodes);
			
			nodeCount = distributedCollectionFactory.createAtomicLong("microflow_count_" + correlationId);
			// Holds the expected node count: the explicit node set size if there is one, else the
			// computed count. For example, max 4 with a count option of 2 and no list gives 2.
			nodeCount.set(nodes.isEmpty() ? numberOfNodes : nodes.size());
			
			DistributorSettings distributorSettings = settings.getDistributorSettings();
			String groupFieldName = distributorSettings.getGroupFieldName();
			
			MicroFlowRequestSender messageSender = microFlowMessageFactory.createRequestSender(correlationId);
			// Sender and receiver share the correlation id, so responses pair with this run's
			// requests.
			MicroFlowResponseReceiver messageReceiver = microFlowMessageFactory.createResponseReceiver(correlationId);
			microFlowExecutor = new MicroFlowExecutor(messageSender, messageReceiver);
			
			MicroFlowControllerImpl microFlowController = new MicroFlowControllerImpl(microflowStrategy, microFlowExecutor, microFlowRuntimePublisher, exceptionHandler, logsDir);
			MicroFlowConfiguration microFlowConfiguration = microFlowConfigProvider.getMicroFlowConfiguration();
			microFlowController.setDetailLoggingEnabled(microFlowConfiguration.isDetailLoggingEnabled());
			microFlowController.setSummaryLoggingEnabled(microFlowConfiguration.isSummaryLoggingEnabled());
			// The controller receives the instance count from settings, while the start request
			// below uses getNumRunners, which honours option overrides.
			microFlowController.setNumInstances(distributorSettings.getNumInstances());
		
			// An empty node set is passed as null rather than as an empty set.
			MicroFlowStartRequest startRequest = createMicroFlowStartRequest(context, nodes.isEmpty() ? null : nodes);
			// The flow is started before the controller sends anything. A MicroFlowException or
			// RuntimeException after this point triggers cancelFlow.
			microFlowRuntimePublisher.startFlow(correlationId, startRequest);
			
			// Only input port 0 is read. Every output port gets an adapter, kept in port order.
			DataMapInput dataMapInput =  new InputPortDataMapInputAdapter(context.getInputPort(0));
			List<DataMapOutput> dataMapOutputs = new ArrayList<>();
			for (int i = 0; i < context.getNumberOutputPorts(); i++) {
				dataMapOutputs.add(new OutputPortDataMapOutputAdapter(context.getOutputPort(i)));
			}

			MicroFlowCancelMonitor cancelMonitor = new MicroFlowCancelMonitorImpl(context);
			int batchSize = getBatchSize(context);
			microFlowController.execute(correlationId, jobNumber, flowId, dataflowName, stageId, stageLabel, batchSize, groupFieldName,
					dataMapInput, dataMapOutputs, cancelMonitor, microFlowConfiguration.isFailJobOnMicroFlowException());
		} catch (MicroFlowException e) {
			logger.debug("Cancelling MicroFlowRuntimeProvider");
			// A MicroFlowException is wrapped in a StageException after cancelling. A
			// RuntimeException is rethrown as is after the same cancel.
			microFlowRuntimePublisher.cancelFlow(correlationId);
			throw new StageException(e);
		} catch ( RuntimeException e ) {
			logger.debug("Cancelling MicroFlowRuntimeProvider");
			microFlowRuntimePublisher.cancelFlow(correlationId);
			throw e;
		} finally {
			// nodeCount stays null if setup failed before it was created.
			if (nodeCount != null) {
				nodeCount.close();
			}
			logger.debug("Stopping flow");
			// stopFlow runs on every exit path, even after cancelFlow.
			microFlowRuntimePublisher.stopFlow(correlationId);
			if (microFlowExecutor != null) {
				microFlowExecutor.close();
			}
			// Strategy cleanup for this correlation id runs even when setup failed early.
			microflowStrategy.cleanup( correlationId );
			logger.debug("Finished");
		}
	}

	/**
	 * Collects the job ids, the target stage's name, label and settings, the context options, the
	 * resolved runner count, the node set (null for none), the logged-in user and this server's
	 * cluster node id into the request that starts the flow.
	 */
	private MicroFlowStartRequest createMicroFlowStartRequest(StageContext context, Set<String> nodes) {
		MicroFlowDistributorSettings settings = (MicroFlowDistributorSettings) context.getSettings();
		DistributorSettings distributorSettings = settings.getDistributorSettings();
		
		String jobId = context.get("JobID");
		String jobNum = context.get("JobNum");
		String stageName = distributorSettings.getStageName();
		String stageLabel = distributorSettings.getStageLabel();
		String stageSettings = distributorSettings.getSettings();
		java.util.Map<java.lang.String,java.lang.String> options = context.getOptions();
		
		int numInstances = getNumRunners(context);
		String username = SecurityHelper.getInstance().getLoggedInUsername();
		String serverId = clusterNodeManager.getClusterNode().getId();
		
		MicroFlowStartRequest startRequest = new MicroFlowStartRequest(jobId, jobNum, stageName, stageLabel, stageSettings, options,  
				numInstances, nodes, username, serverId);
		
		return startRequest;
	}

	/**
	 * Resolves runners per node. microflow.runner.count.<label> takes precedence over
	 * microflow.runner.count, which takes precedence over settings. If the chosen option is not an
	 * integer, a warning is logged and the settings value is kept; the global option is not tried
	 * then. For example, label Geo with microflow.runner.count.Geo=3 gives 3.
	 */
	private int getNumRunners(StageContext context) {
		
		MicroFlowDistributorSettings settings = (MicroFlowDistributorSettings) context.getSettings();
		java.util.Map<java.lang.String,java.lang.String> options = context.getOptions();
		
		DistributorSettings distributorSettings = settings.getDistributorSettings();
		int numRunners = distributorSettings.getNumInstances();
		
		//Allow an override on stage instances per node through the options
		String stageLabel = getActualStageLabel(context);
		String numRunnersOption = null;
		if ((numRunnersOption = options.get("microflow.runner.count." + stageLabel)) != null) {
			try {
				numRunners = numRunnersOption != null ? Integer.valueOf(numRunnersOption) : numRunners;
			} catch(NumberFormatException e) {
				logger.warn("Illegal stage runners count option value: " + numRunnersOption);
			}
		} else if ((numRunnersOption = options.get("microflow.runner.count")) != null) {
			try {
				numRunners = numRunnersOption != null ? Integer.valueOf(numRunnersOption) : numRunners;
			} catch(NumberFormatException e) {
				logger.warn("Illegal runners count option value: " + numRunnersOption);
			}
		}
		
		logger.debug("Setting num runners for " + stageLabel + " to " + numRunners);
		
		return numRunners;
	}
	
	/**
	 * Resolves batch size the same way: microflow.batchsize.<label>, then microflow.batchsize,
	 * then settings. A non-integer value in the chosen option leaves the settings value and logs a
	 * warning.
	 */
	private int getBatchSize(StageContext context) {
		MicroFlowDistributorSettings settings = (MicroFlowDistributorSettings) context.getSettings();
		java.util.Map<java.lang.String,java.lang.String> options = context.getOptions();
		
		DistributorSettings distributorSettings = settings.getDistributorSettings();
		int batchSize = distributorSettings.getBatchSize();
		
		//Allow an override on batch size through the options
		String stageLabel = getActualStageLabel(context);
		String batchSizeOption = null;
		if ((batchSizeOption = options.get("microflow.batchsize." + stageLabel)) != null) {
			try {
				batchSize = batchSizeOption != null ? Integer.valueOf(batchSizeOption) : batchSize;
			} catch(NumberFormatException e) {
				logger.warn("Illegal stage batchsize option value: " + batchSizeOption);
			}
		} else if ((batchSizeOption = options.get("microflow.batchsize")) != null) {
			try {
				batchSize = batchSizeOption != null ? Integer.valueOf(batchSizeOption) : batchSize;
			} catch(NumberFormatException e) {
				logger.warn("Illegal batchsize option value: " + batchSizeOption);
			}
		}
		
		logger.debug("Setting batchsize for " + stageLabel + " to " + batchSize);
				
		return batchSize;
	}

	/**
	 * Required option. A missing or non-numeric value throws and fails execute.
	 */
	private int getMaxNodes(StageContext context) {
		return Integer.valueOf((String) context.getOptions().get("microflow.node.max"));
	}

	/**
	 * Starts from maxNodes and applies a count option, the stage-specific one first, through
	 * Math.min, so the option can only lower the count. For example, max 4 with count 8 gives 4,
	 * and with count 2 gives 2. A bad value logs a warning and keeps maxNodes.
	 */
	private int getNumberOfNodes(StageContext context, int maxNodes) {
		java.util.Map<java.lang.String,java.lang.String> options = context.getOptions();
		
		//Allow an override on number of nodes to run on through the options
		String stageLabel = getActualStageLabel(context);
		String countOption;
		int numberOfNodes = maxNodes;
		if ((countOption = options.get("microflow.node.count." + stageLabel)) != null) {
			try {
				numberOfNodes = countOption != null ? Math.min(Integer.valueOf(countOption), numberOfNodes) : numberOfNodes;
			} catch(NumberFormatException e) {
				logger.warn("Illegal stage node count option value: " + countOption);
			}
		} else if ((countOption = options.get("microflow.node.count")) != null) {
			try {
				numberOfNodes = countOption != null ? Math.min(Integer.valueOf(countOption), numberOfNodes) : numberOfNodes;
			} catch(NumberFormatException e) {
				logger.warn("Illegal node count option value: " + countOption);
			}
		}
		
		logger.debug("Setting number of nodes for " + stageLabel + " to " + numberOfNodes);
		
		return numberOfNodes;
	}

	/**
	 * Parses a comma-separated node list, the stage-specific option first. Each entry is trimmed
	 * and kept only if it splits on ':' into exactly two parts. For example, " h1:8080, h2 "
	 * yields {h1:8080}, and h2 is warned about and dropped. The set removes duplicates, and no
	 * list gives an empty set.
	 */
	private Set<String> getNodes(StageContext context) {
		Set<String> nodes = new HashSet<>();
		java.util.Map<java.lang.String,java.lang.String> options = context.getOptions();

		//Allow an override on actual nodes to run on through the options
		String stageLabel = getActualStageLabel(context);
		String nodeListOption = null;
		String[] nodeArray = null;
		if ((nodeListOption = options.get("microflow.node.list." + stageLabel)) != null) {
			nodeArray = nodeListOption.split("[,]");
		} else if ((nodeListOption = options.get("microflow.node.list")) != null) {
			nodeArray = nodeListOption.split("[,]");
		}
		
		if (nodeArray != null) {
			for(String node: nodeArray) {
				String trimmedNode = node.trim();
				String[] segments = trimmedNode.split("[:]");
				if (segments.length == 2) {
					nodes.add(trimmedNode);
				} else {
					logger.warn("Node list must specify host and port in this format 'host:port'.  Node specified as {} will be ignored", node);
				}
			}
		}
		logger.debug("Setting node list for " + stageLabel + " to " + nodes);
		return nodes;
	}

	/**
	 * Changes the set only when maxNodes is 1, adding this server's cluster node id. The node
	 * count and start request then include the local node.
	 */
	private void adjustNodes(Set<String> nodes, int maxNodes) {
		if (nodes != null) {
			if (maxNodes == 1) {
				nodes.add(clusterNodeManager.getClusterNode().getId());
			}
		}
	}

	/**
	 * Cuts the StageLabel value at "-distributor" to get the target stage's label used in option
	 * keys. For example, Geo-distributor gives Geo. A label without that text makes indexOf return
	 * -1, so substring throws.
	 */
	private String getActualStageLabel(StageContext context) {
		String distributorStageLabel = context.get("StageLabel");
		int endSlice = distributorStageLabel.indexOf("-distributor");
		return distributorStageLabel.substring(0, endSlice);
	}
}
