/*
 * Forwards every process-flow and activity state change event it receives to
 * ProcessFlowTransactionProvider, so the events are persisted wherever this listener is
 * registered. The provider must be set before the first event arrives. Each checked
 * ProcessFlowTransactionException is rethrown as an unchecked ProcessFlowRuntimeException that
 * wraps it, so the failure reaches whoever fired the event.
 */
package com.pb.spectrum.platform.server.runtime.core.processflow.impl;

import com.pb.spectrum.platform.server.runtime.api.processflow.ProcessFlowRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ActivityEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowListener;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowTransactionException;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowTransactionProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Provides pass-through access to {@link ProcessFlowTransactionProvider} for the purpose of registering a
 * {@link ProcessFlowTransactionProvider} as {@link ProcessFlowListener}.
 */
public class ProcessFlowStatusPersister implements ProcessFlowListener { 
    
	private static Logger logger = LoggerFactory.getLogger(ProcessFlowStatusPersister.class);
    
    private ProcessFlowTransactionProvider processFlowTransactionProvider;
    
    public void setProcessFlowTransactionProvider(ProcessFlowTransactionProvider provider) {
    	this.processFlowTransactionProvider = provider;
    }
    
	@Override
	public void activityStateChanged(ActivityEvent event) {
		logger.debug("activityStateChanged({})", event);
		try {
			// The activity event is passed on unchanged, and the provider decides what is stored.
			processFlowTransactionProvider.activityStateChanged(event);
		} catch (ProcessFlowTransactionException e) {
			throw new ProcessFlowRuntimeException(e);
		}
	}

	@Override
	public void processFlowStateChanged(ProcessFlowEvent event) {
		logger.debug("processFlowStateChanged({})", event);
		try {
			// Process flow events are forwarded the same way, so completion is persisted here as
			// well as being seen by other listeners.
			processFlowTransactionProvider.processFlowStateChanged(event);
		} catch (ProcessFlowTransactionException e) {
			throw new ProcessFlowRuntimeException(e);
		}
	}

}
