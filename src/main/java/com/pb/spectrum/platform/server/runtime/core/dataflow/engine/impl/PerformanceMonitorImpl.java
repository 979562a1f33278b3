/*
 * No-op PerformanceMonitor shared through one static instance; every value passed to it is
 * ignored.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.g1.dcg.stage.performance.PerformanceMonitor;

public class PerformanceMonitorImpl implements PerformanceMonitor {

	private static PerformanceMonitor instance = new PerformanceMonitorImpl();
	
	/**
	 * Package-private accessor to the instance created when the class loads.
	 */
	static PerformanceMonitor getInstance() {
		return instance;
	}
	
	@Override
	public void addPerformanceValue(String name, Object value) {
		// values are discarded
	}

}
