/*
 * Contract of a job runtime: it is started and stopped, submits a dataflow version definition with
 * job options and returns its submit info, which may throw ValidationException, and cancels a job
 * given its id and name.
 */
package com.pb.spectrum.platform.server.runtime.api.job;

import com.pb.spectrum.platform.server.common.validation.ValidationException;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.runtime.executors.api.job.JobOptions;
import com.pb.spectrum.platform.server.runtime.executors.api.job.JobSubmitInfo;

public interface JobRuntimeProvider
{
	void start();

	void stop();

	JobSubmitInfo submitJobDataflow(DataflowVersionDefinition jobDefinition, JobOptions jobOptions,
			boolean isClientFileSupported) throws ValidationException;

	void cancelJob(String jobId, String jobName);
}
