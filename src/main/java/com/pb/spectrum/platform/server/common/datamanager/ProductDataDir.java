package com.pb.spectrum.platform.server.common.datamanager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;

/**
 * A product data set extracted to a folder; its metadata is the folder's spd.properties.
 */
public class ProductDataDir
{
	private final File location;

	public ProductDataDir(File location)
	{
		this.location = location;
	}

	public File getLocation()
	{
		return location;
	}

	public ProductDataMetadata getMetadata() throws ProductDataException
	{
		File file = new File(location, ProductDataMetadata.METADATA_FILE);
		if (!file.isFile())
		{
			throw new ProductDataException("No product data metadata in " + location.getAbsolutePath());
		}
		try (InputStream in = Files.newInputStream(file.toPath()))
		{
			return ProductDataMetadata.read(in);
		}
		catch (IOException e)
		{
			throw new ProductDataException("Unable to read product data metadata in " + location.getAbsolutePath(), e);
		}
	}

	/**
	 * Deletes the folder, which must lie inside the extraction folder.
	 *
	 * @param removeEmptyParents whether the parent folders left empty, up to the extraction folder, go too
	 */
	public void delete(File extractionDir, boolean removeEmptyParents) throws ProductDataException
	{
		try
		{
			File root = extractionDir.getCanonicalFile();
			File dir = location.getCanonicalFile();
			if (!dir.toPath().startsWith(root.toPath()) || dir.equals(root))
			{
				throw new ProductDataException("Product data " + dir + " is not inside " + root);
			}
			FileUtils.deleteDirectory(dir);
			if (removeEmptyParents)
			{
				File parent = dir.getParentFile();
				while (parent != null && !parent.equals(root) && parent.toPath().startsWith(root.toPath()))
				{
					String[] children = parent.list();
					if (children == null || children.length > 0 || !parent.delete())
					{
						break;
					}
					parent = parent.getParentFile();
				}
			}
		}
		catch (IOException e)
		{
			throw new ProductDataException("Unable to delete product data " + location.getAbsolutePath(), e);
		}
	}
}
