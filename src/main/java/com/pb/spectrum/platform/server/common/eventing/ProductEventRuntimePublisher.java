/*
 * Contract for an event bus: listeners are registered and unregistered per event class, and
 * fireEvent delivers an event to the matching ones.
 */
package com.pb.spectrum.platform.server.common.eventing;

public interface ProductEventRuntimePublisher
{
	void registerListener(EventListener<? extends Event> listener, Class<? extends Event> eventClass);

	void unregisterListener(EventListener<? extends Event> listener, Class<? extends Event> eventClass);

	void fireEvent(Event event);
}
