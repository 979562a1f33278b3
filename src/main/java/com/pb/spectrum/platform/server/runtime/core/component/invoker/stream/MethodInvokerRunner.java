package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import com.pb.spectrum.platform.server.runtime.core.component.invoker.ExceptionUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.nio.ByteBuffer;
import java.rmi.RemoteException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class handles a request to set up the streaming channels between the server and the component
 *
 */
public class MethodInvokerRunner implements Runnable {
    
  
   private Log log = LogFactory.getLog(MethodInvokerRunner.class);

    // A request stream/channel, received from the client/server
    private DataInput controlRequest;

    // A reponse stream/channel, to be sent to the client/server
    private DataOutput controlResponse;

    // The target component
    private Object target;

    // The target component class
    private Class targetClass;

    /**
     * Construct this Connection, specifying control channels to be used. 
     *
     * @param controlRequest
     * @param controlResponse
     * @param target
     * @param targetClass
     *
     * @throws RemoteException
     *             thrown if the remote method invocation encounters any
     *             exception
     */
    public MethodInvokerRunner(DataInput controlRequest,
            DataOutput controlResponse, Object target,
            Class targetClass) throws RemoteException {
        try {
           
            this.controlRequest = controlRequest;
            this.controlResponse = controlResponse;

            this.targetClass = targetClass;
            this.target = target;

        } catch (Exception e) {
            throw ExceptionUtil.createRemoteException(e);
        }
    }

    /**
     * Main method to run in separate thread, to listen for stream listener requests.
     */
    public void run() {
        assert controlRequest != null;
        assert controlResponse != null;

        ByteBuffer requestBuffer;
        ByteBuffer responseBuffer;
        ResponseStrategy strategy;
        MemoryMappedFile requestFile = null;
        MemoryMappedFile responseFile = null;
        try {
            String requestFileName = controlRequest.readUTF();
            long requestFileSize = controlRequest.readLong();
            String responseFileName = controlRequest.readUTF();
            long responseFileSize = controlRequest.readLong();
            if (log.isDebugEnabled()) {
                log.debug("Creating file channel " + requestFileName
                        + " of size " + requestFileSize);
            }
            requestFile = new MemoryMappedFile(new File(
                    requestFileName));
            requestBuffer = requestFile.getByteBuffer();
            if (log.isDebugEnabled()) {
                log.debug("Creating file channel " + responseFileName
                        + " of size " + responseFileSize);
            }
            responseFile = new MemoryMappedFile(new File(
                    responseFileName));
            responseBuffer = responseFile.getByteBuffer();
            int timeout = controlRequest.readInt();
            if (timeout > 0) {
                strategy = new AsynchronousResponseStrategy(target, timeout);
            } else {
                strategy = new SynchronousResponseStrategy(target);
            }
        } catch (Exception e) {
            if (requestFile != null) requestFile.close();
            if (responseFile != null) responseFile.close();
            throw new RuntimeException(ExceptionUtil.createErrorString(e));
        }

        try {
            ByteBufferDataInput dataInput = new ByteBufferDataInput(
                    controlRequest, controlResponse, requestBuffer);
            ByteBufferDataOutput dataOutput = new ByteBufferDataOutput(
                    controlResponse, controlRequest, responseBuffer, dataInput);

            // Create/start client listener
            StreamMethodInvokerListener listener =
                    new StreamMethodInvokerListener(strategy, targetClass,
                            dataInput, dataOutput);
            listener.listen();
        } finally {
            if (log.isDebugEnabled()) {
                log.debug("*** Closing remote listener");
            }
            requestFile.close();
            responseFile.close();
        }
    }
}
