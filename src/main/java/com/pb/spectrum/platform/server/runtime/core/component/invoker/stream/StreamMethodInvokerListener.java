/*
 * Serves calls read from a binary stream against methods of targetClass until the thread is
 * interrupted or a failure exits the JVM. Each request is a signature string followed by
 * parameters; the cached MethodSerializer decodes them, the ResponseStrategy computes the result,
 * and a status byte plus the result are written and flushed. Exceptions from the call and timeouts
 * are sent back as replies and serving continues; anything else closes the strategy and exits with
 * -1.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import com.g1.dcg.component.remote.ComponentFailureException;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.Signature;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.Flushable;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StreamMethodInvokerListener {

    private final static Log log = LogFactory.getLog(StreamMethodInvokerListener.class);

    private ResponseStrategy responseStrategy;
    private Class targetClass;
    private DataInput input;
    private DataOutput output;

    /**
     * Caches one MethodSerializer per signature string, so each method is resolved by reflection
     * once; it is used only from listen, with no synchronization.
     */
    private Map<String, MethodSerializer> serializers = new HashMap<String, MethodSerializer>();

    /**
     * output must also implement Flushable, because every reply is flushed through a cast.
     */
    public StreamMethodInvokerListener(ResponseStrategy strategy, Class targetClass, DataInput input, DataOutput output) {
        this.responseStrategy = strategy;
        this.targetClass = targetClass;
        this.input = input;
        this.output = output;
    }

    public void listen() {
        while (!Thread.currentThread().isInterrupted()) {
            MethodSerializer serializer = null;
            try {

                // Blocks until the next request; end of stream surfaces as EOFException and shuts
                // down.
                String signature = input.readUTF();
                serializer = serializers.get(signature);
                if (serializer == null) {
                    Method method = Signature.getMethod(targetClass, signature);
                    serializer = new MethodSerializer(method);
                    serializers.put(signature, serializer);
                }
                Object[] params = serializer.readParameters(input);
                Object result = responseStrategy.getResponse(serializer, params);

                output.writeByte(StreamMethodInvoker.NORMAL_RESULT); // no exception
                serializer.writeResult(output, params, result);
                ((Flushable) output).flush();
            } catch (InvocationTargetException e) {
                if (log.isDebugEnabled()) {
                    log.debug(targetClass.getName() + ": Exception while handling request", e);
                }
                // A ComponentFailureException from the method is fatal: the process exits instead
                // of replying.
                if (e.getCause() instanceof ComponentFailureException) {
                    log.error(targetClass.getName() + ": Shutting down remote component due to ComponentFailureException", e);
                    shutdown();
                    return;
                }
                else {
                    serializer.writeThrowable(output, e);
                    try {
                        ((Flushable) output).flush();
                    } catch (IOException ioe) {
                        log.error(targetClass.getName() + ": Shutting down remote component due to IOException", ioe);
                        shutdown();
                        return;
                    }
                }
            } catch (TimeoutException e) {
                if (log.isDebugEnabled()) {
                    log.debug(targetClass.getName() + ": TimeoutException while handling request", e);
                }

                // A timeout is answered like a method exception rather than ending the process.
                serializer.writeThrowable(output, e);
                try {
                    ((Flushable) output).flush();
                } catch (IOException ioe) {
                    log.error(targetClass.getName() + ": Shutting down remote component due to IOException", ioe);
                    shutdown();
                    return;
                }
            } catch (EOFException e) {
                if (log.isDebugEnabled()) {
                    log.debug(targetClass.getName() + ": Shutting down component due to EOFException", e);
                }
                shutdown();
                return;
            } catch (Throwable e) {
                log.error(targetClass.getName() + ": Shutting down remote component due to Throwable", e);
                shutdown();
                return;
            }
        }
        // Reached only after interruption; the strategy is closed and listen simply returns
        // without exiting.
        if(responseStrategy!=null) responseStrategy.close();
    }

    /**
     * Exit status -1 separates this failure path from the status 0 used by ShutdownRunnable.
     */
    private void shutdown() {
        if(responseStrategy!=null) responseStrategy.close();
        System.exit(-1);
    }
}
