/*
 * Keeps one ServicePool per service name, creating, clearing and closing pools as service and
 * stage events arrive, and exposes configuration and pool status over JMX. Settings come from two
 * properties files under confDir: a default pool configuration and per-service maxActive
 * overrides, and each pool gets a clone of the default with its override applied. Run initialize
 * once after confDir is set; refresh reloads both files and reconfigures existing pools. A
 * read-write lock holds lookups back while pools are refreshed, created or closed, while
 * stage-driven clearing runs without it over a snapshot of the map.
 */
package com.pb.spectrum.platform.server.runtime.core.service.impl.pool;

import com.pb.spectrum.platform.server.common.eventing.Event;
import com.pb.spectrum.platform.server.common.eventing.EventListener;
import com.pb.spectrum.platform.server.common.eventing.ProductEventRuntimePublisher;
import com.pb.spectrum.platform.server.runtime.core.service.ServiceRegisteredEvent;
import com.pb.spectrum.platform.server.runtime.core.service.ServiceUnregisteredEvent;
import com.pb.spectrum.platform.server.runtime.core.stage.event.StageUnregisteredEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * The dataflow pool manager.
 * The manager is responsible for holding all service dataflow object pools.
 * The current implementation has one pool per service name which is contained
 * in a {@link GenericObjectPool}.
 * This pool manager provides the default pool configuration data, 
 * as well as the individual pool sizes, which are also configured and retrieved
 * through this pool manager.
 * Default pool configuration is contained in {@link GenericObjectPool.Config}
 * @see ServicePoolConfig 
 * @see ServicePoolConfigReader
 * @see PooledDataflowProcess
 * @see PooledDataflowProcessFactory
 */
@ManagedResource(objectName = "com.pb.spectrum.platform.runtime:manager=ServiceDataflowPoolManager",
        description ="Service Dataflow Pool Manager")
public class ServiceDataflowPoolManager implements EventListener<Event> {
	
	private static final String DEFAULT_CONFIG_FILENAME = "dataflow-pool-config.properties";
	
	private static final String POOLSIZE_FILENAME = "dataflow-pool-sizes.properties";
	
    private ServicePoolConfig defaultConfiguration = new ServicePoolConfig();
	
	/**
	 * Maps a service name to its maxActive and is rebuilt on each refresh; a service missing here
	 * gets the default maxActive.
	 */
	private Map<String, Integer> poolSizes;
	
	private Map<String, ServicePool> pooledServices = new ConcurrentHashMap<>();
	
	private PooledDataflowFactoryFactory dfFactoryFactory;
	
	private String confDir;
	
	/**
	 * Until this flag is set, every entry of the sizes file is kept; after that, only entries for
	 * services that already have a pool are kept.
	 */
	private boolean initialized = false;

    /**
     * getPool holds the read lock, and refresh, createPool and removePool hold the write lock, so
     * a lookup cannot run while a pool is being closed and replaced.
     */
    private ReadWriteLock lock = new ReentrantReadWriteLock();

    public void setDataflowProcessFactoryFactory(PooledDataflowFactoryFactory factory){
		this.dfFactoryFactory = factory;
	}
	
	public void setConfDir(String confDir) {
		this.confDir = confDir;
	}
	
	public void setEventDispatcher(ProductEventRuntimePublisher eventDispatcher) {
		eventDispatcher.registerListener(this, ServiceRegisteredEvent.class);
		eventDispatcher.registerListener(this, ServiceUnregisteredEvent.class);
		eventDispatcher.registerListener(this, StageUnregisteredEvent.class);
	}
	
	/**
	 * Runs without the lock, so it has to finish before other threads use the manager. The flag is
	 * set only after the first load, so that load keeps every size entry.
	 */
	public void initialize() throws IOException {
		performRefresh();
		initialized = true;
	}
	
	/**
	 * Operation that reloads the pool configuration and pool sizes and clears all existing pools.
	 * @throws IOException
	 */
	@ManagedOperation(description = "Clear and refresh the service caches")
	public void refresh() throws IOException {
	    Lock writeLock = lock.writeLock();
	    try{
	        writeLock.lock();
		    performRefresh();
	    }finally{
	        writeLock.unlock();
	    }

	}
	
	/**
	 * Order matters: clearPool reads both defaultConfiguration and poolSizes to reconfigure each
	 * pool, so both are reloaded before the pools are cleared.
	 */
	private void performRefresh() throws IOException {
		refreshDefaultConfiguration();
		refreshPoolSizes();
		clearPools();
	}

    public ServicePool getPool(String serviceName) {
        Lock readLock = lock.readLock();;
        try{
            readLock.lock();
            return pooledServices.get(serviceName);
        }finally{
            readLock.unlock();
        }
    }
	
	@ManagedAttribute(description = "Returns default pool configuration")
	public ServicePoolConfig getDefaultConfiguration(){
		return defaultConfiguration;
	}
	
	@ManagedAttribute(description = "Returns configured pool sizes")
	public Map<String,Integer> getPoolSizes(){
		return poolSizes;
	}
	
	@ManagedAttribute(description = "Returns configured pools' status")
	public List<ServicePool.PoolStatus> getPoolStatus(){
		List<ServicePool.PoolStatus> status = new ArrayList<>();
		for(String name : pooledServices.keySet()){
			ServicePool pool = pooledServices.get(name);
			status.add(pool.getPoolStatus());
		}
		Collections.sort(status);
		return status;
	}
	
	/**
	 * Example: with a default maxActive of 10 and a sizes entry "ServiceA=4", ServiceA's pool gets
	 * maxActive 4 and every other setting from the default, while a service with no entry keeps
	 * 10.
	 */
	private ServicePoolConfig getPoolConfiguration(String serviceName){
		ServicePoolConfig poolConfig = (ServicePoolConfig) defaultConfiguration.clone();
		if(poolSizes.containsKey(serviceName))
			poolConfig.maxActive = poolSizes.get(serviceName);
		return poolConfig;
	}

	@SuppressWarnings("rawtypes")
	public void handleEvent(Event event) {
		try {
			if (event instanceof StageUnregisteredEvent) {
				clearPoolsForStage(((StageUnregisteredEvent) event).getStageName());
			} else if (event instanceof ServiceRegisteredEvent) {
				// new service pool needs creating in case we are redeploying
				ServiceRegisteredEvent registeredEvent = (ServiceRegisteredEvent) event;
				String serviceName = registeredEvent.getService().getName(); 
				// A new pool is made only when none exists. Any existing pool is kept and then
				// cleared by the call below, because the service's own name matches it.
				if(getPool(serviceName) == null)
					createPool(serviceName);
				// also clear all pools that contain the given stage
				clearPoolsForStage(registeredEvent.getService().getName());
			} else if (event instanceof ServiceUnregisteredEvent) {
				ServiceUnregisteredEvent unregisteredEvent = (ServiceUnregisteredEvent) event;
				removePool(unregisteredEvent.getService().getName());
			}
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Iterates over a copy of the current pools, so pools added or removed meanwhile do not
	 * disturb the loop. A pool matches when its name equals the given name or when it reports
	 * containing a stage with that name.
	 */
	private void clearPoolsForStage(String name) {
		Collection<ServicePool> localPools = new ArrayList<>(pooledServices.values());
		for(ServicePool pool : localPools) {
			if(pool.getName().equals(name) || pool.containsStage(name)) {
				clearPool(pool.getName());
			}
		}
	}
	
	private void createPool(String serviceName) throws Exception {
        Lock writeLock = lock.writeLock();;
        try{
            writeLock.lock();
            // First closes and drops any pool already held under this name, so a replaced pool is
            // not left open.
            closePool(serviceName);
            PooledDataflowProcessFactory pof = dfFactoryFactory.createFactory();
            pof.setServiceName(serviceName);
            ServicePool serviceDFPool = new ServicePool(serviceName, getPoolConfiguration(serviceName), pof);
            pooledServices.put(serviceName, serviceDFPool);
        }finally {
            writeLock.unlock();
        }
	}
	
	private void removePool(String name) throws Exception{
        Lock writeLock = lock.writeLock();;
        try{
            writeLock.lock();
            closePool(name);
        }finally{
            writeLock.unlock();
        }
	}
	
	private void closePool(String name) throws Exception {
		ServicePool pool = pooledServices.remove(name);
		if(pool != null){
			pool.close();
		}
	}
	
	private void clearPools() {
		for(String serviceName : pooledServices.keySet()) {
			clearPool(serviceName);
		}
	}
	
	/**
	 * Clears the pool, then gives it a fresh clone of the default with the service's maxActive
	 * override, the same settings getPoolConfiguration builds; a name with no pool is ignored.
	 */
	private void clearPool(String serviceName) {
		ServicePool pool = pooledServices.get(serviceName);
		if(pool != null){
			pool.clear();
			ServicePoolConfig config = (ServicePoolConfig) defaultConfiguration.clone();
			if(poolSizes.containsKey(serviceName))
				config.maxActive = poolSizes.get(serviceName);
			pool.setConfiguration(config);
		}
	}
	
	private void updatePoolSizes(Properties configProperties) {
		for(Object key : configProperties.keySet()){
			// After initialization, a size for a service without a pool is skipped, so a pool
			// created for it later uses the default maxActive until a refresh finds it pooled.
			if(initialized && !pooledServices.containsKey(key))
				continue;
			// A non-numeric value throws NumberFormatException out of refresh or initialize after
			// poolSizes has already been replaced.
			int size = Integer.valueOf(configProperties.getProperty((String)key));
			poolSizes.put((String)key, size);
		}
	}
	
	private void refreshPoolSizes() throws IOException {
		// If the sizes file is missing, this map stays empty and every pool falls back to the
		// default maxActive.
		poolSizes = new HashMap<>();
		File configFile = new File(confDir, POOLSIZE_FILENAME);
		if(configFile.exists()){
			Properties configProperties = new Properties();
			try(InputStream input = new FileInputStream(configFile)) {
				configProperties.load(input);
                updatePoolSizes(configProperties);
			}
		}
	}
	
	/**
	 * If the defaults file is missing, the configuration resets to a plain ServicePoolConfig with
	 * commons-pool's built-in values rather than keeping the previous ones.
	 */
	private void refreshDefaultConfiguration() throws IOException {
		File configFile = new File(confDir, DEFAULT_CONFIG_FILENAME);
		if(configFile.exists()){
			try (InputStream input = new FileInputStream(configFile)){
				ServicePoolConfigReader reader = new ServicePoolConfigReader();
				defaultConfiguration = reader.load(input);
			}
		}else
			defaultConfiguration = new ServicePoolConfig();

	}

}
