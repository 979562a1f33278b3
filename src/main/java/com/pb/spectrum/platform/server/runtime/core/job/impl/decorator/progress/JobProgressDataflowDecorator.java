/*
 * Hooks a ready-made JobProgressMonitor into a job process, so that the monitor receives that
 * process's JobStateChangeEvents and keeps the job's stored status in step with it.
 */
package com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.progress;

import com.pb.spectrum.platform.server.runtime.core.job.JobDecorator;
import com.pb.spectrum.platform.server.runtime.core.job.JobProcess;
import com.pb.spectrum.platform.server.runtime.core.job.event.JobStateChangeEvent;

public class JobProgressDataflowDecorator implements JobDecorator {
  private JobProgressMonitor jobProgressMonitor;
  
  public JobProgressDataflowDecorator(JobProgressMonitor jobProgressMonitor) {
    this.jobProgressMonitor = jobProgressMonitor;
  }

  @Override
  public void decorate(JobProcess execution) throws Exception {
    execution.registerListener(jobProgressMonitor, JobStateChangeEvent.class);
  }
}
