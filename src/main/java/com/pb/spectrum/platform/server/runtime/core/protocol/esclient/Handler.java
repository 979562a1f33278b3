/*
 * Handles esclient URLs by asking the injected ESClientFileServer for a StreamConnection and
 * wrapping it in an ESClientURLConnection.
 */
package com.pb.spectrum.platform.server.runtime.core.protocol.esclient;

import com.pb.spectrum.api.fileserver.StreamConnection;
import com.pb.spectrum.api.protocolhandler.StreamProtocolHandler;
import com.pb.spectrum.platform.server.runtime.core.protocol.esclient.fileserver.ESClientFileServer;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@StreamProtocolHandler(protocol = Handler.PROTOCOL)
public class Handler extends URLStreamHandler {
    private static Log log = LogFactory.getLog(Handler.class);
    public static final String PROTOCOL = "esclient";
    public static final String REGISTER_PARAM = "register";


    /**
     * Must be set before any esclient URL is opened; openConnection dereferences it without a
     * check.
     */
    private ESClientFileServer fileServer;
    
    public void setFileServer(ESClientFileServer fileServer){
        this.fileServer = fileServer;
    }
    

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        if (log.isDebugEnabled())
            log.debug("URL: " + url);
        // The file server builds a new connection per call, so each opened URL gets its own
        // streams from the shared factory.
        StreamConnection streamConnection = fileServer.getStreamConnection(url);
        URLConnection connection = new ESClientURLConnection(streamConnection);
        // Called to follow the usual URLConnection contract; ESClientURLConnection's connect does
        // nothing.
        connection.connect();
        return connection;
    }
}
