/*
 * Keeps a name-keyed registry of REST input and output adapter factories and of the class loaders
 * that loaded them. Register and unregister add or remove a factory under its getName value and
 * update the class loader set in the same call, while lookups and listings read the same maps.
 * start does nothing, so the registry can be used right after construction.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.webservice.rest.impl;

import com.pb.spectrum.platform.server.runtime.api.dataflow.webservice.rest.RESTAdapterRuntimeManager;
import com.pb.spectrum.platformsdk.webservice.InputAdapterFactory;
import com.pb.spectrum.platformsdk.webservice.OutputAdapterFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RESTAdapterRuntimeManagerImpl implements RESTAdapterRuntimeManager {
    private static final Logger logger = LoggerFactory.getLogger(RESTAdapterRuntimeManagerImpl.class);

    /**
     * Keyed by factory name; registering a second factory under a name that is already taken
     * replaces the first.
     */
    private Map<String, InputAdapterFactory> inputAdapterFactories = new HashMap<>();
    private Map<String, OutputAdapterFactory> outputAdapterFactories = new HashMap<>();
    /**
     * A set, so a class loader shared by several adapters is held only once.
     */
    private Set<ClassLoader> adapterClassLoaders = new HashSet<>();

    public void start() {
    }

    @Override
    public void register(InputAdapterFactory inputAdapter) {
        // The assert runs only when assertions are enabled; otherwise a null argument fails with
        // NullPointerException at getName.
        assert inputAdapter != null : "Input adapter cannot be null";
        logger.info("Registering input adapter: {}", inputAdapter.getName());
        inputAdapterFactories.put(inputAdapter.getName(), inputAdapter);
        adapterClassLoaders.add(inputAdapter.getClass().getClassLoader());
    }

    @Override
    public void unregister(InputAdapterFactory inputAdapter) {
        assert inputAdapter != null : "Input adapter cannot be null";
        logger.info("Unregistering input adapter: {}", inputAdapter.getName());
        // Removal goes by name, so whichever factory currently holds that name is dropped.
        inputAdapterFactories.remove(inputAdapter.getName());
        adapterClassLoaders.remove(inputAdapter.getClass().getClassLoader());
    }

    @Override
    public void register(OutputAdapterFactory outputAdapter) {
        assert outputAdapter != null : "Output adapter cannot be null";
        logger.info("Registering output adapter: {}", outputAdapter.getName());
        outputAdapterFactories.put(outputAdapter.getName(), outputAdapter);
        adapterClassLoaders.add(outputAdapter.getClass().getClassLoader());
    }

    @Override
    public void unregister(OutputAdapterFactory outputAdapter) {
        assert outputAdapter != null : "Output adapter cannot be null";
        logger.info("Unregistering output adapter: {}", outputAdapter.getName());
        outputAdapterFactories.remove(outputAdapter.getName());
        adapterClassLoaders.remove(outputAdapter.getClass().getClassLoader());
    }

    /**
     * Returns the map's live values view, which reflects later registrations.
     */
    public Collection<InputAdapterFactory> listInputAdapterFactories() {
        return inputAdapterFactories.values();
    }

    public Collection<OutputAdapterFactory> listOutputAdapterFactories() {
        return outputAdapterFactories.values();
    }

    /**
     * Returns null when no factory is registered under the name.
     */
    public InputAdapterFactory getInputAdapterFactory(String inputAdapterName) {
        return inputAdapterFactories.get(inputAdapterName);
    }

    public OutputAdapterFactory getOutputAdapterFactory(String outputAdapterName) {
        return outputAdapterFactories.get(outputAdapterName);
    }

    /**
     * Returns the internal set itself, not a copy.
     */
    public Set<ClassLoader> listAdapterClassLoaders() {
        return adapterClassLoaders;
    }

}
