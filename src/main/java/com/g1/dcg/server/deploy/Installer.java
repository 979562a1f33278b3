package com.g1.dcg.server.deploy;

/**
 * Installs into the server what a deployment brings, and removes it again.
 */
public interface Installer
{
	boolean accepts(Object deployable);

	void install(Object deployable) throws DeploymentException;

	void uninstall(Object deployable) throws DeploymentException;
}
