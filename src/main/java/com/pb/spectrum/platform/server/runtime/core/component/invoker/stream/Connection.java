package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import java.io.IOException;

/**
 * This interface provides the ability to guarantee a persistent bind to the remote server.
 */
public interface Connection {
	
    public void connect() throws IOException;

	public void reconnect() throws IOException;
	
	public int getPort() throws IOException;
	
	public void close() throws IOException;

}
