/*
 * Carries one byte through the queue; QueueReader reads the public field directly and widens it to
 * the range 0 to 255.
 */
package com.pb.spectrum.platform.server.runtime.core.protocol.esclient.queue;

public class QueueByteEntry implements QueueEntry {

    public byte byteValue;

    QueueByteEntry() {
    }

    QueueByteEntry(byte value) {
        byteValue = value;
    }

    @Override
    public String toString() {
        return "QueueByteEntry [byteValue=" + byteValue + "]";
    }
}
