package com.g1.dcg.platform.context;

/**
 * A named child context holding beans a stage can look up.
 */
public interface ContextResource
{
	void remove();
}
