package com.pb.spectrum.platform.server.runtime.core.job;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.OutputPortProxySupport;
import com.pb.spectrum.platform.server.runtime.core.util.MutableLong;

/**
 * This class proxies an output port and throws an exception once more than a maximum number
 * of malformed records have been written to the port.
 * 
 *
 */
public class MalformedRecordOutputPortProxy extends OutputPortProxySupport {
    
    private DataflowProcess dataflowProcess;
    private MutableLong dataflowMalformedRecords;
    private long maximumMalformedRecords;
    
    public MalformedRecordOutputPortProxy(DataflowProcess dataflowProcess, MutableLong dataflowMalformedRecords, long maximumMalformedRecords) {
        assert dataflowProcess != null;
        assert dataflowMalformedRecords != null;        
        
        this.dataflowProcess = dataflowProcess;
        this.maximumMalformedRecords = maximumMalformedRecords;
        this.dataflowMalformedRecords = dataflowMalformedRecords;
    }
    
    @Override
    public void write(DataMap data) {
        super.write(data);
        
        long newMalformedRecords = dataflowMalformedRecords.increment(1L);
        
        // Don't throw an error if the maximum malformed records is zero or less.  It will disable
        // the functionality.
        if (newMalformedRecords > maximumMalformedRecords &&
            maximumMalformedRecords > 0) {
            throw new RuntimeException("Maximum number of malformed records has been exceeded.");
        }
    }
    
}
