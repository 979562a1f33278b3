/*
 * Keeps a registry of FileServer instances keyed by their StreamServer name and resolves URLs to
 * them. getFileServer first rewrites esfile URLs. A host of localhost, the default connection name
 * or an empty host becomes the lazily built default connection URL. Any other host is looked up by
 * name through the metadata provider and replaced by the configured URL. The first registered
 * server whose accepts returns true is then chosen. Registering a server also registers a resource
 * connection keyed by its label, and unregistering removes it. The three collaborators arrive
 * through setters and must be set before lookups or registrations.
 */
package com.pb.spectrum.platform.server.runtime.core.fileserver.impl;

import com.pb.spectrum.api.fileserver.FileServer;
import com.pb.spectrum.api.fileserver.FileServerMetadata;
import com.pb.spectrum.api.fileserver.FileServerMetadataProvider;
import com.pb.spectrum.api.fileserver.StreamServer;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionException;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionFactory;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.config.api.connection.PropertyMetadata;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionConfigurationException;
import com.pb.spectrum.platform.server.config.api.connection.fileserver.FileServerProperties;
import com.pb.spectrum.platform.server.config.api.fileserver.FileServerConnection;
import com.pb.spectrum.platform.server.runtime.api.connection.fileserver.FileServerResourceConnectionFactory;
import com.pb.spectrum.platform.server.runtime.api.connection.fileserver.FileServerResourceConnectionFactoryProvider;
import com.pb.spectrum.platform.server.runtime.api.fileserver.FileServerDescriptor;
import com.pb.spectrum.platform.server.runtime.api.fileserver.FileServerRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.resource.ResourceConnectionRegistration;
import com.pb.spectrum.platform.server.runtime.core.connection.ResourceConnectionRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.fileserver.FileServerRuntimeManager;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileServerRuntimeManagerImpl implements FileServerRuntimeManager {

    private static final Logger log = LoggerFactory.getLogger(FileServerRuntimeManagerImpl.class);
    private static final String LOCALHOST = "localhost";

    private FileServerMetadataProvider fileServerMetadataProvider;
    private FileServerResourceConnectionFactoryProvider fileServerResourceConnectionFactoryProvider;
    private ResourceConnectionRuntimeManager resourceConnectionRuntimeManager;

    /**
     * Cached default connection; null until getDefaultConnection first runs.
     */
    private volatile FileServerConnection localConnection;

    /**
     * Keyed by the annotation name, so registering a second server with the same name replaces the
     * first. HashMap iteration order is unspecified, so when several servers accept a URL, which
     * one getFileServer returns is not fixed.
     */
    private Map<String, FileServer> fileServers = new HashMap<>();

    public void setFileServerMetadataProvider(FileServerMetadataProvider fileServerMetadataProvider) {
        this.fileServerMetadataProvider = fileServerMetadataProvider;
    }

    public void setFileServerResourceConnectionFactoryProvider(FileServerResourceConnectionFactoryProvider fileServerResourceConnectionFactoryProvider) {
        this.fileServerResourceConnectionFactoryProvider = fileServerResourceConnectionFactoryProvider;
    }

    public void setResourceConnectionRuntimeManager(ResourceConnectionRuntimeManager resourceConnectionRuntimeManager) {
        this.resourceConnectionRuntimeManager = resourceConnectionRuntimeManager;
    }

    @Override
    public FileServer getFileServer(URL url) throws FileServerRuntimeException {
        try {
            // Only esfile URLs are rewritten; other protocols go straight to the accepts loop
            // unchanged.
            if("esfile".equals(url.getProtocol())) {
                String name = url.getHost();
                // localhost, the default server name or an empty host resolve to the default connection.
                if(LOCALHOST.equals(name) || "Spectrum Technology Platform".equals(name) || "".equals(name)) {
                    String defaultUrl = getDefaultConnection().getUrl();
                    log.debug("Default URL: {}", defaultUrl);
                    url = new URL(defaultUrl);
                } else {

                    // look up the named file server connection
                    FileServerMetadata fileServerMetadata = fileServerMetadataProvider.getFileServerMetadata(url.getHost());
                    if(fileServerMetadata == null) {
                        throw new FileServerRuntimeException("File server with name " + url.getHost() +" is not defined");
                    }
                    // A configured URL that cannot be parsed raises MalformedURLException, which
                    // is wrapped below.
                    url = new URL(fileServerMetadata.getUrl());
                }
            }
        } catch (MalformedURLException e) {
            // url still holds the value from before the failed reassignment.
            log.debug("Problematic url: {}", url);
            log.debug("Error", e);
            throw new FileServerRuntimeException(e);
        }
        //try to find file server
        for(FileServer fileServer : fileServers.values()) {
            if(fileServer.accepts(url)) {
                return fileServer;
            }
        }
        // Unchecked IllegalArgumentException, unlike the lookup failures above, which throw
        // FileServerRuntimeException.
        throw new IllegalArgumentException("No file server accepts url: " + url);
    }

    @Override
    @SystemMethod
    public void registerFileServer(FileServer fileServer) {

        // The class must carry StreamServer, or name() fails with NullPointerException; the
        // post-processor only passes annotated beans.
        StreamServer streamServer = fileServer.getClass().getAnnotation(StreamServer.class);
        fileServers.put(streamServer.name(), fileServer);
        // Runs after the map insert; a failure here is only logged, so the server stays
        // resolvable.
        registerResourceConnection(fileServer);

    }

    @Override
    @SystemMethod
    public void unregisterFileServer(FileServer fileServer) {
        StreamServer streamServer = fileServer.getClass().getAnnotation(StreamServer.class);
        fileServers.remove(streamServer.name());
        unregisterResourceConnection(fileServer);
    }



    public FileServerConnection getDefaultConnection() {
        // Built on first use and then reused from the volatile field.
        if(localConnection == null) {
            localConnection = createDefaultConnection();
        }
        return localConnection;
    }

    private synchronized FileServerConnection createDefaultConnection()  {
        try {
            FileServerConnection defaultConnection = new FileServerConnection();
            defaultConnection.setName("Spectrum Technology Platform");
            URL url = new URL("esfile", LOCALHOST, "/");
            defaultConnection.setUrl(url.toString());
            return defaultConnection;
        } catch (Exception e) {
            throw new FileServerRuntimeException(e);
        }
    }

    public boolean testConnection(String url) throws IOException {
        // The decoded URL only picks the server; fs.testConnection below receives a URL built from
        // the raw, undecoded string.
        URL actualURL = new URL(URLDecoder.decode(url, "UTF-8"));
        FileServer fs = getFileServer(actualURL);

        ClassLoader currentContextCl = Thread.currentThread().getContextClassLoader();
        try{
            // The thread's context class loader is switched to the server's own loader for the
            // duration of the test and put back in the finally block.
            Thread.currentThread().setContextClassLoader(fs.getClass().getClassLoader());
            fs.testConnection(new URL(url));
            return true;
        }
        finally {
          // When the previous loader was null, it is not restored, and the server's loader stays
          // set on the thread.
          if(currentContextCl!=null) {
              Thread.currentThread().setContextClassLoader(currentContextCl);
          }
        }
    }

    /**
     * Servers flagged internal are left out of the listing.
     */
    public List<FileServerDescriptor> listFileServers() {
        List<FileServerDescriptor> fileServerDescriptors = new ArrayList<>();
        for(FileServer fileServer : fileServers.values()) {
            FileServerDescriptor fileServerDescriptor = getFileServerDescriptor(fileServer);
            if (!fileServerDescriptor.isInternal()) {
                fileServerDescriptors.add(fileServerDescriptor);
            }
        }
        return fileServerDescriptors;
    }

    public FileServerDescriptor getFileServerDescriptor(URL url) throws FileServerRuntimeException {
        FileServer fileServer = getFileServer(url);
        return getFileServerDescriptor(fileServer);
    }

    @Override
    public URL preprocessUrl(URL url) throws IOException {
        FileServer fileServer = getFileServer(url);
        // Delegates to the resolved server but passes the original URL, not the esfile-rewritten
        // one.
        return fileServer.preprocessUrl(url);
    }

    private FileServerDescriptor getFileServerDescriptor(FileServer fileServer) {
        Class<?> fileServerClass = fileServer.getClass();
        StreamServer streamServer = fileServerClass.getAnnotation(StreamServer.class);
        // An empty annotation name or label falls back to the class's simple name; for a class Foo
        // with an empty label, both become Foo.
        return  new FileServerDescriptor(streamServer.name().isEmpty() ? fileServerClass.getSimpleName() : streamServer.name(),
                streamServer.label().isEmpty() ? fileServerClass.getSimpleName() : streamServer.label(),
                streamServer.isInternal());
    }

    private void registerResourceConnection(FileServer fileServer) {
        try {
            StreamServer streamServer = fileServer.getClass().getAnnotation(StreamServer.class);
            ResourceConnectionFactory factory = fileServerResourceConnectionFactoryProvider.createFactory(fileServer);
            ResourceConnectionRegistration registration = new ResourceConnectionRegistration();
            // Uses the label with no fallback; unregisterResourceConnection rebuilds the key from
            // the same label and factory class name, so the two must stay in step.
            registration.setConnectionName(streamServer.label());
            registration.setCarConnectionName("");
            registration.setSecurityType("Resource Connection.Data Source");
            registration.setConnectionFactoryClass(FileServerResourceConnectionFactory.class.getName());
            registration.setFactory(factory);
            registration.setInternal(streamServer.isInternal());
            List<PropertyMetadata> properties = new ArrayList<>();
            properties.add(FileServerProperties.URL);
            registration.setProperties(properties);
            resourceConnectionRuntimeManager.registerResourceConnection(registration);
        }
        catch (ResourceConnectionException e) {
            // Logged and not rethrown, so file server registration still succeeds without a
            // resource connection.
            log.error("Error registering File Server with Resource Connection ", e);
        }
    }

    private void unregisterResourceConnection(FileServer fileServer) {
        StreamServer streamServer = fileServer.getClass().getAnnotation(StreamServer.class);
        try {
            resourceConnectionRuntimeManager.unregisterResourceConnection(new ResourceConnectionType(FileServerResourceConnectionFactory.class.getName(), streamServer.label()));
        }
        catch (ResourceConnectionConfigurationException e) {
            // Logged only; the server has already been removed from the map by this point.
            log.error("Error unregistered File Server Resource Connection ", e);
        }
    }
}
