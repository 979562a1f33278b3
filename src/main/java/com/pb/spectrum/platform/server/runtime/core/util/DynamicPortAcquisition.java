package com.pb.spectrum.platform.server.runtime.core.util;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Class for acquiring, or finding, a dynamic port given an empty range of 0.
 *
 * How To:
 *
 *  DynamicPortAcquisition dpa = new DynamicPortAcquisition();
 *  int port = dpa.acquire(); // acquire a port available at this time
 *  dpa.release();            // release the port so that Spectrum can use it
 *  ...Spectrum...            // launch Spectrum to use the temporarily available port
 *
 */
public class DynamicPortAcquisition {

    ServerSocket sock = null;

    /**
     * Find an available port, and listen on that port
     * @return The available port if un-used, or -1 if already in-use
     * @throws IOException
     */
    public int acquire() throws IOException {

        if (sock != null)
            if (!sock.isClosed())
                return -1;

        // Bind a ServerSocket to port 0 so the system picks a free port
        sock = new ServerSocket(0);

        return sock.getLocalPort();
    }

    /**
     * Release a port that was acquired by this object
     * @throws IOException
     */
    public void release() throws IOException {
        if (sock != null)
            if (!sock.isClosed())
                sock.close();
    }

    /**
     * Convenience method to acquire for and be released from, a port immediately.
     *
     * @return the port that was available at the time of the call
     * @throws IOException if an error reading the port number occurred
     */
    public static int acquirePort() throws IOException {
        DynamicPortAcquisition portAcquisition = new DynamicPortAcquisition();
        int port = portAcquisition.acquire();
        portAcquisition.release();
        return port;
    }
}
