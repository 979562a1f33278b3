/*
 * Gives a StreamConnection over an esclient URL, taking its input and output streams from the
 * supplied StreamFactory. Each get call asks the factory for a new stream for the same URL and
 * logs before and after the request. A debug log that shows the first line without the second
 * therefore marks a factory call that did not return.
 */
package com.pb.spectrum.platform.server.runtime.core.protocol.esclient;

import com.pb.spectrum.api.fileserver.StreamConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * StreamConnection implementation for esclient URLs, backed by a StreamFactory.
 */
public class ESClientStreamConnection implements StreamConnection{

    private static final Logger logger = LoggerFactory.getLogger(ESClientStreamConnection.class);

    
    private URL url;
    /**
     * Shared with the creating file server; every stream request goes through it.
     */
    private StreamFactory streamFactory;


    public ESClientStreamConnection(URL url, StreamFactory streamFactory) {
        this.url = url;
        this.streamFactory = streamFactory;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        logger.debug("getInputStream(): {}", this);
        InputStream input = streamFactory.createInputStream(url);
        logger.debug("got input stream: {}", this);
        return input;
    }

    @Override
    public OutputStream getOutputStream(boolean append) throws IOException {
        logger.debug("getOutputStream(): {}", this);
        OutputStream output = streamFactory.createOutputStream(url);
        logger.debug("got output stream: {}", this);
        return output;
    }

    @Override
    public URL getUrl() throws IOException {
        return url;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ESClientStreamConnection [url=");
        builder.append(url);
        builder.append("]");
        return builder.toString();
    }

 
}
