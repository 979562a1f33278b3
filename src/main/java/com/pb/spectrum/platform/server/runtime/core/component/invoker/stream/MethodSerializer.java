package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import com.pb.spectrum.platform.server.runtime.core.component.invoker.ExceptionUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class provides methods to read/write method parameters, return values, and exeptions from/to input/output streams, respectively.
 * Method objects provide an interface for invoking methods on components.
 * 
 * 
 */
public class MethodSerializer {

    private static final Log log = LogFactory.getLog(MethodSerializer.class);

    // Method object provides dynamically generated method invocation.  It is used to access methods on components.
    private Method method;

    // Serializers, which all implement Seralizer, are used to read/write/load/store method parameters/results to/from input/output streams.
    private Serializer[] serializers;

    // Subset of above serializers which are mutable (i.e. input arguments). 
    // These are used to store/load any mutable parameters.
    private MutableSerializer[] mutableSerializers;

    // Output only serializer for a method's return value
    private Serializer result;

    // Special serializers for String and for passing back any exceptions
    private Serializer stringSerializer = new StringSerializer();
    private Serializer throwableSerializer = new ThrowableSerializer();

    // Represents a serialized "null" value
    private static final byte NULL = (byte) 0;

    // Represents a serialized "not null" value
    private static final byte NOT_NULL = (byte) 1;

    /**
     * Construct this object, specifying the Method to be serialized.
     *
     * @param method the Method to be serialized
     *
     * @throws NotSerializableException
     *            thrown if any parameter or return value are not supported
     *            data types
     */
    public MethodSerializer(Method method) throws NotSerializableException {

        // Initialize variables
        this.method = method;

        // Get serializers for all method argument types (throws
        // NotSerializableException if data type can't be handled)
        serializers = Serializers.getSerializers(method.getParameterTypes());

        // Get serializer for return data type
        result = Serializers.getSerializer(method.getReturnType());

        mutableSerializers = new MutableSerializer[serializers.length];
        for (int i = 0; i < serializers.length; i++) {
            Serializer serializer = serializers[i];
            if (serializer instanceof MutableSerializer) {
                mutableSerializers[i] = (MutableSerializer) serializer;
            }
        }
    }

    /**
     * Read all parameters for a single method call
     *
     * @param input
     *            the DataInput to read from
     *
     * @return an Object array containing all input parameter values
     *
     * @throws IOException
     *             thrown if an error occurs while reading the stream
     */
    public Object[] readParameters(DataInput input) throws IOException {
        Object[] parms = new Object[serializers.length];
        for (int i = 0; i < serializers.length; i++) {
            //Check if it has been set to null
            if (input.readByte() == NOT_NULL) {
                parms[i] = serializers[i].read(input);
            }
        }
        return parms;
    }

    /**
     * Write all parameters for a single method call
     *
     * @param output
     *            the DataOutput to write to
     * @param parms
     *            an Object array containing all parameter values
     *
     * @throws IOException
     *             thrown if an error occurs while writing the stream
     */
    public void writeParameters(DataOutput output, Object[] parms)
            throws IOException {
        for (int i = 0; i < serializers.length; i++) {
            //write a flag for null object and not null object (use 0 and 1 to represent it)
            if (parms[i] == null) {
                output.write(NULL);
            } else {
                output.write(NOT_NULL);
                serializers[i].write(output, parms[i]);
            }
        }
    }

    /**
     * Returns the method
     *
     * @return the Method
     */
    public Method getMethod() {
        return method;
    }

    /**
     * Load all mutable parameters for a single method call
     *
     * @param input
     *            the DataInput to read from
     * @param parms
     *            the Object array containing parameter values, which will be
     *            replaced by any mutable values present on the input stream
     *
     * @throws IOException
     *             thrown if an error occurs while loading parameters
     */
    private void loadMutableParameters(DataInput input, Object[] parms)
            throws IOException {
        for (int i = 0; i < mutableSerializers.length; i++) {
            if (mutableSerializers[i] != null) {
                if (input.readByte() == NOT_NULL) {
                    mutableSerializers[i].load(input, parms[i]);
                }
            }
        }
    }

    /**
     * Stores all mutable parameters for a single method call
     *
     * @param output
     *            the DataOutput to write to
     * @param parms
     *            an Object array containing the parameter values to store
     *
     * @throws IOException
     *             thrown if an error occurs while storing parameters
     */
    private void storeMutableParameters(DataOutput output, Object[] parms)
            throws IOException {
        for (int i = 0; i < mutableSerializers.length; i++) {
            if (mutableSerializers[i] != null) {
                if (parms[i] == null) {
                    output.write(NULL);

                } else {
                    output.write(NOT_NULL);
                    //store parameters
                    mutableSerializers[i].store(output, parms[i]);
                }
            }
        }
    }

    /**
     * Read any mutable parameters, and the method result
     *
     * @param input
     *            the DataInput to read from
     * @param parms
     *            an array containing all input parameter values, which will be
     *            replaced with any mutable parameters read from the stream
     *
     * @return the return value
     *
     * @throws IOException
     *             thrown if an error occurs while reading the stream
     */
    public Object readResult(DataInput input, Object[] parms)
            throws IOException {
        loadMutableParameters(input, parms);
        byte state = input.readByte();
        if (state == NOT_NULL) {
            return result.read(input);
        } else {
            return null;
        }
    }

    /**
     * Write any mutable parameters, and the method result
     *
     * @param output
     *            the DataOutput to write to
     * @param parms
     *            an array containing all return parameter values
     * @param result
     *            the method result (return value) to write
     *
     * @throws IOException
     *             thrown if an error occurs while writing the stream
     */
    public void writeResult(DataOutput output, Object[] parms, Object result)
            throws IOException {
        storeMutableParameters(output, parms);
        if (result == null) {
            output.write(NULL);
        } else {
            output.write(NOT_NULL);
            this.result.write(output, result);
        }
    }

    /**
     * Write an exception, which can be any kind of Throwable
     *
     * @param output
     *            the DataOutput to write to
     * @param t
     *            the throwable to write
     */
    public void writeThrowable(DataOutput output, Throwable t) {
        // Serialize the exception to a byte array
        Object obj = t;
        int state = 1;
        ByteArrayOutputStream array = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(array);

        try {
            try {
                if (t instanceof InvocationTargetException) {
                    t = t.getCause();
                }
                throwableSerializer.write(stream, t);
                obj = t;
            } catch (Throwable e) {
                // Try sending back as a RemoteException
                array = new ByteArrayOutputStream();
                stream = new DataOutputStream(array);
                try {
                    RemoteException remote = ExceptionUtil
                            .createRemoteException(t);
                    throwableSerializer.write(stream, remote);
                    obj = remote;
                } catch (Throwable e2) {
                    // Send back as a string
                    array = new ByteArrayOutputStream();
                    stream = new DataOutputStream(array);
                    try {
                        String str = ExceptionUtil.createErrorString(t);
                        stringSerializer.write(stream, str);
                        obj = str;
                        state = 2;
                    } catch (Throwable e3) {
                        // Impossible to reach as a string had to have been
                        // created
                        // Should not possible based on the implementation
                        array = null;
                        stream = null;
                        state = 3;
                    }
                }
            }
        } finally {
            // Send exception response
            try {
                output.writeByte(state);
                if (obj != null) {

                    if (obj instanceof String) {
                        stringSerializer.write(output, obj);
                    } else {
                        throwableSerializer.write(output, obj);
                    }
                }
            } catch (IOException e) {
                log.error("Unrecoverable error writing bytes from throwable", e);
            }
        }
    }

    /**
     * Invokes component method represented from identiy with given arguments
     *
     * @param instance reference to component
     * @param args arguments to pass as parameters to method
     *
     * @return result of method invocation
     * @exception IllegalAccessException
     *                thrown of method is not public
     * @exception InvocationTargetException
     *                thrown if exception occurs while attempting to executed given method
     */
    public Object invoke(Object instance, Object[] args)
            throws IllegalAccessException, InvocationTargetException {
        return method.invoke(instance, args);
    }
}
