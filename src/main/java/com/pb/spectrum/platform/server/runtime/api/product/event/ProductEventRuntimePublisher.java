/*
 * The contract for publishing product events, with one method for plain dispatch and one for
 * synchronous dispatch that may throw any exception.
 */
package com.pb.spectrum.platform.server.runtime.api.product.event;

import com.pb.spectrum.platform.server.common.api.event.ProductEvent;

public interface ProductEventRuntimePublisher
{
	void dispatchEvent(ProductEvent productEvent);

	void dispatchSynchEvent(ProductEvent productEvent) throws Exception;
}
