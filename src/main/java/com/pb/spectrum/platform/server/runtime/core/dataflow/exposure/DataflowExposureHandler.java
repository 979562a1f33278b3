/*
 * Keeps runtime exposures of dataflows in step with publishing. Startup registers every dataflow
 * the configuration provider lists as exposed, then listens for publish and unpublish events. Each
 * event is passed to every registrar that accepts the dataflow, not just the first one. All three
 * setters must run before initialize, and stop removes the listeners again.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.exposure;

import com.pb.spectrum.api.lifecycle.Lifecycle;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.eventing.Event;
import com.pb.spectrum.platform.server.common.eventing.EventListener;
import com.pb.spectrum.platform.server.common.eventing.ProductEventRuntimePublisher;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.exposure.ExposureConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.flow.EntityType;
import com.pb.spectrum.platform.server.config.api.versioning.Version;
import com.pb.spectrum.platform.server.runtime.core.dataflow.event.DataflowPublishedEvent;
import com.pb.spectrum.platform.server.runtime.core.dataflow.event.DataflowUnpublishedEvent;

import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is a listener for DataflowPublishedEvents and DataflowUnpublishedEvents
 */
public class DataflowExposureHandler implements EventListener, Lifecycle {
    private static final Log log = LogFactory.getLog(DataflowExposureHandler.class);

    private ExposureConfigurationProvider exposureConfigurationProvider;
    private ProductEventRuntimePublisher eventDispatcher;
    /**
     * Every registrar that accepts a dataflow is called for it, in the collection's iteration
     * order.
     */
    private Collection<DataflowRuntimeExposureRegistrar> exposureRegistrars;

    public void setExposureConfigurationProvider(ExposureConfigurationProvider exposureConfigurationProvider) {
        this.exposureConfigurationProvider = exposureConfigurationProvider;
    }

    public void setEventDispatcher(ProductEventRuntimePublisher eventDispatcher) {
        this.eventDispatcher = eventDispatcher;
    }

    public void setExposureRegistrars(Collection<DataflowRuntimeExposureRegistrar> exposureRegistrars) {
        this.exposureRegistrars = exposureRegistrars;
    }

    @SystemMethod
    public void initialize() throws Exception {
        // The listed versions are cast to dataflow definitions, and a failed cast is caught below
        // like any other error.
        Collection<Version> versions = exposureConfigurationProvider.listExposedEntities(EntityType.Dataflow);
        for (Version version : versions) {
            // A failure for one dataflow is logged and skipped, so the remaining dataflows still
            // register. These startup registrations pass updated=false.
            try {
                register((DataflowVersionDefinition) version, false);
            } catch (Exception e) {
                log.warn("Error registering dataflow", e);
            }
        }
        // Listeners are added only after the startup pass, so events raised during that pass are
        // not received here.
        eventDispatcher.registerListener(this, DataflowPublishedEvent.class);
        eventDispatcher.registerListener(this, DataflowUnpublishedEvent.class);
        log.info("Started");
    }

    @Override
    public void deinitialize() {

    }

    @Override
    public void stop() {
        // Only listener registration is undone here. The exposures made by registrars stay in
        // place.
        eventDispatcher.unregisterListener(this, DataflowPublishedEvent.class);
        eventDispatcher.unregisterListener(this, DataflowUnpublishedEvent.class);
        log.info("Stopped");
    }

    @Override
    public void handleEvent(Event event) {
        // Other event types are ignored. Exceptions from registrars are not caught here and reach
        // the dispatcher.
        if (event instanceof DataflowPublishedEvent) {
            DataflowPublishedEvent dfEvent = (DataflowPublishedEvent) event;
            DataflowVersionDefinition dataflowVersionDefinition = dfEvent.getDataflow();

            register(dataflowVersionDefinition, dfEvent.isUpdated());
        } else if (event instanceof DataflowUnpublishedEvent) {
            DataflowUnpublishedEvent due = (DataflowUnpublishedEvent) event;
            DataflowVersionDefinition dataflowVersionDefinition = due.getDataflow();

            unregister(dataflowVersionDefinition);
        }
    }

    /**
     * The updated flag comes from the publish event, or is false at startup.
     */
    private void register(DataflowVersionDefinition dataflowVersionDefinition, boolean updated) {
        for (DataflowRuntimeExposureRegistrar registrar : exposureRegistrars) {
            if (registrar.accepts(dataflowVersionDefinition)) {
                registrar.register(dataflowVersionDefinition, updated);
            }
        }
    }

    /**
     * Mirrors register: the same accepts test chooses which registrars unregister the dataflow.
     */
    private void unregister(DataflowVersionDefinition dataflowVersionDefinition) {
        for (DataflowRuntimeExposureRegistrar registrar : exposureRegistrars) {
            if (registrar.accepts(dataflowVersionDefinition)) {
                registrar.unregister(dataflowVersionDefinition);
            }
        }
    }
}
