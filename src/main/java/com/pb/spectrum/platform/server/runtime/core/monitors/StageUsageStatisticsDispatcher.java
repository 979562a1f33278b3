/*
 * Converts a dataflow's statistics into a stage usage event and writes it to the performance log.
 * setPerformanceLogger must be called before dispatch.
 */
package com.pb.spectrum.platform.server.runtime.core.monitors;

import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowProcessState;
import com.pb.spectrum.platform.server.runtime.api.dataflow.statistics.DataflowStatistics;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.statistics.DataflowStatisticsDispatcher;

/**
 * Hands the final (cumulative) statistics of a dataflow to the performance log as a stage usage event.
 */
public class StageUsageStatisticsDispatcher implements DataflowStatisticsDispatcher
{
	/**
	 * One transformer instance serves every dispatch of this dispatcher.
	 */
	private DataflowStaticsToStageUsageEventTransformer transformer = new DataflowStaticsToStageUsageEventTransformer();
	private PerformanceLogger performanceLogger;

	public void setPerformanceLogger(PerformanceLogger performanceLogger)
	{
		this.performanceLogger = performanceLogger;
	}

	@Override
	public void dispatch(DataflowProcessState state, DataflowStatistics statistics)
	{
		// The event is built and logged on the calling thread, so the caller waits for the logger.
		performanceLogger.logEvent(transformer.convert(statistics));
	}
}
