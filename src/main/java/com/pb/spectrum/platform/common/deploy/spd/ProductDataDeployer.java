package com.pb.spectrum.platform.common.deploy.spd;

/**
 * Deploys product data archives through its installers.
 */
public interface ProductDataDeployer
{
	void addInstaller(ProductDataInstaller installer);
}
