package com.pb.spectrum.platform.server.runtime.core.service;

import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;

/**
 * Listener interface for a service exposer.
 * <p/>
 * A service exposer conceptually is responsible for determining if and
 * how to make the service available to external systems.  The ServiceRuntimeManager
 * thus exposes the ability to register and unregister ServiceExposers so it may
 * manage the lifecycle of available ServiceExposers.
 *
 */
public interface ServiceListener {

    /**
     * A unique name by which the service exposer will be
     * identified by.
     *
     * @return the listener name.
     */
    String getName();

    /**
     * Whether the service exposer is valid given the
     * StageMetadata and determines if the service exposure
     * should in fact proceed.
     *
     * @param meta metadata representing a service registration.
     * @return <code>true</code> to proceed with registration; {@code false} to skip it.
     * @throws ServiceExposureException
     */
    boolean isEnabled(StageMetadata meta) throws ServiceExposureException;

    /**
     * Given the configuration represented by StageRegistration,
     * register a service with the external system.
     * <p/>
     * Contract: the implementation must provide a method that allows
     * the service to be uniquely identified so when unregister is
     * invoked, the implementation know which service to unregister.
     *
     * @param reg contains information required to register the service.
     * @throws ServiceExposureException
     */
    void register(StageRegistration reg) throws ServiceExposureException;

    /**
     * This method is responsible for unregistering a previously registered
     * service.
     * <p/>
     * Contract: the implementation must maintain mapping between a serviceName and
     * the service endpoint (or however the exposer will wrap the service), to
     * determine how to uniquely identify the service for unregistration.
     *
     * @param serviceName the target service name to be unregistered.
     * @throws ServiceExposureException
     * @see ServiceListener#register(com.pb.spectrum.platform.server.config.api.stage.StageRegistration)
     */
    void unregister(String serviceName) throws ServiceExposureException;

}
