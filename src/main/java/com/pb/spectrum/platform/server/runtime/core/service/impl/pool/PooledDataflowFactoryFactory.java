/*
 * Builds per-service pooled-process factories that all share the one DataflowRuntimeManager
 * injected here; set the manager before createFactory, or each factory receives null.
 */
package com.pb.spectrum.platform.server.runtime.core.service.impl.pool;

import com.pb.spectrum.platform.server.runtime.core.dataflow.DataflowRuntimeManager;

public class PooledDataflowFactoryFactory {
	
	private DataflowRuntimeManager dataflowRuntimeManager;
	
	public void setDataflowRuntimeManager(DataflowRuntimeManager dfMgr) {
		this.dataflowRuntimeManager = dfMgr;
	}
	
	public PooledDataflowProcessFactory createFactory() {
		PooledDataflowProcessFactory factory = new PooledDataflowProcessFactory();
		factory.setDataflowRuntimeManager(dataflowRuntimeManager);
		return factory;
	}
	
}
