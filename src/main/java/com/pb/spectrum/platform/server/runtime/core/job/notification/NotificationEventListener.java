/*
 * Sends a notification for each job state-change event it receives. The subject and message are
 * rendered from the definition's templates with fields read from the job's stored status. Any
 * failure while building or sending is caught. It is recorded as a job comment and logged, so it
 * never reaches the publisher of the event.
 */
package com.pb.spectrum.platform.server.runtime.core.job.notification;

import com.g1.cdq.util.velocity.TemplateEngine;
import com.g1.cdq.util.velocity.TemplateException;
import com.pb.spectrum.platform.server.common.api.ThrowableUtil;
import com.pb.spectrum.platform.server.common.eventing.Event;
import com.pb.spectrum.platform.server.common.eventing.EventListener;
import com.pb.spectrum.platform.server.config.api.dataflow.NotificationDefinition;
import com.pb.spectrum.platform.server.config.api.notification.Notification;
import com.pb.spectrum.platform.server.config.api.notification.NotificationConfigurationException;
import com.pb.spectrum.platform.server.config.api.notification.NotificationConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.core.job.JobProcess;
import com.pb.spectrum.platform.server.runtime.core.job.event.JobStateChangeEvent;
import com.pb.spectrum.platform.server.transaction.api.job.JobStatus;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionException;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The dataflow notification event listener sends notifications upon the start and completion of a job
 *
 *
 */
public class NotificationEventListener
  implements EventListener
{
  /**
   * Logs to the named audit channel rather than one named after the class.
   */
  private static final Logger logger = LoggerFactory.getLogger("audit.notification");

  private String jobId;

  private JobTransactionProvider jobTransactionProvider;


  private NotificationConfigurationProvider notificationConfigurationProvider;

  private NotificationDefinition notificationDefinition;

  private JobProcess jobProcess;

  private TemplateEngine engine;

  /**
   * These are appended to the definition's own destinations; null or empty means none are added.
   */
  private List<String> additionalDestinations;

  public NotificationEventListener(
      String jobId,
      JobTransactionProvider jobTransactionProvider, NotificationConfigurationProvider notificationConfigurationProvider,
                                   NotificationDefinition notificationDefinition, List<String> additionalDestinations, JobProcess jobProcess)
    throws NotificationConfigurationException
  {
    assert notificationDefinition != null;

    try
    {
      this.jobId = jobId;
      this.jobTransactionProvider = jobTransactionProvider;;
      this.notificationConfigurationProvider = notificationConfigurationProvider;
      this.notificationDefinition = notificationDefinition;
      this.additionalDestinations = additionalDestinations;
      this.jobProcess = jobProcess;
      engine = new TemplateEngine();
    }
    catch (TemplateException e)
    {
      throw new NotificationConfigurationException(e);
    }
  }

  @Override
  public void handleEvent(Event event)
  {
    // The cast below relies on this. With assertions off, another event type fails the cast, which
    // is caught and reported like any other send error.
    assert (event instanceof JobStateChangeEvent) : "Invalid event type: " + event.getClass();

    try
    {
      Notification notification = new Notification();

      Map<String, Object> parameters = buildParameters((JobStateChangeEvent) event);

      String subject = engine.mergeTemplate(notificationDefinition.getSubjectTemplate(), parameters);
      notification.setSubject(subject);

      String message = engine.mergeTemplate(notificationDefinition.getMessageTemplate(), parameters);
      notification.setMessage(message);

      // The list from the definition is extended in place, not copied, before it is set on the
      // notification.
      List<String> destinations = this.notificationDefinition.getDestinations();
      if (additionalDestinations != null && additionalDestinations.size() > 0)
      {
        destinations.addAll(additionalDestinations);
      }
      notification.setDestinations(destinations);

      notificationConfigurationProvider.send(notification);
    }
    catch (Exception e)
    {
      Throwable t = ThrowableUtil.getRootCause(e);
      String errorComment = "Exception occurred while attempting to send dataflow notification: " + t.getMessage();
      try
      {
        // If adding the comment fails, that failure is logged, and the original error is still
        // logged after it.
        jobProcess.addComment(errorComment);
      }
      catch (Exception e1)
      {
        logger.error("Error sending notification", e1);
      }
      logger.error(errorComment);
    }
  }

  /**
   * The job is looked up again at each event, so the values reflect the status stored at that
   * moment.
   */
  private Map<String, Object> buildParameters(JobStateChangeEvent event)
    throws JobTransactionException
  {

    JobStatus job = jobTransactionProvider.getJob(jobId);

    Map<String, Object> parameters = new HashMap<String, Object>();

    parameters.put("jobId", job.getNum());
    parameters.put("jobName", job.getName());
    parameters.put("username", job.getUser());
    parameters.put("status", job.getStatus());

    // Which parameters are set depends on the event. A start event adds only the start time. A
    // dead state adds the end time, comments and record counts. Any other state carries only the
    // four base fields.
    if (event.isStartEvent())
    {
      parameters.put("startTime", job.getStarted());
    }
    else if (event.getState().isDead())
    {
      parameters.put("startTime", job.getStarted());
      parameters.put("endTime", job.getFinished());
      parameters.put("comment", job.getComments());

      long recordsSucceeded = job.getRecordsSucceeded();
      long recordsFailed = job.getRecordsFailed();
      long recordsMalformed = job.getRecordsMalformed();

      // The total is the sum of the three counts. For example, 90 succeeded, 7 failed and 3
      // malformed gives recordsProcessed 100.
      parameters.put("recordsProcessed", recordsSucceeded + recordsFailed + recordsMalformed);
      parameters.put("recordsSucceeded", recordsSucceeded);
      parameters.put("recordsFailed", recordsFailed);
      parameters.put("recordsMalformed", recordsMalformed);
    }
    return parameters;
  }
}
