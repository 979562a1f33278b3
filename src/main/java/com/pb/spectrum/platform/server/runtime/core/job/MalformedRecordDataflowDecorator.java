package com.pb.spectrum.platform.server.runtime.core.job;

import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowDecorator;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess;

/**
 * Adds malformed record handling to a dataflow.
 *  
 *
 */
public class MalformedRecordDataflowDecorator implements DataflowDecorator {
    
    public static final String MAXIMUM_MALFORMED_RECORDS_PROPERTY = "maximum_malformed_records";
    private long maxMalformedRecords;
    
    /**
     * @param maxMalformed maximum number of malformed records allowed in a dataflow.
     */
    public MalformedRecordDataflowDecorator(long maxMalformed) {
        maxMalformedRecords = maxMalformed;
    }
    
    /**
     * Apply malformed record enforcement to a dataflow.
     * 
     * @param dataflowProcess dataflow to modify.
     */
    public void decorate(DataflowProcess dataflowProcess) {
        long max = maxMalformedRecords;

        String malformedStr = dataflowProcess.getSetting(MAXIMUM_MALFORMED_RECORDS_PROPERTY);
        if (malformedStr != null) {
            max = Long.parseLong(malformedStr);
        }
        
        MalformedRecordPortDecorator malformedRecordDecorator = new MalformedRecordPortDecorator(dataflowProcess, max);

        dataflowProcess.addPostBuildVisitor(malformedRecordDecorator);
    }
    
}
