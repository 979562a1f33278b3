/*
 * Keeps an in-memory registry of stages by name, and for each stage the servers it is registered
 * on, with one configuration per server. register adds or updates an entry under a lock that start
 * creates, and fires a registered event on a stage's first registration or on an update.
 * unregister and unregisterAll remove a server from a stage, and drop the stage with an
 * unregistered event once it has no server left. The lookup methods read the map without taking
 * the lock. start must run after setLockFactory and before any register or unregister call, and
 * once deinitialize has run the unregister methods do nothing.
 */
package com.pb.spectrum.platform.server.runtime.core.stage.impl;

import com.g1.dcg.stage.ValidationResults;
import com.g1.dcg.stage.metadata.ConcreteFieldType;
import com.g1.dcg.stage.metadata.Field;
import com.g1.dcg.stage.metadata.Port;
import com.g1.dcg.stage.metadata.Schema;
import com.pb.spectrum.api.lifecycle.Lifecycle;
import com.pb.spectrum.api.persistence.lock.LockFactory;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.common.eventing.ProductEventRuntimePublisher;
import com.pb.spectrum.platform.server.common.remote.ServerDefinition;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistrationConfiguration;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.stage.StageRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.SettingsFactory;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRegisteredException;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.stage.event.StageRegisteredEvent;
import com.pb.spectrum.platform.server.runtime.core.stage.event.StageUnregisteredEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource(objectName = "com.pb.spectrum.platform.runtime:manager=StageRuntimeManager", description = "Stage Runtime Manager")
public class StageRuntimeManagerImpl implements StageRuntimeManager, Lifecycle {

    private static final Logger logger = LoggerFactory.getLogger(StageRuntimeManager.class);

    /**
     * Name handed to the lock factory for the lock that guards every change to registeredStages.
     */
    private static final String STAGE_RUNTIME_MANAGER_REGISTER_KEY = "StageRuntimeManager.register";
    /**
     * Stage name to its entry; register, performUnregister and unregisterAll change it only while
     * holding stagesLock.
     */
    private Map<String, RegisteredStage> registeredStages = new HashMap<String, RegisteredStage>();
    /**
     * Stays null until start runs, so register or unregister called before start fails with a
     * NullPointerException.
     */
    private Lock stagesLock;
    private ProductEventRuntimePublisher eventDispatcher;
    private SettingsFactory settingsFactory;
    private LockFactory lockFactory;
    /**
     * Static, so it is shared by every instance; the constructor appends the three status fields
     * to it.
     */
    private static List<Field> commonOutputFields = new ArrayList<Field>();
    /**
     * Set by deinitialize; unregister and unregisterAll check it and return early, but register
     * does not.
     */
    private boolean closed;
    /**
     * Created in start and used as the server key for every registration that is not remote.
     */
    private ServerDefinition localServer;

    /**
     * Builds the Status, Status.Code and Status.Description string fields that addCommonFields
     * later adds to the output ports of service stages.
     */
    public StageRuntimeManagerImpl() {
        Field field = new Field();
        field.setName("Status");
        field.setType(new ConcreteFieldType("string"));
        commonOutputFields.add(field);
        field = new Field();
        field.setName("Status.Code");
        field.setType(new ConcreteFieldType("string"));
        commonOutputFields.add(field);
        field = new Field();
        field.setName("Status.Description");
        field.setType(new ConcreteFieldType("string"));
        commonOutputFields.add(field);
    }

    public void start() {
        logger.info("Started");
        // The lock factory must already be injected here, since the lock is created from it.
        stagesLock = lockFactory.createLock(STAGE_RUNTIME_MANAGER_REGISTER_KEY);
        localServer = new ServerDefinition() {
            public String getId() {
                return "1";
            }

            public String getName() {
                return "localhost";
            }

            public boolean isRemote() {
                return false;
            }
        };
    }

    public void initialize() throws Exception {
    }

    public void deinitialize() {
        closed = true;
        logger.info("Stopped");
    }

    public void setEventDispatcher(ProductEventRuntimePublisher dispatcher) {
        eventDispatcher = dispatcher;
    }

    public void setSettingsFactory(SettingsFactory factory) {
        settingsFactory = factory;
    }

    public void setLockFactory(LockFactory lockFactory) {
        this.lockFactory = lockFactory;
    }

    /**
     * Returns null for an unknown name. If the stage is known but not registered on the local
     * server, it returns the metadata with no configuration set and logs a warning;
     * validateStageSettings then skips validation because the configuration is null.
     */
    public StageRegistration getRegisteredStage(String stageName) {
        StageRegistration ret = null;
        logger.trace("Getting registered stage: {}", stageName);

        RegisteredStage registeredStage = this.registeredStages.get(stageName);

        if (registeredStage != null) {
            ret = new StageRegistration();
            ret.setMetadata(registeredStage.getMetadata());

            ServerDefinition server = localServer;
            if (registeredStage.isOnServer(server)) {
                // check for server and get its configuration
                ret.setConfiguration(registeredStage.getConfiguration(server));
            } else {
                logger.warn("Unable to find stage [" + stageName + "]");
            }
        }

        return ret;
    };

    @ManagedAttribute(description = "Returns an array of stage registrations")
    public Collection<StageRegistration> getRegisteredStages() {
        List<StageRegistration> ret = new ArrayList<StageRegistration>();
        for (RegisteredStage registeredStage : this.registeredStages.values()) {
            StageMetadata metadata = registeredStage.getMetadata();
            // Uses the local configuration when there is one; otherwise it falls back to whichever
            // server's configuration the HashMap yields first, so that choice has no fixed order.
            StageRegistrationConfiguration config = registeredStage.getConfiguration(localServer);
            if (config == null)
                config = registeredStage.getFirstConfiguration();
            ret.add(new StageRegistration(metadata, config));
        }
        return ret;
    };

    public void register(StageRegistration registration, boolean update) throws StageRuntimeException {

        // Only checked when assertions are enabled; otherwise a null registration fails with a
        // NullPointerException on the next line.
        assert registration != null;
        StageMetadata metadata = registration.getMetadata();
        StageRegistrationConfiguration config = registration.getConfiguration();

        logger.debug("Registering stage {}", metadata.getName());

        // acquire this lock before checking whether or not the stage name is
        // already in use
        stagesLock.lock();

        try {

            // add service fields if necessary
            if (metadata.isService())
                addCommonFields(metadata);

            // Common fields were added before this lookup, so a stored service stage's metadata
            // already carries them, and the comparison below sees them on both sides.
            RegisteredStage registeredStage = this.registeredStages.get(metadata.getName());
            boolean firstRegistration = (registeredStage == null);
            if (registeredStage == null) {
                registeredStage = new RegisteredStage(metadata);
                this.registeredStages.put(metadata.getName(), registeredStage);
            } else {
                // compare it with the specified metadata and throw an exception
                // if they don't match
                StageMetadata existingMetadata = registeredStage.getMetadata();
                // An update replaces the stored metadata outright, with no interface check.
                if (update) {
                    registeredStage.setMetadata(metadata);
                } else if (!descriptorsMatch(metadata, existingMetadata)) {
                    // Thrown before any server is added; the finally block releases the lock and
                    // the existing entry stays as it was.
                    throw new StageRegisteredException("Stage " + metadata.getName()
                            + " has already been registered and interfaces don't match");
                }
            }

            // A remote registration is keyed by the server named in its own configuration;
            // anything else is keyed by the local server.
            ServerDefinition serverForNewRegistration = registration.getConfiguration().isRemote() ? registration
                    .getConfiguration().getServer() : localServer;

            config.setServer(serverForNewRegistration);
            // put replaces any earlier configuration for the same server, so registering twice on
            // one server leaves a single entry. A repeat registration on another server fires no
            // event unless update is true.
            registeredStage.addServer(serverForNewRegistration, config);

            // notify only on the first registration on any server or on an update
            if (firstRegistration || update)
                this.eventDispatcher.fireEvent(new StageRegisteredEvent(registration, update));
        } finally {
            // Released in finally so that a mismatch exception cannot leave the lock held.
            this.stagesLock.unlock();
        }
    };

    /**
     * After deinitialize this returns silently. Any exception from the removal is rethrown wrapped
     * in a DataflowRuntimeException.
     */
    public void unregister(String name, ServerDefinition server) {
        if (closed) {
            return;
        }
        try {
            performUnregister(name, server);
        } catch (Exception e) {
            throw new DataflowRuntimeException(e);
        }
    }

    /**
     * Unregister the specified stage from the local server.
     * 
     * @param name
     *            the name of the stage to be unregistered.
     * @see com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager#unregister(java.lang.String)
     */
    public void unregister(String name) {
        unregister(name, localServer);
    };

    /**
     * Unregisters all stages on specified server
     * 
     * @param server
     */
    public void unregisterAll(ServerDefinition server) {
        if (closed) {
            return;
        }
        // A null server would match no entry, so there is nothing to remove.
        if (server == null)
            return; // OK because nothing there...

        // Stages are gathered first and removed after the loop, because removing entries from the
        // HashMap while its values() iterator is running would cause a
        // ConcurrentModificationException on the next call to next().
        Collection<RegisteredStage> stagesToRemove = new ArrayList<StageRuntimeManagerImpl.RegisteredStage>();

        this.stagesLock.lock();
        try {
            for (Iterator<RegisteredStage> iterator = this.registeredStages.values().iterator(); iterator.hasNext();) {
                RegisteredStage registeredStage = iterator.next();
                // True only when this was the stage's last server. For example, a stage on the
                // local and one remote server stays registered when the remote server is removed.
                boolean remove = registeredStage.removeServer(server);
                if (remove) {
                    stagesToRemove.add(registeredStage);
                }
            }
            for (RegisteredStage stageToRemove : stagesToRemove) {
                attemptRemoveRegisteredStage(stageToRemove);
            }
        } finally {
            this.stagesLock.unlock();
        }
    }

    /**
     * Serialized twice over, both by the object monitor and by stagesLock; register takes only
     * stagesLock.
     */
    private synchronized void performUnregister(String registrationName, ServerDefinition server) {
        logger.debug("Unregistering stage {}", registrationName);

        // acquire the lock before modifying the stages map
        this.stagesLock.lock();

        try {

            RegisteredStage registeredStage = this.registeredStages.get(registrationName);

            // removeServer runs only for a known stage, and the entry is dropped only when no
            // server is left.
            if (registeredStage != null && registeredStage.removeServer(server)) {
                attemptRemoveRegisteredStage(registeredStage);
            }
        } finally {
            this.stagesLock.unlock();
        }
    }

    private void attemptRemoveRegisteredStage(RegisteredStage registeredStage) {
        // The unregistered event carries the name, the interface and the service flag, all read
        // from the metadata of the entry being removed.
        this.registeredStages.remove(registeredStage.getName());
        logger.debug("Firing unregistered event for stage {}", registeredStage.getName());
        this.eventDispatcher.fireEvent(new StageUnregisteredEvent(registeredStage.getName(), registeredStage
                .getMetadata().getStageInterface(), registeredStage.getMetadata().isService()));
    }

    /**
     * Does a trimmed string compare of the stage name and compares the
     * interfaces for parameter and ports for compatibility.
     * 
     * @param requestedMetadata
     *            the metadata of the stage being registered
     * @param existingMetadata
     *            the metadata of the stage already registered
     * @return true if they match
     */
    private boolean descriptorsMatch(StageMetadata requestedMetadata, StageMetadata existingMetadata) {

        // Names are compared after trimming, so " Geocode " and "Geocode" match; the interfaces
        // must also pass checkEquivalent.
        return stringsMatch(requestedMetadata.getName(), existingMetadata.getName())
                && requestedMetadata.getStageInterface().checkEquivalent(existingMetadata.getStageInterface());
    }

    private boolean stringsMatch(String str1, String str2) {
        String str1Trim = str1 != null ? str1.trim() : null;
        String str2Trim = str2 != null ? str2.trim() : null;

        // Two null names match; one null and one non-null name never match.
        return (str1Trim != null && str1Trim.equals(str2Trim)) || (str1Trim == null && str2Trim == null);
    }

    /*
     * Adds the common status fields to the output ports of the stage
     * definition, where they are not already present.
     */
    private void addCommonFields(StageMetadata specification) {
        // Only output ports get the status fields; input ports are left unchanged.
        List<Port> portSpecArray = specification.getStageInterface().getOutputPorts();
        addCommonFields(portSpecArray, commonOutputFields);
    }

    private void addCommonFields(java.util.List<Port> portSpecs, List<Field> newFields) {
        for (Port port : portSpecs) {
            Schema schema = port.getSchema();
            for (Field fieldSpec : newFields) {
                // The match is by name only, so a field already named Status keeps its own type
                // and is not replaced.
                if (!schema.hasField(fieldSpec.getName())) {
                    schema.addField(fieldSpec);
                }
            }
        }
    }

    /**
     * Pairs a stage's metadata with the servers it is registered on. An entry is dropped once
     * removeServer reports that the map is empty.
     */
    private static class RegisteredStage {

        private StageMetadata metadata;
        /**
         * Keyed by ServerDefinition, so lookups depend on that type's equals and hashCode.
         */
        private Map<ServerDefinition, StageRegistrationConfiguration> servers = new HashMap<ServerDefinition, StageRegistrationConfiguration>();

        RegisteredStage(StageMetadata metadata) {
            this.metadata = metadata;
        }

        public void setMetadata(StageMetadata metadata) {
            this.metadata = metadata;
        }

        public StageMetadata getMetadata() {
            return metadata;
        }

        public String getName() {
            return metadata.getName();
        }

        boolean isOnServer(ServerDefinition server) {
            return servers.containsKey(server);
        }

        Set<ServerDefinition> getServers() {
            // return a copy for defensive purposes
            return new HashSet<ServerDefinition>(servers.keySet());
        }

        StageRegistrationConfiguration getFirstConfiguration() {
            // Throws NoSuchElementException when no server is registered.
            return (StageRegistrationConfiguration) servers.values().iterator().next();
        }

        public StageRegistrationConfiguration getConfiguration(ServerDefinition server) {
            return servers.get(server);
        }

        void addServer(ServerDefinition server, StageRegistrationConfiguration configuration) {
            servers.put(server, configuration);
        }

        boolean removeServer(ServerDefinition server) {
            servers.remove(server);
            // Reports true whenever the map is empty after the call, whether or not the given
            // server was in it.
            return (servers.size() == 0);
        }
    }

    /**
     * Collects errors instead of throwing. An unknown stage is reported as not found, stages
     * registered only on another server are not validated, and everything else goes to
     * settingsFactory.
     */
    public ValidationResults validateStageSettings(String stageName, String instanceDescription, String stringSettings) {
        ValidationResults results = new ValidationResults();
        StageRegistration registration = getRegisteredStage(stageName);
        if (registration == null) {
            results.addError("Stage " + stageName + " not found");
        } else {
            // stages not local to this server are not validated
            if (registration.getConfiguration() != null && !registration.getConfiguration().isRemote()) {
                try {
                    // The inner if is the whole body of this if. Empty settings are an error only
                    // when the stage declares a settings class; empty settings without one still
                    // go to settingsFactory.
                    if (stringSettings == null || stringSettings.length() == 0)
                        if (registration.getMetadata().getSettingsClassname() != null) {
                            results.addError("Stage " + instanceDescription + " has not been configured.");
                            return results;
                        }
                    // since instance is local to this server
                    results.mergeResults(settingsFactory.validateStageSettings(stringSettings, registration));
                }
                // catch the exception here and add it to the results
                catch (Exception e) {
                    // Appends the instance description to the exception message in braces, so a
                    // failure for instance "Geocode 1" ends with "{Geocode 1}".
                    results.addError(e.getMessage() + " {" + instanceDescription + "}");
                }
            }
        }
        return results;
    }

    /**
     * Returns null, not an empty set, for an unknown stage name.
     */
    public Set<ServerDefinition> getServersForStage(String stageName) {
        RegisteredStage registeredStage = this.registeredStages.get(stageName);

        return registeredStage != null ? registeredStage.getServers() : null;
    }

}
