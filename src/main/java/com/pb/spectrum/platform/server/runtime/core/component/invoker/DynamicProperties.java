/*
 * Declares a single callback through which an implementer receives a Properties set.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker;

import java.util.Properties;

public interface DynamicProperties
{
	public void setDynamicProperties(Properties props);	
}
