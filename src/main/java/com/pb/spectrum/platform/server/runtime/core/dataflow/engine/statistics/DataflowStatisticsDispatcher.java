package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.statistics;

import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowProcessState;
import com.pb.spectrum.platform.server.runtime.api.dataflow.statistics.DataflowStatistics;

import org.springframework.messaging.handler.annotation.Header;

/**
 * Interface for a dataflow statistics dispatcher.
 * <p>
 * Dispatches the given dataflow statistics data.
 * </p>
 */
public interface DataflowStatisticsDispatcher {
    void dispatch(@Header("state") DataflowProcessState state,
                  DataflowStatistics dataflowStatistics);
}
