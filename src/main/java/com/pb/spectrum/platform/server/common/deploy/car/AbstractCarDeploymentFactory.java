/*
 * Base for the factories that make one kind of CarDeployment for each module deployed; subclasses
 * implement createDeployment and can pass on the HTTP client factory, lifecycle manager and debug
 * registrar held here.
 */
package com.pb.spectrum.platform.server.common.deploy.car;

import com.g1.dcg.server.deploy.DeploymentException;
import com.pb.spectrum.platform.server.common.debug.DebugRegistrar;

/**
 * Creates a kind of deployment for each module the {@link CarDeployer} deploys.
 */
public abstract class AbstractCarDeploymentFactory
{
	/**
	 * Starts as a new instance, so subclasses have one even when setHttpClientFactory is never
	 * called.
	 */
	protected HttpClientFactory httpClientFactory = new HttpClientFactory();
	protected CarLifecycleManager carLifecycleManager;
	protected DebugRegistrar debugRegistrar;

	public void setHttpClientFactory(HttpClientFactory httpClientFactory)
	{
		this.httpClientFactory = httpClientFactory;
	}

	protected abstract CarDeployment createDeployment(CarInfo carInfo) throws DeploymentException;
}
