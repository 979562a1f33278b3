package com.pb.spectrum.platform.server.transaction.api.processflow;

import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ActivityEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowEvent;

/**
 * The history of process flow runs.
 */
public interface ProcessFlowTransactionProvider
{
	/**
	 * Records a new process flow run; its number is then readable through {@link #getProcessFlowStatus(String)}.
	 */
	void createProcessFlow(String processId, String processFlowName, String nodeId, ProcessFlowVersionDefinition definition)
			throws ProcessFlowTransactionException;

	ProcessFlowStatus getProcessFlowStatus(String processId) throws ProcessFlowTransactionException;

	void addComment(String processId, String comment) throws ProcessFlowTransactionException;

	/**
	 * Stores the activity's new state, in lower case.
	 */
	void activityStateChanged(ActivityEvent event) throws ProcessFlowTransactionException;

	/**
	 * Stores the process flow's new state, in lower case, and its start or finish time.
	 */
	void processFlowStateChanged(ProcessFlowEvent event) throws ProcessFlowTransactionException;

	void addJobActivityStatus(String processId, String activityId, String jobId) throws ProcessFlowTransactionException;

	/**
	 * Marks the process flows left unfinished on the given node (by a previous run of the server) as failed.
	 */
	void cleanupProcessFlows(String nodeId) throws ProcessFlowTransactionException;
}
