package com.pb.spectrum.platform.server.runtime.core.dataflow.impl;

import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess;

import java.util.Date;

/**
 * This object is used to place more information around a dataflow process.  In
 * particular, information about when the process started.
 *
 */
public class RunningDataflowProcess
{
    private DataflowProcess process;
    private Date startTime;

    public RunningDataflowProcess(DataflowProcess process)
    {
        this.process = process;
        this.startTime = new Date();
    }

    public DataflowProcess getProcess()
    {
        return process;
    }

    public Date getStartTime()
    {
        return startTime;
    }
}
