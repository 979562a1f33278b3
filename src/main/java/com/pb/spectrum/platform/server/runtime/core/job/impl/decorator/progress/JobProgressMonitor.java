/*
 * Follows the state changes of one job. Each new state and its comments are saved through the
 * JobTransactionProvider. Once a state's isDead() is true, it also writes an audit entry and
 * publishes a JobCompleted message built from the stored job status. The status returned by
 * updateJobStatus feeds that message, so its counts and times are whatever the provider holds
 * after the update. I/O and transaction errors are logged, not rethrown.
 */
package com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.progress;

import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.audit.log.LogEvent;
import com.pb.spectrum.api.event.ProductEventManager;
import com.pb.spectrum.api.messages.JobCompleted;
import com.pb.spectrum.platform.server.common.eventing.Event;
import com.pb.spectrum.platform.server.common.eventing.EventListener;
import com.pb.spectrum.platform.server.runtime.api.job.JobProcessState;
import com.pb.spectrum.platform.server.runtime.core.job.event.JobStateChangeEvent;
import com.pb.spectrum.platform.server.transaction.api.job.JobStatus;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionException;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionProvider;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service that dispatches job events.
 *
 */
public class JobProgressMonitor implements EventListener {
  private static final Logger logger = LoggerFactory.getLogger(JobProgressMonitor.class);

  private String jobId;
  private JobTransactionProvider jobTransactionProvider;
  private ProductEventManager productEventManager;
  private AuditLogger auditLogger;

  public JobProgressMonitor(String jobId, JobTransactionProvider jobTransactionProvider, ProductEventManager productEventManager,
                            AuditLogger auditLogger) {
    this.jobId = jobId;
    this.jobTransactionProvider = jobTransactionProvider;
    this.productEventManager = productEventManager;
    this.auditLogger = auditLogger;
  }

  public void handleEvent(Event e) {
    try {
      if (e instanceof JobStateChangeEvent) {
        JobStateChangeEvent stateChange = (JobStateChangeEvent) e;
        logger.debug("StateChangeEvent for job {}: {}",jobId, e);
        // The update must come before the audit and publish steps, because its returned JobStatus
        // is what convert copies into the completion message.
        JobStatus js = jobTransactionProvider.updateJobStatus(jobId, stateChange.getState(), stateChange.getComments());
        if (stateChange.getState().isDead()) {
          logAuditEvent(stateChange);
          productEventManager.dispatch(convert(js));
        }
      } 
    } catch (IOException | JobTransactionException e1) {
      logger.error("Exception during job event", e1);
    }
  }

  private void logAuditEvent(JobStateChangeEvent stateChange) {
    // The audit entry is keyed by the dataflow ID of the underlying process, and the process ID
    // goes in as additional data.
    LogEvent event = new LogEvent(stateChange.getProcess().getProcess().getDataflowId(), "Job", "Finished");
    AuditLogger.Level level = AuditLogger.Level.INFO;
    String comment = "";
    if (stateChange.getState().equals(JobProcessState.FAILED)) {
      level = AuditLogger.Level.ERROR;
      // A FAILED event is expected to carry at least one comment, which becomes the audit message.
      // An empty list throws IndexOutOfBoundsException, which handleEvent does not catch.
      comment = stateChange.getComments().get(0);  
    } 
    event.additionalData("ProcessId", stateChange.getProcess().getProcessId());
    event.tag("Runtime");
    auditLogger.log("Platform", level, event, comment);
  }

  /**
   * Copies the stored job status into the message that ProductEventManager sends out, one field at
   * a time.
   */
  private JobCompleted convert(JobStatus job) {
    JobCompleted jc = new JobCompleted();
    jc.setId(job.getId());
    jc.setJobNum(job.getNum());
    jc.setName(job.getName());
    jc.setStarted(job.getStarted());
    jc.setFinished(job.getFinished());
    jc.setStatus(job.getStatus());
    jc.setComments(job.getComments());
    jc.setRecordsFailed(job.getRecordsFailed());
    jc.setRecordsMalformed(job.getRecordsMalformed());
    jc.setRecordsSucceeded(job.getRecordsSucceeded());
    jc.setUser(job.getUser());
    return jc;
  }
}
