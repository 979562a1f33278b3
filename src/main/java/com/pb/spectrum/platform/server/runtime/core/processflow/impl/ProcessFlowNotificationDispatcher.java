package com.pb.spectrum.platform.server.runtime.core.processflow.impl;

import com.g1.cdq.util.velocity.TemplateEngine;
import com.g1.cdq.util.velocity.TemplateException;
import com.pb.spectrum.platform.server.common.api.SpectrumRuntimeException;
import com.pb.spectrum.platform.server.common.api.ThrowableUtil;
import com.pb.spectrum.platform.server.config.api.dataflow.EventType;
import com.pb.spectrum.platform.server.config.api.dataflow.Filter;
import com.pb.spectrum.platform.server.config.api.dataflow.NotificationDefinition;
import com.pb.spectrum.platform.server.config.api.notification.Notification;
import com.pb.spectrum.platform.server.config.api.notification.NotificationConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ActivityEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowCompletedEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowListener;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowStartedEvent;
import com.pb.spectrum.platform.server.runtime.core.evaluator.Evaluator;
import com.pb.spectrum.platform.server.runtime.core.evaluator.EvaluatorFactory;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowStatus;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowTransactionException;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowTransactionProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Listens to ProcessFlow events and sends the notifications registered for the process
 * whenever an event matches one of their event types and filters.
 */
public class ProcessFlowNotificationDispatcher implements ProcessFlowListener {

  private static final Log log = LogFactory.getLog(ProcessFlowNotificationDispatcher.class);
  private static final Log auditLog = LogFactory.getLog("audit.notification");
  
  public static final String STATUS_PARAM = "status";

  private NotificationConfigurationProvider notificationConfigurationProvider;
  private ProcessFlowTransactionProvider processFlowTransactionProvider;
  private TemplateEngine engine;

  private Map<Object, Collection<NotificationDefinition>> registeredNotifications = Collections.synchronizedMap(new HashMap<Object, Collection<NotificationDefinition>>());

  
  /**
   * Constructor.
   */
  public ProcessFlowNotificationDispatcher() throws TemplateException {
    this.engine = new TemplateEngine();
  }
  

  /**
   * Injection method.  Injects the notification configuration provider.
   * 
   * @param configProvider    The notification configuration.
   */
  public void setNotificationConfigurationProvider(NotificationConfigurationProvider configProvider) {
    this.notificationConfigurationProvider = configProvider;
  }
  

  /**
   * Injection method.  Injects the ProcessFlow transaction provider.
   * 
   * @param provider    The ProcessFlow transaction provider.
   */
  public void setProcessFlowTransactionProvider(ProcessFlowTransactionProvider provider) {
    this.processFlowTransactionProvider = provider;
  }
  

  /**
   * Registers the notification definitions for a process.
   * 
   * @param processId       The process ID
   * @param definitions     The notification definitions
   */
  public void register(Object processId, List<NotificationDefinition> definitions) {
    this.registeredNotifications.put(processId, new ArrayList<NotificationDefinition>(definitions));
  }
  
  
  /**
   * Removes the notification definitions registered for a process.
   * 
   * @param processId    The process ID to unregister
   */
  public void unregister(Object processId) {
    this.registeredNotifications.remove(processId);
  }
  
  
  //
  // ProcessFlowListener methods.
  //
  

  /**
   * Method called whenever a ProcessFlow status change event occurs.
   * 
   * @see com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowListener#processFlowStateChanged(com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowEvent)
   */
  public void processFlowStateChanged(ProcessFlowEvent evt) {
    Collection<NotificationDefinition> notifications = this.registeredNotifications.get(evt.getProcessId());
    if (notifications != null) {
      evaluate(evt, notifications);
    }
  }

  
  /**
   * Method called whenever a Activity event occurs.
   * 
   * @see com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowListener#activityStateChanged(com.pb.spectrum.platform.server.runtime.api.processflow.event.ActivityEvent)
   */
  public void activityStateChanged(ActivityEvent evt) {
    // Ignore
  }

  
  
  //
  // PRIVATE METHODS
  //
  
  
  /**
   * Evaluate the event/notification definition combination to determine whether to 
   * send a notification for this event.
   * 
   * @param  event                 The event
   * @param  notifications         The collection of notification definitions to check.
   */
  private void evaluate(ProcessFlowEvent event, Collection<NotificationDefinition> notifications) {
    if (event != null) {
      String eventName = eventToName(event);
      Object processId = event.getProcessId();
      String status = event.getState().toString();
      for (NotificationDefinition notificationDefinition : notifications) {
        List<EventType> eventTypes = notificationDefinition.getEventTypes();
        for (EventType eventType : eventTypes) {
          if ((eventName != null) 
              && (eventName.equals(eventType.getName())) 
              && (evaluateFilters(eventType.getFilters(), status))) {
            sendNotification(processId, notificationDefinition);
          }
        }
      }
    }
  }
  
  
  /**
   * Translate a ProcessFlow event to a event name.
   * 
   * @param  event    The event
   * 
   * @return The event name.
   */
  private String eventToName(ProcessFlowEvent event) {
    if (event instanceof ProcessFlowStartedEvent) {
      return "ProcessFlowStarted";
    } else if (event instanceof ProcessFlowCompletedEvent) {
      return "ProcessFlowCompleted";
    } else {
      if (log.isTraceEnabled()) {
        log.trace("Unrecognized event: " + event);
      }
    }
    return null;
  }
  
  
  /**
   * Return whether the event matches any of the filters.  If no filters are supplied,
   * returns TRUE.
   * 
   * @param filters
   * @param status
   * 
   * @return Whether the filters match.
   */
  private boolean evaluateFilters(List<Filter> filters, String status) {
    if (filters.size() == 0) {
      return true;
    } else {
      for (Filter filter : filters) {
        if (evaluateFilter(filter, status)) {
          return true;
        }
      }
    }
    return false;
  }
  
  
  /**
   * Return whether the event matches the filter. 
   * 
   * @param filter
   * @param status
   * 
   * @return Whether the event matches the filter.
   */
  private boolean evaluateFilter(Filter filter, String status) {
    try {
      Map<String,String> context = new HashMap<String,String>();
      context.put(STATUS_PARAM, status);
      Evaluator evaluator = EvaluatorFactory.getEvaluator(filter.getFilterExpression());
      Boolean result = (Boolean)evaluator.evaluate(context);
      evaluator.close();
      return result;
    } catch (Exception e) {
      if (log.isTraceEnabled()) {
        log.trace("Error evaluating filter expression: " + e.getMessage(), e);
      }
      return false;
    }
  }
  
  
  /** 
   * Sends the notification for the process to the definition's destinations. Failures are
   * logged and added as a comment to the process.
   * 
   * @param processId
   * @param notificationDefinition
   */
  private void sendNotification(Object processId, NotificationDefinition notificationDefinition) {
    try {
      if ((notificationDefinition == null)
          || (notificationDefinition.getDestinations() == null) 
          || (notificationDefinition.getDestinations().isEmpty())) { 
        return;
      }
      ProcessFlowStatus processFlowStatus = this.processFlowTransactionProvider.getProcessFlowStatus((String)processId);
      Map parameters = buildParameters(processFlowStatus);
      Notification notification = new Notification();
      String subjectTemplate = notificationDefinition.getSubjectTemplate();
      if (subjectTemplate == null) {
        subjectTemplate = "";
      }
      String subject = engine.mergeTemplate(subjectTemplate, parameters);
      notification.setSubject(subject);  
      
      String messageTemplate = notificationDefinition.getMessageTemplate();
      if (messageTemplate == null) {
        messageTemplate = "";
      }
      String message = engine.mergeTemplate(messageTemplate, parameters);
      notification.setMessage(message);  
      notification.setDestinations(notificationDefinition.getDestinations());
      this.notificationConfigurationProvider.send(notification);
    } catch (Exception e) {
      Throwable t = ThrowableUtil.getRootCause(e);
      String errorComment = "Exception occurred while attempting to send process flow notification: " + t.getMessage();
      auditLog.error(errorComment);
      try {
        this.processFlowTransactionProvider.addComment((String)processId, errorComment);  
      } catch (ProcessFlowTransactionException e1) {
        throw new SpectrumRuntimeException(e1);
      }
    }
  }

  
  /**
   * Builds the template parameters from the process flow status.
   * 
   * @param processFlowStatus
   * 
   * @return The template parameters.
   */
  private Map buildParameters(ProcessFlowStatus processFlowStatus) {
    Map<String, Object> parameters = new HashMap<String, Object>();
    parameters.put("processFlowId", processFlowStatus.getProcessNum());
    parameters.put("processFlowName", processFlowStatus.getProcessFlowId());
    parameters.put("username", processFlowStatus.getStartedBy());
    parameters.put("status", processFlowStatus.getState());
    parameters.put("startTime", processFlowStatus.getStarted());
    parameters.put("endTime", processFlowStatus.getFinished());
    parameters.put("comments", ArrayUtils.toString(processFlowStatus.getComments()));
    parameters.put("activities", ArrayUtils.toString(processFlowStatus.getActivitiesStatus()));
    return parameters;
  }

}
