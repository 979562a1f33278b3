/*
 * Type of queue elements; END_OF_QUEUE is the marker QueueReader treats as end of stream.
 */
package com.pb.spectrum.platform.server.runtime.core.protocol.esclient.queue;

public interface QueueEntry {
    public static final QueueEntry END_OF_QUEUE = new QueueEntry() {
    };
}
