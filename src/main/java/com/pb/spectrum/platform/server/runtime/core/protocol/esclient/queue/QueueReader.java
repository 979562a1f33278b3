/*
 * Reads single bytes from a queue shared with a writer, waiting either without limit or for a set
 * number of seconds for each byte. An END_OF_QUEUE marker or a call to close makes this and every
 * later read return -1. The count of real bytes read is logged on close.
 */
package com.pb.spectrum.platform.server.runtime.core.protocol.esclient.queue;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class QueueReader{
    private static final Log log = LogFactory.getLog(QueueReader.class);
    private String key;
    private BlockingQueue<QueueEntry> queue;
    /**
     * Negative means wait without limit; zero or more is the per-byte wait passed to poll.
     */
    private int timeoutInSeconds;
    private boolean closed;
    private AtomicLong byteCount = new AtomicLong(0);

    QueueReader(String key, BlockingQueue<QueueEntry> queue, int timeoutInSeconds) {
        this.key = key;
        this.queue = queue;
        this.timeoutInSeconds = timeoutInSeconds;
    }

    public int read() throws IOException {
        int returnValue = -1; 
        try {

            if (closed) {
                returnValue = -1;
            } else if (timeoutInSeconds < 0) {
                QueueEntry entry = queue.take();
                returnValue = getByteValue(entry);
            } else {
                QueueEntry entry = queue.poll(timeoutInSeconds, TimeUnit.SECONDS);
                returnValue = getByteValue(entry);
            }

        } catch (InterruptedException e) {
            // Restores the interrupt flag and reports end of stream instead of failing.
            Thread.currentThread().interrupt();
            returnValue = -1;
        } 
        
        if (returnValue != -1 ) {
            byteCount.incrementAndGet();
        }
        return returnValue;
        
    }
    
    public void close(){
        closed = true;
        
        if (log.isDebugEnabled())
            log.debug("Closing reader: " + key + ", bytes read:" + byteCount.get());
    }
    
    private int getByteValue(QueueEntry entry) throws InterruptedException, IOException{
        // A null entry means poll's wait ran out with no byte, which is reported as an
        // IOException.
        if (entry == null) {
            throw new IOException("Error read from stream");
        } else if (QueueEntry.END_OF_QUEUE.equals(entry)) {
            // put the marker back so later reads also see the end of the stream
            closed = true;
            queue.put(entry);
            return -1;
        } else {
            // Masking maps the signed byte to the range 0 to 255, e.g. byte -1 becomes 255, so
            // data never collides with the -1 end value.
            return ((QueueByteEntry) entry).byteValue & 0xFF;
        }
    }

}
