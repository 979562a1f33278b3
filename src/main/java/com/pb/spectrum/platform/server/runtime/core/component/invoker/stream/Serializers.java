package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import java.io.NotSerializableException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Produces the appropriate serializers for specified types.
 */
public class Serializers {

    private final static Map<Class, Serializer> serializers = new HashMap<Class, Serializer>();
    private final static Serializer throwableSerializer = new ThrowableSerializer();

    static {
        Serializer serializer = new BooleanSerializer();
        serializers.put(boolean.class, serializer);
        serializers.put(Boolean.class, serializer);
        serializer = new ByteSerializer();
        serializers.put(byte.class, serializer);
        serializers.put(Byte.class, serializer);
        serializer = new CharSerializer();
        serializers.put(char.class, serializer);
        serializers.put(Character.class, serializer);
        serializer = new DoubleSerializer();
        serializers.put(double.class, serializer);
        serializers.put(Double.class, serializer);
        serializer = new FloatSerializer();
        serializers.put(float.class, serializer);
        serializers.put(Float.class, serializer);
        serializer = new IntSerializer();
        serializers.put(int.class, serializer);
        serializers.put(Integer.class, serializer);
        serializer = new LongSerializer();
        serializers.put(long.class, serializer);
        serializers.put(Long.class, serializer);
        serializer = new ShortSerializer();
        serializers.put(short.class, serializer);
        serializers.put(Short.class, serializer);
        serializer = new StringSerializer();
        serializers.put(String.class, serializer);
        serializer = new ByteArraySerializer();
        serializers.put(byte[].class, serializer);
        serializer = new VoidSerializer();
        serializers.put(void.class, serializer);
    }

    /**
     * From the specified class, returns the appropriate serializer.
     *
     * @param clazz the class to serialize
     * @return the appropriate Serializer
     * @throws NotSerializableException if the class is neither known, Throwable nor Serializable
     */
    public static Serializer getSerializer(Class clazz) throws NotSerializableException {
        if (clazz == null) {
            throw new NullPointerException("Class cannot be null");
        }
        Serializer serializer = serializers.get(clazz);
        if (serializer == null) {
            if (Throwable.class.isAssignableFrom(clazz)) {
                serializer = throwableSerializer;
            }
            else if (Serializable.class.isAssignableFrom(clazz)) {
                serializer = new ObjectSerializer(clazz);
            }
            else {
                throw new NotSerializableException("Class is not Serializable: " + clazz.getName());
            }
        }
        return serializer;
    }

    /**
     * From the specified classes, returns an array of the appropriate
     * serializers.
     *
     * @param parameterTypes a list of classes to get array of serializers
     * @return the appropriate Serializers
     * @throws NotSerializableException if any of the classes cannot be serialized
     */
    public static Serializer[] getSerializers(Class[] parameterTypes) throws NotSerializableException {
        Serializer[] serializers = new Serializer[parameterTypes.length];
        for (int i = 0; i < serializers.length; i++) {
            serializers[i] = getSerializer(parameterTypes[i]);
        }
        return serializers;
    }
}
