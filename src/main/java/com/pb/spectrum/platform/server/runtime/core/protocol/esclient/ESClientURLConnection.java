/*
 * Adapts a StreamConnection to java.net.URLConnection so esclient URLs can be opened through
 * standard URL handling. It reads an append option from the URL query and uses it when opening
 * output streams.
 */
package com.pb.spectrum.platform.server.runtime.core.protocol.esclient;

import com.g1.cdq.util.net.URLUtil;
import com.pb.spectrum.api.fileserver.StreamConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Map;

public class ESClientURLConnection extends URLConnection {
    private StreamConnection streamConnection;
    private boolean append;


    /**
     * Wraps the given stream connection; the append flag is read from the
     * URL's query parameters.
     * 
     * @param streamConnection
     *            The connection object to wrap.
     * @throws IOException
     */
    protected ESClientURLConnection(StreamConnection streamConnection) throws IOException {
        super(streamConnection.getUrl());
        this.streamConnection = streamConnection;
        Map<String, String> queryParams = URLUtil.getQueryParams(streamConnection.getUrl());
        initializeAppend(queryParams);
    }

    private void initializeAppend(Map<String, String> params) {
        // Only a value equal to "true", ignoring case, turns appending on: "append=TRUE" gives
        // true, while "append=yes" or a missing append parameter gives false.
        append = params.containsKey("append") && Boolean.parseBoolean(params.get("append"));
    }

    @Override
    public void connect() throws IOException {
        // Not used/needed
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return streamConnection.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return streamConnection.getOutputStream(append);
    }
}
