/*
 * Keeps listener registrations in a copy-on-write list and delivers event payloads to them.
 * Registering and unregistering lock the list, so the duplicate check and the add happen as one
 * step. Dispatch walks a snapshot of the list without locking, so a listener added during a
 * dispatch is not called by that dispatch. newProductEvent wraps a payload, and dispatch unwraps
 * it again before calling the listeners.
 */
package com.pb.spectrum.platform.server.common.product.event;

import com.pb.spectrum.api.event.ProductEventException;
import com.pb.spectrum.api.event.ProductEventListener;
import com.pb.spectrum.platform.server.common.api.event.ProductEvent;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The listeners of product events, by event class. An event is delivered to every listener registered for its
 * class or a superclass of it, in registration order; all listeners are called even when some fail.
 */
public class ProductEventSupport
{
	private final List<Registration> registrations = new CopyOnWriteArrayList<>();

	public void registerListener(Class<? extends Serializable> eventClass, ProductEventListener listener)
	{
		if (eventClass == null || listener == null)
		{
			throw new IllegalArgumentException("event class and listener are required");
		}
		synchronized (registrations)
		{
			for (Registration registration : registrations)
			{
				// Listener and class are compared by identity. The same listener registered twice
				// for one class is kept once, but registering it under a second class adds another
				// entry, so one event may reach it twice.
				if (registration.eventClass == eventClass && registration.listener == listener)
				{
					return;
				}
			}
			registrations.add(new Registration(eventClass, listener));
		}
	}

	public void unregisterListener(Class<? extends Serializable> eventClass, ProductEventListener listener)
	{
		synchronized (registrations)
		{
			// Matches by identity as registration does; a pair that was never registered is
			// ignored.
			registrations.removeIf(r -> r.eventClass == eventClass && r.listener == listener);
		}
	}

	public ProductEvent newProductEvent(Serializable event) throws IOException
	{
		if (event == null)
		{
			throw new IOException("No event");
		}
		return new ProductEvent(event);
	}

	/**
	 * @throws ProductEventException carrying the listeners' failures, when any failed
	 */
	public void dispatch(ProductEvent productEvent) throws ProductEventException
	{
		Serializable event = productEvent.getEvent();
		// Failures are gathered instead of thrown, so a failing listener does not keep the later
		// ones from being called.
		List<Exception> failures = new ArrayList<>();
		for (Registration registration : registrations)
		{
			if (matches(registration.eventClass, event))
			{
				try
				{
					registration.listener.handleEvent(event);
				}
				catch (Exception e)
				{
					failures.add(e);
				}
			}
		}
		if (!failures.isEmpty())
		{
			throw new ProductEventException(failures);
		}
	}

	private static boolean matches(Class<?> eventClass, Serializable event)
	{
		if (eventClass.isInstance(event))
		{
			return true;
		}
		// Walks the superclass chain comparing class names, so a registration whose class was
		// loaded by another class loader still matches an event of a class with the same name.
		// Interfaces are not visited by this walk; they match only through isInstance above.
		for (Class<?> c = event.getClass(); c != null; c = c.getSuperclass())
		{
			if (c.getName().equals(eventClass.getName()))
			{
				return true;
			}
		}
		return false;
	}

	private static final class Registration
	{
		private final Class<? extends Serializable> eventClass;
		private final ProductEventListener listener;

		private Registration(Class<? extends Serializable> eventClass, ProductEventListener listener)
		{
			this.eventClass = eventClass;
			this.listener = listener;
		}
	}
}
