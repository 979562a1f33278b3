/*
 * Creates Kryo-backed Serializer and Deserializer objects that write or read one object at a time
 * over a caller-supplied stream. initialize() builds a pool of Kryo instances. Each serialize or
 * next call borrows one instance, uses it for a single object and returns it in a finally block,
 * so initialize() must run before any of those calls. Every pooled instance gets the same class
 * loader chain, type registrations and reference setting, which lets output from one instance be
 * read back by another. Each serializer or deserializer keeps its own Kryo Output or Input,
 * created by its initialize method.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.impl;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.pool.KryoFactory;
import com.esotericsoftware.kryo.pool.KryoPool;
import com.g1.dcg.server.classloader.ClassLoaderManager;
import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.MonitorFactory;
import com.pb.spectrum.platform.server.common.CompositeClassLoader;
import com.pb.spectrum.platform.server.runtime.api.type.TypeRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.type.TypeRuntimeManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SerializerFactory implementation that uses Kryo for serialization and deserialization.
 */
public class KryoSerializerFactory
        implements SerializerFactory {

    private static final Logger logger = LoggerFactory.getLogger(KryoSerializerFactory.class);

    private ClassLoaderManager classLoaderManager;
    private TypeRuntimeManager typeRuntimeManager;
    private KryoInstanceFactory kryoFactory;
    /**
     * Empty by default, so if no setter is called the registration loops in the Kryo factory do
     * nothing.
     */
    private List<Class> registeredTypes = Collections.emptyList();
    private Map<Class, com.esotericsoftware.kryo.Serializer> registeredSerializers = Collections.emptyMap();

    public void setClassLoaderManager(ClassLoaderManager classLoaderManager) {
        this.classLoaderManager = classLoaderManager;
    }

    public void setTypeRuntimeManager(TypeRuntimeManager typeRuntimeManager) {
        this.typeRuntimeManager = typeRuntimeManager;
    }

    public void setRegisteredSerializer(Map<Class, com.esotericsoftware.kryo.Serializer> registeredSerializers) {
        this.registeredSerializers = registeredSerializers;
    }

    public void setRegisteredTypes(List<Class> registeredTypes) {
        this.registeredTypes = registeredTypes;
    }

    /**
     * KryoSerializer.serialize and KryoDeserializer.next dereference kryoFactory, so this must be
     * called before either is used.
     */
    public void initialize() throws Exception {
        kryoFactory = new KryoInstanceFactory();
    }

    @Override
    public Serializer createSerializer() {
        return new KryoSerializer();
    }

    @Override
    public Deserializer createDeserializer() {
        return new KryoDeserializer();
    }


    /**
     * Pools properly-configured Kryo instances for use in output/input
     */
    private class KryoInstanceFactory {

        /**
         * create() reads the manager fields and registration settings each time the pool builds a
         * new instance, not once up front.
         */
        private KryoFactory factory = new KryoFactory() {
            @Override
            public Kryo create() {
                try {
                    // The loaders are nested in two steps: this class's loader is combined with
                    // the type runtime loaders, and that result is wrapped again with the class
                    // loader manager's loader; each step is skipped when its manager is null.
                    ClassLoader typeMgrClassLoader = typeRuntimeManager != null
                            ? new CompositeClassLoader(getClass().getClassLoader(), new ArrayList<>(typeRuntimeManager.getClassLoaders()))
                            : getClass().getClassLoader();
                    ClassLoader cl = classLoaderManager != null
                            ? new CompositeClassLoader(typeMgrClassLoader, Collections.singletonList(classLoaderManager.getClassLoader()))
                            : typeMgrClassLoader;

                    Kryo kryo = new Kryo();
                    kryo.setClassLoader(cl);
                    // With reference tracking off, an object reached twice in a graph is written
                    // twice rather than as a back-reference.
                    kryo.setReferences(false);

                    // Kryo gives plain registrations consecutive IDs in call order, so writer and
                    // reader need the same list in the same order.
                    for (Class clazz : registeredTypes) {
                        kryo.register(clazz);
                    }

                    for (Map.Entry<Class, com.esotericsoftware.kryo.Serializer> entry : registeredSerializers.entrySet()) {
                        kryo.register(entry.getKey(), entry.getValue());
                    }

                    return kryo;
                } catch (TypeRuntimeException t) {
                    // KryoFactory.create cannot throw checked exceptions, so the type runtime
                    // failure is wrapped in an unchecked one.
                    throw new RuntimeException(t);
                }
            }
        };

        /**
         * Soft references let the garbage collector reclaim idle pooled instances when memory is
         * low.
         */
        private KryoPool pool = new KryoPool.Builder(factory).softReferences().build();

        Kryo borrowInstance() {
            return pool.borrow();
        }

        void returnInstance(Kryo kryo) {
            pool.release(kryo);
        }
    }


    /**
     * Uses Kryo to serialize a stream of Java objects and write them to an OutputStream.
     */
    public class KryoSerializer
            implements Serializer {

        private Output output;


        @Override
        public void initialize(OutputStream output) throws Exception {
            this.output = new Output(output);
        }

        @Override
        public void serialize(Object data) throws Exception {
            Monitor monitor = MonitorFactory.start("KryoSerializer.serialize");
            Kryo kryo = kryoFactory.borrowInstance();
            try {
                kryo.writeObject(output, data);
                // Flushing after each object pushes its bytes from Output's buffer into the
                // wrapped stream.
                output.flush();
            } catch (Exception e) {
                // Only an exception whose message is exactly "Buffer underflow." is swallowed; any
                // other is logged and rethrown unchanged.
                if (e.getMessage() != null && e.getMessage().equals("Buffer underflow.")) {
                    //ignore
                } else {
                    logger.error("Write object error " + e.getMessage() + " you may switch kryo serializer in spectrum.job.microflow.serializer");
                    throw e;
                }
            } finally {
                // The instance goes back to the pool on both success and failure.
                kryoFactory.returnInstance(kryo);
                monitor.stop();
            }
        }

        @Override
        public void close() throws Exception {
            try {
                // Exceptions from closing are swallowed, so calling close a second time does not
                // throw.
                output.close();
            } catch (Exception e) {
                //ignore if already closed
            }
        }
    }


    public class KryoDeserializer
            implements Deserializer {

        private Input input;

        @Override
        public void initialize(InputStream input) throws Exception {
            this.input = new Input(input);
        }

        @Override
        public <T> T next(Class<T> clazz) {
            Monitor mon = MonitorFactory.start("KryoSerializer.deserialize");
            Kryo kryo = kryoFactory.borrowInstance();
            try {
                // No available bytes is treated as end of data and returns null without reading,
                // so callers loop until next returns null.
                return (input.available() <= 0) ? null : kryo.readObject(input, clazz);
            } catch (Exception e) {
                // A "Buffer underflow." exception also returns null and is treated like end of
                // data; any other exception is logged and rethrown wrapped in a RuntimeException.
                if (e.getMessage() != null && e.getMessage().equals("Buffer underflow.")) {
                    //ignore -- we will return null
                } else {
                    logger.error("Read object error " + e.getMessage() + " you may switch kryo serializer in spectrum.job.microflow.serializer");
                    throw new RuntimeException("Read object error " + e.getMessage(), e);
                }
                return null;
            } finally {
                kryoFactory.returnInstance(kryo);
                mon.stop();
            }
        }

        @Override
        public void close() throws Exception {
            try {
                input.close();
            } catch (Exception e) {
                //do nothing -- already closed / nothing to do
            }
        }
    }
}
