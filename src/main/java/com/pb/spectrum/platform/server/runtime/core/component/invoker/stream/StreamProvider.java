/*
 * Manages a connection that exposes a binary input stream and output stream, with methods to
 * connect, reconnect and close it.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface StreamProvider {
    public void connect() throws IOException;

    public void reconnect() throws IOException;

    public DataInput getDataInput() throws IOException;

    public DataOutput getDataOutput() throws IOException;

    public void close() throws IOException;
}
