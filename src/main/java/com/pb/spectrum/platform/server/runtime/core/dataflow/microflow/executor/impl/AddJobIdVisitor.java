/*
 * Visitor that writes the given job ID into each stage context it visits, under the key JobID.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.impl;

import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageContextVisitor;

/**
 * Stage context visitor that sets the Job ID field.
 */
public class AddJobIdVisitor implements StageContextVisitor
{

    private String jobId;


    public AddJobIdVisitor(String jobId)
    {
        this.jobId = jobId;
    }

    @Override
    public void visit(ServerStageContext context) throws Exception
    {
        // A null job ID leaves the context untouched rather than storing a null value.
        if (jobId != null)
        {
            context.set("JobID", jobId);
        }
    }
}
