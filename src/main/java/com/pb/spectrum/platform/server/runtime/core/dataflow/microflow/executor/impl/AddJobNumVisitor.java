package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.impl;

import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageContextVisitor;

/**
 * Stage context visitor that sets the Job Number field. The job number is typically used as a
 * label for the dataflow process.
 */
public class AddJobNumVisitor implements StageContextVisitor
{

    private String jobNum;


    public AddJobNumVisitor(String jobNum)
    {
        this.jobNum = jobNum;
    }

    @Override
    public void visit(ServerStageContext context) throws Exception
    {
        if (jobNum != null)
        {
            context.set("JobNum", jobNum);
        }
    }
}
