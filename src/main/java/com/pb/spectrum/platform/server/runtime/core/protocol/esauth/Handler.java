/*
 * Resolves esauth URLs by reading the real protocol and an Authorization value from the leading
 * path segments. It then opens a connection to the same host and port using the remaining path.
 */
package com.pb.spectrum.platform.server.runtime.core.protocol.esauth;

import com.pb.spectrum.api.protocolhandler.StreamProtocolHandler;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Splits the URL path into the target protocol, an authorization value and the
 * remaining path, and opens a connection with the authorization header set
 */
@StreamProtocolHandler(protocol = Handler.PROTOCOL)
public class Handler extends URLStreamHandler {
    public static final String PROTOCOL = "esauth";
    
    /**
     * {@inheritDoc}
     * @see URLStreamHandler#openConnection(URL)
     */
    @Override
    protected URLConnection openConnection(URL u)
            throws IOException {
        String urlFile = u.getFile();
        // Drops one leading slash so the protocol is the first segment, e.g. "/http/abc/dir/a.txt"
        // becomes "http/abc/dir/a.txt".
        urlFile = urlFile.length() > 0 && urlFile.charAt(0) == '/' ?
                urlFile.substring(1) : urlFile;
        
        int index = getIndexOf(urlFile, '/', "protocol", "auth");
        String initialProtocol = urlFile.substring(0, index);
        urlFile = urlFile.substring(index + 1);
        index = getIndexOf(urlFile, '/', "auth", "path");
        
        String authHeader = urlFile.substring(0, index);
        // Continuing the example, the protocol is "http", authHeader is "abc" and path is
        // "/dir/a.txt", which keeps its leading slash. "http//dir/a.txt" gives an empty
        // authHeader, so no header is set.
        String path = urlFile.substring(index);
        
        URL newUrl = new URL(initialProtocol, u.getHost(), u.getPort(), path);
        URLConnection connection = newUrl.openConnection();
        if (authHeader.length() > 0) {
            connection.setRequestProperty("Authorization", authHeader);
        }
        return connection;
    }
    
    /**
     * Returns the index of the first separator, or throws an IOException naming the component
     * before it when the separator is absent.
     */
    private static int getIndexOf(String s, char c, String prevString, String nextString)
            throws IOException {
        int retVal = s.indexOf(c);
        if (retVal == -1) {
            throw new IOException("URL is missing " + prevString + " component");
        } else if (s.length() < (retVal + 1)) {
            throw new IOException("URL is missing " + nextString + " component");
        }
        return retVal;
    }


}
