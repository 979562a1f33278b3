/*
 * Reads a zipped product data set's metadata once and caches it, and extracts the zip into a
 * folder, returning a ProductDataDir for that folder. unzip reads the metadata first, so a zip
 * without a readable id in spd.properties fails before the target folder is touched.
 */
package com.pb.spectrum.platform.server.common.datamanager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;

/**
 * A product data set packed as a zip, with its metadata in the entry spd.properties at the root.
 */
public class ProductDataZip
{
	private final File location;
	private ProductDataMetadata metadata;

	public ProductDataZip(File location)
	{
		this.location = location;
	}

	public File getLocation()
	{
		return location;
	}

	/**
	 * Synchronized so that concurrent callers read the zip only once; after a failure metadata
	 * stays null, so the next call tries again.
	 */
	public synchronized ProductDataMetadata getMetadata() throws ProductDataException
	{
		if (metadata == null)
		{
			try (ZipFile zip = new ZipFile(location))
			{
				ZipEntry entry = zip.getEntry(ProductDataMetadata.METADATA_FILE);
				if (entry == null)
				{
					throw new ProductDataException("No " + ProductDataMetadata.METADATA_FILE + " in " + location);
				}
				try (InputStream in = zip.getInputStream(entry))
				{
					metadata = ProductDataMetadata.read(in);
				}
			}
			catch (IOException e)
			{
				throw new ProductDataException("Unable to read product data " + location, e);
			}
		}
		return metadata;
	}

	/**
	 * Extracts the zip into the folder (replacing what the folder held).
	 */
	public ProductDataDir unzip(File targetDir) throws ProductDataException
	{
		getMetadata();
		try
		{
			if (targetDir.exists())
			{
				// The existing content is deleted first, so files that are not in the zip do not
				// remain afterward.
				FileUtils.deleteDirectory(targetDir);
			}
			Path root = targetDir.getCanonicalFile().toPath();
			Files.createDirectories(root);
			try (ZipFile zip = new ZipFile(location))
			{
				Enumeration<? extends ZipEntry> entries = zip.entries();
				while (entries.hasMoreElements())
				{
					ZipEntry entry = entries.nextElement();
					// Each entry name is resolved against the canonical root and normalized; a
					// name such as "../x" ends up outside the root and stops the extraction,
					// leaving in place the entries already written.
					Path target = root.resolve(entry.getName()).normalize();
					if (!target.startsWith(root))
					{
						throw new ProductDataException("Entry outside of the target folder: " + entry.getName());
					}
					if (entry.isDirectory())
					{
						Files.createDirectories(target);
					}
					else
					{
						// The file's parent folders are created here because no earlier directory
						// entry for them can be relied on.
						Files.createDirectories(target.getParent());
						try (InputStream in = zip.getInputStream(entry))
						{
							Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
						}
					}
				}
			}
			return new ProductDataDir(targetDir);
		}
		catch (IOException e)
		{
			throw new ProductDataException("Unable to extract product data " + location + " to " + targetDir, e);
		}
	}
}
