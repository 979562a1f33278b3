/*
 * Serves esfile URL connections. It finds the file server for the URL, lets that server rewrite
 * the URL, and asks it for a stream connection. That connection is wrapped in an
 * ESFileURLConnection with an append flag, and connect() is called before the connection is
 * returned.
 */
package com.pb.spectrum.platform.server.runtime.core.protocol.esfile;

import com.pb.spectrum.api.fileserver.FileServer;
import com.pb.spectrum.api.fileserver.StreamConnection;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.protocols.esfile.handler.HandlerCallback;
import com.pb.spectrum.platform.server.runtime.core.fileserver.FileServerRuntimeManager;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * The ESIFile callback class that serve the client connection for the streaming.
 *
 */

public class ESFileHandlerCallback implements HandlerCallback {

    private FileServerRuntimeManager fileServerRuntimeManager;

	public void setFileServerRuntimeManager(FileServerRuntimeManager fileServerRuntimeManager) {
		this.fileServerRuntimeManager = fileServerRuntimeManager;
	}

    @SystemMethod
    public URLConnection openConnection(URL url) throws IOException {
        FileServer fileServer = fileServerRuntimeManager.getFileServer(url);
        URL preprocessedURL = fileServer.preprocessUrl(url);
        // Only the stream lookup uses the rewritten URL; the append check below reads the query of
        // the URL as received.
        StreamConnection streamConnection = fileServer.getStreamConnection(preprocessedURL);

        String queryString = url.getQuery();	// ?key1=value1&key2=value2...

        // This is a plain substring test on the raw query. For example, "append=true&x=1" gives
        // true, while "append=TRUE" gives false, and any key ending in "append" with value true
        // also matches.
        boolean append = queryString != null && queryString.contains("append=true");

        URLConnection connection = new ESFileURLConnection(streamConnection, append);
        connection.connect();
        return connection;
    }
}
