/*
 * Keeps, for each module location, the list of deployments its factories made. The key is the
 * CAR's absolute path, so URLs that differ only in encoding or a trailing slash name the same
 * module. deploy normalizes the URL, replaces any earlier deployment under the same key, verifies
 * the CAR, reads its metadata and runs each factory; only a run that fully succeeds is recorded.
 * deploy, undeploy and undeployAll are synchronized, so the map is only touched under the instance
 * lock.
 */
package com.pb.spectrum.platform.server.common.deploy.car;

import com.g1.dcg.server.deploy.AbstractDeployer;
import com.g1.dcg.server.deploy.DeploymentException;
import com.g1.dcg.server.deploy.registry.ModuleInfo;
import com.pb.spectrum.platform.server.common.deploy.car.metadata.CarMetadata;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deploys modules (CARs): a folder or a packed jar whose name ends with ".car". Each registered deployment factory
 * makes a deployment of the module; they are deployed in registration order and undeployed in reverse. The
 * module's name is its manifest's "Module-Name", else its file name without ".car"; its product group is the
 * manifest's "Product-Group". As the handler of the deploy folder's scanner it deploys the CARs dropped there and
 * undeploys those removed.
 */
public class CarDeployer extends AbstractDeployer
{
	private static final Logger logger = LoggerFactory.getLogger(CarDeployer.class);

	private static final String EXTENSION = ".car";
	private static final Attributes.Name MODULE_NAME = new Attributes.Name("Module-Name");
	private static final Attributes.Name PRODUCT_GROUP = new Attributes.Name("Product-Group");

	/**
	 * Copy-on-write lets factories be registered while a deploy iterates; each deploy sees the
	 * factories present when its loop starts. Null and already-registered factories are ignored.
	 */
	private final List<AbstractCarDeploymentFactory> factories = new CopyOnWriteArrayList<>();
	/**
	 * Insertion ordered: a redeploy removes the key and puts it back, moving it to the end, and
	 * undeployAll walks this order backwards.
	 */
	private final Map<String, List<CarDeployment>> deployments = new LinkedHashMap<>();
	/**
	 * Handed to every CarInfo; it may be null, in which case CarDeployment registers no module
	 * info bean.
	 */
	private ModuleInfo moduleInfo;

	public void setModuleInfo(ModuleInfo moduleInfo)
	{
		this.moduleInfo = moduleInfo;
	}

	public void registerCarDeploymentFactory(AbstractCarDeploymentFactory factory)
	{
		if (factory != null && !factories.contains(factory))
		{
			factories.add(factory);
		}
	}

	@Override
	public boolean accepts(URL url)
	{
		if (url == null || !"file".equals(url.getProtocol()))
		{
			return false;
		}
		String path = url.getPath();
		// Trailing slashes are stripped so a folder URL such as "file:/opt/deploy/Geo.CAR/" is
		// accepted; the extension check ignores case.
		while (path.endsWith("/"))
		{
			path = path.substring(0, path.length() - 1);
		}
		return path.toLowerCase().endsWith(EXTENSION);
	}

	/**
	 * Deploys the module, undeploying first the one deployed from the same location.
	 */
	@Override
	public synchronized void deploy(URL url) throws DeploymentException
	{
		// Normalized first, so the URL kept in every deployment is absolute and percent-encoded,
		// with a trailing '/' for folders.
		URL carUrl = normalize(url);
		String key = key(carUrl);
		if (deployments.containsKey(key))
		{
			// The old deployment goes before the new CAR is verified; if the new one then fails,
			// the location is left with nothing deployed and no map entry.
			undeploy(carUrl);
		}
		CARVerifier.verify(carUrl);
		CarInfo carInfo = new CarInfo(carUrl, readMetadata(carUrl), moduleInfo);
		List<CarDeployment> done = new ArrayList<>();
		try
		{
			// Each deployment is deployed before the next factory runs, so with factories A then
			// B, A's deployment is live while B's is created.
			for (AbstractCarDeploymentFactory factory : factories)
			{
				CarDeployment deployment = factory.createDeployment(carInfo);
				deployment.deploy();
				done.add(deployment);
			}
		}
		catch (DeploymentException | RuntimeException e)
		{
			// Only deployments that finished are rolled back, newest first; the one that threw is
			// not in done.
			Collections.reverse(done);
			for (CarDeployment deployment : done)
			{
				deployment.undeploy();
			}
			// Unchecked failures are wrapped so callers see only DeploymentException.
			throw e instanceof DeploymentException ? (DeploymentException) e : new DeploymentException(e);
		}
		deployments.put(key, done);
		logger.info("Deployed module {} from {}", carInfo.getCarMetadata().getName(), carUrl);
	}

	@Override
	public synchronized void undeploy(URL url)
	{
		String carUrl = key(url);
		// Removed before undeploying, so a second call for the same location, or a location never
		// deployed, returns at once.
		List<CarDeployment> done = deployments.remove(carUrl);
		if (done == null)
		{
			return;
		}
		List<CarDeployment> reversed = new ArrayList<>(done);
		Collections.reverse(reversed);
		for (CarDeployment deployment : reversed)
		{
			try
			{
				// One failing deployment is logged and the rest are still undeployed.
				deployment.undeploy();
			}
			catch (RuntimeException e)
			{
				logger.warn("Error undeploying " + carUrl, e);
			}
		}
		logger.info("Undeployed module from {}", carUrl);
	}

	@Override
	protected synchronized void undeployAll()
	{
		List<String> keys = new ArrayList<>(deployments.keySet());
		// Reversed so the module deployed last is undeployed first.
		Collections.reverse(keys);
		for (String key : keys)
		{
			List<CarDeployment> done = deployments.get(key);
			if (done != null && !done.isEmpty())
			{
				// Every deployment in the list shares the normalized URL from deploy, so key maps
				// it back to this same key.
				undeploy(done.get(0).getUrl());
			}
		}
	}

	private static String key(URL url)
	{
		String path;
		try
		{
			// For example "file:/opt/deploy/Geo%20Old.car" gives "/opt/deploy/Geo Old.car".
			path = CARVerifier.toFile(url).getAbsolutePath();
		}
		catch (DeploymentException e)
		{
			// A URL that is not file: keeps its external form as the key.
			path = url.toExternalForm();
		}
		// Trailing separators are stripped so folder URLs with and without '/' share a key; length
		// > 1 keeps a bare "/".
		while (path.length() > 1 && (path.endsWith("/") || path.endsWith(File.separator)))
		{
			path = path.substring(0, path.length() - 1);
		}
		return path;
	}

	private static URL normalize(URL url) throws DeploymentException
	{
		File file = CARVerifier.toFile(url);
		try
		{
			URL normalized = file.getAbsoluteFile().toURI().toURL();
			// Folders get a trailing '/' so later relative resolution treats the URL as a folder.
			if (file.isDirectory() && !normalized.toExternalForm().endsWith("/"))
			{
				normalized = new URL(normalized.toExternalForm() + "/");
			}
			return normalized;
		}
		catch (MalformedURLException e)
		{
			throw new DeploymentException(e);
		}
	}

	private static CarMetadata readMetadata(URL carUrl) throws DeploymentException
	{
		File file = CARVerifier.toFile(carUrl);
		String name = file.getName();
		if (name.toLowerCase().endsWith(EXTENSION))
		{
			// "Geo.CAR" becomes "Geo"; the suffix is matched without regard to case.
			name = name.substring(0, name.length() - EXTENSION.length());
		}
		String productGroup = null;
		try
		{
			Manifest manifest = null;
			if (file.isDirectory())
			{
				// A folder CAR without META-INF/MANIFEST.MF keeps the file-name defaults.
				File manifestFile = new File(file, JarFile.MANIFEST_NAME);
				if (manifestFile.isFile())
				{
					try (InputStream in = Files.newInputStream(manifestFile.toPath()))
					{
						manifest = new Manifest(in);
					}
				}
			}
			else
			{
				try (JarFile jar = new JarFile(file))
				{
					manifest = jar.getManifest();
				}
			}
			if (manifest != null)
			{
				Attributes attributes = manifest.getMainAttributes();
				// A blank Module-Name is ignored and the file name stays; a set one is trimmed.
				if (attributes.getValue(MODULE_NAME) != null && !attributes.getValue(MODULE_NAME).trim().isEmpty())
				{
					name = attributes.getValue(MODULE_NAME).trim();
				}
				// Taken untrimmed; null when the manifest has no Product-Group.
				productGroup = attributes.getValue(PRODUCT_GROUP);
			}
		}
		catch (IOException e)
		{
			throw new DeploymentException("Unable to read the manifest of " + carUrl, e);
		}
		return new CarMetadata(name, productGroup);
	}
}
