/*
 * Reacts to files of a scanned folder: fileAdded and fileUpdated both turn the URL into a File,
 * keep only regular files ending in .zip or .spd, wrap each in a ProductDataZip and pass it to
 * deploy. Deploy hands the zip to every registered installer in the order they were added. Errors
 * are logged, so one bad file does not stop the scanner. Removing a file does nothing.
 */
package com.pb.spectrum.platform.common.deploy.spd;

import com.g1.dcg.server.deploy.DeploymentException;
import com.g1.dcg.server.scanner.ScanDirectoryHandler;
import com.pb.spectrum.platform.server.common.datamanager.ProductDataException;
import com.pb.spectrum.platform.server.common.datamanager.ProductDataZip;
import com.pb.spectrum.platform.server.common.deploy.car.CARVerifier;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deploys the product data zips (*.zip, *.spd) dropped in a scanned folder through its installers.
 */
public class FolderProductDataDeployer implements ProductDataDeployer, ScanDirectoryHandler
{
	private static final Logger logger = LoggerFactory.getLogger(FolderProductDataDeployer.class);

	/**
	 * Copy-on-write, so installers can be added while a deploy runs; each deploy sees the list as
	 * it was when its loop began.
	 */
	private final List<ProductDataInstaller> installers = new CopyOnWriteArrayList<>();

	@Override
	public void addInstaller(ProductDataInstaller installer)
	{
		installers.add(installer);
	}

	@Override
	public boolean watchSubDirectories()
	{
		// Only the top level of the scanned folder is watched.
		return false;
	}

	@Override
	public void fileAdded(URL url)
	{
		File file = toFile(url);
		// The suffix test is case-sensitive, so a file named "DATA.ZIP" is skipped; folders and
		// URLs that cannot become a File are skipped too.
		if (file == null || !file.isFile() || !(file.getName().endsWith(".zip") || file.getName().endsWith(".spd")))
		{
			return;
		}
		try
		{
			deploy(new ProductDataZip(file));
		}
		catch (ProductDataException e)
		{
			logger.error("Unable to deploy product data " + file, e);
		}
	}

	@Override
	public void fileUpdated(URL url)
	{
		// An updated file is deployed again in full, the same as a new one.
		fileAdded(url);
	}

	@Override
	public void fileRemoved(URL url)
	{
		// installed data stays until it is unregistered
	}

	public void deploy(ProductDataZip zip) throws ProductDataException
	{
		logger.info("Deploying product data {}", zip.getLocation().getName());
		// The first installer that throws stops the loop, so later installers do not get the zip.
		for (ProductDataInstaller installer : installers)
		{
			installer.install(zip);
		}
	}

	private static File toFile(URL url)
	{
		try
		{
			return CARVerifier.toFile(url);
		}
		catch (DeploymentException e)
		{
			return null;
		}
	}
}
