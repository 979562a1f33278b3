/*
 * Pairs an input stream and an output stream that share one stream id over a single bounded
 * blocking queue held only in memory. The first request for an id creates the queue pair and parks
 * it in the map. The next request for that id, of either kind, takes the parked pair and removes
 * it, so a third request starts a new pair. Both methods are synchronized, so the putIfAbsent and
 * remove steps of one request cannot interleave with another's.
 */
package com.pb.spectrum.platform.server.runtime.core.protocol.esclient.queue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class LocalStreamFactory {

   private static final Log log = LogFactory.getLog(LocalStreamFactory.class);

    private ConcurrentMap<String, QueueWrapper> queues;
    private int queueSize;
    /**
     * Seconds passed to every reader and writer; QueueReader waits without limit when this is
     * negative.
     */
    private int timeout;

    LocalStreamFactory(int queueSize, int timeout) {

        this.queues = new ConcurrentHashMap<String, QueueWrapper>();
        this.queueSize = queueSize;
        this.timeout = timeout;
    }
    

    public synchronized InputStream createInputStream(String streamId) throws IOException {
        // Built before the lookup and dropped if a pair is already parked for this id.
        QueueWrapper wrapper = new QueueWrapper(streamId);
        QueueWrapper existing = queues.putIfAbsent(streamId, wrapper);
        if (existing != null) {
            wrapper = existing;
            if (log.isDebugEnabled())
                log.debug("Request for InputStream found existing: " + wrapper);
            queues.remove(streamId);
        } else {
            if (log.isDebugEnabled())
                log.debug("Request for InputStream created new: " + wrapper);
        }
        // The input side also gets the writer so that its close can call the writer's
        // stopAndClose.
        return new QueueInputStream(streamId, wrapper.reader, wrapper.writer);
    }

    public synchronized OutputStream createOutputStream(String streamId) throws IOException {
        QueueWrapper wrapper = new QueueWrapper(streamId);
        QueueWrapper existing = queues.putIfAbsent(streamId, wrapper);
        if (existing != null) {
            wrapper = existing;
            if (log.isDebugEnabled())
                log.debug("Request for OutputStream found existing: " + wrapper);
            queues.remove(streamId);
        } else {
            if (log.isDebugEnabled())
                log.debug("Request for OutputStream created new: " + wrapper);
        }

        return new QueueOutputStream(streamId, wrapper.writer);
    }

    
    private class QueueWrapper {
        String key;
        QueueReader reader;
        QueueWriter writer;

        QueueWrapper(String key) {
            this.key = key;
            // Capacity is queueSize, which ArrayBlockingQueue requires to be at least 1; the
            // reader and writer share this one queue.
            BlockingQueue<QueueEntry> queue = new ArrayBlockingQueue<QueueEntry>(queueSize);
            reader = new QueueReader(key, queue, timeout);
            writer = new QueueWriter(key, queue, timeout);
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("QueueWrapper [key=");
            builder.append(key);
            builder.append("]");
            return builder.toString();
        }

    }
}
