package com.pb.spectrum.platform.server.runtime.core.service.impl;

import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.MonitorFactory;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.g1.dcg.stage.metadata.Port;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.common.eventing.EventListener;
import com.pb.spectrum.platform.server.common.eventing.ProductEventRuntimePublisher;
import com.pb.spectrum.platform.server.config.api.service.ServiceConfiguration;
import com.pb.spectrum.platform.server.config.api.service.ServiceConfigurationConverter;
import com.pb.spectrum.platform.server.config.api.service.ServiceConfigurationException;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRequest;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceResponse;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.license.RunMode;
import com.pb.spectrum.platform.server.runtime.core.service.ServiceExposureException;
import com.pb.spectrum.platform.server.runtime.core.service.ServiceListener;
import com.pb.spectrum.platform.server.runtime.core.service.ServiceNotFoundException;
import com.pb.spectrum.platform.server.runtime.core.service.ServiceRegisteredEvent;
import com.pb.spectrum.platform.server.runtime.core.service.ServiceRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.service.ServiceUnregisteredEvent;
import com.pb.spectrum.platform.server.runtime.core.service.impl.pool.PooledDataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.service.impl.pool.ServiceDataflowPoolManager;
import com.pb.spectrum.platform.server.runtime.core.service.impl.pool.ServicePool;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.stage.event.StageEvent;
import com.pb.spectrum.platform.server.runtime.core.stage.event.StageRegisteredEvent;
import com.pb.spectrum.platform.server.runtime.core.stage.event.StageUnregisteredEvent;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Default implementation of the {@link ServiceRuntimeManager} where
 * each service request is processed by borrowing a pooled dataflow
 * process from the {@link ServiceDataflowPoolManager}.
 */
public class ServiceRuntimeManagerImpl implements EventListener<StageEvent>, ServiceRuntimeManager
{
    /** Reference to logger */
    private static final Logger logger = LoggerFactory.getLogger( ServiceRuntimeManager.class );


    private DataMapFactory dataMapFactory;

    /** The stage runtime manager used to get the services/stages */
    private StageRuntimeManager stageRuntimeManager;

    /** Event dispatcher for sending events */
    private ProductEventRuntimePublisher eventDispatcher;

    /** Thread safe set of service listeners */
    private Collection<ServiceListener> serviceListeners =
            Collections.synchronizedSet( new HashSet<ServiceListener>() );

    private ServiceDataflowPoolManager dataflowPoolManager;
    private ServiceRuntimeStatus serviceStatus;


    public ServiceRuntimeManagerImpl()
    {
        serviceStatus = new ServiceRuntimeStatus();
    }


    /** Sets the stage runtime manager that manages the stages */
    public void setStageRuntimeManager(StageRuntimeManager stageRuntimeManager) {
        this.stageRuntimeManager = stageRuntimeManager;
    }

    public void setEventDispatcher(ProductEventRuntimePublisher dispatcher)
    {
        this.eventDispatcher = dispatcher;
    }

    /**
     * Sets the DataMapFactory for creating DataMap instances
     * @param dataMapFactory the DataMapFactory for creating DataMap instances
     */
    public void setDataMapFactory(DataMapFactory dataMapFactory) {
        this.dataMapFactory = dataMapFactory;
    }


    public void setDataflowPoolManager(ServiceDataflowPoolManager mgr)
    {
        this.dataflowPoolManager = mgr;
    }

    /**
     * Call when the object is to be initialized
     */
    public void start()
    {
        // Register for the stage events
        eventDispatcher.registerListener( this, StageRegisteredEvent.class );
        eventDispatcher.registerListener( this, StageUnregisteredEvent.class );
    }


    /**
     * Call when the object is to be terminated
     */
    public void stop()
    {
        // Unregister from stage events
        eventDispatcher.unregisterListener( this, StageRegisteredEvent.class );
        eventDispatcher.unregisterListener( this, StageUnregisteredEvent.class );
    }


    public Collection<ServiceStatistics> getServiceStatistics()
    {
        return serviceStatus.getStatistics();
    }

    public void resetServiceStatistics(String serviceName)
    {
        serviceStatus.reset(serviceName);
    }

    /**
     * Process the given request
     * @param request the service request containing the necessary data
     * @return The service response
     * @throws ServiceRuntimeException if any errors occur
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    @Override
    @PreAuthorize("hasPermission(#request.serviceName, 'Platform.Service', 'EXECUTE')")
    public ServiceResponse process(ServiceRequest request) throws ServiceRuntimeException
    {
        Monitor monitor = MonitorFactory.start("ServiceRuntimeManager");
        String serviceName = request.getServiceName();

        StageRegistration stageReg = stageRuntimeManager.getRegisteredStage( serviceName );

        if ( stageReg == null )
        {
            throw new ServiceNotFoundException( "No service found with name: " + serviceName );
        }

        Set<String> outputFieldNames = getOutputFieldNames(stageReg, request);

        ServicePool servicePool = getPool(serviceName);
        boolean isPreview = Boolean.valueOf((String) request.getContext().get("__!preview.run.mode!__"));
        RunMode runMode = isPreview ? RunMode.INSPECTION : RunMode.REALTIME;

        PooledDataflowProcess childProcess = null;
        serviceStatus.serviceProcessRequested(request.getServiceName());

        try
        {
            // Get an object from the pool of dataflows that is not being used
            Monitor dataflowPoolBlockingMonitor = MonitorFactory.start("ServiceRuntimeManager.borrow."+serviceName);
            childProcess = ( PooledDataflowProcess ) servicePool.borrowObject();
            dataflowPoolBlockingMonitor.stop();
            serviceStatus.serviceProcessExecuting(serviceName);
            List<DataMap> resultRows = childProcess.execute((String) request.getContext().get("account.id"),
                                                            runMode, request.getDataMaps(), request.getOptions());

            // Copy only the output fields with non-null values into the response
            ServiceResponse response = new ServiceResponse();
            response.setServiceName(request.getServiceName());
            for (DataMap data : resultRows) {
                DataMap newDataMap = dataMapFactory.create();
                for (String name : outputFieldNames) {
                    Object value = data.get( name);
                    if (value != null) {
                        newDataMap.put(name, data.get(name));
                    }
                }
                response.addDataMap(newDataMap);
            }

            return response;
        }
        catch ( Exception e )
        {
            throw new ServiceRuntimeException( e );
        }
        finally {
            serviceStatus.serviceProcessFinished(serviceName);
            if (childProcess != null)
            {
                // Returning the object to the pool is part of the cleanup
                try
                {
                    servicePool.returnObject(childProcess);
                }
                catch (Exception e)
                {
                    logger.error("Exception while returning object to pool", e);
                }
            }

            if (monitor != null)
            {
                monitor.stop();
            }
        }
    }


    /**
     * The given ServiceListener will be notified of any newly registered services.
     * @param serviceListener the service listener to register
     */
    @Override
    public void registerServiceListener( ServiceListener serviceListener )
    {
        logger.info( "Registering ServiceListener: {}", serviceListener.getName() );
        serviceListeners.add( serviceListener );
    }


    /**
     * The given ServiceListener will no longer be notified of service changes
     * @param serviceListener the service listener to unregister
     */
    @Override
    public void unregisterServiceListener( ServiceListener serviceListener )
    {
        serviceListeners.remove( serviceListener );
        logger.info( "Unregistering ServiceListener: {}", serviceListener.getName() );
    }

    private ServicePool getPool(String serviceName)
    {

        ServicePool servicePool = null;
        for (int x = 0; x < 3; x++)
        {
            servicePool = dataflowPoolManager.getPool( serviceName );
            if (servicePool != null)
            {
                break;
            }
            try
            {
                Thread.sleep( 500 );
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }

        // If no dataflow, then the service was removed from the stage manager
        if (servicePool == null)
        {
            throw new ServiceNotFoundException( "No service pool found with name: " + serviceName );
        }
        return servicePool;
    }

    private Set<String> getOutputFieldNames(StageRegistration stage, ServiceRequest request)
    {
        Set<String> fieldNames = new HashSet<>();

        // Calculate the output schema from the input data map and the output
        // service schema
        Port inputPort = stage.getMetadata().getStageInterface().getInputPorts().get( 0 );
        Set<String> inputFieldNames = inputPort.getSchema().getFieldNames();

        Port outputPort = stage.getMetadata().getStageInterface().getOutputPorts().get( 0 );
        Set<String> outputFieldNames = outputPort.getSchema().getFieldNames();

        for ( String name : request.getColumnNames() )
        {
            if ( outputFieldNames.contains( name ) || ( !inputFieldNames.contains( name ) ) )
            {
                fieldNames.add( name );
            }
        }
        fieldNames.addAll( outputFieldNames );
        return fieldNames;
    }
    /**
     * Registers the service unit (or stage) so that the
     * underlying stage may be executed as a service.
     *
     * @param service the service configure to register
     */
    @SuppressWarnings({"MagicConstant", "WeakerAccess"})
    private void performRegister(ServiceConfiguration service, StageRegistration registration, boolean updated)
    {
        eventDispatcher.fireEvent(new ServiceRegisteredEvent( service, updated, registration.getConfiguration().getServer().isRemote()));

        // Push the service to the service listeners
        for ( ServiceListener serviceListener : serviceListeners)
        {
            try
            {
                if (updated) {
                    //If this is an update, unregister the service
                    //before re-registering it.
                    serviceListener.unregister( service.getName() );
                }
                serviceListener.register( registration );
            }
            catch (ServiceExposureException e)
            {
                // Log a warning but don't propagate
                logger.warn( "Unable to expose service [" + service.getName() + "] as ["
                                     + serviceListener.getName() + "]: " + e.getMessage() );
            }
        }
        logger.debug( "Service registered: {}", service.getName() );
        serviceStatus.register(service.getName());
    }


    /**
     * Unregisters the given service.  The underlying
     * stage is no longer available as a service.
     * @throws ServiceExposureException if a service listener fails to unregister the service
     */
    @SuppressWarnings({"JavaDoc", "WeakerAccess"})
    private void performUnregister(ServiceConfiguration service) throws ServiceExposureException
    {
        if (service == null)
            return;
        serviceStatus.unregister(service.getName());

        eventDispatcher.fireEvent(new ServiceUnregisteredEvent( service ));
        // Unregister the service from the service listeners
        for ( ServiceListener serviceListener : serviceListeners )
        {
            serviceListener.unregister( service.getName() );
        }
    }

    @Override
    public void handleEvent(StageEvent event) {

        if (!event.isService()) {
            return;
        }
        
        try {

            if (event instanceof StageRegisteredEvent) {
                StageRegisteredEvent registeredEvent = (StageRegisteredEvent) event;
                StageMetadata stageMetadata = registeredEvent.getStageRegistration().getMetadata();
                ServiceConfiguration service =
                        ServiceConfigurationConverter.createService(stageMetadata.getName(),
                                stageMetadata.getStageInterface());

                performRegister(service, registeredEvent.getStageRegistration(), registeredEvent.isUpdate());

            } else if (event instanceof StageUnregisteredEvent) {
                StageUnregisteredEvent unregisteredEvent = (StageUnregisteredEvent) event;

                ServiceConfiguration service =
                        ServiceConfigurationConverter.createService(unregisteredEvent.getStageName(),
                                unregisteredEvent.getStageInterface());

                performUnregister(service);

            }

        } catch (ServiceExposureException | ServiceConfigurationException e) {
            throw new RuntimeException(e);
        }
    }

    public void updateService(String serviceName)
    {        
        ServicePool servicePool = dataflowPoolManager.getPool(serviceName);
        if(servicePool != null) {
            servicePool.clear();
        }
    }
    
    public void updateServices(List<String> serviceNames) {
        serviceNames.forEach((serviceName)-> {
            ServicePool servicePool = dataflowPoolManager.getPool(serviceName);
            if(servicePool != null) {
                servicePool.clear();
            }
        });
    }

    public void updatePoolSizes(Map<String, Integer> poolSizes) {
        poolSizes.forEach(this::updatePoolSize);
    }

    public void updatePoolSize(String serviceName, int poolSize) {
        ServicePool servicePool = dataflowPoolManager.getPool(serviceName);
        if(servicePool != null) {
            servicePool.setMaxActive(poolSize);
        }
    }
}
