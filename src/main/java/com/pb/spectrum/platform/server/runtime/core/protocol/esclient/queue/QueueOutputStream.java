/*
 * Exposes a QueueWriter as an OutputStream, writing one byte per call and closing the writer on
 * close.
 */
package com.pb.spectrum.platform.server.runtime.core.protocol.esclient.queue;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class QueueOutputStream extends OutputStream {
    
    private static final Log log = LogFactory.getLog(QueueOutputStream.class);
    private String streamId; 
    private QueueWriter writer;
    private AtomicLong byteCount = new AtomicLong(0);
    
    QueueOutputStream(String streamId, QueueWriter writer){
        // Only the writer is required; streamId is used only for logging.
        if(null == writer){
            throw new IllegalArgumentException("Cannot set null writer");
        }
        this.streamId = streamId;
        this.writer = writer;
        
    }

    @Override
    public void write(int b) throws IOException {
        writer.write(b);
        // Counted only after the writer accepts the byte, so a failed write is not included.
        byteCount.incrementAndGet();
    }
    
    @Override
    public void close() throws IOException{
        if (log.isDebugEnabled())
            log.debug("Closing QueueOutputStream id=" + streamId + ", bytes written=" + byteCount);

        // Closes only the writer; the reader side is closed through QueueInputStream.
        writer.close();
        super.close();
    }

}
