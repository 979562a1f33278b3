/*
 * Keeps the runtime's registry of type definitions, which can be looked up by type name or by Java
 * class, and collects the class loaders of all registered types. On Spring startup it finds every
 * spring/spectrum-types-*.xml resource on the classpath and passes each one to the registration
 * handler. register and unregister keep the name map, the class map and the hierarchy in step,
 * then rebuild the cached class loader set. Lookups by name go through the hierarchy, while
 * lookups by class use the class map and fall back to a supertype match.
 */
package com.pb.spectrum.platform.server.runtime.core.type.impl;

import com.g1.dcg.stage.type.TypeConverterException;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.api.SpectrumRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.type.TypeDefinition;
import com.pb.spectrum.platform.server.runtime.core.type.TypeRegistrationHandler;
import com.pb.spectrum.platform.server.runtime.core.type.TypeRuntimeManager;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.SmartLifecycle;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * This class is responsible for maintaining relations between type names and TypeDefinition objects. The
 * type Class is associated with a type name in XML.
 *
 */
@ManagedResource(objectName = "com.pb.spectrum.platform.runtime:manager=TypeRuntimeManager",
        description = "Type Runtime Manager")
public class TypeRuntimeManagerImpl implements TypeRuntimeManager, SmartLifecycle {

    /**
     * Log output is filed under the interface's name rather than this implementation's.
     */
    private static final Logger logger = LoggerFactory.getLogger(TypeRuntimeManager.class);

    // A map of type definition registration objects by type name
    private Map<String, TypeDefinitionRegistration> typeRegistrations =
            Collections.synchronizedMap(new HashMap<String, TypeDefinitionRegistration>());

    // A map of type names by type class
    private Map<Class<?>, String> typeNames = Collections.synchronizedMap(new HashMap<Class<?>, String>());

    // A hierarchy of type definitions
    private TypeHierarchy typeDefinitions = new TypeHierarchy();

    /**
     * Unmodifiable snapshot of the loaders of all registered types and their child definitions; it
     * is replaced as a whole after each register or unregister, so a set handed out earlier stays
     * unchanged.
     */
    private Set<ClassLoader> classLoaderSet;

    /**
     * Must be set before start runs, because start passes each resource it finds to this handler.
     */
    private TypeRegistrationHandler typeRegistrationHandler;

    /**
     * Becomes true only after every resource has been handed to the handler, and becomes false
     * again in stop.
     */
    private boolean started;

    /**
     * Set the type registration handler to handle processing of type registrations.
     *
     * @param typeRegistrationHandler the handler that registers type resources
     */
    public void setTypeRegistrationHandler(TypeRegistrationHandler typeRegistrationHandler) {
        this.typeRegistrationHandler = typeRegistrationHandler;
    }

    /**
     * {@inheritDoc}
     */
    @SystemMethod
    public synchronized void start() {
        try {
            // The same loader is used both to search for the resources and to accompany each one
            // passed to the handler.
            ClassLoader cl = getClass().getClassLoader();
            ResourcePatternResolver patternResolver = new PathMatchingResourcePatternResolver(cl);
            // The classpath*: prefix searches every jar and directory visible to the loader, not
            // just the first match, so each module can contribute its own types file.
            Resource[] resources = patternResolver.getResources("classpath*:spring/spectrum-types-*.xml");
            for (Resource resource : resources) {
                typeRegistrationHandler.registerResource(resource, cl);
            }
            started = true;
            logger.info("Started");
        } catch (IOException e) {
            // If resolving the resources fails, started stays false and the failure is rethrown
            // unchecked.
            throw new SpectrumRuntimeException(e);
        }
    }

    @Override
    public void stop() {
        // Only clears the flag; types that are already registered stay available for lookup.
        started = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isRunning() {
        return started;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPhase() {
        // Spring starts lifecycle beans in ascending phase order and stops them in descending
        // order, so this high value starts the manager after most other beans and stops it before
        // them.
        return Integer.MAX_VALUE - 10;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAutoStartup() {
        return true;
    }

    @Override
    public void stop(Runnable callback) {
        stop();
        // The callback runs synchronously because stopping has no background work to wait for.
        callback.run();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class getTypeClass(String typeName) throws TypeConverterException {
        // Unknown names raise TypeConverterException here, whereas getTypeDefinition returns null
        // for them.
        TypeDefinition typeDefinition = getTypeDefinition(typeName);
        if (typeDefinition == null) {
            throw new TypeConverterException("Unable to find type definition for type name: " + typeName);
        }
        return typeDefinition.getTypeClass();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTypeName(Class typeClass) {
        String typeName = typeNames.get(typeClass);
        if (typeName == null) {
            for (Map.Entry<Class<?>, String> entry : typeNames.entrySet()) {
                Class<?> type = entry.getKey();
                // Fallback that returns the name of the first registered supertype or interface;
                // for example, with Number registered as number, a request for Integer misses the
                // exact lookup and gets number. If several entries match, the winner depends on
                // HashMap iteration order, and null is returned when none match.
                if (type.isAssignableFrom(typeClass)) {
                    return entry.getValue();
                }
            }
        }
        return typeName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDefaultPattern(String typeName) {
        String pattern = null;
        TypeDefinition typeDefinition = getTypeDefinition(typeName);
        if (typeDefinition != null) {
            // The result is null when the type is unknown, has no options map, or has no pattern
            // key.
            if (typeDefinition.getOptions() != null && typeDefinition.getOptions().containsKey("pattern")) {
                pattern = (String) typeDefinition.getOptions().get("pattern");
            }
        }
        return pattern;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized TypeDefinition getTypeDefinition(String name) {
        logger.trace("Requesting type definition: {}", name);
        // A miss is logged at debug level and returned as null rather than thrown.
        TypeDefinition def = typeDefinitions.get(name);
        if (def == null) {
            logger.debug("Type not found: {}", name);
        }
        return def;
    }

    @Override
    public Set<ClassLoader> getClassLoaders() {
        if (classLoaderSet == null) {
            // The first call builds the set on demand; after that, register and unregister keep it
            // current.
            createClassLoaderSet();
        }
        return classLoaderSet;
    }

    /**
     * {@inheritDoc}
     */
    @ManagedAttribute(description = "A list of registered complex types")
    public synchronized Collection<TypeDefinition> getTypeDefinitions() {
        return typeDefinitions.getTypeDefinitions();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void register(TypeDefinition definition) {
        // Only checked when assertions are enabled; otherwise a null definition fails at getName
        // below.
        assert definition != null;

        logger.info("Registering type: {}", definition.getName());
        logger.debug("Registering complex type: {} {}", definition.getName(), definition.getClass().getName());
        TypeDefinitionRegistration registration = typeRegistrations.get(definition.getName());
        // A name that is already registered is left untouched, so the first definition wins and
        // later ones with that name are silently ignored.
        if (registration == null) {
            registration = new TypeDefinitionRegistration();
            registration.setTypeDefinition(definition);
            typeRegistrations.put(definition.getName(), registration);
            // Holds one name per class, so registering a second name for the same class overwrites
            // the earlier class-to-name entry.
            typeNames.put(definition.getTypeClass(), definition.getName());
            typeDefinitions.add(definition);
            createClassLoaderSet();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void unregister(String definitionName) {
        logger.debug("Unregistering complex type: {}", definitionName);
        // Unknown names are ignored; the registration is read first because its definition
        // supplies the class key removed from typeNames.
        TypeDefinitionRegistration registration = typeRegistrations.get(definitionName);
        if (registration != null) {
            typeRegistrations.remove(definitionName);
            typeDefinitions.remove(definitionName);
            typeNames.remove(registration.getTypeDefinition().getTypeClass());
            createClassLoaderSet();
        }
    }

    /**
     * Update the classLoaderSet
     */
    private void createClassLoaderSet() {
        // Reads the definitions through the synchronized getter, which register and unregister can
        // reenter because they already hold the monitor.
        Set<ClassLoader> classLoaders = getClassLoaders(getTypeDefinitions());
        classLoaderSet = Collections.unmodifiableSet(classLoaders);
    }

    /*
     * Retrieve the set of classloaders from the type definition hierarchy.
     */
    private Set<ClassLoader> getClassLoaders(Collection<TypeDefinition> typeDefinitions) {
        // Ends the recursion for a definition that reports null children.
        if (typeDefinitions == null) {
            return Collections.emptySet();
        }
        Set<ClassLoader> loaders = new HashSet<ClassLoader>();
        for (TypeDefinition definition : typeDefinitions) {
            ClassLoader loader = definition.getTypeClass().getClassLoader();
            // Bootstrap classes such as java.lang.String report a null loader and are skipped, but
            // their child definitions are still visited.
            if (loader != null) {
                loaders.add(definition.getTypeClass().getClassLoader());
            }
            // The recursion adds the loaders of child definitions, and the HashSet drops any
            // duplicates.
            loaders.addAll(getClassLoaders(definition.getChildDefinitions()));
        }
        return loaders;
    }


}
