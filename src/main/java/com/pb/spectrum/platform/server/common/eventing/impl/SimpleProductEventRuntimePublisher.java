/*
 * Keeps one shared list of listener and event class registrations; register and unregister change
 * it under a lock, while fireEvent reads it without locking. fireEvent first collects the matching
 * listeners into a separate list and only then calls them, so a registration added or removed by a
 * listener during delivery takes effect from the next event on.
 */
package com.pb.spectrum.platform.server.common.eventing.impl;

import com.pb.spectrum.platform.server.common.eventing.Event;
import com.pb.spectrum.platform.server.common.eventing.EventListener;
import com.pb.spectrum.platform.server.common.eventing.ProductEventRuntimePublisher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In-process event bus: listeners are registered per event class and called synchronously, in registration
 * order, on the thread that fires the event. A listener registered for a class also receives events of its
 * subclasses. A listener's exception is logged and does not stop delivery to the others.
 */
public class SimpleProductEventRuntimePublisher implements ProductEventRuntimePublisher
{
	private static final Logger logger = LoggerFactory.getLogger(SimpleProductEventRuntimePublisher.class);

	private final List<Registration> registrations = new CopyOnWriteArrayList<>();

	@Override
	public void registerListener(EventListener<? extends Event> listener, Class<? extends Event> eventClass)
	{
		if (listener == null || eventClass == null)
		{
			throw new IllegalArgumentException("listener and event class are required");
		}
		// The lock makes the duplicate scan and the add a single step; without it two threads
		// could both miss the pair and add it twice.
		synchronized (registrations)
		{
			for (Registration registration : registrations)
			{
				// Both parts compare by reference, so registering the same pair again does
				// nothing, while one listener registered for two classes gets two entries.
				if (registration.listener == listener && registration.eventClass == eventClass)
				{
					return;
				}
			}
			registrations.add(new Registration(listener, eventClass));
		}
	}

	@Override
	public void unregisterListener(EventListener<? extends Event> listener, Class<? extends Event> eventClass)
	{
		synchronized (registrations)
		{
			// Removes only the given pair, leaving the listener's registrations for other classes
			// in place; an unknown pair changes nothing.
			registrations.removeIf(r -> r.listener == listener && r.eventClass == eventClass);
		}
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void fireEvent(Event event)
	{
		if (event == null)
		{
			// A null event is dropped without calling any listener.
			return;
		}
		List<EventListener> targets = new ArrayList<>();
		// An identity set means a listener is called at most once per event: registered for both
		// Event and SynchEvent, it matches twice on a SynchEvent subclass instance but is called
		// once, at the position of its earlier registration.
		Set<EventListener> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		for (Registration registration : registrations)
		{
			if (registration.eventClass.isInstance(event) && seen.add(registration.listener))
			{
				targets.add(registration.listener);
			}
		}
		for (EventListener listener : targets)
		{
			try
			{
				listener.handleEvent(event);
			}
			catch (Exception e)
			{
				// Per-listener catch keeps one failure from skipping the rest; an Exception is
				// logged, not rethrown, but an Error is not caught.
				logger.error("Event listener " + listener.getClass().getName() + " failed on event " + event, e);
			}
		}
	}

	private static final class Registration
	{
		private final EventListener<? extends Event> listener;
		private final Class<? extends Event> eventClass;

		private Registration(EventListener<? extends Event> listener, Class<? extends Event> eventClass)
		{
			this.listener = listener;
			this.eventClass = eventClass;
		}
	}
}
