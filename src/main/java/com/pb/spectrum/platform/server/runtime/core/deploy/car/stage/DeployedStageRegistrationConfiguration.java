/*
 * Stage registration configuration that holds a deployed stage specification and a StageFactory
 * and builds the Stage only on the first getStage call. Both getStage and getClassLoader go
 * through this lazy creation, so even asking for the class loader instantiates the stage.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car.stage;

import com.g1.dcg.stage.Stage;
import com.pb.spectrum.platform.server.common.deploy.car.component.DeployedStageSpecification;
import com.pb.spectrum.platform.server.config.api.stage.AbstractStageRegistrationConfiguration;
import com.pb.spectrum.platform.server.runtime.core.stage.StageFactory;
import com.pb.spectrum.platform.server.runtime.core.stage.StageProvider;

public class DeployedStageRegistrationConfiguration 
	extends AbstractStageRegistrationConfiguration
	implements StageProvider
{
    private Stage stage;
    private StageFactory stageFactory;
    private DeployedStageSpecification stageSpec;
    /**
     * Private monitor that guards the lazy creation, so concurrent first callers cannot both
     * invoke the factory.
     */
    private final Object lock = new Object();

    public DeployedStageRegistrationConfiguration(
            DeployedStageSpecification stageSpec,
            StageFactory stageFactory)
    {
        this.stageSpec = stageSpec;
        this.stageFactory = stageFactory;
    }

    public Stage getStage() {
        synchronized (lock) {
            // A null result from the factory is not cached, so the next call asks the factory
            // again.
            if (this.stage == null) {
                this.stage = stageFactory.createStage(stageSpec);
            }
        }
        return this.stage;
    }

    public ClassLoader getClassLoader() {
		Stage localStage = getStage();
		// Null is returned only when the factory produced no stage.
		return localStage != null ? localStage.getClass().getClassLoader() : null;
    }
}
