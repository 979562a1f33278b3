/*
 * Adds report tracking to a job process: each decorate call builds a JobReportGeneratedListener
 * from this decorator's job ID, provider and job number, and registers it for that process's
 * ReportGeneratedEvents.
 */
package com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.report;

import com.pb.spectrum.platform.server.runtime.core.job.JobDecorator;
import com.pb.spectrum.platform.server.runtime.core.job.JobProcess;
import com.pb.spectrum.platform.server.runtime.core.report.ReportGeneratedEvent;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionProvider;

public class ReportEventDataflowDecorator implements JobDecorator {

  private JobTransactionProvider jobTransactionProvider;
  private String jobId;
  private String jobNumber;

  public ReportEventDataflowDecorator(String jobId, JobTransactionProvider jobTransactionProvider) {
    // The two-argument form passes a null job number, so reports registered through it carry none.
    this(jobId, jobTransactionProvider,null);
  }
  
  public ReportEventDataflowDecorator(String jobId, JobTransactionProvider jobTransactionProvider, String jobNumber) {
    this.jobId = jobId;
    this.jobTransactionProvider = jobTransactionProvider;
    this.jobNumber = jobNumber;
  }
  
  @Override
  public void decorate(JobProcess execution) {
    JobReportGeneratedListener rptGenListener = new JobReportGeneratedListener(this.jobTransactionProvider, this.jobId, jobNumber);
    execution.registerListener(rptGenListener, ReportGeneratedEvent.class);
  }
}
