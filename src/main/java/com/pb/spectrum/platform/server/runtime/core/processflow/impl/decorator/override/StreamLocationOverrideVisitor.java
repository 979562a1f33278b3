/*
 * Rewrites the stream data sources of an activity's inputs and outputs from per-flow settings.
 * visit passes the activity label with each interface list to overwriteLocation. That method
 * builds a lookup key from the activity label, a pipe and the interface name, then asks the
 * settings for a matching StreamLocation. On a hit it replaces the interface's location with a new
 * StreamDataSourceLocation that carries a random id and the setting's URL. Interfaces with no
 * match keep their current location.
 */
package com.pb.spectrum.platform.server.runtime.core.processflow.impl.decorator.override;

import com.g1.dcg.activity.ActivityLocation;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityInterfaceLocation;
import com.pb.spectrum.platform.server.config.api.processflow.ConcreteActivityLocation;
import com.pb.spectrum.platform.server.config.api.processflow.StreamDataSourceLocation;
import com.pb.spectrum.platform.server.runtime.core.datasource.stream.StreamActivityVisitor;
import com.pb.spectrum.platform.server.runtime.core.processflow.engine.Activity;
import com.pb.spectrum.platform.server.runtime.executors.api.pflow.ProcessflowSettings;
import com.pb.spectrum.platform.server.runtime.executors.api.pflow.StreamLocation;

import java.util.List;
import java.util.UUID;

public class StreamLocationOverrideVisitor implements StreamActivityVisitor {

    private ProcessflowSettings processflowSettings;

    StreamLocationOverrideVisitor(ProcessflowSettings processflowSettings) {
        this.processflowSettings = processflowSettings;
    }

    @Override
    public void visit(Activity activity) {
        // A null settings object or a null activity makes the visit a no-op.
        if (processflowSettings == null || activity == null){
            return;
        }
        // inputs
        List<ActivityInterfaceLocation> inputs = activity.getInputs();
        overwriteLocation(activity.getLabel(),inputs);

        // outputs
        List<ActivityInterfaceLocation> outputs = activity.getOutputs();
        overwriteLocation(activity.getLabel(),outputs);
    }

    private void overwriteLocation(String ActivityName,
            List<ActivityInterfaceLocation> locations) {
        //noinspection unchecked
        for (ActivityLocation activityInterfaceLocation : (List<ActivityLocation>) (List) locations) {
            // Example: an activity labelled Reader with an interface named out gives the key
            // Reader|out.
            String label = ActivityName+"|"+activityInterfaceLocation.getName();
            StreamLocation streamLocation = processflowSettings.getLocation(label);
            if (streamLocation != null){
                StreamDataSourceLocation locationStr = new StreamDataSourceLocation();
                // Each override gets a fresh random UUID as its id, so two visits create distinct
                // location objects.
                locationStr.setId(UUID.randomUUID().toString());
                locationStr.setLocationId(locationStr.getLocationId());
                locationStr.setUrl(streamLocation.getUrl());
                //noinspection unchecked
                ConcreteActivityLocation<StreamDataSourceLocation> loc 
                    = (ConcreteActivityLocation<StreamDataSourceLocation>)activityInterfaceLocation;
                // This relies on every interface location being a ConcreteActivityLocation; any
                // other ActivityLocation fails the cast with ClassCastException.
                loc.setLocation(locationStr);
            }
        }
    }
}
