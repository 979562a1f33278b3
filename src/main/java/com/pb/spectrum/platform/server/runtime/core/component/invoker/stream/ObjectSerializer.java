/*
 * Writes an object as a 4-byte length followed by its Java-serialized bytes, and reads it back the
 * same way. The length lets a reader take exactly one object's bytes from a shared stream. On
 * reading, classes are looked up first in the thread's context class loader, then in the loader of
 * the class given at construction, then by the default rule.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

/**
 * Serializes any Serializable object with Java serialization, as a length-prefixed block of bytes.
 */
public class ObjectSerializer implements Serializer {

    private final Class clazz;

    public ObjectSerializer(Class clazz) {
        this.clazz = clazz;
    }

    public Object read(DataInput input) throws IOException {
        // A negative length read from the stream makes the array allocation below throw.
        int size = input.readInt();
        byte[] bytes = new byte[size];
        // Blocks until the full block has arrived, and throws EOFException if the stream ends
        // first.
        input.readFully(bytes);
        try (ObjectInputStream in = new ClassLoaderObjectInputStream(new ByteArrayInputStream(bytes), clazz.getClassLoader())) {
            return in.readObject();
        } catch (ClassNotFoundException e) {
            // Turns a missing class into an IOException that names the declared class, so callers
            // handle one exception type.
            throw new IOException("Unable to read object of " + clazz.getName() + ": " + e.getMessage(), e);
        }
    }

    public void write(DataOutput output, Object object) throws IOException {
        // The object is buffered first, because its length must be written before its bytes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream at the end of this block flushes it, so bytes.size() below counts the
        // whole object.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        output.writeInt(bytes.size());
        output.write(bytes.toByteArray());
    }

    private static class ClassLoaderObjectInputStream extends ObjectInputStream {

        private final ClassLoader classLoader;

        ClassLoaderObjectInputStream(InputStream in, ClassLoader classLoader) throws IOException {
            super(in);
            this.classLoader = classLoader;
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            // The context loader comes first, so classes visible to the calling thread win over
            // those of the declared type.
            ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
            if (contextClassLoader != null) {
                try {
                    return Class.forName(desc.getName(), false, contextClassLoader);
                } catch (ClassNotFoundException e) {
                    // fall through to the declared type's loader
                }
            }
            // getClassLoader returns null for bootstrap classes, so this step is skipped for them.
            if (classLoader != null) {
                try {
                    return Class.forName(desc.getName(), false, classLoader);
                } catch (ClassNotFoundException e) {
                    // fall through to the default resolution
                }
            }
            // The last resort is the default lookup of ObjectInputStream.
            return super.resolveClass(desc);
        }
    }
}
