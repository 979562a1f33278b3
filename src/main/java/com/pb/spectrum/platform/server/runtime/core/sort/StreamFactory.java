/*
 * Opens buffered data or object streams on a file, optionally compressing with a BEST_SPEED
 * Deflater on write and inflating on read. A file must be read with the same useCompressedStream
 * flag and the same stream kind it was written with, since compressed and plain bytes are not
 * interchangeable. silentClose handles either direction for cleanup paths, ignoring null and
 * swallowing IOException.
 */
package com.pb.spectrum.platform.server.runtime.core.sort;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public class StreamFactory {

    public static DataOutputStream getDataOutputStream(File file, boolean useCompressedStream)
            throws FileNotFoundException, IOException {
        // Data is deflated before buffering; closing the returned stream finishes the deflater,
        // without which the last compressed block never reaches the file.
        DataOutputStream dos = useCompressedStream ? (new DataOutputStream(new DeflaterOutputStream(
                        new BufferedOutputStream(new FileOutputStream(file)), new Deflater(
                                Deflater.BEST_SPEED))))
                : new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        return dos;
    }

    public static ObjectOutputStream getObjectOutputStream(File file, boolean useCompressedStream)
            throws FileNotFoundException, IOException {
        // ObjectOutputStream writes its stream header into the stack while being constructed.
        ObjectOutputStream oos = useCompressedStream ? (new ObjectOutputStream(
                new DeflaterOutputStream(new BufferedOutputStream(new FileOutputStream(file)),
                        new Deflater(Deflater.BEST_SPEED)))) : new ObjectOutputStream(
                                new BufferedOutputStream(new FileOutputStream(file)));
        return oos;
    }

    public static DataInputStream getDataInputStream(File file, boolean useCompressedStream)
            throws FileNotFoundException, IOException {
        DataInputStream dis = useCompressedStream ? new DataInputStream(new InflaterInputStream(
                new BufferedInputStream(new FileInputStream(file)))) : new DataInputStream(
                new BufferedInputStream(new FileInputStream(file)));
        return dis;
    }

    /**
     * ObjectInputStream reads the header on construction, so an empty file or one written with the
     * other compression flag fails here with an IOException.
     */
    public static ObjectInputStream getObjectInputStream(File file, boolean useCompressedStream)
            throws FileNotFoundException, IOException {
        ObjectInputStream ois =
                useCompressedStream ? new ObjectInputStream(new InflaterInputStream(
                        new BufferedInputStream(new FileInputStream(file)))) : new ObjectInputStream(
                        new BufferedInputStream(new FileInputStream(file)));
        return ois;

    }

    /**
     * Null streams are ignored and close failures swallowed, so cleanup code can call it
     * unconditionally.
     */
    public static void silentClose(InputStream stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException ex1) {
            // Ignore close exception
        }
    }

    /**
     * Any close failure, including one while flushing buffered bytes, is swallowed.
     */
    public static void silentClose(OutputStream stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException ex1) {
            // Ignore close exception
        }
    }
}
