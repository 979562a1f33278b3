package com.pb.spectrum.api.product.job;

import java.util.Map;

public interface ProductJobExecutor
{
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
}
