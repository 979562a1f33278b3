/*
 * Forwards file resources reported during a run to the status runtime manager, recording them
 * under the process id fixed at construction. ProcessFlowBuilder creates one per built flow and
 * registers it on that flow as its ClientFileHandler.
 */
package com.pb.spectrum.platform.server.runtime.core.processflow.impl;

import com.pb.spectrum.platform.server.runtime.core.processflow.ClientFileHandler;
import com.pb.spectrum.platform.server.runtime.core.processflow.status.ProcessFlowStatusRuntimeManager;
import com.pb.spectrum.platform.server.runtime.executors.api.job.FileResource;

import java.util.Collection;

public class ClientFileHandlerImpl implements ClientFileHandler {

	private ProcessFlowStatusRuntimeManager processFlowStatusRuntimeManager;
	private String processId;
	
	ClientFileHandlerImpl(String processId, ProcessFlowStatusRuntimeManager statusMgr){
		this.processId = processId;
		this.processFlowStatusRuntimeManager = statusMgr;
	}
	
	/**
	 * Replaces the manager that later registerFileResources calls report to; the process id stays
	 * unchanged.
	 */
	public void setProcessFlowStatusRuntimeManager(ProcessFlowStatusRuntimeManager runtimeManager) {
		this.processFlowStatusRuntimeManager = runtimeManager;
	}
	
	@Override
	public void registerFileResources(Collection<FileResource> files) {
		// A null collection is ignored, while an empty one is still passed on to the manager.
		if (files != null)
			processFlowStatusRuntimeManager.addFileResources(processId, files);
	}
}
