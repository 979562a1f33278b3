/*
 * Serves one client connection for the gateway. It reads a fixed four-field text header and
 * answers "OK", or "ERROR:" plus a message. It then loops: read a request message, pass it to the
 * gateway, write back the response, until the listener is closed or the stream fails. The session
 * must hold the header's version before the serializer is built from it, so the header has to come
 * first. One listener instance serves many connections, and they all share its closed flag.
 */
package com.pb.spectrum.platform.server.runtime.core.gateway.impl.socket;

import com.g1.dcg.gateway.Gateway;
import com.g1.dcg.gateway.protocol.serializer.SerializationException;
import com.g1.dcg.gateway.protocol.serializer.UTF8Serializer;
import com.g1.dcg.gateway.transport.GatewayListener;
import com.g1.dcg.message.Message;
import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.MonitorFactory;

import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SocketGatewayListener implements GatewayListener {

    private static final String ENCODER = "ENCODER:";
    private static final String VERSION = "VERSION:";
    private static final String USER = "USER:";
    private static final String PASSWORD = "PASSWORD:";
    private static Log log = LogFactory.getLog(SocketGatewayListener.class);
    private Gateway gateway;
    /**
     * Set by close() and checked between messages, so a connection that is blocked waiting for its
     * next message does not see it until that read returns.
     */
    private boolean closed;

    public SocketGatewayListener(Gateway gateway) {
        this.gateway = gateway;
    }

    public void close() {
        this.closed = true;
    }

    /**
     * Runs the whole connection on the calling thread. Checked I/O and serialization failures are
     * caught here, so each one ends only this connection.
     */
    public void process(Socket socket) {
        SocketConnectionSession session = null;
        Monitor monitor = MonitorFactory.start("SocketGatewayListener");
        try {
            session = new SocketConnectionSession(socket);
            try {
                readHeader(session);
                sendOK(session);
                // The serializer is built from the version that readHeader stored on the session,
                // so it cannot be created any earlier.
                session.setSerializer(new UTF8Serializer(session.getVersion()));
            } catch (InvalidHeaderException e) {
                // A bad header gets an error reply, and the method returns; the finally block
                // still closes the session and the socket.
                sendError(session, e.getMessage());
                return;
            }

            while (!closed) {
                processMessage(session);
            }
        } catch (EOFException e) {
            if (log.isTraceEnabled()) {
                log.trace("Client disconnected");
            }
        } catch (IOException e) {
            if (log.isTraceEnabled()) {
                // Some IOExceptions carry no message, so in that case the exception itself is
                // logged to keep its stack trace.
                if (e.getMessage() != null) {
                    log.trace("Stream closed during server processing message: " + e.getMessage());
                } else {
                    log.trace("Stream closed during server processing message", e);
                }
            }
        } catch (SerializationException e) {
            log.error("Serialization error during server processing message", e);
        } finally {
            // Runs for success and for every caught failure. The session is closed before the raw
            // socket, and socket close errors are swallowed so cleanup cannot throw out of
            // process.
            monitor.stop();
            if (session != null) {
                session.close();
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Runs one request/response round, and each phase has its own timing monitor. The request is
     * tagged with the client address under the "client.ip" context key before the gateway sees it.
     */
    private void processMessage(SocketConnectionSession session) throws IOException, SerializationException {

        Monitor readMonitor = MonitorFactory.start("SocketGatewayListener-read");
        Message request = session.readMessage();
        readMonitor.stop();

        Monitor processMonitor = MonitorFactory.start("SocketGatewayListener-process");
        request.putContext("client.ip", session.getRemoteIp());
        Message response = gateway.process(request);
        processMonitor.stop();

        Monitor writeMonitor = MonitorFactory.start("SocketGatewayListener-write");
        session.writeMessage(response);
        // Flushing pushes the response out before the next readMessage blocks waiting for the
        // client.
        session.flush();
        writeMonitor.stop();
    }

    private void sendError(SocketConnectionSession session, String error) throws IOException {
        session.writeUTF("ERROR:" + error);
        session.flush();
    }

    private void sendOK(SocketConnectionSession session) throws IOException {
        session.writeUTF("OK");
        session.flush();
    }

    /**
     * Reads four label/value pairs in a fixed order, each label and each value as its own UTF
     * string. Example: "ENCODER:", "x", "VERSION:", "2", "USER:", "u", "PASSWORD:", "p". The
     * encoder value is read but not kept.
     */
    private void readHeader(SocketConnectionSession session) throws InvalidHeaderException, IOException {
        expect(session, ENCODER);
        session.readUTF();
        expect(session, VERSION);
        String version = session.readUTF();
        session.setVersion(version);
        expect(session, USER);
        String user = session.readUTF();
        session.setUser(user);
        expect(session, PASSWORD);
        String password = session.readUTF();
        session.setPassword(password);
    }

    /**
     * Requires an exact match. For example, receiving "VERSION" without the colon fails with
     * "Malformed header: VERSION: not found".
     */
    private void expect(SocketConnectionSession session, String expect) throws IOException, InvalidHeaderException {
        String str = session.readUTF();
        if (!expect.equals(str)) {
            throw new InvalidHeaderException("Malformed header: " + expect + " not found");
        }
    }

    class InvalidHeaderException extends Exception {

        public InvalidHeaderException() {
            super();
        }

        public InvalidHeaderException(String message) {
            super(message);
        }

        public InvalidHeaderException(Throwable cause) {
            super(cause);
        }

        public InvalidHeaderException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
