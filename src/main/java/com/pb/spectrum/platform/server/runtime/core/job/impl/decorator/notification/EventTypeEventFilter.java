package com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.notification;

import com.pb.spectrum.platform.server.common.eventing.Event;
import com.pb.spectrum.platform.server.common.eventing.EventFilter;
import com.pb.spectrum.platform.server.config.api.dataflow.EventType;
import com.pb.spectrum.platform.server.config.api.dataflow.Filter;
import com.pb.spectrum.platform.server.runtime.core.evaluator.Evaluator;
import com.pb.spectrum.platform.server.runtime.core.evaluator.EvaluatorFactory;
import com.pb.spectrum.platform.server.runtime.core.job.event.JobStateChangeEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Filters events to determine whether or not a notification
 * should be sent based on state and filter definition
 */
public class EventTypeEventFilter implements EventFilter
{
    /** Logger */
    private static Log log = LogFactory.getLog(EventTypeEventFilter.class);

    /** Status parameter for filter evaluation */
    private static final String STATUS_PARAM = "status";

    /** Comments parameter for filter evaluation */
    private static final String COMMENTS_PARAM = "comments";

    private static final String JOB_STARTED = "JobStarted";

    private static final String JOB_COMPLETED = "JobCompleted";

    /** EventType definition to apply */
    private EventType eventType;

    /**
     * Creates a new event type event filter with provided information
     *
     * @param eventType
     *          Event type to apply for this filter
     */
    public EventTypeEventFilter(EventType eventType)
    {
        this.eventType = eventType;
    }

    /**
     * Evaluates with the filter the provided event to determine whether or
     * not a notification should be sent
     *
     * @param event
     *          Event to be evaluated by the filter
     *
     * @return <code>true</code> if a notification should be sent
     */
    public boolean evaluate(Event event)
    {
        if(event instanceof JobStateChangeEvent)
        {
            JobStateChangeEvent jsce = (JobStateChangeEvent)event;

            // See if we have a matching start event
            if(eventType.getName().equals(JOB_STARTED) && jsce.isStartEvent())
            {
                // Start event, see if we have filters, if so then apply, otherwise send notification
                if(eventType.getFilters() != null && eventType.getFilters().size() > 0)
                {
                    List<Filter> filters = eventType.getFilters();
                    for(Filter filter : filters)
                    {
                        if(evaluateFilter(jsce, filter))
                        {
                            if(log.isTraceEnabled())
                            {
                                log.trace("Found matching filter");
                            }

                            return true;
                        }
                    }

                    if(log.isTraceEnabled())
                    {
                        log.trace("No filters match status");
                    }

                    return false;
                }
                else
                {
                    if(log.isTraceEnabled())
                    {
                        log.trace("No filters to evaluate");
                    }
                    return true;
                }
            }

            // See if we have a matching end event
            if(eventType.getName().equals(JOB_COMPLETED) && jsce.getState().isDead())
            {
                // End event, see if we have filters, if so then apply, otherwise send notification
                if(eventType.getFilters() != null && eventType.getFilters().size() > 0)
                {
                    List<Filter> filters = eventType.getFilters();
                    for(Filter filter : filters)
                    {
                        if(evaluateFilter(jsce, filter))
                        {
                            if(log.isTraceEnabled())
                            {
                                log.trace("Found matching filter");
                            }

                            return true;
                        }
                    }

                    if(log.isTraceEnabled())
                    {
                        log.trace("No filters match status");
                    }

                    return false;
                }
                else
                {
                    if(log.isTraceEnabled())
                    {
                        log.trace("No filters to evaluate");
                    }
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Evaluates an expression filter based on the JobStateChangeEvent provided
     *
     * @param event
     *          JobStateChangeEvent for retrieval of values
     * @return <code>true</code> if the filter passes and notification should
     *           be sent
     */
    private boolean evaluateFilter(JobStateChangeEvent event, Filter filter)
    {
        // Build context for expression evaluation
        Map context = new HashMap();
        context.put(STATUS_PARAM, event.getState().toString().toLowerCase());

        if(event.getState().isDead())
        {
            context.put(COMMENTS_PARAM, event.getComments());
        }

        // Evaluate expression and return result
        Evaluator evaluator;
        try
        {
            evaluator = EvaluatorFactory.getEvaluator(filter.getFilterExpression());
            @SuppressWarnings("unchecked")
            Boolean result = (Boolean)evaluator.evaluate(context);
            evaluator.close();

            return result;
        }
        catch (Exception e)
        {
            if(log.isTraceEnabled())
            {
                log.trace("Error evaluating filter expression: " + e.getMessage(), e);
            }

            return false;
        }
    }
}
