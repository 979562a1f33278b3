/*
 * Exposes a QueueReader as an InputStream, one byte per read call, and on close also shuts the
 * paired QueueWriter.
 */
package com.pb.spectrum.platform.server.runtime.core.protocol.esclient.queue;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class QueueInputStream extends InputStream {
    
    private static final Log log = LogFactory.getLog(QueueInputStream.class);

    
    private String streamId; 
    private QueueReader reader;
    private QueueWriter writer;
    private AtomicLong byteCount = new AtomicLong(0);
    
    
    
    QueueInputStream(String streamId, QueueReader reader, QueueWriter writer){
        // Both reader and writer are required; streamId may be null and is used only in the log.
        if(null == reader){
            throw new IllegalArgumentException("Cannot set null reader");
        }
        if(null == writer){
            throw new IllegalArgumentException("Cannot set null writer");
        }
        
        this.streamId = streamId;
        this.reader = reader;
        this.writer = writer;
    }

    @Override
    public int read() throws IOException {
        // Counted before reading, so calls that return -1 or throw are included in the logged
        // total.
        byteCount.incrementAndGet();
        int returnValue = reader.read();
        return returnValue;
    }
    
    @Override
    public void close() throws IOException{
        if (log.isDebugEnabled())
            log.debug("Closing QueueInputStream id=" + streamId + ", bytes written=" + byteCount);
        
        // The writer's stopAndClose runs before the reader is marked closed; afterwards read
        // returns -1 without touching the queue.
        writer.stopAndClose();
        reader.close();
        
        super.close();
    }

}
