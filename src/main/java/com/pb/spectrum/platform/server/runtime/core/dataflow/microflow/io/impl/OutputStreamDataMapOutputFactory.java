package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.impl;

import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapIOException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapOutput;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.zip.GZIPOutputStream;

/**
 * A factory for creating {@link OutputStreamDataMapOutput}s. Based on the URL of the output file,
 * the method will either open an output stream to the local filesystem, or, for any other
 * protocol, the output stream of that URL's connection.
 */
public class OutputStreamDataMapOutputFactory
        implements StreamDataMapOutputFactory {

    private SerializerFactory serializerFactory;

    public void setSerializerFactory(SerializerFactory serializerFactory) {
        this.serializerFactory = serializerFactory;
    }

    @Override
    public DataMapOutput create(URL url)
            throws DataMapIOException {
        try {
            String protocol = url.getProtocol();
            OutputStream outputStream;

            if (protocol.equalsIgnoreCase("file")) {
                String filename = URLDecoder.decode(url.getFile(), "UTF-8");
                RandomAccessFile raf = new RandomAccessFile(filename, "rw");
                outputStream = new FileOutputStream(raf.getFD());
            } else {
                URLConnection conn = url.openConnection();
                outputStream = conn.getOutputStream();
            }

            OutputStream os = new GZIPOutputStream(new BufferedOutputStream(outputStream));
            Serializer serializer = serializerFactory.createSerializer();
            serializer.initialize(os);

            return new OutputStreamDataMapOutput(serializer);
        } catch (Exception e) {
            throw new DataMapIOException(e);
        }
    }
}
