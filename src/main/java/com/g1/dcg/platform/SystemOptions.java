/*
 * Exposes a map of serializable values keyed by option name.
 */
package com.g1.dcg.platform;

import java.io.Serializable;
import java.util.Map;

public interface SystemOptions
{
	Map<String, Serializable> getSystemOptions();
}
