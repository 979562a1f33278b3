package com.pb.spectrum.api.product.job;

import java.util.Map;

public interface ProductJobExecutor
{
	/**
	 * Starts the exposed job of the name; the maps (may be null) give dataflow options and, by stage, input/output
	 * locations and their schema locations.
	 *
	 * @return the job id
	 */
	String startJob(String jobName, Map<String, String> dataflowOptions, Map<String, String> locationMap,
			Map<String, String> locationSchemaMap) throws ProductJobExecutorException;

	/**
	 * Starts the job of the dataflow XML, named jobName when that is not null.
	 *
	 * @return the job id
	 */
	String startJob(String jobName, String jobContext, Map<String, String> dataflowOptions,
			Map<String, String> locationMap, Map<String, String> locationSchemaMap) throws ProductJobExecutorException;

	/**
	 * @return the state of the job, or null if it is unknown
	 */
	ProductJobExecutionStatus getExecutionState(String jobId) throws ProductJobExecutorException;

	void cancelJob(String jobId, String comment) throws ProductJobExecutorException;

	boolean isComplete(String jobId) throws ProductJobExecutorException;

	void deleteExecutionState(String jobId) throws ProductJobExecutorException;
}
