/*
 * Callback given one Serializable event; it may throw any exception.
 */
package com.pb.spectrum.api.event;

import java.io.Serializable;

public interface ProductEventListener
{
	void handleEvent(Serializable event) throws Exception;
}
