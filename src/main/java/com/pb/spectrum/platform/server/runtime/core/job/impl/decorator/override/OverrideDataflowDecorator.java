/*
 * Applies job option overrides by running visitors over the job's process in a fixed order. When
 * options are present, stream locations are overridden first, then stream schemas. The
 * distributed-options visitor always runs last and also receives the node count.
 */
package com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.override;

import com.pb.spectrum.platform.server.runtime.core.job.JobDecorator;
import com.pb.spectrum.platform.server.runtime.core.job.JobProcess;
import com.pb.spectrum.platform.server.runtime.executors.api.job.JobOptions;

/**
 * Overrides parts of the dataflow
 */
public class OverrideDataflowDecorator implements JobDecorator
{
    private JobOptions jobOptions;

    private int nodeCount;

    public OverrideDataflowDecorator(JobOptions jobOptions, int nodeCount)
    {
        this.jobOptions = jobOptions;
        // set the nodecount
        this.nodeCount = nodeCount;
    }

    /* (non-Javadoc)
     * @see com.pb.spectrum.platform.server.runtime.core.job.JobDecorator#decorate(com.pb.spectrum.platform.server.runtime.core.job.JobProcess)
     */
    @Override
    public void decorate(JobProcess jobProcess) throws Exception
    {
        // Null options skip only the two stream visitors. The distributed visitor below still runs
        // and receives the null options.
        if (jobOptions != null)
        {
            jobProcess.getProcess().accept(new StreamLocationOverrideVisitor(jobOptions));
            jobProcess.getProcess().accept(new StreamLocationSchemaOverrideVisitor(jobOptions));
        }
        jobProcess.getProcess().accept(new DistributedJobOptionsOverrideVisitor(jobOptions, nodeCount));

    }
}
