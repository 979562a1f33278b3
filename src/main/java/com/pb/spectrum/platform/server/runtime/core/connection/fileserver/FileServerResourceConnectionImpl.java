/*
 * Holds a FileServer and the url option read at construction, and tests reachability by asking
 * that file server to test a connection to the url. The test runs with the thread's context class
 * loader switched to the file server's loader, and any failure is wrapped in
 * ResourceConnectionException.
 */
package com.pb.spectrum.platform.server.runtime.core.connection.fileserver;

import com.pb.spectrum.api.fileserver.FileServer;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionException;
import com.pb.spectrum.api.metadata.connection.metadataconnection.FileServerResourceConnection;

import java.io.Serializable;
import java.net.URL;
import java.util.Map;

/**
 * Implementation of the FileServerResourceConnection.
 */
public class FileServerResourceConnectionImpl implements FileServerResourceConnection {
    FileServer fileServer;
    String URL ="";
    public FileServerResourceConnectionImpl( Map<String, Serializable> options, FileServer fileServer) {
     this.fileServer = fileServer;
        // The url option must be a String or the cast throws ClassCastException; a missing key
        // leaves URL null, which then fails inside test and surfaces as
        // ResourceConnectionException.
        this.URL = (String) options.get("url");
    }

    @Override
    public boolean test() throws ResourceConnectionException {
        ClassLoader currentContextCl = Thread.currentThread().getContextClassLoader();
        try {
            FileServer fs = getFileServer();
            // Switching to the file server's own loader lets code inside testConnection resolve
            // classes through the context class loader; the finally block puts the caller's loader
            // back.
            Thread.currentThread().setContextClassLoader(fs.getClass().getClassLoader());
            fs.testConnection(new URL(URL));
            return true;
        } catch (Exception e) {
            throw new ResourceConnectionException(e);
        } finally {
            if (currentContextCl != null) {
                Thread.currentThread().setContextClassLoader(currentContextCl);
            }
        }
    }

    public FileServer getFileServer() throws ResourceConnectionException {
        return fileServer;
    }

}
