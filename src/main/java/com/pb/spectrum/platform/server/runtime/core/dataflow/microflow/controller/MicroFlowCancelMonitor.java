package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller;

public interface MicroFlowCancelMonitor {

	/**
	 * Checks if micro flow processing should be cancelled
	 * 
	 * @return <true> if processing should be cancelled <false> otherwise
	 */
	boolean isCancelled();
}
