/*
 * Creates serializers and deserializers on standard Java object streams. Serializers need nothing
 * from the factory, while each createDeserializer call builds a fresh composite class loader from
 * the injected managers, so classes from the type runtime and the class loader manager can be
 * resolved while reading. Each instance wraps one stream, given in initialize, which must be
 * called before serialize or next.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.impl;

import com.g1.dcg.server.classloader.ClassLoaderManager;
import com.pb.spectrum.platform.server.common.CompositeClassLoader;
import com.pb.spectrum.platform.server.runtime.api.type.TypeRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.type.TypeRuntimeManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.ClassLoaderObjectInputStream;

public class JavaSerializerFactory implements SerializerFactory {

    private ClassLoaderManager classLoaderManager;
    private TypeRuntimeManager typeRuntimeManager;

    public void setClassLoaderManager(ClassLoaderManager mgr) {
        this.classLoaderManager = mgr;
    }

    public void setTypeRuntimeManager(TypeRuntimeManager mgr) {
        this.typeRuntimeManager = mgr;
    }

    @Override
    public Serializer createSerializer() {
        return new ObjectSerializer();
    }

    @Override
    public Deserializer createDeserializer() {
        try {
            // The loader is built on each call, so managers set after construction still take
            // effect; when both are null only this class's loader is used.
            ClassLoader typeMgrClassLoader = typeRuntimeManager != null
                    ? new CompositeClassLoader(getClass().getClassLoader(), new ArrayList<>(typeRuntimeManager.getClassLoaders()))
                    : getClass().getClassLoader();
            ClassLoader cl = classLoaderManager != null
                    ? new CompositeClassLoader(typeMgrClassLoader, Collections.singletonList(classLoaderManager.getClassLoader()))
                    : typeMgrClassLoader;
            return new ObjectDeserializer(cl);
        } catch (TypeRuntimeException e) {
            // The checked TypeRuntimeException from building the loaders is rethrown unchecked,
            // since createDeserializer declares no exceptions.
            throw new RuntimeException(e);
        }
    }


    public class ObjectSerializer
            implements Serializer {

        private ObjectOutputStream oos;

        @Override
        public void initialize(OutputStream output) throws Exception {
            oos = new ObjectOutputStream(output);
        }

        @Override
        public void serialize(Object data) throws Exception {
            // reset also clears the stream's record of objects already written, so each record is
            // written in full with its class descriptors and never as a back-reference to an
            // earlier one.
            oos.reset(); //so memory can be garbage collected
            oos.writeObject(data);
            oos.flush();
        }

        @Override
        public void close() throws IOException {
            // closeQuietly swallows close failures, so this method does not throw.
            IOUtils.closeQuietly(oos);
        }
    }

    public class ObjectDeserializer
            implements Deserializer {

        private ObjectInputStream ois;
        private ClassLoader classLoader;

        public ObjectDeserializer(ClassLoader cl) {
            this.classLoader = cl;
        }

        @Override
        public void initialize(InputStream input) throws Exception {
            // ClassLoaderObjectInputStream resolves classes through the given loader instead of
            // the default lookup.
            ois = (classLoader != null)
                    ? new ClassLoaderObjectInputStream(classLoader, input)
                    : new ObjectInputStream(input);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T next(Class<T> clazz) throws Exception {
            // The class argument is ignored and the cast is unchecked, so a type mismatch shows up
            // as ClassCastException where the caller assigns the result; end of stream raises
            // EOFException.
            return  (T) ois.readObject();
        }

        @Override
        public void close() throws Exception {
            IOUtils.closeQuietly(ois);
        }
    }
}
