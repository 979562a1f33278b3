/*
 * Handles exception values by delegating both reading and writing to a single static
 * ObjectSerializer configured with Throwable.class, so every instance shares that one encoder.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ThrowableSerializer implements Serializer {

    private final static Serializer objectSerializer = new ObjectSerializer(Throwable.class);

    public Object read(DataInput input) throws IOException {
        return objectSerializer.read(input);
    }

    public void write(DataOutput output, Object object) throws IOException {
        objectSerializer.write(output, object);
    }

}
