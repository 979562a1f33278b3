package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.impl;

import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.MonitorFactory;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapIOException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapInput;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLDecoder;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * Creates a new DataMapInput given a URL corresponding to the file containing the records.
 *
 * If the file is a local file, we create a file input stream and appropriate deserializer, and assume that the file
 * contains gzipped, serialized DataMap objects using the configured serialization approach.
 *
 * If the file is accessible via HTTP, we assume that the response returned from the HTTP server streams gzipped,
 * serialized DataMap records using the configured serialization approach.
 *
 * This returns an InputStreamDataMapInput, which reads records from a Deserializer, as the DataMapInput.
 */
public class InputStreamDataMapInputFactory
        implements StreamDataMapInputFactory {

    /** Used to fetch the data if the file is accessible via HTTP */
    private HttpClient httpClient;

    /** Used to add security headers to the HTTP calls */
    private FileHelper fileHelper;

    /** Used to create serializer/deserializer instances */
    private SerializerFactory serializerFactory;

    /*
     * SETTERS FOR DEPENDENCIES
     */

    public void setHttpClient(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public void setFileHelper(FileHelper fileHelper) {
        this.fileHelper = fileHelper;
    }

    public void setSerializerFactory(SerializerFactory serializerFactory) {
        this.serializerFactory = serializerFactory;
    }

    /*
     * PUBLIC METHODS
     */

    @Override
    public DataMapInput create(URL file) throws DataMapIOException {
        try {
            String protocol = file.getProtocol();
            InputStream input;
            if (FileHelper.FILE.equals(protocol)) {
                input = createFileInput(file);
            } else if (FileHelper.HTTP.equals(protocol) || FileHelper.HTTPS.equals(protocol)) {
                input = createHttpInput(file);
            } else {
                throw new IllegalArgumentException("Unsupported protocol: " + protocol);
            }
            input = new BufferedInputStream(new GZIPInputStream(input));
            Deserializer deserializer = serializerFactory.createDeserializer();
            deserializer.initialize(input);

            return new InputStreamDataMapInput(deserializer);
        } catch (Exception e) {
            throw new DataMapIOException(e);
        }
    }

    /*
     * INTERNAL METHODS
     */

    private InputStream createHttpInput(URL url)
            throws IOException {
        Monitor monitor = MonitorFactory.start("InputStreamDataMapInputFactory.create");

        HttpGet getMethod = new HttpGet(url.toString());
        fileHelper.addAuthentication(getMethod);

        HttpResponse response = httpClient.execute(getMethod);
        int status = response.getStatusLine().getStatusCode();
        if (status != 200) {
            getMethod.releaseConnection();
            throw new IOException("HttpClient returned error : " + status + ", url=" + url);
        }
        monitor.stop();
        return new HttpClientInputStream(getMethod, response.getEntity().getContent());
    }

    private InputStream createFileInput(URL url)
            throws IOException {
        String filename = URLDecoder.decode(url.getFile(), "UTF-8");
        RandomAccessFile raf = new RandomAccessFile(filename, "rw");
        return new FileInputStream(raf.getFD());
    }

    /**
     * Wrapper input stream for an HttpClient get request. When the stream is closed,
     * automatically calls releaseConnection on the HttpClient get request that was used to create it.
     */
    private class HttpClientInputStream
            extends FilterInputStream {
        private HttpGet getMethod;

        HttpClientInputStream(HttpGet getMethod, InputStream wrapped) {
            super(wrapped);
            this.getMethod = getMethod;
        }

        @Override
        public void close()
                throws IOException {
            getMethod.releaseConnection();
            super.close();
        }
    }
}
