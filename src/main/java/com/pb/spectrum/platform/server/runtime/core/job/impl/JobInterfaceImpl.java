/*
 * Adapts a JobProcess to the stage-level Job interface so a stage can fail its job; fail forwards
 * the reason and logs, rather than rethrows, any exception from the process.
 */
package com.pb.spectrum.platform.server.runtime.core.job.impl;

import com.g1.dcg.stage.Job;
import com.pb.spectrum.platform.server.runtime.core.job.JobProcess;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JobInterfaceImpl implements Job
{
    private static final Log log = LogFactory.getLog(Job.class);

	private JobProcess process;

	public JobInterfaceImpl(JobProcess process) {
		this.process = process;
	}

	@Override
	public void fail(String reason) {
		try {
			process.fail(reason);
		}
		catch(Exception e) {
			log.error("Error failing job");
		}
	}
}
