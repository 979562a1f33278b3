/*
 * Sends method calls to a remote component over a DataInput/DataOutput pair from a StreamProvider
 * and reads back one reply per call. invoke writes the method's Signature string and then its
 * parameters, and flushes. If sending fails, it reconnects once, takes fresh streams and resends.
 * It then reads a one-byte result code and either decodes the return value or turns the remote
 * failure into an exception. A MethodSerializer is built once per signature and cached, and the
 * input and output fields are replaced whenever the provider reconnects.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.MonitorFactory;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvoker;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvokerException;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.Signature;
import com.pb.spectrum.platform.server.runtime.core.component.remote.RemoteComponentWrappedException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Flushable;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StreamMethodInvoker implements MethodInvoker {


    private final static Log log = LogFactory.getLog(StreamMethodInvoker.class);

    /**
     * Each reply starts with one of these codes, which decides how the rest of the reply is read;
     * invoke rejects any other value.
     */
    public static final byte NORMAL_RESULT = 0;
    public static final byte EXCEPTION_RESULT = 1;
    public static final byte EXCEPTION_DESCRIPTION_RESULT = 2;
    public static final byte UNRECOVERABLE_RESULT = 3;

    private String name;
    private StreamProvider streamProvider;
    /**
     * These are fields rather than provider lookups because invoke swaps both for the new
     * connection's streams after a reconnect.
     */
    private DataInput input;
    private DataOutput output;
    private Serializer stringSerializer = new StringSerializer();
    private Serializer throwableSerializer = new ThrowableSerializer();
    /**
     * Cache keyed by Signature string, so parameter and result serializers are worked out only on
     * the first call of each signature.
     */
    private Map<String, MethodSerializer> serializers = new HashMap<String, MethodSerializer>();

    /**
     * The streams are fetched here, so any IOException from the provider fails construction.
     */
    public StreamMethodInvoker(String name, StreamProvider streamProvider) throws IOException {
        this.name = name;
        this.streamProvider = streamProvider;
        input = streamProvider.getDataInput();
        output = streamProvider.getDataOutput();
    }


    public Object invoke(Method method, Object[] params) throws Exception {
        Object o;
        Monitor monitor = null;
        try {
            // Timing is optional; for name "geo" and method "find" the monitor is
            // "RemoteComponent.geo.find", and the finally block stops it even when the call
            // throws.
            if(MonitorFactory.isEnabled()){
                StringBuilder monitorName = new StringBuilder();
                monitorName.append( "RemoteComponent" ).append(".").append(name).append(".").append(method.getName());
                monitor = MonitorFactory.start(monitorName.toString());
            }

            String signature = Signature.getSignature(method);

            MethodSerializer serializer = serializers.get(signature);
            if (serializer == null) {
                serializer = new MethodSerializer(method);
                serializers.put(signature, serializer);
            }

            try {
                // The signature goes before the parameters, and the flush pushes the request out
                // before invoke blocks waiting for the reply byte.
                stringSerializer.write(output, signature);
                serializer.writeParameters(output, params);
                ((Flushable) output).flush();
            } catch (Exception e1) {
                // Any exception while sending is treated as a lost connection: reconnect, take the
                // new streams, and resend the whole request once; a second failure propagates to
                // the caller.
                log.warn("Disconnected from remote component. Attempting to reconnect.");
                if (log.isDebugEnabled()) {
                    log.debug("Reason for disconnect", e1);
                }
                streamProvider.reconnect();
                input = streamProvider.getDataInput();
                output = streamProvider.getDataOutput();

                //attempt resend request in a new connection
                stringSerializer.write(output, signature);
                serializer.writeParameters(output, params);
                ((Flushable) output).flush();
            }

            // Failures while reading the reply are only wrapped in MethodInvokerException; there
            // is no reconnect on this side.
            byte rc = NORMAL_RESULT;
            try {
                rc = input.readByte();
            } catch (IOException e) {
                throw new MethodInvokerException(e);
            }

            switch (rc) {
                case NORMAL_RESULT:
                    // The return value is decoded by the same cached MethodSerializer that wrote
                    // the parameters.
                    o = serializer.readResult(input, params);
                    break;
                case EXCEPTION_RESULT:
                    Throwable t;
                    try {
                        // The remote Throwable is rebuilt from the stream and rethrown inside
                        // RemoteComponentWrappedException; timeouts are logged at error level,
                        // other exceptions only at debug.
                        t = (Throwable) throwableSerializer.read(input);
                    } catch (IOException ioe) {
                        throw new MethodInvokerException(
                                "Unable to reconstitute exception thrown by file channel controller: " + ioe.getMessage(), ioe);
                    }
                    if (t instanceof TimeoutException) {
                        log.error("Timeout occurred: "+ logMethod(method, params));
                    }
                    else if (log.isDebugEnabled()) {
                        log.debug(t.getClass() + ": " + logMethod(method, params));
                    }
                    throw new RemoteComponentWrappedException(t);
                case EXCEPTION_DESCRIPTION_RESULT:
                    String s;
                    try {
                        // This code carries only a message string, which becomes a
                        // MethodInvokerException.
                        s = (String) stringSerializer.read(input);
                    } catch (IOException ioe) {
                        throw new MethodInvokerException(
                                "Unable to reconstitute error string returned by file channel controller: "
                                        + ioe.getMessage(), ioe);
                    }
                    throw new MethodInvokerException("Exception thrown by remote component: " + s);
                case UNRECOVERABLE_RESULT:
                    // No payload follows this code.
                    throw new MethodInvokerException("Unrecoverable exception thrown by remote component");
                default:
                    throw new MethodInvokerException("Method invoker returned unrecognized result code: " + rc);
            }

        } finally {
            if(monitor!=null) monitor.stop();
        }
        return o;
    }

    /**
     * Builds a log line such as "geo={method=interface a.Svc.find, params=[x,1]}"; the method part
     * is skipped when method is null, and the params part when params is null.
     */
    private String logMethod(Method method, Object[] params) {
        StringBuilder str = new StringBuilder();
        str.append(name);
        str.append("=");
        str.append("{");
        if(method!=null){
            str.append("method="+method.getDeclaringClass()+"."+method.getName());
        }
        if (params != null) {
            StringBuilder paramStr = new StringBuilder();
            for (Object param : params) {
                paramStr.append(",").append(formatObj(param));
            }
            // Each parameter was prefixed with a comma, so the first character is dropped.
            str.append(", params=[").append((paramStr.length()>1 ? paramStr.substring(1): paramStr.toString())).append("]");
        }
        str.append("}");
        return str.toString();
    }

    /**
     * Recursively renders maps as "[k=v,...]", and collections and arrays (primitive elements
     * boxed through Array.get) as "[a,b]"; e.g. int[]{1,2} gives "[1,2]", and an empty one gives
     * "[]".
     */
    private Object formatObj(Object obj) {
        String objString = null;
        if(obj == null){
            objString = "null";
        } else if(obj instanceof String){
            objString = (String) obj;
        } else if(obj instanceof Map){
            StringBuilder str = new StringBuilder();
            Map map = (Map) obj;
            for (Object key : map.keySet()) {
                str.append(",").append(formatObj(key)).append("=").append(formatObj(map.get(key)));
            }
            objString = "["+(str.length()>0?str.substring(1):str.toString())+"]";
        } else if(obj instanceof Collection){
            StringBuilder str = new StringBuilder();
            Collection collection = (Collection) obj;
            for (Object object : collection) {
                str.append(",").append(formatObj(object));
            }
            objString = "["+(str.length()>0?str.substring(1):str.toString())+"]";
        } else if(obj.getClass().isArray()){
            StringBuilder str = new StringBuilder();
            int len = Array.getLength(obj);
            for (int i = 0; i < len; i++) {
                str.append(",").append(formatObj(Array.get(obj, i)));
            }
            objString = "["+(str.length()>0?str.substring(1):str.toString())+"]";
        } else {
            objString = obj.toString();
        }
        return objString;
    }

    /**
     * Closing is delegated to the provider, which owns the streams.
     */
    public void close() throws IOException {
        streamProvider.close();
    }

}
