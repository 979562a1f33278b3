/*
 * Accepts TCP connections on a server socket and passes each one to the executor. There,
 * SocketHandler runs the single shared SocketGatewayListener on it. run() loops while the executor
 * is not shut down, and setExecutor must be called first. stop() closes the listener, shuts down
 * the executor and closes the server socket, which wakes the blocked accept.
 */
package com.pb.spectrum.platform.server.runtime.core.gateway.impl.socket;

import com.g1.cdq.util.ConcurrentUtil;
import com.g1.dcg.gateway.Gateway;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SocketListenerEngine implements Runnable {

    private static final Log log = LogFactory.getLog(SocketListenerEngine.class);
    private ExecutorService executor;
    private ServerSocket serverSocket;
    private SocketGatewayListener listener;

    public SocketListenerEngine(Gateway gateway, int port, int backlog) throws IOException {
        // The backlog is the length of the queue for pending connections that have not yet been
        // accepted.
        this.serverSocket = new ServerSocket(port, backlog);
        this.listener = new SocketGatewayListener(gateway);
    }

    public int getPort() {
        return this.serverSocket.getLocalPort();
    }

    public void setExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    public void run() {
        // The loop ends only after the executor is shut down. Closing the server socket makes
        // accept throw, and then this check stops the loop.
        while (!executor.isShutdown()) {
            Socket socket = null;
            try {
                // This line will block until a connection is made
                socket = this.serverSocket.accept();
                executor.execute(new SocketHandler(socket, listener));
            } catch (IOException exception) {
                if (!executor.isShutdown()) // stop() was not called
                    log.error("IO Exception occurred during server socket accept", exception);
            } catch (RejectedExecutionException e) {
                // Rejection happens when the pool is at its maximum size or already shut down. The
                // accepted socket is then closed, so the client is not left waiting.
                log.trace("Connection Refused: No available threads in SocketListenerEngine ThreadPool");
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (Exception ex) {
                        // ignore
                    }
                }
            }
        }

        ConcurrentUtil.shutdown(executor);
        log.trace("SocketListenerEngine stopped");
    }

    /**
     * Closing the listener first lets open connections leave their loops between messages.
     * Shutting down the executor makes run() exit, and closing the server socket unblocks accept.
     */
    public void stop() {
        if (this.listener != null) {
            this.listener.close();
        }
        ConcurrentUtil.shutdown(executor);
        if (this.serverSocket != null) {
            try {
                this.serverSocket.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Static nested adapter that runs one accepted socket through the shared listener on a pool
     * thread.
     */
    private static class SocketHandler implements Runnable {
        private final Socket socket;
        private final SocketGatewayListener listener;

        SocketHandler(Socket socket, SocketGatewayListener listener) {
            this.socket = socket;
            this.listener = listener;
        }

        public void run() {
            listener.process(socket);
        }
    }
}
