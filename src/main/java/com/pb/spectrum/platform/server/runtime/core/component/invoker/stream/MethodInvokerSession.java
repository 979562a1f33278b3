package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvoker;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvokerException;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is responsible for establishing a client session with a server. The session includes control and stream information.
 *
 */
public class MethodInvokerSession implements StreamProvider {

    public static final String REQUEST_SUFFIX = "-request";

    public static final String RESPONSE_SUFFIX = "-response";

    private static final Log log =
            LogFactory.getLog(MethodInvokerSession.class);

    // File channel used to transmit requests from client to server
    private MemoryMappedFile requestFile;

    // File channel used to transmit responses from server to client
    private MemoryMappedFile responseFile;

    // Name of remote object
    private String beanName;

    // Sequence number of client session
    private int count;

    // Size of memory mapped files
    private long bufferSize;

    // Specifies (in milliseconds) how long the client will wait for a response
    // from the server (zero means no limit)
    private int replyTimeout;

    // Connection to server
    private Connection connection;

    // Event input stream
    private DataInputStream controlInput;

    // Event output stream
    private DataOutputStream controlOutput;

    // Request/response input stream
    private DataInput dataInput;

    // Request/response output stream
    private DataOutput dataOutput;

    // Method object invoker
    private MethodInvoker methodInvoker;

    // Directory to store temporary files
    private String tmpDir;

    /**
     * Sets up session
     *
     * @param connection Event channel
     * @param beanName Name of remote object
     * @param count Sequence of client session
     * @param bufferSize Size of memory mapped files
     * @param replyTimeout Specifies (in milliseconds) how long the client will
     *                     wait for a response from the server (zero means no
     *                     limit)
     * @param tmpDir Location to store temporary files
     */
    public MethodInvokerSession(Connection connection, String beanName,
            int count, long bufferSize, int replyTimeout, String tmpDir) {

        this.connection = connection;
        this.beanName = beanName;
        this.count = count;
        this.bufferSize = bufferSize;
        this.replyTimeout = replyTimeout;
        this.tmpDir = tmpDir;
    }

    /**
     * Connects to server by sending appropriate parameters to server and setting up request/response streams.
     *
     * @exception IOException
     *             thrown if a streaming error occurs such as connection failure
     */
    public void connect() throws IOException {
        // Close any existing streams
        closeInternal();

        // Create and open necessary file channels
        requestFile = new MemoryMappedFile(beanName + REQUEST_SUFFIX, count,
                bufferSize, tmpDir);
        responseFile = new MemoryMappedFile(beanName + RESPONSE_SUFFIX, count,
                bufferSize, tmpDir);

        int port = connection.getPort();

        if (log.isDebugEnabled()) {
            log.debug("*** Establishing connection on port " + port);
        }

        // Open socket channel to the server
        SocketChannel eventChannel = SocketChannel.open();
        eventChannel.configureBlocking(true);
        eventChannel.connect(new InetSocketAddress("127.0.0.1", port));

        // Connect to internal eventChannel and get input/output streams
        Socket eventSocket = eventChannel.socket();

        controlInput = new DataInputStream(eventSocket.getInputStream());
        controlOutput = new DataOutputStream(eventSocket.getOutputStream());

        dataInput =
                new ByteBufferDataInput(controlInput, controlOutput,
                        responseFile.getByteBuffer());
        dataOutput =
                new ByteBufferDataOutput(controlOutput, controlInput,
                        requestFile.getByteBuffer(),
                        (Clearable)dataInput);

        // Send request and response mapped file info to server
        controlOutput.writeUTF(requestFile.getFile().getAbsolutePath());
        controlOutput.writeLong(bufferSize);
        controlOutput.writeUTF(responseFile.getFile().getAbsolutePath());
        controlOutput.writeLong(bufferSize);
        controlOutput.writeInt(replyTimeout);
    }

    /**
     * Reconnect to remote controller and re-connect streams.
     *
     * @throws IOException
     */
    public void reconnect() throws IOException {
        connection.reconnect();
        connect();
    }

    /**
     * Returns method object/executor used to access streaming servers
     * 
     * @return Returns reference to method object/executor used to access streaming servers
     * @exception MethodInvokerException
     *             thrown if the method invoker cannot be created
     */
    public MethodInvoker getMethodInvoker() throws MethodInvokerException {
        if (methodInvoker == null) {
            try {
                methodInvoker = new StreamMethodInvoker(beanName, this);
            } catch (IOException e) {
                throw new MethodInvokerException(e);
            }
        }
        return methodInvoker;
    }

    /**
     * Closes streams
     *
     * @exception IOException
     *             thrown if an error occurs while closing
     */
    private void closeInternal() throws IOException {
        if (controlInput != null) {
            controlInput.close();
        }
        if (controlOutput != null) {
            controlOutput.close();
        }
        if (requestFile != null) {
            requestFile.close();
        }
        if (responseFile != null) {
            responseFile.close();
        }
    }

    /**
     * Closes session and event stream
     *
     * @exception IOException
     *             thrown of a streaming error occurs while closing
     */
    public void close() throws IOException {
        closeInternal();
        if (connection != null) {
            connection.close();
        }
    }

    /**
     * Returns input stream for transmitting serialized method return values and arguments
     *
     * @return Returns input stream used for transmitting serialized values.
     * @exception IOException
     *             thrown if errors during transmittion/reception
     */
    public DataInput getDataInput() throws IOException {
        return dataInput;
    }

    /**
     * Returns output stream for transmitting serialized method return values and arguments
     *
     * @return Returns output stream
     * @exception IOException
     *             thrown if error during transmittion/reception
     */
    public DataOutput getDataOutput() throws IOException {
        return dataOutput;
    }
}
