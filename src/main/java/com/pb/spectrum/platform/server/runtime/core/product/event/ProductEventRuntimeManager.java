/*
 * Combines the runtime publishing and product event manager contracts into one type, declaring
 * nothing further.
 */
package com.pb.spectrum.platform.server.runtime.core.product.event;

import com.pb.spectrum.api.event.ProductEventManager;
import com.pb.spectrum.platform.server.runtime.api.product.event.ProductEventRuntimePublisher;

public interface ProductEventRuntimeManager extends ProductEventRuntimePublisher, ProductEventManager{

}
