/*
 * Holds a running process's id, its dataflow label and its start time for display. `toString`
 * formats them; for id "p1" and label "Orders" it gives "Process ID=p1  Dataflow ID=Orders
 * Started=" followed by the date.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.impl;

import java.util.Date;

public class RunningDataflowDescriptor
{
    private String id;
    private String label;
    private Date startTime;

    public RunningDataflowDescriptor(String id, String label, Date start)
    {
        this.id = id;
        this.label = label;
        this.startTime = start;
    }

    public String getId()
    {
        return id;
    }

    public String getLabel()
    {
        return label;
    }

    public Date getStartTime()
    {
        return startTime;
    }

    public String toString()
    {
        StringBuffer desc = new StringBuffer();
        desc.append("Process ID="+id);
        desc.append("  Dataflow ID="+label);
        desc.append("  Started="+startTime);

        return desc.toString();
    }
}
