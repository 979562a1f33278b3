/*
 * Serializer for void results: writing emits no bytes and reading consumes none, always returning
 * null.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import java.io.DataInput;
import java.io.DataOutput;

public class VoidSerializer implements Serializer {

    public Object read(DataInput input) {
        return null;
    }

    public void write(DataOutput output, Object object) {
        //do nothing
    }
}
