/*
 * Turns the resource connection definitions carried by a RuntimeCarDeployment into registrations
 * with a ResourceConnectionRuntimeManager, and removes them again on uninstall. The manager,
 * injected through the setter, is the only state the installer keeps and must be set before
 * install or uninstall runs. install builds one registration per definition, loading and
 * instantiating the named factory class through the deployment's own class loader, and stops at
 * the first failure by wrapping it in a DeploymentException. uninstall keys each removal by
 * factory class and connection name, and logs failures per definition so that later ones are still
 * removed.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car.connection;

import com.g1.dcg.server.deploy.DeploymentException;
import com.g1.dcg.server.deploy.Installer;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionFactory;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.config.api.connection.DescriptionMetadata;
import com.pb.spectrum.platform.server.config.api.connection.PropertyMetadata;
import com.pb.spectrum.platform.server.config.api.connection.metadata.ResourceConnectionConfigProperty;
import com.pb.spectrum.platform.server.config.api.connection.metadata.ResourceConnectionDefinition;
import com.pb.spectrum.platform.server.config.api.connection.metadata.ResourceConnectionMetadata;
import com.pb.spectrum.platform.server.runtime.api.resource.ResourceConnectionRegistration;
import com.pb.spectrum.platform.server.runtime.core.connection.ResourceConnectionRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.RuntimeCarDeployment;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link Installer} for loading the resource connection factories defined in a
 * {@link RuntimeCarDeployment}.
 * 
 *
 */
public class ResourceConnectionRuntimeInstaller implements Installer {
    
    /**
     * Logger
     */
    private static final Logger logger = LoggerFactory.getLogger(ResourceConnectionRuntimeInstaller.class);
    
    /**
     * Null until the setter runs; a call on it before then throws a NullPointerException, which
     * install wraps in a DeploymentException and uninstall only logs.
     */
    private ResourceConnectionRuntimeManager resourceConnectionRuntimeManager;
    
    /**
     * Constructor
     */
    public ResourceConnectionRuntimeInstaller() {
    }

    public void setResourceConnectionRuntimeManager(ResourceConnectionRuntimeManager resourceConnectionRuntimeManager) {
        this.resourceConnectionRuntimeManager = resourceConnectionRuntimeManager;
    }

    /**
     * This method returns true if the provided object is an instance of
     * {@link RuntimeCarDeployment}
     * 
     * @param object
     *            an object such as an instance of {@link RuntimeCarDeployment}
     * @return true if the provided object is an instance of
     *         {@link RuntimeCarDeployment}, false otherwise.
     */
    public boolean accepts(Object object) {
        return object instanceof RuntimeCarDeployment;
    }

    /**
     * Installs the {@link ResourceConnectionFactory} instances defined in the
     * {@link ResourceConnectionMetadata} into the
     * {@link ResourceConnectionRuntimeManager}.
     * 
     * @param object
     *            the {@link RuntimeCarDeployment}
     */
    @SystemMethod
	@Override
    public void install(Object object) throws DeploymentException {
        // The assert is checked only when assertions are enabled; otherwise a wrong argument fails
        // at the cast with a ClassCastException, which sits outside the try and so is not wrapped.
        assert (object instanceof RuntimeCarDeployment);
        RuntimeCarDeployment deployment = (RuntimeCarDeployment) object;
        ResourceConnectionMetadata resourceDefinitions = deployment.getResourceConnectionMetadata();

        // A deployment without connection metadata installs nothing and returns normally.
        if (resourceDefinitions != null) {
            // One try covers the whole loop, so the first failing definition aborts the install,
            // and registrations already made for earlier definitions stay with the manager.
            try {
                for (ResourceConnectionDefinition def : resourceDefinitions.getResourceConnectionDefinitions()) {
                    ResourceConnectionRegistration registration = new ResourceConnectionRegistration();
                    registration.setConnectionName(def.getConnectionName());
                    registration.setConnectionFactoryClass(def.getConnectionFactoryClass());
                    registration.setDescription(new DescriptionMetadata(def.getDescription()));
                    // Stores the owning deployment's name with each connection it contributed.
                    registration.setCarConnectionName(deployment.getName());
                    registration.setSecurityType(def.getSecurityType());
                    ClassLoader ccl = deployment.getClassLoader();
                    // Loads and initializes the factory class through the deployment's class
                    // loader, so the name is resolved against the deployment's classes rather than
                    // this installer's; an unknown name raises ClassNotFoundException.
                    Class<?> cl = Class.forName(def.getConnectionFactoryClass(), true, ccl);
                    // The factory class needs a public no-argument constructor, and the cast below
                    // throws ClassCastException if it does not implement
                    // ResourceConnectionFactory.
                    Constructor<?> constructor = cl.getConstructor();
                    ResourceConnectionFactory factory = (ResourceConnectionFactory) constructor.newInstance();
                    registration.setFactory(factory);

                    // Copies each config property's name, type, value and description into a
                    // PropertyMetadata, keeping the definition's order.
                    List<PropertyMetadata> properties = new ArrayList<PropertyMetadata>();
                    for (ResourceConnectionConfigProperty property : def.getConfigProperty()) {
                        properties.add(new PropertyMetadata(property.getConfigPropertyName(), property.getConfigPropertyType(),
                                property.getConfigPropertyValue(), property.getDescription()));
                    }
                    registration.setProperties(properties);

                    resourceConnectionRuntimeManager.registerResourceConnection(registration);
                }
            } catch (Exception e) {
                // Any checked or runtime exception from loading, instantiating or registering
                // becomes a DeploymentException with the original as its cause.
                throw new DeploymentException(e);
            }
        }
    }

    /**
     * Uninstalls {@link ResourceConnectionFactory} instances defined in the
     * {@link ResourceConnectionMetadata} from the
     * {@link ResourceConnectionRuntimeManager}.
     * 
     * @param object
     *            expects a {@link RuntimeCarDeployment}
     */
    @SystemMethod
    @Override
    public void uninstall(Object object){
        assert (object instanceof RuntimeCarDeployment);
        RuntimeCarDeployment deployment = (RuntimeCarDeployment) object;
        ResourceConnectionMetadata resourceDefinitions = deployment.getResourceConnectionMetadata();

        if (resourceDefinitions != null) {
            for (ResourceConnectionDefinition def : resourceDefinitions.getResourceConnectionDefinitions()) {
                // Each definition has its own try, so one failed unregistration does not stop the
                // others.
                try {
                    // The key is built from the factory class and connection name, the same two
                    // values install stored on the registration.
                    ResourceConnectionType type = new ResourceConnectionType(def.getConnectionFactoryClass(), def.getConnectionName());
                    resourceConnectionRuntimeManager.unregisterResourceConnection(type);
                } catch (Exception e) {
                    // Logged with an empty message and not rethrown, because uninstall declares no
                    // checked exception.
                    logger.error("", e);
                }
            }
        }
    }
}
