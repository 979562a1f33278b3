package com.pb.spectrum.platform.server.runtime.core.processflow;

import com.pb.spectrum.platform.server.common.validation.ValidationException;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityMetadata;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityRegistration;
import com.pb.spectrum.platform.server.runtime.api.processflow.ProcessFlowRuntimeProvider;
import com.pb.spectrum.platform.server.runtime.api.processflow.ProcessFlowRuntimePublisher;

import java.util.Collection;

public interface ProcessFlowRuntimeManager extends ProcessFlowRuntimeProvider, ProcessFlowRuntimePublisher
{
    /**
     * Registers an activity with the manager. The replace flag should be used
     * to denote if activities that match the current registration should be
     * updated or unchanged.
     *
     * @param activityRegistration the registration for an activity
     * @param replace should the activity be replaced if it is already
     *                registered?
     */
    void register(ActivityRegistration activityRegistration, boolean replace);

    /**
     * Returns the registration for an activity that was registered with the
     * register method.
     *
     * @param namespace the namespace of the activity to be returned
     * @param typeName the type name of the activity
     *
     * @return the registration for an activity
     */
    ActivityRegistration getRegistration(String namespace, String typeName);

    /**
     * Returns the metadata for an activity.
     *
     * @param namespace the namespace of the activity
     * @param typeName the type name of the activity
     *
     * @return the activity's metadata or null if it does not exist
     */
    ActivityMetadata getActivity(String namespace, String typeName);

    /**
     * Returns a list of all registered activities. The registered activities
     * should be for all namespaces and types registered with the manager.
     *
     * @return the list of all registered activities
     */
    Collection<ActivityMetadata> listAllActivities();

    /**
     * Polls to see if the process flow has completed and that all activities have finished. The
     * polling interval determines how often the system will check for completion. The timeout is a
     * simple millisecond value to determine how long the calling process should wait before the
     * system throws an exception.
     *
     * @param processFlowId the id of the process flow
     * @param timeout the timeout in milliseconds
     * @param pollInterval the poll interval in milliseconds
     * @throws ValidationException if the timeout was exceeded
     */
    void waitForProcessFlow(String processFlowId, long timeout, long pollInterval) throws ValidationException;
}
