/*
 * Contract for sending Serializable events to listeners that are registered and unregistered per
 * event class, by class and listener together.
 */
package com.pb.spectrum.api.event;

import java.io.IOException;
import java.io.Serializable;

public interface ProductEventManager
{
	void dispatch(Serializable event) throws IOException;

	void registerListener(Class<? extends Serializable> eventClass, ProductEventListener listener);

	void unregisterListener(Class<? extends Serializable> eventClass, ProductEventListener listener);
}
