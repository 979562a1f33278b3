package com.pb.spectrum.platform.server.transaction.api.job;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.runtime.api.job.JobProcessState;
import com.pb.spectrum.platform.server.transaction.api.bundle.ResourceBundle;

import java.util.Collection;
import java.util.List;

/**
 * The history of job runs.
 */
public interface JobTransactionProvider
{
	/**
	 * Records a new job in state "ready", submitted by the logged in user, and returns its job number.
	 */
	int createJob(String jobId, String nodeId, DataflowVersionDefinition definition) throws JobTransactionException;

	/**
	 * Returns the job's record, or null if there is none.
	 */
	JobStatus getJob(String jobId) throws JobTransactionException;

	/**
	 * Stores the new state (in lower case) and its comments; sets the start or finish time as the state implies.
	 */
	JobStatus updateJobStatus(String jobId, JobProcessState state, List<String> comments) throws JobTransactionException;

	void updateJobProgress(String jobId, long recordsSucceeded, long recordsFailed, long recordsMalformed)
			throws JobTransactionException;

	void registerJobReport(String jobId, JobReport jobReport) throws JobTransactionException;

	void registerResourceBundles(String jobId, Collection<ResourceBundle> bundles) throws JobTransactionException;

	void addProcessFlow(String jobId, String processFlowId) throws JobTransactionException;

	void removeJob(String jobId) throws JobTransactionException;

	/**
	 * Marks the jobs left unfinished on the given node (by a previous run of the server) as failed.
	 */
	void cleanupJobs(String nodeId) throws JobTransactionException;
}
