/*
 * Holds a long counter, starting at zero, whose reads and additions synchronize on the instance.
 */
package com.pb.spectrum.platform.server.runtime.core.util;

public class MutableLong {

    private long value = 0;

    public synchronized long getValue() {
        return value;
    }

    public synchronized long increment(long inc) {
        value += inc;
        return value;
    }

}
