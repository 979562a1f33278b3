package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is responsible for listening to requests coming from a client and creating server request/response streams
 *
 */
public class MethodInvokerSocketListener implements Runnable, Closeable {

    private static final Log log =
            LogFactory.getLog(MethodInvokerSocketListener.class);

    // Concrete base object
    private Object target;

    // Type of base object (even if is a proxy)
    private Class targetClass;

    // Listens for events
    private ServerSocketChannel channel;

    // thread pool
    private ExecutorService executor;

    // Set to true when the listener is stopped
    private boolean stopped = false;

    /**
     * Creates listener
     * 
     * @param target
     *            Target base object
     * @param channel
     *            Socket channel used to accept and create streams associated with client requests
     */
    public MethodInvokerSocketListener(Object target, Class targetClass,
            ServerSocketChannel channel) {
        this.target = target;
        this.targetClass = targetClass;
        this.channel = channel;

        executor = new MethodInvokerExecutorService(this);
    }

    /**
     * Main method call to run in separate thread.
     * Listens for requests, Creates connections to handle associated requests/response streams
     */
    public void run() {
        try {
            while (!stopped) {
                //Blocking control connection (commands and status)
                SocketChannel requestChannel = channel.accept();

                if (Thread.currentThread().isInterrupted()) {
                    return;
                }

                //Control streams
                Socket requestSocket = requestChannel.socket();
                DataInputStream controlRequest = new DataInputStream(
                        requestSocket.getInputStream());
                DataOutputStream controlResponse = new DataOutputStream(
                        requestSocket.getOutputStream());

                //Data streams for command
                MethodInvokerRunner connection =
                        new MethodInvokerRunner(controlRequest,
                                controlResponse, target, targetClass);

                executor.execute(connection);
            }

        } catch (ClosedChannelException ignore) {
            if (log.isDebugEnabled()) {
                log.debug("Channel closed");
            }
        } catch (Exception e) {
            log.error("Error occurred accepting connections", e);
        } finally {
            close();
        }
    }

    /**
     * Shuts down threads and socket listener
     */
    public synchronized void close() {
        if (!stopped) {
            if (log.isDebugEnabled()) {
                log.debug("*** Closing remote controller impl");
            }

            stopped = true;

            try {
                executor.shutdownNow();
                executor.awaitTermination(5000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                if (log.isDebugEnabled()) {
                    log.debug("Unable to close connections before timeout");
                }
            }

            try {
                //Close the blocking channel
                if (channel.isOpen()) {
                    channel.close();
                }
            } catch (IOException e) {
                log.error("Error closing listening socket", e);
            }
            //Finish shutdown in a separate thread
            new Thread(new ShutdownRunnable(this)).start();
        }
    }
}
