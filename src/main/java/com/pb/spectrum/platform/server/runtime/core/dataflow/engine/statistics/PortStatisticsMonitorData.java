/*
 * Holds the timing and count figures for one window of a port's activity, updated by
 * PortStatisticsMonitor. Blocking time is measured by pairing a start timestamp, kept in
 * readBlockTimestamp or writeBlockTimestamp, with a finish call that adds the elapsed nanoseconds
 * to the running total. A zero timestamp means no blocking call is open. Fields are volatile so
 * that snapshot readers see the latest written values.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.statistics;

class PortStatisticsMonitorData {
    private volatile long startTimestamp = 0;

    private volatile long endTimestamp = 0;

    private volatile long readBlockTimestamp = 0;

    private volatile long writeBlockTimestamp = 0;

    private volatile long readBlockTime = 0;

    private volatile long writeBlockTime = 0;

    private volatile long successRecordCount = 0;

    private volatile long failRecordCount = 0;

    private volatile long malformedRecordCount = 0;

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public long getEndTimestamp() {
        return endTimestamp;
    }

    public long getReadBlockTime() {
        return readBlockTime;
    }

    public long getWriteBlockTime() {
        return writeBlockTime;
    }

    public long getSuccessRecordCount() {
        return successRecordCount;
    }

    public long getFailRecordCount() {
        return failRecordCount;
    }

    public long getMalformedRecordCount() {
        return malformedRecordCount;
    }

    void readStart(long timestamp, boolean started) {
        if (!started) {
            startTimestamp = timestamp;
        }
        // Only the first start of an open interval is kept, so overlapping starts are measured
        // from the earliest one.
        if (readBlockTimestamp == 0) {
            readBlockTimestamp = timestamp;
        }
    }

    void readFinish(long timestamp, boolean started) {
        if (!started) {
            startTimestamp = timestamp;
        }
        // Example: a start at 1,000 and a finish at 1,400 add 400 ns and reopen the slot; a finish
        // with no open start adds nothing.
        long delta = timestamp - readBlockTimestamp;
        if (readBlockTimestamp > 0) {
            readBlockTime += delta;
            readBlockTimestamp = 0;
        }
    }

    void writeStart(long timestamp, boolean started) {
        if (!started) {
            startTimestamp = timestamp;
        }
        if (writeBlockTimestamp == 0) {
            writeBlockTimestamp = timestamp;
        }
    }

    void writeFinish(long timestamp) {
        long delta = timestamp - writeBlockTimestamp;
        if (writeBlockTimestamp > 0) {
            writeBlockTime += delta;
            writeBlockTimestamp = 0;
        }
    }

    /**
     * Opens a new window at timestamp and drops any open blocking interval, so time before the
     * reset is not charged to the new window.
     */
    void reset(long timestamp) {
        startTimestamp = timestamp;
        endTimestamp = timestamp;
        readBlockTimestamp = 0;
        writeBlockTimestamp = 0;
        readBlockTime = 0;
        writeBlockTime = 0;
        successRecordCount = 0;
        failRecordCount = 0;
        malformedRecordCount = 0;
    }

    /**
     * Zeros everything, including the start and end timestamps, giving the state before any run.
     */
    void clear() {
        startTimestamp = 0;
        endTimestamp = 0;
        readBlockTimestamp = 0;
        writeBlockTimestamp = 0;
        readBlockTime = 0;
        writeBlockTime = 0;
        successRecordCount = 0;
        failRecordCount = 0;
        malformedRecordCount = 0;
    }

    /**
     * Closes the window at the current time and charges any still-open blocking interval up to it;
     * the open-interval timestamps are left in place.
     */
    void finish() {
        endTimestamp = System.nanoTime();
        if (readBlockTimestamp > 0) {
            readBlockTime += (endTimestamp - readBlockTimestamp);
        }
        if (writeBlockTimestamp > 0) {
            writeBlockTime += (endTimestamp - writeBlockTimestamp);
        }
    }

    void incrementCount(IncrementState state) {
        switch (state) {
            case Success:
                successRecordCount++;
                break;
            case Fail:
                failRecordCount++;
                break;
            case Malformed:
                malformedRecordCount++;
                break;
            case None:
            default:
                break;
        }
    }

    /**
     * Sum of all three outcome counts; None records are not included.
     */
    long getTotalCount() {
        return successRecordCount + failRecordCount + malformedRecordCount;
    }

    @Override
    public String toString() {
        return "{" +
                ", startTimestamp=" + startTimestamp +
                ", readBlockTimestamp=" + readBlockTimestamp +
                ", writeBlockTimestamp=" + writeBlockTimestamp +
                ", readBlockTime=" + readBlockTime +
                ", writeBlockTime=" + writeBlockTime +
                ", successRecordCount=" + successRecordCount +
                ", failRecordCount=" + failRecordCount +
                ", malformedRecordCount=" + malformedRecordCount +
                '}';
    }
}
