/*
 * Records each report generated for one job. When a ReportGeneratedEvent arrives, it wraps the
 * event's registration and configuration in a JobReport and stamps the job number on the
 * registration. It then registers the report under the job ID through the JobTransactionProvider.
 * Other event types are ignored.
 */
package com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.report;

import com.pb.spectrum.platform.server.common.eventing.Event;
import com.pb.spectrum.platform.server.common.eventing.EventListener;
import com.pb.spectrum.platform.server.runtime.core.report.ReportGeneratedEvent;
import com.pb.spectrum.platform.server.transaction.api.job.JobReport;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionException;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionProvider;
import com.pb.spectrum.platform.server.transaction.api.report.ReportRegistration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An EventListener that sets reports in the Transactions API when a report is generated.
 * 
 */
public class JobReportGeneratedListener implements EventListener {
  private static Log log = LogFactory.getLog(JobReportGeneratedListener.class);

  private JobTransactionProvider jobTransactionProvider;
  private String jobId;
  private String jobNumber;

  public JobReportGeneratedListener(JobTransactionProvider jobTransactionProvider, String jobId) {
    // Leaves jobNumber null, so registrations get a null job number stamped on them.
    this(jobTransactionProvider, jobId, null);
  }

  public JobReportGeneratedListener(JobTransactionProvider jobTransactionProvider, String jobId, String jobNumber) {
    this.jobTransactionProvider = jobTransactionProvider;
    this.jobId = jobId;
    this.jobNumber = jobNumber;
  }

  @Override
  public void handleEvent(Event e) { // ReportGeneratedEvent
    if (e instanceof ReportGeneratedEvent) {
      ReportGeneratedEvent event = (ReportGeneratedEvent) e;
      // The check avoids building the trace string when trace logging is off.
      if (log.isTraceEnabled()) {
        log.trace("ReportGeneratedEvent for job " + jobId + ": " + event);
      }
      try {
        JobReport jobReport = new JobReport(event.getRegistration(), event.getReportConfiguration());
        // The job number is set only when the event supplied a registration; the report is
        // registered either way.
        if (jobReport != null && jobReport.getReportRegistration() != null) {
          ReportRegistration registration = jobReport.getReportRegistration();
          registration.setJobNumber(jobNumber);
        }
        // send down job transaction
        jobTransactionProvider.registerJobReport(jobId, jobReport);
      } catch (JobTransactionException e1) {
        // Registration failures are logged and not rethrown, so handleEvent returns normally.
        log.error("Error while registering report for job: " + jobId, e1);
      }
    }
  }
}
