/*
 * Registers esclient as an internal stream server that accepts esclient URLs and returns
 * connections drawing their streams from an injected StreamFactory. It performs no connection test
 * and no URL rewriting, and it does not support directory listing.
 */
package com.pb.spectrum.platform.server.runtime.core.protocol.esclient.fileserver;

import com.pb.spectrum.api.fileserver.DirectoryItem;
import com.pb.spectrum.api.fileserver.FileServer;
import com.pb.spectrum.api.fileserver.StreamConnection;
import com.pb.spectrum.api.fileserver.StreamServer;
import com.pb.spectrum.platform.server.runtime.core.protocol.esclient.ESClientStreamConnection;
import com.pb.spectrum.platform.server.runtime.core.protocol.esclient.StreamFactory;

import java.net.URL;
import java.util.List;

@StreamServer(name = "esclient", label="pb.fileservers.esclient.name", isInternal = true)
public class ESClientFileServer implements FileServer {
    
    private static final String PROTOCOL = "esclient";

    private StreamFactory streamFactory;

    
    public void setStreamFactory(StreamFactory streamFactory){
        this.streamFactory = streamFactory;
    }


    @Override
    public boolean accepts(URL url) {
        // Null URLs are rejected; the protocol must equal "esclient" exactly, case included.
        return url != null && 
               PROTOCOL.equals(url.getProtocol());
    }
    
    @Override
    public void testConnection(URL url) {
    }

    /**
     * Directory listing is not supported for these URLs; every call throws
     * UnsupportedOperationException.
     */
    public List<DirectoryItem> findDirectoryItems(URL url, String dirname, String filenamePattern) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public StreamConnection getStreamConnection(URL url) {
        return new ESClientStreamConnection(url, streamFactory);
    }

    @Override
    public URL preprocessUrl(URL url) {
        return url;
    }
}
