/*
 * Turns each deployed stage specification into a StageRegistration. The registration pairs the
 * specification's metadata with a DeployedStageRegistrationConfiguration, which creates the stage
 * lazily through the shared StageFactory.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car.stage;

import com.pb.spectrum.platform.server.common.deploy.car.component.DeployedStageSpecification;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.core.stage.StageFactory;

/**
 * Used to convert deployed stage specifications to stage registrations.
 */
public class DeployedStageRegistrationFactory 
{
    private StageFactory stageFactory;
    
    public DeployedStageRegistrationFactory() {
    }
    
    public void setStageFactory(StageFactory stageFactory) {
        this.stageFactory = stageFactory;
    }

	/**
	 * The factory passed on is whatever the setter last stored, so setStageFactory must run first;
	 * no stage is built here, only on the configuration's first getStage call.
	 */
	public StageRegistration createStageRegistration(DeployedStageSpecification spec) {
        DeployedStageRegistrationConfiguration config = 
            new DeployedStageRegistrationConfiguration(spec, stageFactory);
        return new StageRegistration(spec.getMetadata(), config);
	}
}
