/*
 * Wraps one socket in buffered data streams and keeps the values of its connection header. readUTF
 * and writeUTF exchange length-prefixed modified UTF-8 strings. Messages pass through the
 * serializer, which must be set before readMessage or writeMessage is called, or they throw
 * NullPointerException. Written data stays in the buffer until flush or close.
 */
package com.pb.spectrum.platform.server.runtime.core.gateway.impl.socket;

import com.g1.dcg.gateway.protocol.serializer.SerializationException;
import com.g1.dcg.gateway.protocol.serializer.UTF8Serializer;
import com.g1.dcg.message.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The state of one client connection of the socket gateway: its streams, the header values
 * (version, user, password) and the serializer of its messages.
 */
public class SocketConnectionSession {

    private static final String ACCOUNT_ID = "account.id";
    private static final String ACCOUNT_PASSWORD = "account.password";
    private static Log log = LogFactory.getLog(SocketConnectionSession.class);

    private final Socket socket;
    private final DataInputStream input;
    private final DataOutputStream output;
    private UTF8Serializer serializer;
    private String version;
    private String user;
    private String password;

    public SocketConnectionSession(Socket socket) throws IOException {
        this.socket = socket;
        this.input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        // Because of the buffer, nothing written reaches the client until flush, close or a full
        // buffer.
        this.output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setSerializer(UTF8Serializer serializer) {
        this.serializer = serializer;
    }

    public String getRemoteIp() {
        // getInetAddress is null for an unconnected socket, and this method then returns null.
        return socket.getInetAddress() != null ? socket.getInetAddress().getHostAddress() : null;
    }

    public String readUTF() throws IOException {
        return input.readUTF();
    }

    public void writeUTF(String value) throws IOException {
        output.writeUTF(value);
    }

    /**
     * Reads the next message; the account given in the connection header is added to its context
     * unless the message names an account itself.
     */
    public Message readMessage() throws IOException, SerializationException {
        Message message = serializer.read(input);
        // A message that already names an account keeps it. Otherwise the header user is copied in
        // together with the header password, even when that password is null. An unset or empty
        // user adds nothing.
        if (user != null && !user.isEmpty() && message.getContext(ACCOUNT_ID) == null) {
            message.putContext(ACCOUNT_ID, user);
            message.putContext(ACCOUNT_PASSWORD, password);
        }
        return message;
    }

    public void writeMessage(Message message) throws IOException, SerializationException {
        // Output is buffered, so flush after the last message of a reply for it to reach the
        // client.
        serializer.write(output, message);
    }

    public void flush() throws IOException {
        output.flush();
    }

    public void close() {
        try {
            // Flushing comes first because closing a socket's input stream closes the socket,
            // after which buffered output could no longer be sent. A failed flush is only logged
            // at trace level.
            output.flush();
        } catch (IOException e) {
            if (log.isTraceEnabled()) {
                log.trace("Unable to flush the connection output", e);
            }
        }
        try {
            // Close failures are ignored, so the output stream is still closed even if closing the
            // input fails.
            input.close();
        } catch (IOException e) {
            // ignore
        }
        try {
            output.close();
        } catch (IOException e) {
            // ignore
        }
    }
}
