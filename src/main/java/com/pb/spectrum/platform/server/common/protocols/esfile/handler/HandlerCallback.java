package com.pb.spectrum.platform.server.common.protocols.esfile.handler;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Opens the connections of the esfile URL handler.
 */
public interface HandlerCallback
{
	URLConnection openConnection(URL url) throws IOException;
}
