package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller.impl;

import com.g1.dcg.stage.StageContext;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller.MicroFlowCancelMonitor;

/**
 * Monitors the Cancellation of a MicroFlow based on the enclosing stage.
 *
 */
public class MicroFlowCancelMonitorImpl implements MicroFlowCancelMonitor {

	// StageContext instance monitoring cancellation.
	private StageContext context;

	public MicroFlowCancelMonitorImpl(StageContext context)	{
		this.context = context;
	}

	public boolean isCancelled() {
		return context.isCancelled();
	}
}
