package com.pb.spectrum.platform.server.common.deploy.car;

/**
 * Told when a module's deployment has been deployed and before it is undeployed.
 */
public interface CarLifecycleManager
{
	void deployed(CarDeployment deployment);

	void undeploying(CarDeployment deployment);
}
