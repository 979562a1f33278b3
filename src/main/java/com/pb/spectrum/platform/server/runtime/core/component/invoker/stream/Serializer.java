/*
 * Reads one value from, or writes one value to, a binary data stream.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface Serializer {
    Object read(DataInput input) throws IOException;

    void write(DataOutput output, Object object) throws IOException;
}
