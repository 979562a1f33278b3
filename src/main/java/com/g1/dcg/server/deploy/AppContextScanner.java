package com.g1.dcg.server.deploy;

import org.springframework.context.ApplicationContext;

/**
 * Looks through the application context of a deployed module once it is refreshed.
 */
public interface AppContextScanner
{
	void scan(ApplicationContext applicationContext) throws DeploymentException;
}
