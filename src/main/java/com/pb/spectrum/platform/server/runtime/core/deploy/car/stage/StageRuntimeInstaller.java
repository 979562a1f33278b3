/*
 * Deployment installer that adds and removes stages for runtime CAR deployments. For each deployed
 * stage specification, install builds a StageRegistration through DeployedStageRegistrationFactory
 * and registers it with StageRuntimeManager. Uninstall walks the same specifications and
 * unregisters each one by its metadata name. Both collaborators are injected by setters and must
 * be set before install or uninstall is called.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car.stage;

import com.g1.dcg.server.deploy.DeploymentException;
import com.g1.dcg.server.deploy.Installer;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.deploy.car.component.DeployedStageSpecification;
import com.pb.spectrum.platform.server.common.deploy.car.component.StageSpecification;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.api.stage.StageRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.RuntimeCarDeployment;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;

import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Installer that registers stages with the runtime manager
 */
public class StageRuntimeInstaller  
	implements Installer {

	private static final Log log = LogFactory.getLog(StageRuntimeInstaller.class);
	
	private StageRuntimeManager stageRuntimeManager;
	private DeployedStageRegistrationFactory deployedStageRegistrationFactory;

	public StageRuntimeInstaller() {
	}
	
    public void setStageRuntimeManager(StageRuntimeManager stageRuntimeManager) {
        this.stageRuntimeManager = stageRuntimeManager;
    }

    public void setDeployedStageRegistrationFactory(
            DeployedStageRegistrationFactory deployedStageRegistrationFactory)
    {
        this.deployedStageRegistrationFactory = deployedStageRegistrationFactory;
    }

    @Override
    public boolean accepts(Object o) {
        // The deployment framework is expected to call install or uninstall only for objects
        // accepted here, which is why those methods cast without checking.
        return (o instanceof RuntimeCarDeployment);
    }

	@SystemMethod
    public void install(Object o) throws DeploymentException {
        // The assertion runs only when assertions are enabled; otherwise a wrong type fails at the
        // cast with ClassCastException.
        assert(o instanceof RuntimeCarDeployment);
        RuntimeCarDeployment deployment = (RuntimeCarDeployment) o;
        Collection<DeployedStageSpecification> stageSpecs = 
            deployment.getStageSpecifications();
		try {
			// A null collection of specifications is treated like an empty one, and nothing is
			// registered.
			if (stageSpecs != null) {
				for (DeployedStageSpecification spec : stageSpecs) {
					log.trace("Installing: " + spec.getMetadata().getName());
					StageRegistration sr = deployedStageRegistrationFactory.createStageRegistration(spec);
					stageRuntimeManager.register(sr, false);
					log.trace("Installed:  " + spec.getMetadata().getName());
				}
			}
		} catch(StageRuntimeException ex) {
			// Stage runtime failures are rethrown as DeploymentException. Registrations already
			// made earlier in the loop are not removed here.
			throw new DeploymentException(ex);
		}
	}

	@SystemMethod
    public void uninstall(Object o) {
        assert(o instanceof RuntimeCarDeployment);
		RuntimeCarDeployment deployment = (RuntimeCarDeployment) o;
        Collection<DeployedStageSpecification> stageSpecs = 
            deployment.getStageSpecifications();
		if (stageSpecs != null) {
			for (StageSpecification spec : stageSpecs) {
				log.trace("Uninstalling: " + spec.getMetadata().getName());
				// Removal uses only the metadata name, so it matches the name under which install
				// registered the stage.
				stageRuntimeManager.unregister(spec.getMetadata().getName());
				log.trace("Uninstalled:  " + spec.getMetadata().getName());
			}
		}
	}
}
