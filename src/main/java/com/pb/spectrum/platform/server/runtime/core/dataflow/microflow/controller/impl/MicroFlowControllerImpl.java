package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller.impl;

import com.g1.cdq.util.NamedThreadFactory;
import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.MonitorFactory;
import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowException;
import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowRuntimePublisher;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ExceptionHandler;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowResponse;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.NullResponse;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller.InputRunner;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller.MicroFlowCancelMonitor;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller.MicroFlowController;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapInput;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapOutput;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.strategy.MicroflowStrategy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of MicroFlowController.
 *
 */
public class MicroFlowControllerImpl implements MicroFlowController {
	// Reference to slf4j Logger
	private static final Logger logger = LoggerFactory.getLogger(MicroFlowController.class);

	// Constant indicating the default number of runners.
	private static final int DEFAULT_RUNNER_COUNT = 4;

	// microFlowRuntimePublisher to issue MicroFlowCancel requests
	private MicroFlowRuntimePublisher microFlowRuntimePublisher;

	// Executor responsible for send Requests.
	private MicroFlowExecutor microFlowExecutor;

	// Handler of Exceptions.
	private ExceptionHandler exceptionHandler;

	// Executor service handling running InputRunners.
	private ExecutorService executor = Executors.newCachedThreadPool(new NamedThreadFactory("Dataflow-MFController"));

	// First exception encountered while handling responses
	private MicroFlowException exception;

	// List of Futures running the InputRunners
	private List<Future<Long>> futures;

	// Reference to InputRunner
	private InputRunner inputRunner;

	// List of outputs belonging to batches
	private List<BlockingQueue<BatchRequest>> batchRequestOutputs;

	// Strategy used to send Requests.
	private MicroflowStrategy microflowStrategy;

	// Flag indicating if we should generate summary statistics
	private boolean summaryEnabled;

	// Flag indicating if we should generate detailed statistics
	private boolean detailEnabled;

	// Number of InputRunner instances to use.
	private int numInstances = DEFAULT_RUNNER_COUNT;

	// Logs directory of the program
	private String logsDir;

	private List<MicroflowStatistics> statistics = new ArrayList<>();


	/**
	 * Constructor
	 *
	 * @param microflowStrategy Strategy for generating requests.
	 * @param microFlowExecutor Executor managing MicroFlow executions.
	 * @param microFlowRuntimePublisher Cancel publisher for requests.
	 * @param exceptionHandler Handler of Exceptions
	 * @param logsDir Logs directory for the request.
	 */
	public MicroFlowControllerImpl(MicroflowStrategy microflowStrategy, MicroFlowExecutor microFlowExecutor, 
			MicroFlowRuntimePublisher microFlowRuntimePublisher, ExceptionHandler exceptionHandler, String logsDir) {

		this.microflowStrategy = microflowStrategy;
		this.microFlowRuntimePublisher = microFlowRuntimePublisher;
		this.microFlowExecutor = microFlowExecutor;
		this.exceptionHandler = exceptionHandler;
		this.logsDir = logsDir;
	}

	public void setSummaryLoggingEnabled(boolean flag) {
		this.summaryEnabled = flag;
	}

	public void setDetailLoggingEnabled(boolean flag) {
		this.detailEnabled = flag;
	}

	public void setNumInstances(int numInstances) {
		this.numInstances = numInstances;
	}

	/**
	 * Executes a MicroFlow request.
	 * 
	 * @param correlationId The correlation ID of this request.
	 * @param jobNumber The job number being executed.
	 * @param flowId The ID of the flow.
	 * @param flowName The name of the flow.
	 * @param stageId Stage ID of the MicroFlow.
	 * @param stageLabel Label of the MicroFlow.
	 * @param batchSize Number of records per batch.
	 * @param groupFieldName Fieldname used to keep related records in the same batch.
	 * @param dataMapInput Data to run the MicroFlow against.
	 * @param dataMapOutputs Destination of the output.
	 * @param cancelMonitor Monitor to check for cancellation.
	 * @param failOnMicroFlowException If true, throws an Exception when a MicroFlowException is detected.
	 * @throws MicroFlowException If an Exception occurs within the process.
	 */
	@Override
	public void execute(String correlationId, String jobNumber, String flowId, String flowName, String stageId,
			String stageLabel, int batchSize, String groupFieldName, DataMapInput dataMapInput, 
			List<DataMapOutput> dataMapOutputs, MicroFlowCancelMonitor cancelMonitor, boolean failOnMicroFlowException) 
					throws MicroFlowException {

		if (summaryEnabled) this.statistics.add(new MicroflowSummaryStatistics(jobNumber, flowName, stageLabel).initialize());
		if (detailEnabled) this.statistics.add(new MicroflowDetailedFileStatistics(flowName, stageLabel, this.logsDir).initialize());
		startupController(flowId, stageId, batchSize, groupFieldName, dataMapInput, dataMapOutputs);

		try {
			handleResponses(correlationId, cancelMonitor, failOnMicroFlowException);
		} 
		finally { shutdownController(); }
	}

	/**
	 * Starts up the controller.
	 *
	 * @param flowId Flow id for the Request identifier.
	 * @param stageId Stage id for the Request identifier.
	 * @param batchSize Batch size for Requests.
	 * @param groupFieldName Grouping value for aligning records in Requests.
	 * @param dataMapInput Input of Request.
	 * @param dataMapOutputs Destination of the MicroFlow run.
	 */
	private void startupController(String flowId, String stageId, int batchSize, String groupFieldName, 
			DataMapInput dataMapInput, List<DataMapOutput> dataMapOutputs) {
		futures = new ArrayList<Future<Long>>();
		Monitor startupMonitor = MonitorFactory.start("MicroFlowController.startup");
		DataMapOutput inDataMapOutput = new BatchedDataMapOutput(
				microflowStrategy.getRequestStrategy(), batchSize, groupFieldName, microFlowExecutor, flowId, stageId);
		inputRunner = new InputRunner("InputRunner:" + stageId, dataMapInput, inDataMapOutput, exceptionHandler);
		futures.add(this.executor.submit(inputRunner));

		// Create the runners to handle the output
		batchRequestOutputs = new ArrayList<BlockingQueue<BatchRequest>>();
		for (DataMapOutput dataMapOutput : dataMapOutputs) {
			BlockingQueue<BatchRequest> responseQueue = new LinkedBlockingQueue<BatchRequest>();
			batchRequestOutputs.add(responseQueue);

			// Number of output runner instances.  Lesser of the number of instances or default runner count.
			int outputRunnerCount = getOutputRunnerCount();

			// Start the runners
			for (int i = 0; i < outputRunnerCount; i++) {
				BatchedDataMapInput outDataMapInput = new BatchedDataMapInput(responseQueue);
				InputRunner outputRunner = new InputRunner("OutputRunner:" + stageId, outDataMapInput, dataMapOutput, exceptionHandler);
				futures.add(this.executor.submit(outputRunner));
			}
		}
		startupMonitor.stop();
	}

	/**
	 * Handles the responses from the Requests.
	 *
	 * @param correlationId
	 * @param cancelMonitor
	 * @param failOnMicroFlowException
	 */
	private void handleResponses(String correlationId, MicroFlowCancelMonitor cancelMonitor, boolean failOnMicroFlowException) {
		MicroFlowResponse response;
		boolean sentCancelledMessage = false;
		while ((response = microFlowExecutor.receive()) != null) {
			logger.debug("Received response: {}", response.getRequestHeader().getIndex());
			try {
				handleResponse(response, failOnMicroFlowException);
			} catch (MicroFlowException e) {
				if (exception == null) this.exception = e;
			} catch (Throwable t) {
				if (exception == null) exception = new MicroFlowException(t);		
			}

			if ((exception != null || cancelMonitor.isCancelled()) && !sentCancelledMessage) {
				if (logger.isDebugEnabled()) {
					logger.debug("Cancelling flow correlationId=" + correlationId);		
				}
				inputRunner.cancel();
				this.microFlowRuntimePublisher.cancelFlow(correlationId);
				sentCancelledMessage = true;
			}
		}
	}

	/**
	 * Handles responses from the request.  Uses the messaging strategy
	 * to handle the response.
	 *
	 * @param response Response to Request
	 * @param failOnMicroFlowException If true, an exception occurs if microflow exceptions are encountered.
	 * @throws IOException If an error occurs reading the response.
	 */
	private void handleResponse(MicroFlowResponse response, boolean failOnMicroFlowException)
			throws IOException 
	{
		Monitor responseMonitor = MonitorFactory.start("MicroFlowController.handleResponse");
		try {
			if (response instanceof NullResponse) {
				if (logger.isDebugEnabled())
					logger.debug("Received NullResponse: " + response);
			} 
			else {
				int i = 0;
				List<BatchRequest> batchRequests = microflowStrategy.getResponseStrategy().handleResponse(
						response, failOnMicroFlowException);

				for (BatchRequest batchRequest : batchRequests) 
					batchRequestOutputs.get(i++).add(batchRequest);

				this.statistics.forEach(s -> s.handleResponse(response));
			}
		} finally {
			responseMonitor.stop();
		}
	}

	/**
	 * Shuts down the controller.
	 */
	private void shutdownController() {
		Monitor shutdownMonitor = MonitorFactory.start("MicroFlowController.shutdown");

		// Close off each queue with one END_REQUEST per OutputRunner reading from it.
		for (BlockingQueue<BatchRequest> batchRequestQueue : batchRequestOutputs) {
			int outputRunnerCount = getOutputRunnerCount();
			for (int x = 0; x < outputRunnerCount; x++)
				batchRequestQueue.add(BatchRequest.END_REQUEST);
		}

		try {
			if (logger.isDebugEnabled()) {
				logger.debug("Notifying executor that sending is complete");
			}
			microFlowExecutor.sendingComplete();
			if (logger.isDebugEnabled()) {
				logger.debug("Waiting for latch");
			}

			// Wait for all the runners to finish.
			for (Future<Long> future : futures)
				future.get();
		} 
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			if (logger.isDebugEnabled()) {
				logger.debug("Exception while awaiting completion", e);
			}
		} 
		catch (ExecutionException e) {
			throw new MicroFlowException(e.getCause());
		} finally {
			this.statistics.forEach(MicroflowStatistics::close);
			shutdownMonitor.stop();
			if (logger.isDebugEnabled()) {
				logger.debug("Finished");
			}

			// If we have some reason for failure, we should fail now
			if (this.exception != null) throw exception;  
		}
	}

	/**
	 * Gets the number of output runners.  Returns the lesser
	 * of the microflow instances or the default runner count.
	 *
	 * @return Number of output runners.
	 */
	private int getOutputRunnerCount() {
		int outputRunnerCount = numInstances < DEFAULT_RUNNER_COUNT ? numInstances : DEFAULT_RUNNER_COUNT;
		return outputRunnerCount;
	}
}
