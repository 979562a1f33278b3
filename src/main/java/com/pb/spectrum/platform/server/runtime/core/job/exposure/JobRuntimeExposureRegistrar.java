/*
 * Exposes Job-type dataflow definitions to the process-flow runtime as activities. accepts selects
 * only definitions whose type is Job. register builds an activity registration from the definition
 * through the factory and passes it to the process-flow runtime manager, first removing an
 * existing activity of the same name when the definition was updated. unregister removes the
 * activity by definition name. Both collaborators are injected through setters and must be set
 * before register or unregister is called.
 */
package com.pb.spectrum.platform.server.runtime.core.job.exposure;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowType;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityMetadata;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityRegistration;
import com.pb.spectrum.platform.server.config.api.processflow.DataflowActivityRegistrationFactory;
import com.pb.spectrum.platform.server.runtime.core.dataflow.exposure.DataflowRuntimeExposureRegistrar;
import com.pb.spectrum.platform.server.runtime.core.processflow.ProcessFlowRuntimeManager;

public class JobRuntimeExposureRegistrar implements DataflowRuntimeExposureRegistrar
{
    private ProcessFlowRuntimeManager processFlowRuntimeManager;
    private DataflowActivityRegistrationFactory dataflowActivityRegistrationFactory;

    public void setProcessFlowRuntimeManager(ProcessFlowRuntimeManager processFlowRuntimeManager)
    {
        this.processFlowRuntimeManager = processFlowRuntimeManager;
    }

    public void setDataflowActivityRegistrationFactory(DataflowActivityRegistrationFactory dataflowActivityRegistrationFactory)
    {
        this.dataflowActivityRegistrationFactory = dataflowActivityRegistrationFactory;
    }

    @Override
    public boolean accepts(DataflowVersionDefinition dataflowVersionDefinition)
    {
        return (dataflowVersionDefinition.getType() == DataflowType.Job);
    }

    @Override
    public void register(DataflowVersionDefinition dataflowVersionDefinition, boolean updated)
    {
        if (dataflowVersionDefinition == null) {
            throw new IllegalArgumentException("Cannot register null job definition");
        }
        // The lookup uses the same fixed activity type name as the unregister calls, so any
        // existing activity is found by the definition's name.
        ActivityMetadata activity = processFlowRuntimeManager.getActivity(dataflowVersionDefinition.getName(), "com.g1.dcg.server.processflow.activities.job.JobActivity");
        ActivityRegistration activityRegistration = dataflowActivityRegistrationFactory.createRegistration(dataflowVersionDefinition);
        // The old entry is removed only when it exists and updated is true; otherwise register is
        // called with any existing activity left in place.
        if ((activity != null) && updated) {
            processFlowRuntimeManager.unregister(activity.getName(), "com.g1.dcg.server.processflow.activities.job.JobActivity");
        }
        processFlowRuntimeManager.register(activityRegistration, updated);
    }

    @Override
    public void unregister(DataflowVersionDefinition dataflowVersionDefinition)
    {        
        processFlowRuntimeManager.unregister(dataflowVersionDefinition.getName(), "com.g1.dcg.server.processflow.activities.job.JobActivity");
    }
    
}
