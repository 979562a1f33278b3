/*
 * Asynchronous event reporting a dataflow process's new state, whether it marks a start, and
 * optional comment lines.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.event;

import com.pb.spectrum.platform.server.common.eventing.AsynchEvent;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowProcessState;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess;

import java.util.List;

public class DataflowStateChangeEvent extends AsynchEvent {
    private DataflowProcess process;
    private DataflowProcessState state;
    private boolean startEvent;
    private List<String> comments;

    public DataflowStateChangeEvent(DataflowProcess process, DataflowProcessState state, boolean startEvent) {
        // Comments stay null here, so getComments may return null.
        this(process, state, startEvent, null);
    }

    public DataflowStateChangeEvent(DataflowProcess process, DataflowProcessState state, boolean startEvent, List<String> comments) {
        super();
        this.process = process;
        this.state = state;
        this.startEvent = startEvent;
        this.comments = comments;
    }

    public String getProcessId() {
        return this.process.getProcessId();
    }

    public DataflowProcess getProcess() {
        return this.process;
    }

    public DataflowProcessState getState() {
        return state;
    }

    public boolean isStartEvent() {
        return startEvent;
    }

    public List<String> getComments() {
        return comments;
    }

    @Override
    public String toString() {

        // getProcessId dereferences the process, so a null process makes this throw.
        return super.toString() + "processId=" + getProcessId() + " state=" + state;
    }

}
