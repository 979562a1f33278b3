/*
 * A serializable map keyed by strings, with clone made public through the interface.
 */
package com.g1.dcg.stage;

import java.io.Serializable;
import java.util.Map;

public interface DataMap extends Map<String, Object>, Serializable, Cloneable
{
	Object clone();
}
