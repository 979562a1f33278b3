/*
 * Tracks timing and record counts for one port of a stage using two PortStatisticsMonitorData
 * copies: a cumulative one for the whole run, and a current one that getCurrentStatistics
 * snapshots and then resets, so each poll reports only the interval since the previous poll. The
 * port proxies drive it: readStart/readFinish and writeStart/writeFinish bracket each blocking
 * call, incrementCount records each record's outcome, and finish marks the end of data once. The
 * first completed read or first write start sets started and notifies the stage monitor. Updates
 * share the read lock, while getCurrentStatistics takes the write lock so its snapshot and reset
 * cannot interleave with them.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.statistics;

import com.g1.dcg.stage.performance.PerformanceMonitorUtils;
import com.pb.spectrum.platform.server.runtime.api.dataflow.statistics.PortStatistics;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortStatisticsMonitor {
    private static final Logger logger = LoggerFactory.getLogger(PortStatisticsMonitor.class);
    private static final String TOTAL_PROCESSING_TIME = "totalProcessingTime";
    private String portId;

    private String portName;

    private PortStatistics.PortType portType;

    private String channelId;

    private StageMonitor stageMonitor;

    /**
     * Extra stage monitors that are started along with stageMonitor when the port's first read
     * completes; writeStart does not start them.
     */
    private List<StageMonitor> aggregateStageMonitors = new ArrayList<>();

    /**
     * Totals since initialize or clear; polling never resets this copy.
     */
    private PortStatisticsMonitorData cumulativeData = new PortStatisticsMonitorData();

    /**
     * Interval totals since the last getCurrentStatistics call, which resets this copy at the poll
     * timestamp.
     */
    private PortStatisticsMonitorData currentData = new PortStatisticsMonitorData();

    /**
     * Set by the first readFinish or writeStart and passed into the data objects, so only those
     * first calls overwrite their start timestamp.
     */
    private boolean started = false;

    /**
     * Guards finish so the end timestamp is recorded once, even when both end of input and close
     * reach it.
     */
    private boolean stopped = false;

    /**
     * The read lock is shared by all updating calls, so they can run in parallel; only
     * getCurrentStatistics takes the exclusive write lock.
     */
    private ReadWriteLock readWriteLock = new ReentrantReadWriteLock();

    public PortStatisticsMonitor(String portId,
                                 String portName,
                                 PortStatistics.PortType portType,
                                 String channelId,
                                 StageMonitor stageMonitor) {
        assert (stageMonitor != null) : "stageMonitor cannot be null";
        this.portId = portId;
        this.portName = portName;
        this.portType = portType;
        this.channelId = channelId;
        this.stageMonitor = stageMonitor;
    }

    /**
     * Returns the monitor to its unstarted state with all timestamps and counts zeroed; initialize
     * instead stamps both copies with the current time and leaves started and stopped unchanged.
     */
    public void clear() {
        started = false;
        stopped = false;
        cumulativeData.clear();
        currentData.clear();
    }

    void initialize() {
        long now = System.nanoTime();
        cumulativeData.reset(now);
        currentData.reset(now);
    }

    void addAggregateStageMonitor(StageMonitor stageMonitor) {
        assert (stageMonitor != null) : "stageMonitor cannot be null";
        aggregateStageMonitors.add(stageMonitor);
    }

    /**
     * Starts a new polling interval at timestamp; only currentData is touched, so the cumulative
     * totals keep growing.
     */
    private void reset(long timestamp) {
        logger.debug("reset({})", timestamp);
        currentData.reset(timestamp);
    }

    void finish() {
        if (!stopped) {
            cumulativeData.finish();
            currentData.finish();
            stopped = true;
        }
    }

    /**
     * Marks the start of a blocking read; before the first read completes, started is false, so
     * the data objects take this as a provisional start time that readFinish then overwrites.
     */
    void readStart(long timestamp) {
        Lock lock = readWriteLock.readLock();
        try {
            lock.lock();
            cumulativeData.readStart(timestamp, started);
            currentData.readStart(timestamp, started);
        } finally {
            lock.unlock();
        }
    }

    void readFinish(long timestamp) {
        Lock lock = readWriteLock.readLock();
        try {
            lock.lock();
            // Example: the first read starts at 100 and returns at 150; started is false in both
            // calls, so startTimestamp ends as 150 and the stage monitors are told the stage has
            // started.
            if (!started) {
                logger.debug("Starting stage from read: {} -> {}", getPortName(), stageMonitor.getStageName());
                stageMonitor.start(this);
                aggregateStageMonitors.forEach(stageMonitor -> stageMonitor.start(this));
            }
            cumulativeData.readFinish(timestamp, started);
            currentData.readFinish(timestamp, started);
            // Set only after the data objects have seen the old value, so the first call still
            // updates their start timestamp.
            started = true;
        } finally {
            lock.unlock();
        }
    }

    /**
     * A write can also start the stage when the port is written before any read completes; here
     * only stageMonitor is notified, not the aggregate monitors.
     */
    void writeStart(long timestamp) {
        Lock lock = readWriteLock.readLock();
        try {
            lock.lock();
            if (!started) {
                stageMonitor.start(this);
            }
            cumulativeData.writeStart(timestamp, started);
            currentData.writeStart(timestamp, started);
            started = true;
        } finally {
            lock.unlock();
        }
    }

    void writeFinish(long timestamp) {
        Lock lock = readWriteLock.readLock();
        try {
            lock.lock();
            cumulativeData.writeFinish(timestamp);
            currentData.writeFinish(timestamp);
        } finally {
            lock.unlock();
        }
    }

    void incrementCount(IncrementState state) {
        cumulativeData.incrementCount(state);
        currentData.incrementCount(state);
    }

    /**
     * Sum of the success, fail and malformed counts in the cumulative data.
     */
    long getCumulativeCount() {
        return cumulativeData.getTotalCount();
    }

    public String getPortId() {
        return portId;
    }

    public String getPortName() {
        return portName;
    }

    public PortStatistics.PortType getPortType() {
        return portType;
    }

    public String getChannelId() {
        return channelId;
    }

    PortStatistics getCumulativeStatistics(long timestamp) {
        Lock lock = readWriteLock.readLock();
        try {
            lock.lock();
            // delta uses endTimestamp, which only reset and finish set; while delta is zero or
            // negative, for example before finish moves the end past the start, the rate stays 0.
            long delta = cumulativeData.getEndTimestamp() - cumulativeData.getStartTimestamp();
            PortStatistics portStatistics = new PortStatistics(portId,
                    portName,
                    portType,
                    channelId,
                    cumulativeData.getStartTimestamp(),
                    cumulativeData.getEndTimestamp(),
                    stageMonitor.isTerminatingStage(),
                    cumulativeData.getReadBlockTime(),
                    cumulativeData.getWriteBlockTime(),
                    cumulativeData.getSuccessRecordCount(),
                    cumulativeData.getFailRecordCount(),
                    cumulativeData.getMalformedRecordCount(),
                    started,
                    stopped);
            portStatistics.setSuccessRecordCount(cumulativeData.getSuccessRecordCount());
            portStatistics.setFailRecordCount(cumulativeData.getFailRecordCount());
            portStatistics.setMalformedRecordCount(cumulativeData.getMalformedRecordCount());
            // Seconds are derived in long arithmetic before the float cast: 500 records over delta
            // 2,000,000,000 ns gives 1e9 * 500 / 2e9 = 250, and any fraction is dropped by the
            // integer division.
            float recordsPerSecond = (delta > 0) ? (float) (1000L * 1000L * 1000L * getCumulativeCount() / delta) : 0;
            portStatistics.setRecordsPerSecond(recordsPerSecond);

            return portStatistics;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Reports the interval from the previous poll to timestamp and then starts a new interval. It
     * takes the write lock so that no update lands between the snapshot and the reset.
     */
    PortStatistics getCurrentStatistics(long timestamp) {
        Lock lock = readWriteLock.writeLock();
        try {
            lock.lock();
            if (started) {
                // Processing time is the elapsed time since the cumulative start, less all read
                // and write blocking time, and is logged in whole seconds.
                long cumulativeBlockTime = cumulativeData.getReadBlockTime() + cumulativeData.getWriteBlockTime();
                long totalProcessingTime = timestamp - cumulativeData.getStartTimestamp() - cumulativeBlockTime;

                logger.debug("totalProcessingTime: " + totalProcessingTime / 1000l / 1000l / 1000l);
                try {
                    PerformanceMonitorUtils.convertProcessingTime(totalProcessingTime);
                } catch (IllegalArgumentException __) {
                    // TODO: review this catch statement
                }
            }
            // Start, end and block times come from the current interval, but the record counts
            // passed here are cumulative.
            PortStatistics portStatistics = new PortStatistics(portId,
                    portName,
                    portType,
                    channelId,
                    currentData.getStartTimestamp(),
                    timestamp,
                    stageMonitor.isTerminatingStage(),
                    currentData.getReadBlockTime(),
                    currentData.getWriteBlockTime(),
                    cumulativeData.getSuccessRecordCount(),
                    cumulativeData.getFailRecordCount(),
                    cumulativeData.getMalformedRecordCount(),
                    started,
                    stopped);
            logger.debug("getCurrentStatistics({}) - {}", timestamp, currentData.getStartTimestamp());
            // The rate uses the interval's own counts: 30 records over 3,000,000,000 ns gives 10
            // per second. When the interval is zero or negative, no rate is set.
            long currentDelta = timestamp - currentData.getStartTimestamp();
            if (currentDelta > 0) {
                float recordsPerSecond = (float) (1000L * 1000L * 1000L * (currentData.getSuccessRecordCount()
                        + currentData.getFailRecordCount()
                        + currentData.getMalformedRecordCount()) / currentDelta);
                portStatistics.setRecordsPerSecond(recordsPerSecond);
            }
            // Must follow the snapshot so the reported interval is complete before its data is
            // zeroed.
            reset(timestamp);
            return portStatistics;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public String toString() {
        return "PortStatisticsMonitor{" +
                "portId='" + portId + '\'' +
                ", portName='" + portName + '\'' +
                ", portType=" + portType +
                ", channelId='" + channelId + '\'' +
                ", started=" + started +
                ", stopped=" + stopped +
                ", cumulativeData=" + cumulativeData +
                ", currentData=" + currentData +
                '}';
    }

    /**
     * The error port is recognized purely by its name; the output proxy counts every record
     * written to it as malformed.
     */
    boolean isErrorPort() {
        return portName.equals("error_port");
    }
}
