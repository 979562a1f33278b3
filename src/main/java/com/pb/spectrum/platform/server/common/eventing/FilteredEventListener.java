/*
 * Puts a filter in front of a listener: handleEvent evaluates the filter and forwards the event
 * only when it is accepted, otherwise dropping it silently.
 */
package com.pb.spectrum.platform.server.common.eventing;

/**
 * Passes to its listener only the events its filter accepts.
 */
public class FilteredEventListener implements EventListener<Event>
{
	private final EventFilter filter;
	private final EventListener<Event> listener;

	@SuppressWarnings("unchecked")
	public FilteredEventListener(EventFilter filter, EventListener<? extends Event> listener)
	{
		this.filter = filter;
		// The unchecked cast lets any listener be called with a plain Event, so the filter must
		// admit only events of the type the listener handles, or the call fails with
		// ClassCastException.
		this.listener = (EventListener<Event>) listener;
	}

	@Override
	public void handleEvent(Event event)
	{
		if (filter.evaluate(event))
		{
			listener.handleEvent(event);
		}
	}
}
