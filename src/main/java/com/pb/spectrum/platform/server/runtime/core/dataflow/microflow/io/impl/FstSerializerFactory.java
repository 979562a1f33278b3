/*
 * Produces FST serializers and deserializers that all share one FSTConfiguration built by
 * initialize(). initialize() must run before either create method, because both hand over the
 * config field, which is null until then. The configuration resolves classes through a composite
 * class loader and registers a given list of classes. Each serializer wraps one output stream and
 * flushes after every object, and each deserializer wraps one input stream and turns read failures
 * into null.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.impl;

import com.g1.dcg.server.classloader.ClassLoaderManager;
import com.pb.spectrum.platform.server.common.CompositeClassLoader;
import com.pb.spectrum.platform.server.runtime.core.type.TypeRuntimeManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.nustaq.serialization.FSTConfiguration;
import org.nustaq.serialization.FSTObjectInput;
import org.nustaq.serialization.FSTObjectOutput;
import org.nustaq.serialization.util.FSTInputStream;

/**
 * Uses the FST (FastSerialization) library for serialization.
 */
public class FstSerializerFactory
        implements SerializerFactory {
    private ClassLoaderManager classLoaderManager;
    private TypeRuntimeManager typeRuntimeManager;
    /**
     * Defaults to empty, so initialize works when no list is injected; writer and reader need the
     * same registered classes in the same order, since FST writes registered classes as compact
     * ids.
     */
    private List<Class> registeredTypes = Collections.emptyList();
    private FSTConfiguration config;


    public void setClassLoaderManager(ClassLoaderManager classLoaderManager) {
        this.classLoaderManager = classLoaderManager;
    }

    public void setTypeRuntimeManager(TypeRuntimeManager typeRuntimeManager) {
        this.typeRuntimeManager = typeRuntimeManager;
    }

    public void setRegisteredTypes(List<Class> registeredTypes) {
        this.registeredTypes = registeredTypes;
    }

    public void initialize()
            throws Exception {
        config = FSTConfiguration.createDefaultConfiguration();
        // Without reference sharing, FST does not track objects already written: an object
        // reachable twice is written twice, and a cyclic graph cannot be written.
        config.setShareReferences(false);

        // Combines this class's loader with the type runtime manager's loaders, then adds the
        // class loader manager's loader; each step is skipped when its manager is null, leaving
        // only this class's loader when both are null.
        ClassLoader typeMgrClassLoader = typeRuntimeManager != null
                ? new CompositeClassLoader(getClass().getClassLoader(), new ArrayList<>(typeRuntimeManager.getClassLoaders()))
                : getClass().getClassLoader();
        ClassLoader cl = classLoaderManager != null
                ? new CompositeClassLoader(typeMgrClassLoader, Collections.singletonList(classLoaderManager.getClassLoader()))
                : typeMgrClassLoader;

        config.setClassLoader(cl);

        for (Class clazz : registeredTypes) {
            config.registerClass(clazz);
        }
    }

    @Override
    public Serializer createSerializer() {
        return new FstSerializer(config);
    }

    @Override
    public Deserializer createDeserializer() {
        return new FstDeserializer(config);
    }

    private class FstSerializer
            implements Serializer {
        private FSTConfiguration config;
        private FSTObjectOutput fstOutput;

        public FstSerializer(FSTConfiguration config) {
            this.config = config;
        }

        @Override
        public void initialize(OutputStream output)
                throws Exception {
            this.fstOutput = new FSTObjectOutput(output, config);
        }

        @Override
        public void serialize(Object data)
                throws Exception {

            fstOutput.writeObject(data);
            // Flushing after each object pushes its bytes to the underlying stream at once, so a
            // reader can take records one at a time.
            fstOutput.flush();
        }

        @Override
        public void close()
                throws Exception {
            fstOutput.close();
        }
    }

    private class FstDeserializer
            implements Deserializer {
        private FSTObjectInput fstInput;
        private FSTConfiguration config;

        public FstDeserializer(FSTConfiguration config) {
            this.config = config;
        }

        @Override
        public void initialize(InputStream input)
                throws Exception {
            // FST reads into a buffer it caches per thread: each stream needs its own, or a stream read after another
            // (or alongside it) sees that one's bytes past its own end
            FSTInputStream.cachedBuffer.remove();
            this.fstInput = new FSTObjectInput(input, config);
        }

        @Override
        public <T> T next(Class<T> clazz)
                throws Exception {

            try {
                // The class is passed to FST as the expected type; any IOException, end of stream
                // included, yields null instead of propagating.
                return (T) fstInput.readObject(clazz);
            } catch (IOException ioe) {
                return null;
            }
        }

        @Override
        public void close()
                throws Exception {
            fstInput.close();
        }

    }

}
