/*
 * Answers connection queries from the configured connection definitions and builds live
 * connections through the factory registered for each connection type. createConnection takes
 * options from a named definition or from the caller, finds the type by name, and asks the runtime
 * manager for that type's registration and factory. The typed overload wraps the result in a
 * dynamic proxy that sets the context class loader for each call. Both setters must be called
 * before any lookup or creation.
 */
package com.pb.spectrum.platform.server.runtime.core.connection.impl;

import com.pb.spectrum.api.metadata.connection.ResourceConnection;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionException;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionFactoryExtension;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionProvider;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;
import com.pb.spectrum.api.metadata.connection.metadataconnection.MetaDataConnection;
import com.pb.spectrum.api.metadata.model.EntityInfo;
import com.pb.spectrum.api.metadata.model.entity.EntityItem;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionDefinition;
import com.pb.spectrum.platform.server.runtime.api.resource.ResourceConnectionRegistration;
import com.pb.spectrum.platform.server.runtime.core.connection.ResourceConnectionRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.connection.RuntimeExtensionFactoryProvider;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.resource.ResourceException;

/**
 * Implementation of the ResourceConnectionFactoryProvider.
 */
public class ResourceConnectionFactoryProviderImpl implements ResourceConnectionProvider,RuntimeExtensionFactoryProvider {
    private ResourceConnectionRuntimeManager resourceConnectionRuntimeManager;
    private ResourceConnectionConfigurationProvider resourceConnectionConfigurationProvider;
    /**
     * Factory extensions keyed by name: a later registration under the same name replaces the
     * earlier one, and the concurrent map allows registration and lookup from different threads.
     */
    private ConcurrentMap<String, ResourceConnectionFactoryExtension> factoryExtensions = new ConcurrentHashMap<String, ResourceConnectionFactoryExtension>();

    /**
     * Setter for resourceConnectionRuntimeManager.
     * 
     * @param resourceConnectionRuntimeManager
     *            for resourceConnectionRuntimeManager
     */
    public void setResourceConnectionRuntimeManager(ResourceConnectionRuntimeManager resourceConnectionRuntimeManager) {
        this.resourceConnectionRuntimeManager = resourceConnectionRuntimeManager;
    }

    /**
     * Setter for resourceConnectionConfigurationProvider.
     * 
     * @param resourceConnectionConfigurationProvider
     *            for resourceConnectionConfigurationProvider
     */
    public void setResourceConnectionConfigurationProvider(
            ResourceConnectionConfigurationProvider resourceConnectionConfigurationProvider) {
        this.resourceConnectionConfigurationProvider = resourceConnectionConfigurationProvider;
    }

    /**
     * Registers a factory extension under the given name.
     */
    public void registerFactoryExtension(String name, ResourceConnectionFactoryExtension factoryExtension) {
        factoryExtensions.put(name, factoryExtension);

    }

    /**
     * Get the factoryExtension.
     * 
     * @param name for the factory
     * @return ResourceConnectionFactoryExtension object
     */

    @Override
	public ResourceConnectionFactoryExtension getFactoryExtension(String name) {
        // Returns null when nothing is registered under the name.
        return factoryExtensions.get(name);
    }

    /**
     * {@inheritDoc}
     */
    public Collection<String> listConnectionNames(String resourceConnectionTypeName) {
        // Scans every configured definition on each call and collects the names whose type name
        // matches exactly, so an unknown type name yields an empty list.
        List<String> names = new ArrayList<String>();
        for (ResourceConnectionDefinition definition : resourceConnectionConfigurationProvider
                .listResourceConnectionDefinitions()) {
            if (definition.getResourceConnectionType().getName().equals(resourceConnectionTypeName)) {
                names.add(definition.getName());
            }
        }
        return names;
    }

    /**
     * {@inheritDoc}
     */
    public Collection<ResourceConnectionType> getConnectionTypes(String connectionName) {
        // Several definitions may share one name across types, so every matching definition
        // contributes its type, and duplicates are kept.
        List<ResourceConnectionType> result = new ArrayList<>();
        for (ResourceConnectionDefinition definition : resourceConnectionConfigurationProvider
                .listResourceConnectionDefinitions()) {
            if (definition.getName().equals(connectionName)) {
                result.add(definition.getResourceConnectionType());
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public ResourceConnectionType getConnectionType(String resourceConnectionTypeName) {
        // Returns the type of the first definition whose type name matches, or null when no
        // definition uses that type.
        for (ResourceConnectionDefinition definition : resourceConnectionConfigurationProvider
                .listResourceConnectionDefinitions()) {
            if (definition.getResourceConnectionType().getName().equals(resourceConnectionTypeName)) {
                return definition.getResourceConnectionType();
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ResourceConnection createConnection(String resourceConnectionTypeName,String connectionDefName, Map<String, Serializable> options)
            throws ResourceConnectionException {
        ResourceConnectionDefinition definition = null;
        // With a definition name, the definition must exist for that type name, and a miss fails
        // at once even when options were supplied.
        if (connectionDefName != null) {
        definition = resourceConnectionConfigurationProvider
                .getResourceConnectionDefinitionByName(resourceConnectionTypeName,connectionDefName);
        if (definition == null) {
            throw new ResourceConnectionException("No connection found with name " + connectionDefName);
        }
        }
        // Without a definition name the caller's options are required, and the message then shows
        // the name as null.
        if(definition == null && options == null){
        	throw new ResourceConnectionException("No connection found with name " + connectionDefName);
        }
        
        Map<String, Serializable> defOptions  = new HashMap<>();
        // Caller options win outright and are never merged with the definition: the definition
        // values are copied only when options is null. For example, definition orders with url=a
        // plus options {url=b} gives {url=b}, while null options give {url=a}.
        if(definition !=null && options == null){
        	for (ResourceConnectionDefinition.OptionValue op : definition.getOptions()) {
        		defOptions.put(op.getName(), op.getValue());
			}
        }else{
        	defOptions = options;
        }
        
        // An unknown type name makes get() throw NoSuchElementException rather than
        // ResourceConnectionException.
        ResourceConnectionType type = resourceConnectionConfigurationProvider.getResourceConnectionTypes().stream().filter(t -> t.getName().equals(resourceConnectionTypeName)).findFirst().get();
        ResourceConnectionRegistration registration = resourceConnectionRuntimeManager.getResourceConnectionRegistration(type);
        // connectionDefName is passed on and is null when only options were given.
        return registration.getFactory().createConnection(connectionDefName,defOptions);
    }
    
    public <T extends ResourceConnection> T createConnection(String resourceConnectionTypeName,String connectionDefName,
    		Map<String, Serializable> options, Class<T> type) throws ResourceConnectionException{
    	final ResourceConnection connection = createConnection(resourceConnectionTypeName, connectionDefName, options);
    	
    	// The proxy implements only the requested interface and is defined in that interface's
    	// class loader, so the caller sees the connection through its own view of the type.
    	Object proxyConnection = Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type},
                (proxy, method, args) -> {
                	ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();
                	try {
                		Thread.currentThread().setContextClassLoader(connection.getClass().getClassLoader());
                		 Class<?> cl = connection.getClass();
                         // Each call is matched by name and parameter classes to a public method
                         // of the connection's runtime class and invoked reflectively on the real
                         // connection, instead of invoking the interface Method directly.
                         Method methodLocal = cl.getMethod(method.getName(), method.getParameterTypes());
                         return methodLocal.invoke(connection, args);
                     } catch (InvocationTargetException e) {
                         // Rethrowing the cause lets callers see the connection's own exception
                         // rather than InvocationTargetException.
                         throw e.getCause();
                     }finally {
                    	 // The caller's loader is restored after every call, including failed
                    	 // ones.
                    	 Thread.currentThread().setContextClassLoader(currentClassLoader);
                     }
                   
                });
    	// The unchecked cast holds because the proxy was created to implement exactly type.
    	return (T) proxyConnection;
    }
    
    public List<EntityInfo> getSchemaEntity(String resourceConnectionTypeName,String connectionDefName,
    		 Map<String, Serializable> options) throws ResourceConnectionException {
    	MetaDataConnection connection = null;
    	try{
    		// Going through the proxy makes getEntitySchema run with the connection's class loader
    		// as the context loader.
    		connection = this.createConnection(resourceConnectionTypeName, connectionDefName, options,MetaDataConnection.class);
    		List<EntityInfo> entityInfos = connection.getEntitySchema();
    		return entityInfos;
    	}finally{
    		if(null != connection){
    			try {
					// Closing happens in finally, so the connection is released whether or not the
					// schema read fails, and a ResourceException from close is dropped so it
					// cannot replace the result or the original exception.
					connection.close();
				} catch (ResourceException e) {
					// ignore exceptions
				}
    		}
    	}
    }
    
    
    public Map<EntityInfo,EntityItem> getSchemaEntityMetadata(String resourceConnectionTypeName,String connectionDefName,
  		 Map<String, Serializable> options, EntityInfo entityInfo) throws ResourceConnectionException {
      	MetaDataConnection connection = null;
      	try{
      		connection = this.createConnection(resourceConnectionTypeName, connectionDefName, options,MetaDataConnection.class);
      		// The anonymous ArrayList subclass holds exactly the one requested entity.
      		Map<EntityInfo,EntityItem> entityItemList = connection.getEntityMetadata(new ArrayList<EntityInfo>(){{add(entityInfo);}});
      		return entityItemList;
      	}finally{
      		if(null != connection){
      			try {
					connection.close();
				} catch (ResourceException e) {
					// ignore exceptions
				}
      		}
      	}
      }

}
