/*
 * Combines filters with a logical OR: evaluate tries them in the order added and stops at the
 * first that accepts, and with no filters added it rejects every event.
 */
package com.pb.spectrum.platform.server.common.eventing;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Accepts an event when any of its filters accepts it.
 */
public class CompositeEventFilter implements EventFilter
{
	/**
	 * Copy-on-write lets filters be added while another thread is iterating in evaluate.
	 */
	private final List<EventFilter> filters = new CopyOnWriteArrayList<>();

	public void addEventFilter(EventFilter filter)
	{
		filters.add(filter);
	}

	@Override
	public boolean evaluate(Event event)
	{
		for (EventFilter filter : filters)
		{
			if (filter.evaluate(event))
			{
				return true;
			}
		}
		return false;
	}
}
