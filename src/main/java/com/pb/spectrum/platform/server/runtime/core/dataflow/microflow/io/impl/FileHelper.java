/*
 * Deletes a file named by a URL: http and https URLs get an HTTP DELETE carrying a bearer token,
 * and file URLs are removed from local disk. The client and the security helper are injected
 * through setters and must both be set before an HTTP delete runs, because addAuthentication reads
 * the token and the client sends the request.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.impl;

import com.g1.dcg.server.security.SecurityHelper;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;

/**
 * Provides helper methods to add authentication headers to HTTP requests and to delete files holding serialized
 * DataMaps. Used by the DataMapIO factories.
 */
public class FileHelper {

    private static final Log log = LogFactory.getLog(FileHelper.class);

    private HttpClient httpClient;

    private SecurityHelper securityHelper;

    static final String FILE = "file";
    static final String HTTP = "http";
    static final String HTTPS = "https";

    public void setHttpClient(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public void setSecurityHelper(SecurityHelper helper) {
        this.securityHelper = helper;
    }

    /**
     * Deletes the file given the provided URL. Supports "file", "http" and "https" URLs.
     * 
     * @param url
     *            the file to delete
     * @throws IOException
     *             if any problems occur
     */
    public void deleteFile(URL url) throws IOException {
        if (log.isDebugEnabled()) {
            log.debug("Deleting file: " + url);
        }
        String protocol = url.getProtocol();
        switch (protocol) {
        case HTTP:
        case HTTPS:
            deleteHttpFile(url);
            break;
        case FILE:
            deleteLocalFile(url);
            break;
        // Any other scheme, such as ftp or jar, fails with an unchecked IllegalArgumentException,
        // not IOException.
        default:
            throw new IllegalArgumentException("Unsupported protocol for deleting files: " + url);
        }
    }

    /**
     * setHeader replaces any Authorization header already on the request.
     */
    void addAuthentication(HttpRequest request) {
        request.setHeader(HttpHeaders.AUTHORIZATION, "Bearer " + securityHelper.getSystemToken());
    }

    private void deleteHttpFile(URL url) throws IOException {
        HttpDelete deleteMethod = null;
        try {
            // toURI rejects URLs that are not valid URIs, for instance one with an unescaped
            // space, and that exception is rethrown as IOException below.
            deleteMethod = new HttpDelete(url.toURI().toString());
            addAuthentication(deleteMethod);

            // Only the wait for response data is capped, at 1000 ms; the connect timeout stays at
            // the client's default.
            RequestConfig requestConfig = RequestConfig
                    .custom()
                    .setSocketTimeout(1000)
                    .build();

            deleteMethod.setConfig(requestConfig);
            HttpResponse response = httpClient.execute(deleteMethod);
            int status = response.getStatusLine().getStatusCode();
            // Only 204 No Content counts as success, so even a 200 raises IOException.
            if (status != 204) {
                throw new IOException("HttpClient returned error : " + status);
            }

        } catch (SocketTimeoutException ste) {
            log.debug("Timeout while deleting file: " + url, ste);
        } catch (URISyntaxException e) {
            throw new IOException(e);
        } finally {
            // Releasing in finally frees the connection whether the request succeeded, failed or
            // timed out.
            if (deleteMethod != null) {
                deleteMethod.releaseConnection();
            }
        }
    }

    /**
     * Uses the URL's path as a file path; deleteQuietly ignores a missing file or a failed delete,
     * and removes a directory together with its contents.
     */
    private static void deleteLocalFile(URL url) {
        FileUtils.deleteQuietly(new File(url.getFile()));
    }
}
