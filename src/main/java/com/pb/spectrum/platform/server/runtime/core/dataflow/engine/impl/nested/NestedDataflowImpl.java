/*
 * Holds one built DataflowProcess together with its port proxies so it can be run as a nested flow
 * any number of times. Each execute call resets the proxies, then runs the process in the current
 * run mode with the caller's options, and turns any failure into a DataflowRuntimeException. The
 * accept method forwards stage-context visitors to the same process.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.nested;

import com.g1.dcg.platform.nested.NestedDataflow;
import com.g1.dcg.stage.Peekable;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageContextVisitor;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Visitable;
import com.pb.spectrum.platform.server.runtime.core.license.RunMode;

import java.util.Map;

public class NestedDataflowImpl implements NestedDataflow, Visitable <StageContextVisitor>
{
    private DataflowProcess dataflowProcess;
    private NestedDataflowPorts proxies;

    public NestedDataflowImpl(DataflowProcess dataflowProcess, NestedDataflowPorts proxies) {
        this.dataflowProcess = dataflowProcess;
        this.proxies = proxies;
    }

    @Override
    public Peekable getIterationPort() {
        return proxies.getIterationPort();
    }

    public String getDataflowId() {
        return dataflowProcess.getDataflowId();
    }

    public void execute(Map<String, String> options) {

        try {
            // Resetting before every run means each execution starts from fresh port state instead
            // of whatever the previous run left behind.
            proxies.resetPorts();
            dataflowProcess.run(RunMode.getMode(), options);
        }
        catch (Exception e) {

            throw new DataflowRuntimeException(e);
        }
    }

   /**
    * Accept a StageContextVisitor.
    *
    * @param visitor -- a visitor on the run time StageContexts of the Dataflow.
    * @throws Exception -- if there is a problem
    */
   @Override
   public void accept(StageContextVisitor visitor) throws Exception {

       if (dataflowProcess != null) {
           dataflowProcess.accept(visitor);
       }
   }
}
