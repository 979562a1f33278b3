package com.g1.dcg.server.deploy;

import com.g1.dcg.server.scanner.ScanDirectoryHandler;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deploys the files of a folder that it accepts: as the handler of a scanned directory it deploys a file when it
 * appears, redeploys it when it changes and undeploys it when it goes.
 */
public abstract class AbstractDeployer implements ScanDirectoryHandler
{
	private static final Logger logger = LoggerFactory.getLogger(AbstractDeployer.class);

	private final Set<URL> deployedUrls = Collections.synchronizedSet(new LinkedHashSet<URL>());

	public abstract boolean accepts(URL url);

	public abstract void deploy(URL url) throws DeploymentException;

	public abstract void undeploy(URL url) throws DeploymentException;

	protected abstract void undeployAll() throws DeploymentException;

	/**
	 * Undeploys everything this deployer deployed.
	 */
	public void stop()
	{
		try
		{
			undeployAll();
		}
		catch (DeploymentException e)
		{
			logger.error("Error undeploying all of " + getClass().getSimpleName(), e);
		}
		finally
		{
			deployedUrls.clear();
		}
	}

	@Override
	public boolean watchSubDirectories()
	{
		return false;
	}

	@Override
	public void fileAdded(URL url)
	{
		if (!accepts(url))
		{
			return;
		}
		try
		{
			logger.info("Deploying {}", url);
			deploy(url);
			deployedUrls.add(url);
		}
		catch (DeploymentException | RuntimeException e)
		{
			logger.error("Error deploying " + url, e);
		}
	}

	@Override
	public void fileUpdated(URL url)
	{
		if (deployedUrls.contains(url))
		{
			fileRemoved(url);
		}
		fileAdded(url);
	}

	/**
	 * A folder is reported with a trailing '/' while it exists and without one once it is gone: it is undeployed
	 * under the form it was deployed under.
	 */
	@Override
	public void fileRemoved(URL url)
	{
		if (!deployedUrls.remove(url))
		{
			url = otherForm(url);
			if (url == null || !deployedUrls.remove(url))
			{
				return;
			}
		}
		try
		{
			logger.info("Undeploying {}", url);
			undeploy(url);
		}
		catch (DeploymentException | RuntimeException e)
		{
			logger.error("Error undeploying " + url, e);
		}
	}

	private static URL otherForm(URL url)
	{
		String form = url.toExternalForm();
		try
		{
			return new URL(form.endsWith("/") ? form.substring(0, form.length() - 1) : form + "/");
		}
		catch (MalformedURLException e)
		{
			return null;
		}
	}
}
