/*
 * Listens for state changes on a decorated dataflow process and sends statistics snapshots to two
 * optional dispatchers, one for current statistics and one for cumulative statistics. decorate
 * must run first, because handleEvent returns at once while process is null; inspection runs are
 * skipped entirely. On a start event a current snapshot is dispatched, and for a top-level batch
 * flow a timer also sends current snapshots every five seconds after an initial five-second delay.
 * On a terminal state the timer is cancelled. For a top-level flow, final statistics are then
 * fixed and sent to both dispatchers with one shared timestamp.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.statistics;

import com.pb.spectrum.platform.server.common.eventing.Event;
import com.pb.spectrum.platform.server.common.eventing.EventListener;
import com.pb.spectrum.platform.server.runtime.api.dataflow.statistics.DataflowStatistics;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowDecorator;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.event.DataflowStateChangeEvent;
import com.pb.spectrum.platform.server.runtime.core.license.RunMode;

import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decorates a {@link DataflowProcess} adding statistics monitoring support.
 * <p/>
 * This decorator is responsible for sending statistics updates to the dispatchers.
 */
public class DataflowStatisticsDecorator implements DataflowDecorator, EventListener {

    private static final Logger logger = LoggerFactory.getLogger(DataflowStatisticsDecorator.class);

    // Time delay in milliseconds between consecutive dispatch statistics messages.
    private static final long DISPATCH_DELAY_MS = 5000L; // 5 seconds.

    /**
     * Either dispatcher may be null, and every dispatch site checks for that before sending.
     */
    private DataflowStatisticsDispatcher cumulativeDispatcher;
    private DataflowStatisticsDispatcher currentDispatcher;

    private DataflowProcess process;
    /**
     * Created only for top-level batch flows and otherwise left null, which is why the
     * terminal-state branch checks it before cancelling.
     */
    private Timer timer;

    public DataflowStatisticsDecorator(DataflowStatisticsDispatcher cumulativeDispatcher,
                                       DataflowStatisticsDispatcher currentDispatcher) {
        this.cumulativeDispatcher = cumulativeDispatcher;
        this.currentDispatcher = currentDispatcher;
    }


    @Override
    public void decorate(DataflowProcess dataflowProcess) {
        this.process = dataflowProcess;

        dataflowProcess.registerListener(this, DataflowStateChangeEvent.class);
    }

    @Override
    public void handleEvent(Event event) {
        // If the dataflow process run mode is "INSPECTION" then skip dispatching statistics.
        if (process == null || RunMode.INSPECTION.equals(process.getDataflow().getRunMode())) {
            return;
        }

        if (event instanceof DataflowStateChangeEvent) {
            DataflowStateChangeEvent stateChangeEvent = (DataflowStateChangeEvent) event;
            if (stateChangeEvent.isStartEvent()) {
                logger.debug("Dataflow started: {}", event);
                // The run mode comes from the event's own process, which may be a subflow, while
                // the inspection check above reads the decorated process.
                RunMode runMode = stateChangeEvent.getProcess().getDataflow().getRunMode();
                if (isTopLevelFlow(stateChangeEvent) && runMode.equals(RunMode.BATCH)) {
                    // Launch a timer to fire statistics updates.
                    timer = new Timer();
                    // new Timer() starts a background non-daemon thread that runs the task
                    // repeatedly until cancel is called.
                    timer.schedule(new StatisticsDispatchTimer(), DISPATCH_DELAY_MS, DISPATCH_DELAY_MS);
                }

                // Dispatch initial current statistics monitor state at a STARTING state.
                DataflowStatisticsMonitor stats = process.getDataflow().getStatisticsMonitor();
                // The start snapshot goes only to the current dispatcher, and it is sent for
                // subflows and non-batch runs as well.
                DataflowStatistics currentStatistics = stats.getCurrentStatistics(System.nanoTime());
                currentStatistics.setRunMode(runMode.toString());
                logger.debug("Current statistics(DataflowStartedEvent): {}", currentStatistics.getTimestamp());
                if (currentDispatcher != null) {
                    currentDispatcher.dispatch(stateChangeEvent.getState(), currentStatistics);
                }

            } else if (stateChangeEvent.getState().isDead()) {
                logger.debug("Dataflow completed: {}", event);
                // Cancel the timer as we are done now.
                if (timer != null) {
                    // Stops any further scheduled runs; a run already in progress may still
                    // finish.
                    timer.cancel();
                }

                if (isTopLevelFlow(stateChangeEvent)) {
                    // Dispatch final cumulative and current statistics monitor state.
                    DataflowStatisticsMonitor stats = process.getDataflow().getStatisticsMonitor();

                    // Set the final statistics in the monitor.
                    stats.setFinalStatistics();

                    // Get the final statistics.
                    long timestamp = System.nanoTime();
                    // The one timestamp, taken after setFinalStatistics, is shared by both final
                    // snapshots so that the current and cumulative figures match.
                    if (currentDispatcher != null) {
                        DataflowStatistics currentStatistics = stats.getCurrentStatistics(timestamp);
                        logger.debug("Current statistics(DataflowCompletedEvent): {}", currentStatistics.getTimestamp());
                        currentDispatcher.dispatch(stateChangeEvent.getState(), currentStatistics);
                    }

                    if (cumulativeDispatcher != null) {
                        DataflowStatistics cumulativeStatistics = stats.getCumulativeStatistics(timestamp);
                        logger.debug("Cumulative statistics(DataflowCompletedEvent): {}",
                                cumulativeStatistics.getTimestamp());
                        cumulativeDispatcher.dispatch(stateChangeEvent.getState(), cumulativeStatistics);
                    }
                }
            }
        }
    }

    private boolean isTopLevelFlow(DataflowStateChangeEvent event) {
        // A process with no parent dataflow is the top-level flow; subflow processes have a
        // parent.
        return event.getProcess().getParentDataflow() == null;
    }

    /**
     * Runs on the timer thread and reads the process state and its monitor while the dataflow
     * keeps running on its own threads.
     */
    private final class StatisticsDispatchTimer extends TimerTask {
        @Override
        public void run() {
            // Dispatch current statistics monitor state to the current dispatcher.
            if (currentDispatcher != null) {
                DataflowStatistics currentStatistics = process.getDataflow().getStatisticsMonitor().
                        getCurrentStatistics(System.nanoTime());
                logger.debug("Current statistics(Timer): {}", currentStatistics.getTimestamp());
                currentDispatcher.dispatch(process.getState(), currentStatistics);
            }
        }
    }
}
