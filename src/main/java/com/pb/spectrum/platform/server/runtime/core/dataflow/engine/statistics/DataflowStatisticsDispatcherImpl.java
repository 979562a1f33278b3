/*
 * Forwards each dispatch to every dispatcher in its list, in list order, passing the same state
 * and statistics; with an empty list it does nothing.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.statistics;

import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowProcessState;
import com.pb.spectrum.platform.server.runtime.api.dataflow.statistics.DataflowStatistics;

import java.util.ArrayList;
import java.util.List;

/**
 * Dispatch implementation which will dispatch to multiple dispatchers.
 */
public class DataflowStatisticsDispatcherImpl implements DataflowStatisticsDispatcher {
    private List<DataflowStatisticsDispatcher> dispatchers = new ArrayList<>();

    public void setDispatchers(List<DataflowStatisticsDispatcher> dispatchers) {
        // The given list is stored as is, not copied; a null list makes dispatch throw
        // NullPointerException.
        this.dispatchers = dispatchers;
    }

    @Override
    public void dispatch(DataflowProcessState state, DataflowStatistics statistics) {
        dispatchers.forEach(dispatcher -> {
            // An exception from one dispatcher stops the dispatchers after it from being called.
            dispatcher.dispatch(state, statistics);
        });
    }
}
