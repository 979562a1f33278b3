/*
 * Takes performance values as name and object pairs through one method.
 */
package com.g1.dcg.stage.performance;

public interface PerformanceMonitor
{
	void addPerformanceValue(String name, Object value);
}
