package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.error;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.runtime.core.license.RunMode;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Date;

/**
 * Encapsulates error properties.
 */
public class DataflowError implements Serializable, Cloneable {

    private String dataflow;
    private RunMode runMode;
    private String thrower;
    private Throwable error;
    private DataMap lastDataRead;
    private Date timestamp = new Date();

    /**
     * Constructor.
     */
    public DataflowError() {
    }

    /**
     * Constructor.
     *
     * @param dataflow Dataflow which failed
     * @param runMode  Dataflow's run mode
     * @param thrower  Stage throwing the exception
     * @param error    Actual exception thrown
     * @param lastReadData Last record read from the input port, if applicable
     */
    public DataflowError(String dataflow, RunMode runMode, String thrower, Throwable error, DataMap lastReadData) {
        setDataflow(dataflow);
        setRunMode(runMode);
        setThrower(thrower);
        setError(error);
        setLastDataRead(lastReadData);
    }

    /**
     * @return Dataflow which failed
     */
    public String getDataflow() {
        return dataflow;
    }

    /**
     * @param dataflow Dataflow which failed
     */
    public void setDataflow(String dataflow) {
        this.dataflow = dataflow;
    }

    /**
     * @param type Dataflow's run mode
     */
    public void setRunMode(RunMode type) {
        runMode = type;
    }

    /**
     * @return Dataflow's run mode
     */
    public RunMode getRunMode() {
        return runMode;
    }

    /**
     * @return Stage throwing the exception
     */
    public String getThrower() {
        return thrower;
    }

    /**
     * @param thrower Stage throwing the exception
     */
    public void setThrower(String thrower) {
        this.thrower = thrower;
    }

    /**
     * @return Actual exception thrown
     */
    public Throwable getError() {
        return error;
    }

    /**
     * @param error Actual exception thrown
     */
    public void setError(Throwable error) {
        this.error = error;
    }

    /**
     * @return Last record read from the input port, if available.
     */
    public DataMap getLastReadData() {
        return lastDataRead;
    }

    /**
     * @param data Last record read from the input port, if applicable.
     */
    public void setLastDataRead(DataMap data) {
        lastDataRead = data;
    }

    /**
     * @return Timestamp of when the error occurred
     */
    public Date getTimestamp() {
        return timestamp;
    }

    /**
     * @param timestamp Timestamp of when the error occurred
     */
    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Return a string representation of this class.
     *
     * @param includeLastRecord whether to include the last record
     */
    public String toString(boolean includeLastRecord) {
        StringBuilder b = new StringBuilder();
        b.append(getTimestamp());
        b.append(":").append(runMode);
        b.append(":").append(dataflow);
        b.append(":").append(thrower);
        if (includeLastRecord && lastDataRead != null) {
            b.append("\nlastDataRead=").append(lastDataRead);
        }
        b.append("\n");
        b.append(getStackTrace());

        return b.toString();
    }

    @Override
    public String toString() {
        return this.toString(true);
    }

    @Override
    public Object clone() {
        return new DataflowError(dataflow, runMode, thrower, error, lastDataRead);
    }

    /**
     * @return the error stack trace
     */
    public String getStackTrace() {
        StringWriter stringWriter = new StringWriter();
        if (error != null) {
            try (PrintWriter pw = new PrintWriter(stringWriter)) {
                error.printStackTrace(pw);
            }
        }
        return stringWriter.toString();
    }
}
