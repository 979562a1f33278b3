package com.pb.spectrum.platform.server.runtime.core.sort;

import com.g1.dcg.stage.DataMap;

import java.io.IOException;

/**
 * Interface for classes to serialize DataMap objects
 */
public interface DataMapSerializer {
	
    public byte[] serialize(DataMap dataMap) throws IOException;
    
    public DataMap deserialize(byte[] data) throws IOException;
    
}
