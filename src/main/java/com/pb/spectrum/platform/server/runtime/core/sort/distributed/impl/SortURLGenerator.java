/*
 * Builds plain http URLs for the input and output endpoints of a distributed sort, joining a
 * server address set beforehand, a port from a system property and a fixed REST path ending in the
 * sort id.
 */
package com.pb.spectrum.platform.server.runtime.core.sort.distributed.impl;

import com.pb.spectrum.platform.server.runtime.core.sort.distributed.DistributedSortException;

import java.net.MalformedURLException;
import java.net.URL;

public class SortURLGenerator {
    private static final String HTTP_PORT_PROPERTY = "spectrum.http.port";
    private static final String DEFAULT_HTTP_PORT = "8080";
    private static final String SORT_JAXRS_PATH = "/managers/PlatformRuntime/distributedsort";
    /**
     * Must be set before generateInput or generateOutput, because generate uses it unchanged as
     * the URL host.
     */
    private String serverAddress;
    
    public void setServerAddress(String serverAddress){
        this.serverAddress = serverAddress;
    }
    
    public URL generateInput(String sortId) throws DistributedSortException {
        return generate(sortId, true);
    }
    
    public URL generateOutput(String sortId) throws DistributedSortException{
        return generate(sortId, false);
    }
    
    private URL generate(String sortId, boolean input) throws DistributedSortException {
        try {
            // For sort id abc with input true the path is
            // /managers/PlatformRuntime/distributedsort/input/abc.
            String path = SORT_JAXRS_PATH + ((input) ? "/input/" : "/output/") + sortId;
            String host = serverAddress;
            // Defaults to 8080 when the property is unset; a non-numeric value throws
            // NumberFormatException, which is not wrapped.
            int port = Integer.valueOf(System.getProperty(HTTP_PORT_PROPERTY, DEFAULT_HTTP_PORT));
            return new URL("http", host, port, path);
        }
        catch(MalformedURLException e){
            throw new DistributedSortException(e);
        }  
    }
}
