package com.pb.spectrum.platform.server.runtime.core.job;

import com.g1.dcg.stage.metadata.Port;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.OutputPortProxy;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.datasource.stream.StreamStageVisitor;
import com.pb.spectrum.platform.server.runtime.core.util.MutableLong;

/**
 * Decorates the malformed output ports of a dataflow's stages with behavior to 
 * automatically tally malformed records.  
 * 
 *
 */
public class MalformedRecordPortDecorator implements StreamStageVisitor {

    private DataflowProcess dataflowProcess;
    private MutableLong dataflowMalformedRecords;
    private long maximumMalformedRecords;
    
    /**
     * @param dataflowProcess
     * @param maximumMalformedRecords number of malformed records allowed in the dataflow before the
     * job fails; a 0 or negative number as the parameter will disable the feature.
     */
    public MalformedRecordPortDecorator(DataflowProcess dataflowProcess, long maximumMalformedRecords) {
        this.dataflowProcess = dataflowProcess;
        this.maximumMalformedRecords = maximumMalformedRecords;
        this.dataflowMalformedRecords = new MutableLong();
    }
    
    public void visit(ServerStageContext context) {
        StageRegistration stageDescriptor = context.getDescriptor();
        StageInterface stageInterface = stageDescriptor.getMetadata().getStageInterface();
        
        for (Port port : stageInterface.getOutputPorts()) {
            if (port.isMalformed()) {
                OutputPortProxy outputPortProxy = new MalformedRecordOutputPortProxy(dataflowProcess, dataflowMalformedRecords, maximumMalformedRecords);
                context.addOutputPortProxy(port.getName(), outputPortProxy);
            }
        }
    }
    
}
