/*
 * Creates stages by fetching beans from a BeanRegistry under a name derived from a deployed stage
 * specification. accepts limits it to DeployedStageSpecification, and createStage relies on that
 * check having passed. setBeanRegistry must be called before any stage is created.
 */
package com.pb.spectrum.platform.server.runtime.core.stage.impl;

import com.g1.dcg.stage.Stage;
import com.pb.spectrum.platform.server.common.deploy.car.component.DeployedStageSpecification;
import com.pb.spectrum.platform.server.common.deploy.car.component.StageSpecification;
import com.pb.spectrum.platform.server.runtime.core.invoker.BeanRegistry;
import com.pb.spectrum.platform.server.runtime.core.stage.StageFactory;

/**
 * Factory for creating stage instances by looking them up in the bean registry.
 */
public class DeployedStageFactory implements StageFactory {

    private BeanRegistry beanRegistry;

    public void setBeanRegistry(BeanRegistry registry) {
        beanRegistry = registry;
    }

    @Override
    public Stage createStage(StageSpecification stageSpec) {
        // Throws ClassCastException for any specification that accepts would reject.
        DeployedStageSpecification deployedStageSpec = (DeployedStageSpecification) stageSpec;
        String name;
        // Component stages use their component name as the bean name; other stages use the
        // metadata name behind a prefix, so metadata name "Foo" gives bean "Stage.Foo".
        if (deployedStageSpec.isComponentStage())
            name = deployedStageSpec.getComponentName();
        else
            name = "Stage." + deployedStageSpec.getMetadata().getName();
        // The bean found under that name must be a Stage, or the cast fails.
        return (Stage) beanRegistry.getBean(name);
    }

    @Override
    public boolean accepts(StageSpecification stageSpec) {
        return stageSpec instanceof DeployedStageSpecification;
    }

}
