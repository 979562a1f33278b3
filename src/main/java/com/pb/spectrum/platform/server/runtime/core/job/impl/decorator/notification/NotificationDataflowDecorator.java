/*
 * Attaches notification listeners to a job process, one for each notification definition. For each
 * definition it builds a CompositeEventFilter that holds one EventTypeEventFilter per configured
 * event type. It wraps a NotificationEventListener for that definition in a FilteredEventListener
 * using that filter, and registers the result for JobStateChangeEvent. The job id, transaction
 * provider, configuration provider and extra destinations given to the constructor are passed
 * unchanged to every listener. A NotificationConfigurationException raised while the listeners are
 * built is rethrown unchecked, which stops the loop partway.
 */
package com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.notification;

import com.pb.spectrum.platform.server.common.eventing.CompositeEventFilter;
import com.pb.spectrum.platform.server.common.eventing.EventFilter;
import com.pb.spectrum.platform.server.common.eventing.EventListener;
import com.pb.spectrum.platform.server.common.eventing.FilteredEventListener;
import com.pb.spectrum.platform.server.config.api.dataflow.EventType;
import com.pb.spectrum.platform.server.config.api.dataflow.NotificationDefinition;
import com.pb.spectrum.platform.server.config.api.notification.NotificationConfigurationException;
import com.pb.spectrum.platform.server.config.api.notification.NotificationConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.core.job.JobDecorator;
import com.pb.spectrum.platform.server.runtime.core.job.JobProcess;
import com.pb.spectrum.platform.server.runtime.core.job.event.JobStateChangeEvent;
import com.pb.spectrum.platform.server.runtime.core.job.notification.NotificationEventListener;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionProvider;

import java.util.List;

/**
 * Registers notifications to the various pieces of the
 * job workflow
 */
public class NotificationDataflowDecorator implements JobDecorator
{
    private String jobId;

    private JobTransactionProvider jobTransactionProvider;

    private NotificationConfigurationProvider notificationConfigurationProvider;

    /**
     * decorate registers one listener per entry, so an empty list registers nothing. A null list
     * fails with a NullPointerException when the loop starts.
     */
    private List<NotificationDefinition> notificationDefinitions;

    /**
     * Not read here; each NotificationEventListener gets this same list reference.
     */
    private List<String> additionalDestinations;

    public NotificationDataflowDecorator(String jobId,
                                         JobTransactionProvider jobTransactionProvider,
                                         List<NotificationDefinition> notificationDefinitions,
                                         NotificationConfigurationProvider notificationConfigurationProvider,
                                         List<String> additionalDestinations)
    {
        this.jobId = jobId;
        this.jobTransactionProvider = jobTransactionProvider;
        this.notificationDefinitions = notificationDefinitions;
        this.notificationConfigurationProvider = notificationConfigurationProvider;
        this.additionalDestinations = additionalDestinations;
    }

    @Override
    public void decorate(JobProcess jobProcess)
    {
        //  Setup notifications
        try
        {
            for(NotificationDefinition notificationDefinition : notificationDefinitions)
            {
                // Setup event filter from event type
                List<EventType> eventTypes = notificationDefinition.getEventTypes();
                // A new composite per definition keeps one definition's event types from reaching
                // another definition's listener.
                CompositeEventFilter compositeEventFilter = new CompositeEventFilter();
                for(EventType eventType : eventTypes)
                {
                    // Example: a definition with two event types gives a composite holding two
                    // filters. How they combine is up to CompositeEventFilter.
                    EventFilter eventFilter = new EventTypeEventFilter(eventType);
                    compositeEventFilter.addEventFilter(eventFilter);
                }

                // Create listener chain and register with job process
                EventListener eventListener = new NotificationEventListener(jobId,
                                                                            jobTransactionProvider,
                                                                            notificationConfigurationProvider,
                                                                            notificationDefinition,
                                                                            additionalDestinations,
                                                                            jobProcess);
                // The listener is registered only for JobStateChangeEvent, and the wrapper passes
                // on only the events its filter accepts.
                jobProcess.registerListener(new FilteredEventListener(compositeEventFilter, eventListener), JobStateChangeEvent.class);
            }
        }
        catch (NotificationConfigurationException e)
        {
            // Rethrown unchecked because this decorate declares no checked exception. Listeners
            // registered for earlier definitions stay registered.
            throw new RuntimeException(e);
        }
    }
}
