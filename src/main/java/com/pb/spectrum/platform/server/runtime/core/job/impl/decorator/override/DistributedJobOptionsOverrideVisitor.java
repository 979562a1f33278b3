package com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.override;

import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageContextVisitor;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller.MicroFlowDistributorSettings;
import com.pb.spectrum.platform.server.runtime.executors.api.job.JobOptions;

import java.util.HashMap;
import java.util.Map;

/**
 * Visits the micro flow distributor stage in order to override options like microflow node list
 */
public class DistributedJobOptionsOverrideVisitor implements StageContextVisitor
{

    private int nodeCount;
    // map of dataflow options taken from the job options
    private Map<String,String> dataflowOptions;


    DistributedJobOptionsOverrideVisitor(JobOptions jobOptions, int nodeCount)
    {
        // set the nodecount
        this.nodeCount = nodeCount;
        this.dataflowOptions = jobOptions != null ? new HashMap<String, String>(jobOptions.getDataflowOptions()) : new HashMap<String,String>();
    }

    /* (non-Javadoc)
     * @see com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageContextVisitor#visit(com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext)
     */
    @Override
    public void visit(ServerStageContext context) throws Exception
    {
        String stageId = context.getDescriptor().getMetadata().getName();

        // only care about the dist stage
        if (!stageId.equals("microFlowDistributor"))
        {
            return;
        }
        else
        {
            MicroFlowDistributorSettings settings = (MicroFlowDistributorSettings) context.getSettings();
            String stageName = settings.getDistributorSettings().getStageLabel();

            context.setRuntimeOption("microflow.node.max", String.valueOf(nodeCount));

            setOption(stageName, "microflow.node.count", dataflowOptions, context);
            setOption(stageName, "microflow.node.list", dataflowOptions, context);

            setOption(stageName, "microflow.batchsize", dataflowOptions, context);
            setOption(stageName, "microflow.runner.count", dataflowOptions, context);

        }
    }


    /**
     * Override an option by looking at the un-namespaced option, then the stageName namespaced setting
     */
    private void setOption(String stageName, String optionName, Map<String,String>dataflowOptions, ServerStageContext context)
    {
        // first check unnamespaced option
        String value = dataflowOptions.get(optionName);
        if (value != null)
        {
            context.setRuntimeOption(optionName, value);
        }

        // now check namespaced value
        String key = optionName+"."+stageName;
        String stageValue = dataflowOptions.get(key);
        if (stageValue != null)
        {
            context.setRuntimeOption(key, stageValue);
        }
    }
}
