/*
 * Hooks stream location overrides into a process flow. When settings are supplied, decorate
 * registers a visitor built from them on the flow; with null settings the flow is left as it is.
 */
package com.pb.spectrum.platform.server.runtime.core.processflow.impl.decorator.override;

import com.pb.spectrum.platform.server.runtime.core.datasource.stream.StreamActivityVisitor;
import com.pb.spectrum.platform.server.runtime.core.processflow.engine.ProcessFlow;
import com.pb.spectrum.platform.server.runtime.core.processflow.engine.ProcessflowDecorator;
import com.pb.spectrum.platform.server.runtime.executors.api.pflow.ProcessflowSettings;

public class OverrideProcessflowDecorator implements ProcessflowDecorator {

    private ProcessflowSettings processflowSettings;

    public OverrideProcessflowDecorator(ProcessflowSettings processflowSettings) {
        this.processflowSettings = processflowSettings;
    }

    @Override
    public void decorate(ProcessFlow processFlow) throws Exception {
        if (processflowSettings != null) {
            // The visitor keeps the same settings, and registering it is all decorate does, so the
            // overrides only take effect when the flow applies its visitors.
            final StreamActivityVisitor visitor = new StreamLocationOverrideVisitor(processflowSettings);
            processFlow.addVisitor(visitor);
        }
    }
}
