package com.pb.spectrum.platform.server.runtime.core.job.impl;

import com.pb.spectrum.platform.server.common.validation.ValidationException;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowDecorator;
import com.pb.spectrum.platform.server.runtime.core.job.JobDecorator;
import com.pb.spectrum.platform.server.runtime.core.job.JobProcess;
import com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.progress.JobProgressMonitor;

import java.util.Map;

public interface JobProcessBuilder
{
    /**
     * Prepare a dataflow for execution. This creates the whole Job.
     *
     * @param jobId     The ID assigned for the job
     * @param jobNum     The incremental number of the job
     * @param definition The flow definition to use
     * @param jobSettings The job's settings
     * @param dataflowOptions The dataflow options, also added to the job's settings
     * @return The prepared process
     * @throws ValidationException if the process cannot be created
     */
    public JobProcess createProcess(String jobId, int jobNum, DataflowVersionDefinition definition, Map jobSettings, Map<String, String> dataflowOptions, JobProgressMonitor jobProgressMonitor) throws ValidationException;

    void addDecorator(DataflowDecorator decorator);
    void addDecorator(JobDecorator decorator);
        
}
